/*
 * Polls one cookie every second and broadcasts a notification whenever its value differs from the
 * last one seen. A Timer thread sends an empty message to a Handler, whose handleMessage reads the
 * cookie through CommonUtils and, on a change, posts a map with "key" and "value" entries under
 * COOKIE_CHANGED_NOTIFICATION. Polling starts in the constructor, so the static singleton begins
 * polling as soon as the class is initialized.
 */
package com.galnoto.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

//检测cookie是否改变
public class CookieWatcher
{
    private static CookieWatcher INSTANCE = new CookieWatcher();
    private Timer timer;
    private String domain = "app.example";
    private String cookieName = "user_id";
    private String cookieValue = "";
    public static final String COOKIE_CHANGED_NOTIFICATION = "NotificationCookieChanged";

    /**
     * It is created without a Looper argument, so it binds to the looper of the thread that
     * constructs the watcher, and that thread needs one.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String value = CommonUtils.getCookieValue(domain, cookieName);
            // Because cookieValue starts empty, the first poll that finds a non-empty cookie
            // counts as a change, while differences in letter case alone are never reported.
            if(!cookieValue.equalsIgnoreCase(value)) //check if cookie changed
            {
                Log.i("CookieWatcher", "CookieChanged!! - name: "+cookieName+", value: "+value);
                cookieValue = value;
                Map<String, String> map = new HashMap<String, String>();
                map.put("key", cookieName);
                map.put("value", cookieValue);
                NotificationCenter.getInstance().postNotification(COOKIE_CHANGED_NOTIFICATION, map);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public CookieWatcher() {
        startPolling();
    }

    public static CookieWatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Cancels any earlier timer, so one instance keeps at most one polling timer; the first tick
     * fires at once.
     */
    private void startPolling() {
        // 定一个任务
        if(timer!=null)
            timer.cancel();

        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run() {
                if(handler != null)
                    handler.sendEmptyMessage(0);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0, 1000); // 每秒执行一次
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCookieName() {
        return cookieName;
    }

    /**
     * Clearing the stored value makes the next poll report the new cookie's current value as a
     * change.
     */
    public void setCookieName(String cookieName) {
        if(!this.cookieName.equalsIgnoreCase(cookieName)) {
            this.cookieName = cookieName;
            this.cookieValue = "";
        }
    }

    public String getCookieValue() {
        return CommonUtils.getCookieValue(domain, cookieName);
    }
}
