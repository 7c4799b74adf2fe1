/*
 * Gives the clans floating action menu the same scroll hooks as FloatingActionButton, for a
 * RecyclerView, an AbsListView or an ObservableScrollView. Each attach call creates a new wrapper
 * around a scroll detector, stores the caller's listeners and the shared threshold in it, and
 * registers it with the view. When the detector reports a direction, the wrapper shows or hides
 * the menu button with true and then tells the caller's ScrollDirectionListener. Raw events reach
 * the caller's scroll listener before super hands them to the detector.
 */
package com.galnoto.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.melnykov.fab.AbsListViewScrollDetector;
import com.melnykov.fab.ObservableScrollView;
import com.melnykov.fab.RecyclerViewScrollDetector;
import com.melnykov.fab.ScrollDirectionListener;
import com.melnykov.fab.ScrollViewScrollDetector;

/**
 * Menu counterpart of FloatingActionButton with the same attach methods. Its wrappers call
 * showMenuButton(true) and hideMenuButton(true) on the menu instead.
 */
public class FloatingActionMenu extends com.github.clans.fab.FloatingActionMenu {
    /**
     * The same value goes to every wrapper through setScrollThreshold. Nothing here changes it.
     */
    private int scrollThreshold = 4;

    /**
     * Passes null attributes on; the chain ends in the superclass constructor with defStyleAttr 0.
     */
    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    /**
     * Adds a defStyleAttr of 0.
     */
    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shorthand with no direction listener and no scroll listener.
     */
    public void attachToRecyclerView(@NonNull RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView, null, null);
    }

    /**
     * Attaches with a direction listener only; raw events go nowhere else.
     */
    public void attachToRecyclerView(@NonNull RecyclerView recyclerView, ScrollDirectionListener listener) {
        attachToRecyclerView(recyclerView, listener, null);
    }

    /**
     * addOnScrollListener adds a listener, so each call registers one more wrapper on the same
     * RecyclerView, and every one of them shows or hides the menu button.
     */
    public void attachToRecyclerView(@NonNull RecyclerView recyclerView, ScrollDirectionListener listener, RecyclerView.OnScrollListener scrollListener) {
        RecyclerViewListener recyclerViewListener = new RecyclerViewListener();
        recyclerViewListener.setListener(listener);
        recyclerViewListener.setScrollListener(scrollListener);
        recyclerViewListener.setScrollThreshold(scrollThreshold);
        recyclerView.addOnScrollListener(recyclerViewListener);
    }

    /**
     * Shorthand with both listeners null.
     */
    public void attachToAbsListView(@NonNull AbsListView absListView) {
        attachToAbsListView(absListView, null, null);
    }

    public void attachToAbsListView(@NonNull AbsListView absListView, ScrollDirectionListener listener) {
        attachToAbsListView(absListView, listener, null);
    }

    /**
     * setOnScrollListener replaces the list's existing listener; a listener set earlier must be
     * passed as scrollListener to keep receiving events.
     */
    public void attachToAbsListView(@NonNull AbsListView absListView, ScrollDirectionListener listener, AbsListView.OnScrollListener scrollListener) {
        AbsListViewListener absListViewListener = new AbsListViewListener();
        absListViewListener.setListener(listener);
        absListViewListener.setScrollListener(scrollListener);
        // Set before registration, so the detector has the list before any callback.
        absListViewListener.setListView(absListView);
        absListViewListener.setScrollThreshold(scrollThreshold);
        absListView.setOnScrollListener(absListViewListener);
    }

    /**
     * Shorthand with both listeners null.
     */
    public void attachToScrollView(@NonNull ObservableScrollView scrollView) {
        attachToScrollView(scrollView, null, null);
    }

    public void attachToScrollView(@NonNull ObservableScrollView scrollView, ScrollDirectionListener listener) {
        attachToScrollView(scrollView, listener, null);
    }

    /**
     * The wrapper becomes the scroll view's change listener and passes every change on to
     * scrollListener when one is given.
     */
    public void attachToScrollView(@NonNull ObservableScrollView scrollView, ScrollDirectionListener listener, ObservableScrollView.OnScrollChangedListener scrollListener) {
        ScrollViewListener scrollViewListener = new ScrollViewListener();
        scrollViewListener.setListener(listener);
        scrollViewListener.setScrollListener(scrollListener);
        scrollViewListener.setScrollThreshold(scrollThreshold);
        scrollView.setOnScrollChangedListener(scrollViewListener);
    }

    /**
     * The menu's own call comes before the caller's ScrollDirectionListener, which may be null.
     */
    private class RecyclerViewListener extends RecyclerViewScrollDetector {
        /**
         * Optional; called after showMenuButton or hideMenuButton.
         */
        private ScrollDirectionListener listener;
        /**
         * Optional; sees each raw event before the detector.
         */
        private RecyclerView.OnScrollListener scrollListener;

        private void setListener(ScrollDirectionListener listener) {
            this.listener = listener;
        }

        public void setScrollListener(RecyclerView.OnScrollListener listener) {
            this.scrollListener = listener;
        }

        @Override
        public void onScrollDown() {
            // true is passed straight to the menu's showMenuButton; hideMenuButton gets the same
            // value below.
            FloatingActionMenu.this.showMenuButton(true);
            if (this.listener != null) {
                this.listener.onScrollDown();
            }
        }

        @Override
        public void onScrollUp() {
            FloatingActionMenu.this.hideMenuButton(true);
            if (this.listener != null) {
                this.listener.onScrollUp();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrolled(recyclerView, dx, dy);
            }
            // The detector runs after the caller's listener, so the caller sees each offset before
            // any direction callback it leads to.
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollStateChanged(recyclerView, scrollState);
            }
            super.onScrollStateChanged(recyclerView, scrollState);
        }
    }

    /**
     * Forwards onScroll and onScrollStateChanged to the caller's AbsListView listener first and
     * then to the detector, which got the list through setListView.
     */
    private class AbsListViewListener extends AbsListViewScrollDetector {
        /**
         * Optional; null means only the menu button reacts.
         */
        private ScrollDirectionListener listener;
        /**
         * Optional; receives raw list scroll events.
         */
        private AbsListView.OnScrollListener scrollListener;

        private void setListener(ScrollDirectionListener listener) {
            this.listener = listener;
        }

        public void setScrollListener(AbsListView.OnScrollListener listener) {
            this.scrollListener = listener;
        }

        @Override
        public void onScrollDown() {
            FloatingActionMenu.this.showMenuButton(true);
            if (this.listener != null) {
                this.listener.onScrollDown();
            }
        }

        @Override
        public void onScrollUp() {
            FloatingActionMenu.this.hideMenuButton(true);
            if (this.listener != null) {
                this.listener.onScrollUp();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (this.scrollListener != null) {
                this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Positions and counts pass unchanged to the caller and then the detector.
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollStateChanged(view, scrollState);
            }
            // Caller first, then the detector base.
            super.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Same ordering rules as the other wrappers, for ObservableScrollView scroll changes.
     */
    private class ScrollViewListener extends ScrollViewScrollDetector {
        /**
         * Optional; told after the menu button changes.
         */
        private ScrollDirectionListener listener;
        /**
         * Optional; gets each onScrollChanged ahead of the detector.
         */
        private ObservableScrollView.OnScrollChangedListener scrollListener;

        private void setListener(ScrollDirectionListener listener) {
            this.listener = listener;
        }

        public void setScrollListener(ObservableScrollView.OnScrollChangedListener listener) {
            this.scrollListener = listener;
        }

        @Override
        public void onScrollDown() {
            FloatingActionMenu.this.showMenuButton(true);
            if (this.listener != null) {
                this.listener.onScrollDown();
            }
        }

        @Override
        public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollChanged(scrollView, x, y, oldx, oldy);
            }
            // The new offsets x and y and the previous ones go unchanged to the caller, then to
            // the detector.
            super.onScrollChanged(scrollView, x, y, oldx, oldy);
        }

        @Override
        public void onScrollUp() {
            FloatingActionMenu.this.hideMenuButton(true);
            if (this.listener != null) {
                this.listener.onScrollUp();
            }
        }
    }
}
