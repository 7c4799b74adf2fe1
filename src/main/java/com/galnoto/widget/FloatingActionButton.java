/*
 * Extends the clans floating action button so it reacts to scrolling in a RecyclerView, an
 * AbsListView or an ObservableScrollView. Each attachTo method builds a fresh inner wrapper that
 * extends one of the scroll detector classes, copies in the caller's optional listeners and the
 * shared threshold, and registers it on the scrolling view. The detector base decides the
 * direction, and the wrapper turns onScrollDown into show(true) and onScrollUp into hide(true).
 * Raw scroll events go to the caller's own listener first and then to the detector through super.
 */
package com.galnoto.widget;

import android.annotation.TargetApi;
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
 * Button that can be attached to the scroll events of a RecyclerView, AbsListView or
 * ObservableScrollView. Each attach builds a wrapper listener around the optional
 * ScrollDirectionListener and scroll listener.
 */
public class FloatingActionButton extends com.github.clans.fab.FloatingActionButton {

    /**
     * Every wrapper receives this same value through setScrollThreshold. Nothing here changes it
     * after construction.
     */
    private int scrollThreshold = 4;

    /**
     * Passes null attributes; the next constructor adds a defStyleAttr of 0.
     */
    public FloatingActionButton(Context context) {
        this(context, null);
    }

    /**
     * Adds a default defStyleAttr of 0 and goes on to the three-argument constructor.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * View's four-argument constructor exists only from API 21, which the TargetApi marker
     * records; callers below that level must use the other constructors.
     */
    @TargetApi(21)
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Shorthand for attaching with no direction listener and no scroll listener.
     */
    public void attachToRecyclerView(@NonNull RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView, null, null);
    }

    /**
     * Attaches with a direction listener only; raw scroll events are not forwarded anywhere.
     */
    public void attachToRecyclerView(@NonNull RecyclerView recyclerView, ScrollDirectionListener listener) {
        attachToRecyclerView(recyclerView, listener, null);
    }

    /**
     * addOnScrollListener adds rather than replaces, so attaching twice to one RecyclerView
     * installs two wrappers, and each calls show or hide on its own.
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
     * AbsListView.setOnScrollListener replaces the list's current listener, so one set earlier
     * stops getting events unless it is passed here as scrollListener.
     */
    public void attachToAbsListView(@NonNull AbsListView absListView, ScrollDirectionListener listener, AbsListView.OnScrollListener scrollListener) {
        AbsListViewListener absListViewListener = new AbsListViewListener();
        absListViewListener.setListener(listener);
        absListViewListener.setScrollListener(scrollListener);
        // The list is set before the wrapper is registered, so it is in place when the first
        // scroll callback arrives.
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
     * The caller's OnScrollChangedListener gets each change through the wrapper, since the wrapper
     * itself is what the scroll view is given.
     */
    public void attachToScrollView(@NonNull ObservableScrollView scrollView, ScrollDirectionListener listener, ObservableScrollView.OnScrollChangedListener scrollListener) {
        ScrollViewListener scrollViewListener = new ScrollViewListener();
        scrollViewListener.setListener(listener);
        scrollViewListener.setScrollListener(scrollListener);
        scrollViewListener.setScrollThreshold(scrollThreshold);
        scrollView.setOnScrollChangedListener(scrollViewListener);
    }

    /**
     * In onScrollDown() and onScrollUp(), the button's own call always runs before the caller's
     * ScrollDirectionListener is told. That listener may be null.
     */
    private class RecyclerViewListener extends RecyclerViewScrollDetector {
        /**
         * Optional; told about the direction after the button has been shown or hidden.
         */
        private ScrollDirectionListener listener;
        /**
         * Optional; gets each raw onScrolled and onScrollStateChanged before the detector does.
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
            // true is passed straight to the library's show call; hide(true) below mirrors it.
            FloatingActionButton.this.show(true);
            if (this.listener != null) {
                this.listener.onScrollDown();
            }
        }

        @Override
        public void onScrollUp() {
            FloatingActionButton.this.hide(true);
            if (this.listener != null) {
                this.listener.onScrollUp();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrolled(recyclerView, dx, dy);
            }
            // super comes after the forward so that the caller sees the event before the detector
            // works out a direction from it.
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollStateChanged(recyclerView, scrollState);
            }
            // Same order for state changes: caller first, then the detector.
            super.onScrollStateChanged(recyclerView, scrollState);
        }
    }

    /**
     * Same forwarding order as RecyclerViewListener: button call first, then the
     * ScrollDirectionListener; caller's scroll listener first, then super.
     */
    private class AbsListViewListener extends AbsListViewScrollDetector {
        /**
         * Optional; null means only the button reacts.
         */
        private ScrollDirectionListener listener;
        /**
         * Optional; gets onScroll and onScrollStateChanged before the detector.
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
            FloatingActionButton.this.show(true);
            if (this.listener != null) {
                this.listener.onScrollDown();
            }
        }

        @Override
        public void onScrollUp() {
            FloatingActionButton.this.hide(true);
            if (this.listener != null) {
                this.listener.onScrollUp();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (this.scrollListener != null) {
                this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // The item positions and counts pass unchanged to both the caller and the detector.
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollStateChanged(view, scrollState);
            }
            // The caller sees the state change before the detector base handles it.
            super.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Same order as the other wrappers. onScrollChanged is forwarded to the caller before
     * super.
     */
    private class ScrollViewListener extends ScrollViewScrollDetector {
        /**
         * Optional; told after the button has been shown or hidden.
         */
        private ScrollDirectionListener listener;
        /**
         * Optional; gets each onScrollChanged before the detector.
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
            FloatingActionButton.this.show(true);
            if (this.listener != null) {
                this.listener.onScrollDown();
            }
        }

        @Override
        public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollChanged(scrollView, x, y, oldx, oldy);
            }
            // x and y are the new offsets and oldx and oldy the previous ones, passed unchanged to
            // caller and detector.
            super.onScrollChanged(scrollView, x, y, oldx, oldy);
        }

        @Override
        public void onScrollUp() {
            FloatingActionButton.this.hide(true);
            if (this.listener != null) {
                this.listener.onScrollUp();
            }
        }
    }
}
