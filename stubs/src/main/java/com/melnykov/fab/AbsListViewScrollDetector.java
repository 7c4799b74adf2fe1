// Stand-in for floatingactionbutton (com.melnykov.fab): finds the scroll direction of an
// AbsListView from its first visible item and that item's top. onScrollUp: the content moves up
// (the user goes further down the list); onScrollDown: the other way.
package com.melnykov.fab;

import android.view.View;
import android.widget.AbsListView;

public abstract class AbsListViewScrollDetector implements AbsListView.OnScrollListener {

    private AbsListView listView;
    private int scrollThreshold;
    private int lastScrollY;
    private int previousFirstVisibleItem;

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    public void setListView(AbsListView listView) {
        this.listView = listView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) {
            return;
        }
        int scrollY = topItemScrollY();
        if (firstVisibleItem == previousFirstVisibleItem) {
            if (Math.abs(lastScrollY - scrollY) > scrollThreshold) {
                if (lastScrollY > scrollY) {
                    onScrollUp();
                } else {
                    onScrollDown();
                }
            }
        } else {
            if (firstVisibleItem > previousFirstVisibleItem) {
                onScrollUp();
            } else {
                onScrollDown();
            }
            previousFirstVisibleItem = firstVisibleItem;
        }
        lastScrollY = scrollY;
    }

    private int topItemScrollY() {
        if (listView == null || listView.getChildCount() == 0) {
            return 0;
        }
        View topChild = listView.getChildAt(0);
        return topChild.getTop();
    }
}
