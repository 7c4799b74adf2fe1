package com.priroren.zdownload.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.priroren.zdownload.R;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app-wide helper: application context and the activity in front, theme, toasts and message
 * dialogs, log, edition checks, path tokens and the unit strings of remaining-time texts.
 *
 * init(Context) must run first (MainApplication.onCreate); until then getAppContext() is null.
 */
public class AppUtils {

    private static final String TAG = "zdownload";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Request code of the storage permission request, the one MainActivity uses too. */
    private static final int STORAGE_PERMISSION_REQUEST = 99;

    private static Context appContext;

    private static WeakReference<Activity> currentActivity;

    private static boolean debugMode = false;

    /**
     * Unit postfixes of remaining-time texts (SizeFormatter.formatEta), loaded by initEnvironment
     * from the app_torrent_status_*_postfix strings.
     */
    public static String etaUnitDay = "d";
    public static String etaUnitHour = "h";
    public static String etaUnitMinute = "m";
    public static String etaUnitSecond = "s";

    // ---- context and lifecycle ----

    /**
     * Keeps the application context of context. An Activity passed here also becomes the current
     * activity.
     */
    public static void init(Context context) {
        if (context == null)
            return;
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        if (context instanceof Activity) {
            trackActivity((Activity) context);
        }
    }

    /**
     * Loads the resource-backed values (unit strings) in the current locale.
     */
    public static void initEnvironment(Context context) {
        try {
            etaUnitDay = context.getString(R.string.app_torrent_status_day_postfix);
            etaUnitHour = context.getString(R.string.app_torrent_status_hour_postfix);
            etaUnitMinute = context.getString(R.string.app_torrent_status_min_postfix);
            etaUnitSecond = context.getString(R.string.app_torrent_status_sec_postfix);
        } catch (Exception e) {
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Records the activity that was resumed last. It is held weakly.
     */
    public static void trackActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    /**
     * The activity resumed last, or null when none was or it is gone.
     */
    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    /**
     * Called just before the process ends (exit, restart by the user, service stop, crash). It
     * forgets the current activity, so nothing more is shown on a window that is going away.
     */
    public static void prepareExit() {
        currentActivity = null;
    }

    /**
     * No startup work waits for a deferred launch in this build.
     */
    public static boolean isDeferredPending() {
        return false;
    }

    /**
     * True for a debuggable package, or once enableDebugMode has run in this process.
     */
    public static boolean isDebugBuild() {
        if (debugMode)
            return true;
        try {
            return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void enableDebugMode() {
        debugMode = true;
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    // ---- theme ----

    /**
     * The "general_theme" preference: 0 is the light theme, any other value the dark one. The value
     * may be stored as an int or, when set by a list preference, as a string.
     */
    public static boolean isDarkTheme() {
        int theme = 0;
        try {
            try {
                theme = PreferenceManager.getDefaultSharedPreferences(appContext).getInt("general_theme", 0);
            } catch (ClassCastException e) {
                theme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getString("general_theme", "0"));
            }
        } catch (Exception e) {
        }
        return theme != 0;
    }

    /**
     * Gives a freshly built root view the background of the current theme, so it covers whatever
     * lies beneath it.
     */
    public static void applyTheme(View view) {
        if (view == null)
            return;
        try {
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(),
                    isDarkTheme() ? R.color.background_material_dark : R.color.background_material_light));
        } catch (Exception e) {
        }
    }

    // ---- toasts and messages ----

    public static void showToast(Context context, int resId, int duration) {
        try {
            showToast(context, context.getString(resId), duration);
        } catch (Exception e) {
        }
    }

    /**
     * Safe from any thread: off the main thread the toast is posted to it.
     */
    public static void showToast(final Context context, final String text, final int duration) {
        if (context == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                Toast.makeText(context, text, duration).show();
            } catch (Exception e) {
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, text, duration).show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public static void showToast(int resId, int duration, boolean post) {
        try {
            showToast(appContext.getString(resId), duration, post);
        } catch (Exception e) {
        }
    }

    /**
     * Shows text with the application context, from any thread. With post true the toast is always
     * posted to the main thread, so it follows the work the caller is doing there; with post false
     * it shows at once when called on the main thread.
     */
    public static void showToast(final String text, final int duration, boolean post) {
        if (!post) {
            showToast(appContext, text, duration);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(appContext, text, duration);
            }
        });
    }

    public static void showMessage(int resId, Activity activity) {
        try {
            showMessage(activity.getString(resId), activity);
        } catch (Exception e) {
        }
    }

    /**
     * A plain dialog with the message and an OK button. Nothing is shown for a missing or
     * finishing activity.
     */
    public static void showMessage(String message, Activity activity) {
        try {
            if (activity == null || activity.isFinishing())
                return;
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.app_ok, null)
                    .show();
        } catch (Exception e) {
        }
    }

