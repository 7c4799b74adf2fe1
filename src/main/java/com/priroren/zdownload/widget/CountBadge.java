/*
 * Badge that displays how many downloads and/or torrents exist, hiding itself when the count is
 * zero. While attached to a window it listens for NOTI_DOWNLOAD_CHANGED_COUNT through
 * NotificationCenter and recounts on each notification; attaching also recounts immediately, so
 * the badge is current before the first notification arrives. setType picks which sources are
 * summed.
 */
package com.priroren.zdownload.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.download.DownloadManager;

public class CountBadge extends BadgeBase {
    public CountBadge(Context context) {
        this(context, (AttributeSet)null, android.R.attr.textViewStyle);
    }

    public CountBadge(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CountBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, (View)null, 0);
    }

    public CountBadge(Context context, AttributeSet attrs, int defStyleAttr, View target, int tabIndex) {
        super(context, attrs, defStyleAttr, target, tabIndex);

    }

    public CountBadge(Context context, View target) {
        this(context, (AttributeSet)null, android.R.attr.textViewStyle, target, 0);
    }

    public CountBadge(Context context, TabWidget target, int tabIndex) {
        this(context, (AttributeSet)null, android.R.attr.textViewStyle, target, tabIndex);

    }

    /**
     * Recounts on demand, e.g. after setType, since changing the type alone does not update the
     * text.
     */
    public void refresh() {
        notiChangedCount(null);
    }

    int type = 0;

    @NotificationCenter.NotificationHandler
    public void notiChangedCount(Object object) {
        // type: 0 = downloads and torrents, 1 = downloads only, 2 = torrents only
        int count = 0;
        // Any other type value leaves count at 0, which hides the badge.
        if(type == 0) {
            // With 3 download items and 2 torrents, type 0 shows 5.
            count = DownloadManager.getInstance().getItems().size() + Torrent.getInstance().count();
        } else if(type == 1) {
            count = DownloadManager.getInstance().getItems().size();
        } else if(type == 2) {
            count = Torrent.getInstance().count();
        }
        setText(""+count);
        if(count <= 0) {
            hide();
        } else {
            show();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        notiChangedCount(null);

        // The handler is registered by its method name, so renaming notiChangedCount means
        // changing this string too; the observer is removed in onDetachedFromWindow, so a detached
        // badge gets no updates.
        NotificationCenter.getInstance().addObserver("NOTI_DOWNLOAD_CHANGED_COUNT", this, "notiChangedCount");
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.getInstance().removeObserver("NOTI_DOWNLOAD_CHANGED_COUNT", this);
        super.onDetachedFromWindow();
    }



    public void setType(int type) {
        this.type = type;

    }
}
