/*
 * Provides a process-wide publish/subscribe hub. Objects register under a notification name with
 * the name of a handler method, and posting that name later calls the method on each registered
 * object still alive, passing the posted data. Targets and listeners are held through weak
 * references, and a timer purges entries whose referents were collected every 60 seconds. Posting
 * hops to the main looper; dispatchNotification then runs under the instance lock, calling a
 * stored Listener first and then the named method by reflection.
 */
package com.galnoto.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationCenter
{
    /**
     * Runtime retention is required because dispatchNotification checks for this annotation by
     * reflection and will not invoke methods without it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface NotificationHandler {
    }

    /**
     * Sets the purge period; the first purge also waits this long.
     */
    private static final int CLEANUP_INTERVAL_MS 	= 60000;
    private static final String TAG = "NotificationCenter";
    private static NotificationCenter INSTANCE = new NotificationCenter();
    /**
     * Maps each notification name to its observers, in registration order.
     */
    private Map<String, ArrayList<Observer>> observers = new HashMap<String, ArrayList<Observer>>();

    public interface Listener
    {
        void onNotification(Object data);
    }

    /**
     * Weak references let registered objects be garbage-collected, while the method name is held
     * strongly.
     */
    private class Observer
    {
        private WeakReference<Object> observerRef;
        private String methodName;
        private WeakReference<Listener> listenerRef;

        public Observer(Object observer, String methodName, Listener listener) {
            observerRef = new WeakReference<Object>(observer);
            this.methodName = methodName;
            if (listener != null) {
                listenerRef = new WeakReference<Listener>(listener);
            }
        }

        public String getMethodName() {
            return this.methodName;
        }

        public Object getObserver() {
            return observerRef.get();
        }

        public Listener getListener() {
            return listenerRef ==null?null:listenerRef.get();
        }
    }

    public static NotificationCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so the static INSTANCE is the only instance created; a failure to schedule the
     * purge timer is printed and ignored.
     */
    @SuppressLint("HandlerLeak")
    private NotificationCenter()
    {
        try {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    purgeDeadObservers();
                }
            }, CLEANUP_INTERVAL_MS, CLEANUP_INTERVAL_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs System.gc() outside the lock to give weak references a chance to clear, then drops
     * observers whose target and listener are both gone. Entries are gathered first and removed
     * afterwards, because removing from a list or map while iterating it would throw
     * ConcurrentModificationException.
     */
    public void purgeDeadObservers() {
        Set<String> keysToRemove = new HashSet<String>();
        System.gc();

        synchronized (this) {
            for (String name : observers.keySet()) {
                ArrayList<Observer> list = observers.get(name);
                if (list != null) {
                    int n = list.size();
                    ArrayList<Observer> discardList = new ArrayList<Observer>();
                    for (int i = 0; i < list.size(); i++) {
                        Observer observer = list.get(i);
                        // An observer without a listener counts as dead once its target is
                        // collected, since getListener then returns null.
                        if (observer.getObserver()==null && observer.getListener()==null) {
                            discardList.add(observer);
                        }
                    }
                    // May need to discard observers that are no longer in memory
                    list.removeAll(discardList);
                    if (list.size()==0) {
                        keysToRemove.add(name);
                    }
                }
            }
            // Drop notification names that have no observers left.
            for (String key : keysToRemove) {
                observers.remove(key);
            }
        }
    }

    /**
     * Always asynchronous: dispatch runs on the main thread in a later loop iteration, even when
     * called from the main thread.
     */
    public void postNotification(String name, Object data) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new PostNotificationRunnable(name, data));
    }

    /**
     * The delay is in milliseconds, as Handler.postDelayed expects.
     */
    public void postNotificationDelayed(String name, Object data, long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new PostNotificationRunnable(name, data), delay);
    }

    private class PostNotificationRunnable implements Runnable {
        String name;
        Object data;
        public PostNotificationRunnable(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public void run() {
            dispatchNotification(name, data);
        }
    }

    /**
     * Register an observer for the given notification name
     * @param name The name of the notification
     * @param obj The caller
     * @param methodName The name of the method to be invoked when the specified notification occurs.
     */
    public void addObserver(String name, Object obj, String methodName) {
        synchronized (this) {
            ArrayList<Observer> list = observers.get(name);
            if (list == null) {
                list = new ArrayList<Observer>();
                observers.put(name, list);
            }
            // Duplicates are matched by target identity only, so registering the same object again
            // under this name, even with another method, keeps the first registration.
            boolean found = false;
            for (Observer existing : list) {
                if (existing.getObserver() == obj) {
                    found = true;
                }
            }
            if (!found) {
                list.add(new Observer(obj, methodName, null));
            }
        }
    }

    /**
     * Removes only the first entry whose target is obj, and an emptied list stays in the map until
     * the next purge.
     */
    public void removeObserver(String name, Object obj) {
        synchronized (this) {
            ArrayList<Observer> list = observers.get(name);
            if (list != null) {
                for (int i=0; i<list.size(); i++) {
                    Observer observer = list.get(i);
                    if (observer.getObserver() == obj) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes obj from every name, at most one entry per name.
     */
    public void removeObserver(Object obj) {
        synchronized (this) {
            for (String key : observers.keySet()) {
                ArrayList<Observer> list = observers.get(key);
                if (list != null) {
                    for (int i=0; i<list.size(); i++) {
                        Observer observer = list.get(i);
                        if (observer.getObserver() == obj) {
                            list.remove(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void dispatchNotification(String name, Object data) {
        synchronized (this) {
            ArrayList<Observer> list = observers.get(name);
            if (list != null) {
                // Iterates over a copy because a handler may add or remove observers on this same
                // thread while it holds the lock, which would break iteration over the live list.
                for (Observer observer : new ArrayList<Observer>(list)) {
                    try {
                        Object obj = observer.getObserver();
                        // Observers whose target was collected are skipped, and so is their
                        // listener.
                        if (obj != null) {
                            // notify the listener, if any
                            try {
                                Listener listener = observer.getListener();
                                if (listener != null) {
                                    listener.onNotification(data);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String methodName = observer.getMethodName();
                            if (methodName != null) {
                                // getMethod finds only public methods taking exactly one Object
                                // parameter. For example, a handler declared as onChanged(Map
                                // data) is not found, and the outer catch prints the
                                // NoSuchMethodException.
                                Method method = obj.getClass().getMethod(methodName, Object.class);
                                if (method.isAnnotationPresent(NotificationHandler.class)) {
                                    method.invoke(observer.getObserver(), data);
                                } else {
                                    Log.e(TAG, "Method '" + observer.getObserver().getClass().getName()
                                            + "." + method.getName() + "' must have @NotificationHandler annotation !!");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catching per observer keeps one failing handler from stopping delivery
                        // to the rest.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
