/*
 * Hosts a single BrowserToolbarFragment in a FrameLayout built in code, passing it the url from
 * the starting intent with url editing turned off. Back presses go to that fragment first, and
 * finishing plays the pop animations.
 */
package com.priroren.zdownload.browser;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.priroren.zdownload.R;
import com.priroren.zdownload.ui.BaseActivity;

public class BrowserActivity extends BaseActivity {
    BrowserToolbarFragment fragment;

    protected void applyPopTransition()
    {
        this.overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs right after finishing so the pop animation replaces the default exit transition.
        applyPopTransition();
    }

    @Override
    public void finishActivity(int requestCode)
    {
        super.finishActivity(requestCode);
        applyPopTransition();
    }

    @Override
    public void onBackPressed()
    {
        BrowserFragment browserFragment = this.fragment;
        // The activity handles back itself only when the fragment does not consume it.
        if (browserFragment != null  && browserFragment.handleBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            FrameLayout frameLayout = new FrameLayout(this);
            // The id lets the fragment transaction target this container.
            frameLayout.setId(R.id.browser_activity_fragment);
            setContentView(frameLayout);

            BrowserToolbarFragment browserFragment = new BrowserToolbarFragment();
            Bundle args = new Bundle();
            try {
                // Missing extras throw here and are caught, so the fragment starts without a url.
                String url = getIntent().getExtras().getString("url");
                args.putString("url", url);
            }
            catch (Exception e) {

            }

            args.putBoolean("url_editable", false);
            browserFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(frameLayout.getId(), browserFragment).commit();
            this.fragment = browserFragment;
        }
        catch (Exception e) {
            // Any failure while building the screen closes the activity.
            finish();
        }
    }
}
