// Stand-in for floatingactionbutton (com.melnykov.fab): finds the scroll direction of a
// RecyclerView from the vertical step of each scroll, ignoring steps within the threshold.
// onScrollUp: the content moves up (the user goes further down); onScrollDown: the other way.
package com.melnykov.fab;

import android.support.v7.widget.RecyclerView;

public abstract class RecyclerViewScrollDetector extends RecyclerView.OnScrollListener {

    private int scrollThreshold;

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (Math.abs(dy) > scrollThreshold) {
            if (dy > 0) {
                onScrollUp();
            } else {
                onScrollDown();
            }
        }
    }
}
