/*
 * Dialog base that remembers the Activity it was built from through a weak reference and refuses
 * to show once that Activity is finishing or destroyed. Each constructor passes its arguments to
 * AppCompatDialog and then records the context, and show() consults getActivity() before
 * delegating to the framework.
 */
package com.priroren.zdownload.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatDialog;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.R;

import java.lang.ref.WeakReference;

public class ActivityDialog extends AppCompatDialog {

    public ActivityDialog(Context context) {
        // With no theme given, the dialog theme follows AppUtils.isDarkTheme(), picking the dark
        // or light dialog style.
        super(context, AppUtils.isDarkTheme() ? R.style.AppThemeDialog : R.style.AppThemeDialogLight);
        bindActivity(context);
    }

    public ActivityDialog(Context context, int theme) {
        super(context, theme);
        bindActivity(context);
    }

    protected ActivityDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        try {
            // A Context that is not an Activity fails this cast; the exception is swallowed and
            // activityRef stays null, so show() then skips the checks and shows the dialog.
            activityRef = new WeakReference<Activity>((Activity)context);
        } catch (Exception e) {}
    }

    WeakReference<Activity> activityRef;
    public Activity getActivity() {
        return activityRef != null?activityRef.get():null;
    }

    @Override
    public void show() {
        try {
            // Skip showing when the owning activity is finishing or (API 17+) already destroyed.
            boolean isAttached = true;
            Activity activity = getActivity();
            if(activity != null) {
                if(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
                    isAttached = false;
                }

                if(activity.isFinishing()) {
                    isAttached = false;
                }
            }

            if(isAttached) {
                super.show();
            }

        } catch (Exception e) {
        }
    }
}
