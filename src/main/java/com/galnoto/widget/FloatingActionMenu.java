package com.galnoto.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ScrollView;

import c.e.a.a_2;
import c.e.a.c_2;
import c.e.a.d_2;
import c.e.a.e;
import c.e.a.f;

/**
 * Menu counterpart of FloatingActionButton with the same attach methods. Its wrappers call f(true)
 * and c(true) on the menu instead.
 */
public class FloatingActionMenu extends com.github.clans.fab.b_2 {
    /**
     * The same value goes to every wrapper through a(int). Nothing here changes it.
     */
    private int scrollThreshold = 4;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachToRecyclerView(@NonNull RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView, null, null);
    }

    public void attachToRecyclerView(@NonNull RecyclerView recyclerView, e listener) {
        attachToRecyclerView(recyclerView, listener, null);
    }

    /**
     * addOnScrollListener appends, so each call adds another wrapper to the RecyclerView.
     */
    public void attachToRecyclerView(@NonNull RecyclerView recyclerView, e listener, RecyclerView.OnScrollListener scrollListener) {
        RecyclerViewListener recyclerViewListener = new RecyclerViewListener();
        recyclerViewListener.setListener(listener);
        recyclerViewListener.setScrollListener(scrollListener);
        recyclerViewListener.a(scrollThreshold);
        recyclerView.addOnScrollListener(recyclerViewListener);
    }

    public void attachToAbsListView(@NonNull AbsListView absListView) {
        attachToAbsListView(absListView, null, null);
    }

    public void attachToAbsListView(@NonNull AbsListView absListView, e listener) {
        attachToAbsListView(absListView, listener, null);
    }

    /**
     * setOnScrollListener replaces the list's only listener. A listener the caller still needs
     * must be passed as scrollListener to keep getting events.
     */
    public void attachToAbsListView(@NonNull AbsListView absListView, e listener, AbsListView.OnScrollListener scrollListener) {
        AbsListViewListener absListViewListener = new AbsListViewListener();
        absListViewListener.setListener(listener);
        absListViewListener.setScrollListener(scrollListener);
        absListViewListener.a(absListView);
        absListViewListener.a(scrollThreshold);
        absListView.setOnScrollListener(absListViewListener);
    }

    public void attachToScrollView(@NonNull c_2 scrollView) {
        attachToScrollView(scrollView, null, null);
    }

    public void attachToScrollView(@NonNull c_2 scrollView, e listener) {
        attachToScrollView(scrollView, listener, null);
    }

    /**
     * The caller's scrollListener is called from inside the wrapper instead of being set on the
     * view.
     */
    public void attachToScrollView(@NonNull c_2 scrollView, e listener, c_2.a_2 scrollListener) {
        ScrollViewListener scrollViewListener = new ScrollViewListener();
        scrollViewListener.setListener(listener);
        scrollViewListener.setScrollListener(scrollListener);
        scrollViewListener.a(scrollThreshold);
        scrollView.setOnScrollChangedListener(scrollViewListener);
    }

    /**
     * The menu's own call comes before the caller's e listener, which may be null.
     */
    private class RecyclerViewListener extends d_2 {
        private e listener;
        private RecyclerView.OnScrollListener scrollListener;

        private void setListener(e listener) {
            this.listener = listener;
        }

        public void setScrollListener(RecyclerView.OnScrollListener listener) {
            this.scrollListener = listener;
        }

        @Override
        public void a() {
            FloatingActionMenu.this.f(true);
            if (this.listener != null) {
                this.listener.a();
            }
        }

        @Override
        public void b() {
            FloatingActionMenu.this.c(true);
            if (this.listener != null) {
                this.listener.b();
            }
        }

        /**
         * Forwarding before super means the caller sees an event before the base class handles it.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrolled(recyclerView, dx, dy);
            }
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
     * Same ordering rules as RecyclerViewListener, for AbsListView events.
     */
    private class AbsListViewListener extends a_2 {
        private e listener;
        private AbsListView.OnScrollListener scrollListener;

        private void setListener(e listener) {
            this.listener = listener;
        }

        public void setScrollListener(AbsListView.OnScrollListener listener) {
            this.scrollListener = listener;
        }

        @Override
        public void a() {
            FloatingActionMenu.this.f(true);
            if (this.listener != null) {
                this.listener.a();
            }
        }

        @Override
        public void b() {
            FloatingActionMenu.this.c(true);
            if (this.listener != null) {
                this.listener.b();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (this.scrollListener != null) {
                this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollStateChanged(view, scrollState);
            }
            super.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Same ordering rules as the other wrappers, for c_2 scroll changes.
     */
    private class ScrollViewListener extends f {
        private e listener;
        private c_2.a_2 scrollListener;

        private void setListener(e listener) {
            this.listener = listener;
        }

        public void setScrollListener(c_2.a_2 listener) {
            this.scrollListener = listener;
        }

        @Override
        public void a() {
            FloatingActionMenu.this.f(true);
            if (this.listener != null) {
                this.listener.a();
            }
        }

        @Override
        public void a(ScrollView scrollView, int x, int y, int oldx, int oldy) {
            if (this.scrollListener != null) {
                this.scrollListener.a(scrollView, x, y, oldx, oldy);
            }
            super.a(scrollView, x, y, oldx, oldy);
        }

        @Override
        public void b() {
            FloatingActionMenu.this.c(true);
            if (this.listener != null) {
                this.listener.b();
            }
        }
    }
}
