/*
 * Base class for list screens about one torrent. The list adapter asks subclass hooks for the row
 * count and row views. While the fragment is resumed, a timer calls updateTorrent with the torrent
 * hash every two seconds. The hash is read from the "hash" argument in onCreate, and
 * onFragmentReady runs after that. Polling starts in onResume and stops in onPause.
 */
package com.priroren.zdownload.torrent;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ui.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

public abstract class TorrentListFragment extends BaseFragment {
	
	/**
	 * Adapter with no item objects or ids; only the count and the row views come from the
	 * enclosing fragment.
	 */
	public class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View oldView, ViewGroup arg2) {
			return getRowView(position, oldView, arg2);
		}
	}
	
	private Timer pollTimer;
	protected ListView listView;
	protected ListAdapter adapter;
	protected String torrentHash;
	
	protected void styleListView(ListView list) {
		list.setDividerHeight(0);
		// Hides the row separators by giving them zero height and an empty drawable.
		list.setDivider(new BitmapDrawable());
	}
	
	abstract protected View getRowView(int position, View oldView, ViewGroup arg2);
	abstract protected int getItemCount();
	abstract protected void updateTorrent(String hash);
	
	protected void onFragmentReady() {
	}
	
	/*
	 * Private methods
	 */
	private void startPolling() {
		// Created on the calling thread, which is the UI thread in onResume, so each timer tick
		// runs updateTorrent there and not on the timer's background thread.
		final Handler handler = new Handler();
		// Cancels any earlier timer, so repeated resumes never leave two polling loops running.
		stopPolling();
		pollTimer = new Timer();
		pollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				handler.post(new Runnable() {
					public void run() {
						try {
							// A missing hash skips this tick's update through the exception that
							// is caught and ignored below.
							if (torrentHash == null) {
								throw new NullPointerException();
							}
							
							updateTorrent(torrentHash);
						}
						catch (Exception e) {
						}
					}
				});
				
			}
		}, 
		0, 2000
		);
	}
	
	private void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			torrentHash = getArguments().getString("hash");
		}
		catch (Exception e) {
		}
		
		onFragmentReady();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
    	ListView view = new ListView(this.getActivity());
    	
    	listView = view;
    	adapter = new ListAdapter();
    	listView.setAdapter(adapter);
    	
    	AppUtils.applyTheme(view);
    	
    	styleListView(view);
    	return view;
    }
    
    protected View createHeaderView() {
    	return null;
    }
    
    @Override
    public void onPause() {
    	stopPolling();
    	
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	startPolling();
    }
    
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