    // ---- edition (an unpaid install) ----

    public static boolean isLiteVersion() {
        return true;
    }

    public static boolean isProLocked() {
        return true;
    }

    public static boolean isLicenseExempt() {
        return false;
    }

    /**
     * No remote check runs in this build.
     */
    public static boolean isRemoteCheckEnabled() {
        return false;
    }

    /**
     * Saving videos from web pages is not offered: its page script is not part of this build.
     */
    public static boolean isVideoSupported() {
        return false;
    }

    public static boolean isAdsEnabled() {
        return false;
    }

    /**
     * Ads are off (isAdsEnabled), so there is no ad dialog to open.
     */
    public static void openAdDialog(int type, Activity activity) {
    }

    /**
     * Ads are off (isAdsEnabled), so there are no ad settings to open.
     */
    public static void openAdSettings() {
    }

    /**
     * Tells that the feature is one of the pro edition, on the current activity, or as a toast
     * when there is none.
     */
    public static void showProDialog() {
        Activity activity = getCurrentActivity();
        if (activity != null && !activity.isFinishing()) {
            showProDialog(R.string.app_pro_feature_message, activity);
        } else {
            showToast(R.string.app_pro_feature_message, Toast.LENGTH_LONG, true);
        }
    }

    public static void showProDialog(int messageId, Activity activity) {
        showMessage(messageId, activity);
    }

    /**
     * The device id given to the licence library's obfuscator: the ANDROID_ID of the device.
     */
    public static String getObfuscatorSalt() {
        try {
            return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Asks for the storage permission that FileUtils2.isStorageAccessGranted tests.
     */
    public static void showStoragePermissionDialog(Activity activity) {
        try {
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST);
        } catch (Exception e) {
        }
    }

    // ---- usage hooks ----

    /**
     * Told the mime type of a file that is opened. Nothing is recorded in this build.
     */
    public static void recordMimeType(String mimeType) {
    }

    /**
     * Told the size of a file that is opened. Nothing is recorded in this build.
     */
    public static void onOpenFile(long size) {
    }

    /**
     * The page script of the browser is handed back as given.
     */
    public static String loadAppSpecific(String script) {
        return script != null ? script : "";
    }

    // ---- codecs ----

    /**
     * The token of a path in the local relay URLs: its UTF-8 bytes in Base64 with flags (callers
     * pass URL_SAFE | NO_WRAP). decrypt(String, int) reverses it.
     */
    public static String getPathToken(String path, int flags) {
        return Base64.encodeToString(path.getBytes(UTF8), flags);
    }

    public static String decrypt(String token, int flags) {
        return new String(Base64.decode(token, flags), UTF8);
    }

    /**
     * Stored passwords are kept Base64-encoded (NO_WRAP), not in plain view. This is an encoding,
     * not a protection. decrypt(String) reverses it; null stays null.
     */
    public static String encrypt(String text) {
        if (text == null)
            return null;
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String decrypt(String text) {
        if (text == null)
            return null;
        return new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
    }

    /**
     * HMAC-SHA256 of data under key, in Base64 with flags. Empty on failure.
     */
    public static String sign(String data, String key, int flags) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(UTF8)), flags);
        } catch (Exception e) {
            return "";
        }
    }
}
