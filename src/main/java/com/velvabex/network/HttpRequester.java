/*
 * Builds and runs one asynchronous OkHttp request from values collected by RequestBuilder, sending
 * a multipart form POST when params are present and a GET otherwise. start() creates a dedicated
 * client, enqueues the call with a CallbackHandler, and then calls onStart directly.
 * CallbackHandler runs on OkHttp's thread, copies the body to memory or to downloadFile, and posts
 * every RequestCallback event through the Handler made in the constructor. When start() runs on
 * that Handler's thread, onStart therefore precedes all other events. Cookies are shared with the
 * WebView through WebViewCookieJar.
 */
package com.velvabex.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;
import okio.Source;

public class HttpRequester 
{
	private static final String TAG = "HttpRequester";
	/**
	 * 301 seconds, applied separately to connect, read and write.
	 */
	private static final long TIMEOUT_MS = 301*1000;
	
	/**
	 * File.createTempFile uses name as prefix and ext as suffix; if that throws, a file named
	 * name.ext in external storage is returned instead, and null if that also fails.
	 */
	public static File createTempFile(String name, String ext)
	{
		try
		{
			return File.createTempFile(name, ext);
		}
		catch(Exception ex)
		{
			try
			{
				return new File(Environment.getExternalStorageDirectory(), name+"."+ext);
			}
			catch(Exception ex1)
			{}
			return null;
		}
	}
	
	private OkHttpClient client;
	Context context;
	private Map<String, String> headers;
	String url;
	String userAgent;
	RequestParams params;
	Object tag;
	RequestCallback callback;
	File downloadFile;
	String requestId;
	Handler handler;
	
	public HttpRequester(RequestBuilder builder)
	{
		this.context = builder.context;
		this.url = builder.url;
		this.params = builder.params;
		this.userAgent = builder.userAgent;
		this.headers = builder.headers;
		this.tag = builder.tag;
		this.callback = builder.callback;
		this.downloadFile = builder.file;
		this.requestId = UUID.randomUUID().toString();
		// Bound to the constructing thread's Looper; every callback except onStart is delivered
		// through it.
		this.handler = new Handler();
	}
	
	/**
	 * Each requester builds its own client in start(), so cancelAll affects only this request;
	 * before start() client is null and the call silently does nothing.
	 */
	public void cancel()
	{
		try
		{
			this.client.dispatcher().cancelAll();
		}
		catch(Exception ex)
		{
			
		}
	}
    
	public void setCallback(RequestCallback callback)
    {
    	this.callback = callback;
    }
    
