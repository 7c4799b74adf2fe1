/*
 * Abstract list fragment that inflates a layout from the subclass and connects its listView to an
 * adapter driven by getItemCount2 and createItemView. Clicks, long clicks and pull-to-refresh are
 * forwarded to hooks that subclasses can override. The layout must contain R.id.listView, while
 * swipe_container is optional. Subclasses call stopRefreshing to end the spinner once their
 * onRefresh2 work has finished.
 */
package com.priroren.zdownload.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.priroren.zdownload.R;

public abstract class BaseListFragment extends BaseFragment {
    protected ListView listView ;
    protected SwipeRefreshLayout swipeRefresh;
    protected ItemAdapter adapter ;

    abstract protected int getLayoutResId() ;
    abstract protected void setupViews(View v) ;

    /**
     * Returning true consumes the long press, so no ordinary click follows it.
     */
    protected boolean onItemLongClick2(int position) { return false ; }
    protected void onItemClick2(int position) {} ;
    protected abstract int getItemCount2();
    protected abstract View createItemView(int position, View convertView, ViewGroup parent) ;
    protected void onRefresh2() {} ;

    public void stopRefreshing() {
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes from XML are not applied.
        View layout = inflater.inflate(getLayoutResId(), null);

        listView = (ListView) layout.findViewById(R.id.listView);
        listView.setAdapter(adapter = new ItemAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemClick2(position) ;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return onItemLongClick2(position);
            }
        });

        // swipe refresh
        swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_container) ;
        // Without swipe_container, onRefresh2 is never called and stopRefreshing does nothing.
        if(swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onRefresh2() ;
                }
            });
            swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright,
                    R.color.holo_green_light,
                    R.color.holo_purple,
                    R.color.holo_blue_light);
        }

        // Runs after listView and adapter exist, so subclasses can use both.
        setupViews(layout);

        return layout;
    }

    /**
     * Adapter with no item objects or ids; the row count and the views come entirely from the
     * subclass hooks.
     */
    public class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getItemCount2();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = createItemView(position, convertView, parent) ;
            if(v == null) {
                // A null from createItemView becomes an empty placeholder, because the list can't
                // accept a null row.
                v = new View(getActivity()) ;
            }
            return v;
        }
    }
}
