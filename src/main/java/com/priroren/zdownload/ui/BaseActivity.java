/*
 * Base activity that applies the saved language, theme and ad frame, and ties window and app-wide
 * state to the activity lifecycle. onCreate sets the theme, registers the two keep-screen-on
 * handlers with NotificationCenter and builds the ad frame; onDestroy removes both observers.
 * onResume and onPause pair beginBusy with endBusy, and onStart and onStop pair AppInitializer
 * start with stop. Activity results for three request codes are rebroadcast as named notifications
 * for whichever observer is waiting on them.
 */
package com.priroren.zdownload.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.galnoto.util.AppInitializer;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.BuildFlags;
import com.priroren.zdownload.LocaleContextWrapper;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;

import com.priroren.zdownload.R;

public class BaseActivity  extends AppCompatActivity {
    protected int orientation = Configuration.ORIENTATION_PORTRAIT ;

    @Override
    protected void attachBaseContext(Context base) {
        // An empty preference means no override, and the base context is used unchanged.
        String selectedLanguage = AppSettings.getStringPref("preferred_language", "") ;

        if (!selectedLanguage.isEmpty()) {
            super.attachBaseContext(LocaleContextWrapper.applyLocale(base, selectedLanguage));
        } else {
            super.attachBaseContext(base);
        }
    }

    /**
     * The work is posted, so the ad_frame lookup runs after the current callback returns and finds
     * a layout set later in that callback. The frame is shown only when ads are enabled. A tap
     * opens the ad dialog when BuildFlags.flagBravo is set, otherwise the ad settings.
     */
    protected void setupAdFrame() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // 광고
                View adFrame = findViewById(R.id.ad_frame) ;
                if(adFrame != null) {
                    adFrame.setVisibility(AppUtils.isAdsEnabled() ? View.VISIBLE : View.GONE);
                    adFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(BuildFlags.flagBravo) {
                                AppUtils.openAdDialog(0, BaseActivity.this);
                            } else {
                                AppUtils.openAdSettings() ;
                            }
                        }
                    });
                }
            }
        }) ;
    }

    /**
     * Called through NotificationCenter by the method name given in onCreate, so that string must
     * track any rename.
     */
    @NotificationCenter.NotificationHandler
    public void notiKeepOnScreenAcquire(Object obj) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @NotificationCenter.NotificationHandler
    public void notiKeepOnScreenRelease(Object obj) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and any result other than RESULT_OK, go only to super.
        if (requestCode == 118) {
            if (resultCode == RESULT_OK) {
                NotificationCenter.getInstance().postNotification("NOTI_IP_FILTER_FILE_SELECT", data);
            }
        } else if(requestCode == 119) {
            if (resultCode == RESULT_OK) {
                NotificationCenter.getInstance().postNotification("NOTI_RESTORE_FILE_SELECT", data);
            }
        } else if(requestCode == 100) {
            if (resultCode == RESULT_OK) {
                NotificationCenter.getInstance().postNotification("NOTI_ACTION_OPEN_DOCUMENT_TREE", data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a real orientation change rebuilds the ad frame; for any other configuration change
        // the stored value is simply refreshed.
        if(orientation != newConfig.orientation) {
            setupAdFrame() ;
        }

        orientation = newConfig.orientation ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Seeds the value that onConfigurationChanged compares against.
        orientation = getResources().getConfiguration().orientation ;

        super.onCreate(savedInstanceState);

        NotificationCenter.getInstance().addObserver("NOTI_KEEP_ON_SCREEN_ACQUIRE", this, "notiKeepOnScreenAcquire");
        NotificationCenter.getInstance().addObserver("NOTI_KEEP_ON_SCREEN_RELEASE", this, "notiKeepOnScreenRelease");

        boolean flagDarkTheme = AppUtils.isDarkTheme() ;
        setTheme(flagDarkTheme ? R.style.ThemeDark : R.style.ThemeMain) ;

        setupAdFrame() ;
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver("NOTI_KEEP_ON_SCREEN_ACQUIRE", this) ;
        NotificationCenter.getInstance().removeObserver("NOTI_KEEP_ON_SCREEN_RELEASE", this) ;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Balances the beginBusy call in onResume.
        AppSettings.getInstance().endBusy() ;

        super.onPause();
    }

    @Override
    protected void onResume() {
        AppSettings.getInstance().beginBusy() ;

        super.onResume();

        AppUtils.trackActivity(this);

        // Observers refresh the download status each time this activity comes to the front.
        NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null) ;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // instance state is intentionally not saved
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with AppInitializer stop in onStop.
        AppInitializer.getInstance().start() ;
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppInitializer.getInstance().stop() ;
    }
}
