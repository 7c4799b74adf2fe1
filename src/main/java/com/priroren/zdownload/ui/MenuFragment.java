/*
 * Title-bar fragment whose left button toggles the hosting activity's sliding menu and carries a
 * count badge. onCreate reads once whether ads are enabled, and that value, combined with
 * isAdHidden, sets the visibility of the activity's ad_frame both when the activity is created and
 * in onHide2. The host activity must implement the sliding activity base type, or the cast in
 * onLeftButtonClick throws.
 */
package com.priroren.zdownload.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.widget.CountBadge;

import com.priroren.zdownload.R;

public abstract class MenuFragment extends TitleBarFragment {
    ImageView menuIcon ;
    /**
     * Cached in onCreate, so later changes to the ad setting don't reach this instance.
     */
    boolean adEnabled ;

    public MenuFragment() {}

    @Override
    protected void onLeftButtonClick(View v, int index) {
        ((com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityBase) getActivity()).getSlidingMenu().toggle(true);
    }

    @Override
    public void onHide2() {
        super.onHide2() ;

        try {
            View adFrame = getActivity().findViewById(R.id.ad_frame) ;
            if(adFrame != null) {
                adFrame.setVisibility(adEnabled && !isAdHidden() ? View.VISIBLE : View.GONE);
            }
        }catch(Exception e) {}
    }


    @Override
    protected View[] createLeftButtons() {
        menuIcon = new ImageView(getActivity()) ;
        menuIcon.setImageResource(R.drawable.ic_menu_white_24dp);

        // The badge is built on a later message, after createLeftButtons has returned the icon to
        // the title bar.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    new CountBadge(getActivity(), menuIcon) ;
                }catch(Exception e) {}
            }
        }) ;
        return new View[] { menuIcon } ;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState) ;

        try {
            View adFrame = getActivity().findViewById(R.id.ad_frame) ;
            if(adFrame != null) {
                adFrame.setVisibility(adEnabled&& !isAdHidden() ? View.VISIBLE : View.GONE);
            }
        }catch(Exception e) {}
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        adEnabled = AppUtils.isAdsEnabled() ;
        super.onCreate(savedInstanceState) ;
    }

    @Override
    protected View[] createRightButtons() {
        return new View[] { new View(getActivity()) } ;
    }

    /**
     * Subclasses return true to keep ad_frame hidden while they are on screen, even when ads are
     * enabled.
     */
    protected boolean isAdHidden() { return false ; }
}
