/*
 * Points web traffic at an HTTP proxy by reaching into platform internals through reflection.
 * setProxy first writes an HttpHost into the mProxyHost field of the android.webkit.Network
 * request queue. If any reflective step throws, it falls back to applyProxyToReceivers, which sets
 * the JVM proxy properties and calls onReceive on a registered proxy-change receiver with a
 * PROXY_CHANGE intent. clearProxy nulls that same field. setProxyBroadcast is a separate, narrower
 * variant of the receiver path.
 */
package com.priroren.zdownload.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.http.HttpHost;

public class ProxyConfigurator {
	
	/**
	 * Holds the message of the most recent failure in applyProxyToReceivers; successful calls
	 * leave it unchanged.
	 */
	public static String lastError = "";
	
	/**
	 * Missing classes, methods or fields throw rather than return null, and setProxy relies on
	 * that throw to pick its fallback.
	 */
	public static Object getRequestQueue (Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		   
		Class networkClass = Class.forName("android.webkit.Network");
		Object mRequestQueue = null;
		if (networkClass != null) {
		Object networkObj = invokeMethod(networkClass, "getInstance", new Object[]{context}, Context.class);
		if (networkObj != null) {
		    mRequestQueue = readField(networkObj, "mRequestQueue");
		}
		}
		
		return mRequestQueue;
	}
	   
	private static Object readField(Object target, String fieldName) throws 
	IllegalAccessException, NoSuchFieldException {
		// getDeclaredField searches only the object's own runtime class, so a field inherited from
		// a superclass is not found.
		Field field = target.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(target);
	}
	
	private static void writeField(Object target, String fieldName, Object value) throws
		IllegalAccessException, NoSuchFieldException {
		Field field = target.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * When target is a Class, the method is looked up on that class and called as a static method.
	 * Otherwise it is looked up on the object's class. getMethod finds only public methods,
	 * including inherited ones.
	 */
	private static Object invokeMethod(Object target, String methodName, Object[] args, Class<?> ... paramClass) 
	   	throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class<?> clazz;
		if (target instanceof Class) {
		   clazz = (Class<?>) target;
		} else {
		   clazz = target.getClass();
		}
		Method method = (paramClass != null) ? clazz.getMethod(methodName, paramClass) : clazz.getMethod(methodName);
		return (paramClass != null) ? method.invoke(target, args) : method.invoke(target);
	}
	
	/**
	 * Undoes only setProxy's request-queue path; system properties and receivers touched by the
	 * fallback are left as they are.
	 */
	public static void clearProxy (Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		Object mRequestQueue = getRequestQueue(context);

		if (mRequestQueue != null) {
		    writeField(mRequestQueue, "mProxyHost", null);
		}
	}
	
