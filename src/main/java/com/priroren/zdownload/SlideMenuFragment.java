/*
 * Shows a side menu as an ExpandableListView whose counts, row views and click handling all come
 * from a SlideMenuProvider that must be supplied through setMenuProvider before the view is
 * created. onCreateView inflates the layout and runs setupMenu, which registers two
 * NotificationCenter observers, wires the adapter and listeners, expands every group and selects
 * an initial child of group 1 from the "menu_key" argument. selectItem both highlights a child and
 * passes it to the provider as a click, so the highlighted row and the provider's reaction stay in
 * step. The two observer handlers redraw the list when counts or the visible item set change, and
 * onDestroy removes both observers.
 */
package com.priroren.zdownload;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.SlidingMenuActivity;

import com.priroren.zdownload.R;

@SuppressLint("ValidFragment")
public class SlideMenuFragment extends Fragment {

    /**
     * Supplies all menu content; the adapter and the child click listener forward to these
     * methods, and getSelectedGroup and getSelectedChild give the row highlighted during setup.
     */
    public interface SlideMenuProvider {
        int getSelectedGroup();
        int getChildCount(int groupPosition);
        View getChildView2(int groupPosition, int childPosition, View convertView, ViewGroup parent, boolean isLastChild);
        View getGroupView2(int groupPosition, View convertView, ViewGroup parent);
        boolean onChildClick2(AdapterView<?> parent, View v, int groupPosition, int childPosition, long id);
        int getSelectedChild();
        int getGroupCount2();
    }

    SlideMenuAdapter menuAdapter;
    View menuView;

    public SlideMenuFragment() {
	}

	/**
	 * Adapter that forwards counts and row views to menuProvider; it holds no data itself, so
	 * getChild and getGroup return null and rows are addressed only by position.
	 */
	class SlideMenuAdapter extends BaseExpandableListAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		/**
		 * Every id is 0 and hasStableIds is false, so the list cannot tell rows apart by id and
		 * relies on positions.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return menuProvider.getChildView2(groupPosition, childPosition, convertView, parent, isLastChild);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return menuProvider.getChildCount(groupPosition);
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return menuProvider.getGroupCount2();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * isExpanded is not passed on, so the provider draws a group the same way whether it is
		 * open or closed.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			return menuProvider.getGroupView2(groupPosition, convertView, parent);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
		}
	};
	
	ExpandableListView menuList;
	SlideMenuProvider menuProvider;
	
	/**
	 * Any exception here, such as menuProvider still being null, silently ends setup at that point
	 * and skips every later step, including creating the adapter.
	 */
	private void setupMenu(View view, Bundle savedInstanceState) {
		try {
			// The handler names given as strings must match the notiChangedCount and
			// notiReloadMenu methods below.
			NotificationCenter.getInstance().addObserver("NOTI_DOWNLOAD_CHANGED_COUNT", this, "notiChangedCount");
			NotificationCenter.getInstance().addObserver("NOTI_RELOAD_SLIDE_MENU", this, "notiReloadMenu");
			
			menuList = (ExpandableListView)view.findViewById(R.id.list_slide_menu); 
			
			menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	            public boolean onChildClick(ExpandableListView parent, View v, 
	            		int groupPosition, int childPosition, long id) {
	                return menuProvider.onChildClick2(parent, v, groupPosition, childPosition, id);
	            }
			});
	
			menuAdapter = new SlideMenuAdapter();
			menuList.setAdapter(menuAdapter);
			menuList.setItemsCanFocus(true);
			menuList.setGroupIndicator(null);
			menuList.setChildDivider(getResources().getDrawable(R.drawable.menu_divider));
			menuList.setDivider(new ColorDrawable(0x00000000));
			menuList.setDividerHeight(1);
			// Expands each group the provider reports right now; groups added later by a refresh
			// are not expanded here.
			for (int groupPosition = 0; groupPosition < menuAdapter.getGroupCount(); groupPosition ++) {
				menuList.expandGroup(groupPosition);
			}

			// expanded groups consume the click so they stay open
			menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	             public boolean onGroupClick(ExpandableListView parent, View v,
	                     int groupPosition, long id) {
	                 
	                 return parent.isGroupExpanded(groupPosition);
	 	        }
	         });
			
			// Highlights the provider's own selection first; the selectItem call below can then
			// move it.
			menuList.setSelectedChild(menuProvider.getSelectedGroup(), menuProvider.getSelectedChild(), true);
			
			// Null arguments make getString throw and fall back to child 0 of group 1; an index
			// outside group 1's range is reset to 0 inside selectItem.
			try {
				Bundle bundle = this.getArguments();
				String menuKey = bundle.getString("menu_key");
				int menuIndex = SlidingMenuActivity.findMenuIndex(menuKey);
				selectItem(1, menuIndex);
			} catch (Exception e) {
				selectItem(1, 0);
			}
			
			// The settings row may be absent from the layout, so it is wired only when found.
			View layoutSettingMenu = view.findViewById(R.id.layoutSettingMenu);
			if (layoutSettingMenu != null) {
				layoutSettingMenu.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                        AppSettings.showVisibleMenuDialog(getActivity(), true);
					}
				});
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Assumes onCreateView has run, since menuAdapter is only assigned during setup.
	 */
	public void refreshMenu() {
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Out-of-range children fall back to the first child, e.g. child 7 of a 5-child group or -1
	 * both become 0; errors are swallowed so a call before setup does nothing.
	 */
	public void selectItem(int groupPosition, int childPosition) {
		try {

			if (childPosition < 0 || childPosition >= menuAdapter.getChildrenCount(groupPosition)) {
				childPosition = 0;
			}

			menuList.setSelectedChild(groupPosition, childPosition, true);
			// Passes a null view and id 0, so the provider's onChildClick2 must not depend on
			// either when handling a programmatic selection.
			menuProvider.onChildClick2(menuList, null, groupPosition, childPosition, 0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Must be called before onCreateView, because setupMenu calls the provider immediately.
	 */
	public void setMenuProvider(SlideMenuProvider provider) {
		menuProvider = provider;
	}
	
	/**
	 * menuAdapter is null when setup stopped before creating it, so the refresh is skipped then.
	 */
	@NotificationCenter.NotificationHandler
	public void notiChangedCount(Object obj) {
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reloads SlidingMenuActivity's visible items before redrawing, so the provider's counts
	 * already reflect the new set when the adapter queries them.
	 */
	@NotificationCenter.NotificationHandler
	public void notiReloadMenu(Object obj) {
		SlidingMenuActivity.loadVisibleMenuItems();
		
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the container's layout params are not applied to the
		// root here.
		menuView = inflater.inflate(R.layout.slide_menu_layout, null);
			
		setupMenu(menuView, savedInstanceState);
		
		return menuView;
	}

	/**
	 * Removes the observers added in setupMenu so notifications no longer reach this fragment
	 * after it is destroyed.
	 */
	@Override
	public void onDestroy() {
		NotificationCenter.getInstance().removeObserver("NOTI_DOWNLOAD_CHANGED_COUNT", this);
		NotificationCenter.getInstance().removeObserver("NOTI_RELOAD_SLIDE_MENU", this);
		super.onDestroy();
	}
}