    class CallbackHandler implements Callback
    {
		/**
		 * Cancels the call and posts onFailure with the HTTP status, or 0 when there is no
		 * response.
		 */
		private void handleFailure(final Call call, final Response response, final Throwable throwable)
		{
			call.cancel();
			if(callback!=null)
			{
				handler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						callback.onFailure(call, response!=null?response.code():0, throwable);
					}
				});
			}
		}
		
		/**
		 * Transport-level failures carry no status, so code 0 is reported.
		 */
		@Override
		public void onFailure(final Call call, final IOException throwable)
    	{
    		if(callback!=null)
    		{
    			handler.post(new Runnable() 
    			{
					@Override
					public void run() 
					{
						callback.onFailure(call, 0, throwable);
					}
				});
    		}
    	}
		    	
		@Override
		public void onResponse(final Call call, final Response response)
		{
			try
			{
	    		// When this returns true, the response is closed and only onFailure is delivered.
	    		if(response.isRedirect())
	    		{
	    			response.close();
	    			handleFailure(call, response, new Exception("HTTP Error: "+response.code()));
	    			return;
	    		}

				// Any non-2xx status is turned into a failure carrying that status code.
				if(!response.isSuccessful()) 
				{
					response.close();
					handleFailure(call, response, new Exception("HTTP Error: "+response.code()));
				}
				else
				{
					// onResponse is posted before the body is consumed on this thread, so the
					// callback receives the Response while the copy below is still reading it.
					if(callback!=null)
					handler.post(new Runnable() 
	    			{
						@Override
						public void run() 
						{
							callback.onResponse(call, response);
						}
					});
					
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					
					Sink outputSink;
					// An existing target file is deleted and recreated first; errors there are
					// ignored because the sink opens the file for writing anyway.
					if(downloadFile!=null)
					{
						try
						{
							downloadFile.delete();
						    downloadFile.createNewFile();
						}
						catch(Exception ex)
						{}
						outputSink = Okio.sink((downloadFile));
					}
					else
						outputSink = Okio.sink(out);
					
					BufferedSink sink = Okio.buffer(outputSink);
					// OkHttp reports -1 when the length is unknown, and that value is passed
					// unchanged as the total to onProgress.
					long contentLength = response.body().contentLength();
				    final long totalBytes = contentLength; 

			        Source source = response.body().source();
		            long totalRead = 0;
		            long read = 0;
		            final okio.Buffer sinkBuffer = sink.buffer();
	 
		            try
		            {
		            // Reads up to 32 KB straight into the sink's buffer, and emitCompleteSegments
		            // pushes full segments to the target so memory stays bounded. A cumulative
		            // count is posted after each chunk.
		            while ((read = source.read(sinkBuffer, 32*1024)) != -1) {
		                sink.emitCompleteSegments();
		                totalRead += read;
		                final long newTotalRead = totalRead;
		                if(callback!=null)
							handler.post(new Runnable() 
			    			{
								@Override
								public void run() 
								{
									callback.onProgress(call, response, newTotalRead, totalBytes);
								}
							});		                
		            }
		            sink.flush();
		            }
		            finally
		            {
		            	// The nested finally closes the source even if closing the sink throws.
		            	try
		            	{
		            		sink.close();
		            	}
		            	finally
		            	{
		            		source.close();
		            	}
		            }
		            
					if(callback!=null)
						handler.post(new Runnable() 
		    			{
							@Override
							public void run() 
							{
								try
								{
									// In-memory downloads are decoded as UTF-8 and passed with a
									// null file; file downloads pass null text. Exceptions thrown
									// inside onComplete are swallowed.
									callback.onComplete(call, response, downloadFile==null?new String(out.toByteArray(), "UTF-8"):null, downloadFile);
								}
								catch(Exception ex)
								{}
							}
						});	
					
				}
			}
			catch(Exception ex)
			{
				// Because onResponse may already be posted, a failure during streaming can deliver
				// both onResponse and onFailure.
				response.close();
				handleFailure(call, response, ex);
			}			
    	}
    }
    
    public void start()
    {
    	try
    	{
    		OkHttpClient.Builder httpBuilder = new OkHttpClient()
    								.newBuilder()
    								.followRedirects(true)
    								.followSslRedirects(true)
	    							.connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
	    							.readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
	    							.writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
	    							.cookieJar(new WebViewCookieJar());
    		    		
	    	Request.Builder request = new Request.Builder();
	    	String ua = userAgent;
	    	// With no user agent set, one is built as package/versionName android/SDK level, with
	    	// an empty version if the package lookup fails.
	    	if(userAgent==null||userAgent.isEmpty())
	    	{
		    	String version = "";
		    	try 
		    	{
		    		version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
	    		} 
		    	catch (PackageManager.NameNotFoundException e) 
		    	{}
		    	ua = context.getPackageName()+"/" + version + " android/"+ Build.VERSION.SDK_INT;
	    	}
	    	request.header("User-Agent", ua);

	    	// header() replaces same-named values, so a custom User-Agent in headers overrides the
	    	// one set above.
	    	if(headers!=null&&headers.size()>0)
	    	{
		    	Iterator<String> e = headers.keySet().iterator();
		    	while(e.hasNext())
		    	{
		    		String name = e.next();
		    		request.header(name, headers.get(name));
		    	}
	    	}
	    	
	    	// A null or empty params map leaves the builder at its default GET.
	    	if(params!=null&&params.size()>0)
	    	{
		    	MultipartBody.Builder formBody = new MultipartBody.Builder();
		    	formBody.setType(MultipartBody.FORM);

		    	Iterator<String> e = params.keySet().iterator();
		    	while(e.hasNext())
		    	{
		    		String name = e.next();
		    		formBody.addFormDataPart(name, params.get(name));
		    	}
		    	
		    	MultipartBody requestBody = formBody.build();	    		    	
		    	request.post(requestBody);
	    	}
	    	// An invalid URL throws here and is only printed by the catch below, so no callback
	    	// fires at all.
	    	request.url(url);
	    	    		
	    	client = httpBuilder.build();	    	
	    	client.newCall(request.build()).enqueue(new CallbackHandler());
	    	
	    	if(callback!=null)
	    	callback.onStart();

    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Every hook is an empty default, so a subclass overrides only the events it needs.
     */
    public static abstract class RequestCallback 
    {
    	protected void onStart()
    	{}
    	
    	protected void onFailure(Call call, int code, Throwable throwable)
    	{}
    	
    	protected void onResponse(Call call, Response response)
    	{}
    	
    	protected void onProgress(Call call, Response response, long read, long total)
    	{}
    	
    	protected void onComplete(Call call, Response response, String content, File contentFile)
    	{}
    }

    public final static class RequestBuilder
    {
    	private Context context;
    	private String url;
    	private RequestParams params;
    	private String userAgent;
    	private RequestCallback callback;
    	private Object tag;
    	private Map<String, String> headers;
    	private File file;
    	
    	public RequestBuilder(Context context)
    	{
    		// Stores the application context, so the requester never holds the caller's own
    		// context.
    		this.context = context.getApplicationContext();
    		this.headers = new HashMap<String, String>();
    	}
    	
    	public RequestBuilder setUrl(String url)
    	{
    		this.url = url;
    		return this;
    	}
    	
    	public RequestBuilder setParams(RequestParams params)
    	{
    		this.params = params;
    		return this;
    	}
    	
    	public RequestBuilder setUserAgent(String userAgent)
    	{
    		this.userAgent = userAgent;
    		return this;
    	}
    	
    	public RequestBuilder setCallback(RequestCallback callback)
    	{
    		this.callback = callback;
    		return this;
    	}
    	
    	public RequestBuilder setFile(File file)
    	{
    		this.file = file;
    		return this;
    	}
    	
    	public RequestBuilder setTag(Object tag)
    	{
    		this.tag = tag;
    		return this;
    	}
    	
    	public RequestBuilder addHeader(String name, String value)
    	{
    		if(this.headers==null)
    			this.headers = new HashMap<String, String>();
    		// A later header with the same name replaces the earlier value.
    		this.headers.put(name, value);
    		return this;
    	}
    	
    	/**
    	 * Each built requester shares this builder's headers map and params object by reference.
    	 */
    	public HttpRequester build()
    	{
    		return new HttpRequester(this);
    	}
    }
}