	@TargetApi(19)
	private static boolean applyProxyToReceivers (Context context, String hostname, int port) {
		 
		// Both http and https properties are set first, so they stay set even when no receiver is
		// found and false is returned.
		System.setProperty("http.proxyHost", hostname);
		System.setProperty("http.proxyPort", port + "");
		System.setProperty("https.proxyHost", hostname);
		System.setProperty("https.proxyPort", port + "");
		
		Object receiverObject = null;
		Method method = null;
		Intent intent = null;
		try {
            Class classApplication = 
                Class.forName("android.app.Application");
            Field fLoadedApk = 
                classApplication.getField("mLoadedApk");
            fLoadedApk.setAccessible(true);
            Object mLoadedApk = fLoadedApk.get(context);
            Class classLoadedApk =
                Class.forName("android.app.LoadedApk");
            Field fReceivers = 
                classLoadedApk.getDeclaredField("mReceivers");
            fReceivers.setAccessible(true);
            Map receivers = 
                (Map)fReceivers.get(mLoadedApk);
            
            // Stop at the first proxy receiver found
            search:
            for (Object receiverMap : receivers.values()) {
                // mReceivers maps each context to its own map of receivers. The labelled break
                // leaves both loops at the first receiver whose class name contains
                // ProxyChangeListener or ProxyReceiver.
                for (Object receiverKey : 
                    ((Map)receiverMap).keySet()) {
                	receiverObject = receiverKey;
                	Class clazz = receiverObject.getClass();
                    if (clazz.getName().contains("ProxyChangeListener") || clazz.getName().contains("ProxyReceiver")) {
                    	method = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                    	intent = new Intent("android.intent.action.PROXY_CHANGE");
                    	break search;
                    }
                }
            }
        } catch (Exception e) { lastError = e.getLocalizedMessage(); return false; }

		if (method == null) {
			return false;
		}

		// Attach the proxy settings where the platform still has ProxyProperties
		try {
            // The ProxyProperties extra (host, port, no exclusion list) is attached only where
            // that class exists; otherwise the intent goes out without it.
            Class clsProperties = Class.forName("android.net.ProxyProperties");
            Constructor<?> propCons = clsProperties.getConstructor(String.class, int.class, String.class);
    	    propCons.setAccessible(true);
		    Object properties = propCons.newInstance(hostname, port, null);
		    intent.putExtra("proxy", (Parcelable)properties);
		} catch (Exception e) {}

	    try {
	    // onReceive is invoked directly on the receiver object, not through a real broadcast.
	    method.invoke(receiverObject, context, intent);
	    return true;
	    } catch (Exception ex) {lastError = ex.getLocalizedMessage();}

        return false;
	}
	
	@SuppressLint("NewApi")
	public static boolean setProxyBroadcast (Context ctx, String hostname, int port) {
        // Sets only the http properties, matches only ProxyChangeListener receivers, and sends the
        // intent with no proxy extra.
        System.setProperty("http.proxyHost", hostname);
        System.setProperty("http.proxyPort", port + "");

        try
        {
            Context appContext = ctx.getApplicationContext();
            Field mLoadedApkField = Class.forName( "android.app.Application" ).getDeclaredField( "mLoadedApk" );
            mLoadedApkField.setAccessible( true );
            Object mloadedApk = mLoadedApkField.get( appContext );
            Field mReceiversField = Class.forName( "android.app.LoadedApk" ).getDeclaredField( "mReceivers" );
            mReceiversField.setAccessible( true );
            Object receivers = mReceiversField.get( mloadedApk );
            for( Object rec : ( (Map) receivers ).values() )
            {
                for( Object rec2 : ( (Map) rec ).keySet() )
                {
                    String clazz = rec2.getClass().getName();
                    if( clazz.contains( "ProxyChangeListener" ) )
                    {
                        Context context = appContext;
                        Method onReceiveMethod = rec2.getClass().getDeclaredMethod( "onReceive", Context.class, Intent.class );
                        Intent intent = new Intent( android.net.Proxy.PROXY_CHANGE_ACTION );
                        onReceiveMethod.invoke( rec2, context, intent );
                        return true;
                    }
                }
            }
        } catch( Exception e )
        {
            e.printStackTrace();
        }
        return false;
	}
	
	/**
	 * Returns true only when mProxyHost was written. A null request queue returns false without
	 * trying the fallback, which runs only when a reflective step throws.
	 */
	public static boolean setProxy (Context context, String hostname, int port) {
		boolean fResult = false;
		try {
			Object mRequestQueue = getRequestQueue(context);

			if (mRequestQueue != null) {
			    HttpHost proxyHost = new HttpHost(hostname, port, "http");
			    writeField(mRequestQueue, "mProxyHost", proxyHost);
		        fResult = true;
			}
			
		} catch (Exception e) {
			// If the request queue can't be used, try the receiver broadcast.
			try {
				fResult = applyProxyToReceivers(context, hostname, port);
			} catch (Exception ex) {ex.printStackTrace();}
		}
		return fResult;
	}
	
}
