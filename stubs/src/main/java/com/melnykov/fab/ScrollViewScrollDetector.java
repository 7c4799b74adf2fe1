// Stand-in for floatingactionbutton (com.melnykov.fab): finds the scroll direction of an
// ObservableScrollView from each change of its scroll position, ignoring changes within the
// threshold.
// onScrollUp: the content moves up (the user goes further down); onScrollDown: the other way.
package com.melnykov.fab;

import android.widget.ScrollView;

public abstract class ScrollViewScrollDetector implements ObservableScrollView.OnScrollChangedListener {

    private int scrollThreshold;
    private int lastScrollY;

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        if (Math.abs(t - lastScrollY) > scrollThreshold) {
            if (t > lastScrollY) {
                onScrollUp();
            } else {
                onScrollDown();
            }
        }
        lastScrollY = t;
    }
}
