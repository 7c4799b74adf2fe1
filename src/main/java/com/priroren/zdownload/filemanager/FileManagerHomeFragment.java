/*
 * Shows a tabbed file browser: a ViewPager holds one list fragment per tab, and a horizontal
 * RecyclerView above it shows a strip of tab icons. Both adapters read their counts and items
 * straight from the FileTabManager singleton, so every add or close changes that list first and
 * then notifies or rebuilds the adapters. Fragments are cached by tab id, so the pager gets the
 * same instance back for a tab, and path moves reach the first tab through that cache. The add
 * button builds a popup of local, Drive and saved SMB/FTP servers. NotificationCenter observers
 * are registered in onCreate and removed in onDestroy; they move the first tab to a path or show
 * and hide the tab strip.
 */
package com.priroren.zdownload.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.filemanager.ftp.FtpItem;
import com.priroren.zdownload.filemanager.ftp.FtpManager;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabItem.FileType;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.filemanager.samba.SmbItem;
import com.priroren.zdownload.filemanager.samba.SmbItemRepository;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.ui.MenuFragment;
import com.priroren.zdownload.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerHomeFragment extends MenuFragment {

	/**
	 * SMB and FTP entries get their base id plus the server's list index, so SMB ids count up from
	 * 0x9101 and FTP ids from 0x9301. The click handler subtracts the base to find the server
	 * again.
	 */
	private static final int MENU_ID_LOCAL = 0x9100;
	private static final int MENU_ID_SMB_BASE = 0x9101;
	private static final int MENU_ID_FTP_BASE = 0x9301;
	private static final int MENU_ID_GD = 0x9501;
	
	/**
	 * Group ids let the click handler tell SMB entries from FTP entries without comparing id
	 * ranges.
	 */
	private static final int GROUP_LOCAL = 0x9911;
	private static final int GROUP_SMB = 0x9912;
	private static final int GROUP_FTP = 0x9913;
	private static final int GROUP_GD = 0x9914;
	
	ViewPager pager;
	
	RecyclerView tabRecycler;
	TabStripAdapter tabAdapter;
	TabPagerAdapter pagerAdapter;
	
	/**
	 * Points at the fragment of the page last reported by onPageScrolled; it stays null until the
	 * first scroll, and callers catch the exception that a null gives.
	 */
	WeakReference<BaseFileListFragment> currentFragmentRef;
	
	/**
	 * Picks the list fragment class from the tab type and returns null for a type none of the four
	 * branches match.
	 */
	private BaseFileListFragment createFragment(FileTabItem tabItem) {
		if (tabItem.getType() == FileType.LOCAL) {
			return new FileManagerFragment();
		}
		else if (tabItem.getType() == FileType.SMB) {
			return new FileBrowserFragment();
		}
		else if (tabItem.getType() == FileType.FTP) {
			return new FileManagerFragment2();
		}
		else if (tabItem.getType() == FileType.GD) {
			return new GDFileListFragment();
		}
		
		return null;
	}

	private void setCurrentTab(int index) {
		pager.setCurrentItem(index, true);
	}

	private void showAddMenu(View anchor) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);

		Menu menu = popupMenu.getMenu();
		menu.add(GROUP_LOCAL, MENU_ID_LOCAL, 0, R.string.app_filemanager_tab_local);
		menu.add(GROUP_GD, MENU_ID_GD, 0, R.string.app_filemanager_tab_gd);

		List<SmbItem> smbItems = SmbItemRepository.getInstance().getItems();
		List<FtpItem> ftpItems = FtpManager.getInstance().getItems();
		// With no saved SMB servers, a single entry with the base id stands in for the list; the
		// click handler tells the two cases apart by re-reading the list, not by the id.
		if (smbItems != null && smbItems.size() != 0) {
			
			int index = 0;
			for (SmbItem smbItem : smbItems) {
				// Example: the third saved server gets index 2, so its id is MENU_ID_SMB_BASE + 2
				// = 0x9103.
				menu.add(GROUP_SMB, MENU_ID_SMB_BASE + index, 0, getString(R.string.app_filemanager_tab_smb) + " - " + smbItem.toString());
				index++;
			}
		} else {
			menu.add(GROUP_SMB, MENU_ID_SMB_BASE, 0, R.string.app_filemanager_server_manager_samba);
		}
		
		if (ftpItems != null && ftpItems.size() != 0) {
			int index = 0;
			for (FtpItem ftpItem : ftpItems) {
				menu.add(GROUP_FTP, MENU_ID_FTP_BASE + index, 0, getString(R.string.app_filemanager_tab_ftp) + " - " + ftpItem.toString());
				index++;
			}
		} else {
			menu.add(GROUP_FTP, MENU_ID_FTP_BASE, 0, R.string.app_filemanager_server_manager_ftp);
		}
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					int itemId = item.getItemId();
					int groupId = item.getGroupId();
					
					if (itemId == MENU_ID_LOCAL) {
						addLocalTab();
					} else if (itemId == MENU_ID_GD) {
						addGdTab();
					} else {
						// The lists are fetched again at click time, so the id's index is applied
						// to the current list; an index past its end throws and is swallowed by
						// the surrounding catch.
						List<SmbItem> smbItems = SmbItemRepository.getInstance().getItems();
						List<FtpItem> ftpItems = FtpManager.getInstance().getItems();

						if (groupId == GROUP_SMB) {
							if (smbItems == null || smbItems.size() == 0) {
								// Passes 0 as the server list's tab_index extra on the SMB path
								// and 1 on the FTP path.
								openServerManager(0);
							} else {
								// Example: id 0x9103 minus 0x9101 gives index 2.
								SmbItem smbItem = SmbItemRepository.getInstance().getItems().get(itemId - MENU_ID_SMB_BASE);
								addSmbTab(smbItem);
							}
						} else if (groupId == GROUP_FTP) {
							if (ftpItems == null || ftpItems.size() == 0) {
								openServerManager(1);
							} else {
								FtpItem ftpItem = FtpManager.getInstance().getItems().get(itemId - MENU_ID_FTP_BASE);
								addFtpTab(ftpItem);
							}
						}
					}
				} catch (Exception e) {}
				// Reports the click as handled even when the catch swallowed an error.
				return true;
			}
			
		});
		
		popupMenu.show();
	}

	private void addFtpTab(FtpItem ftpItem) {
		// The lite build allows one FTP tab, checked by counting the existing FTP tabs before
		// adding.
		if (AppUtils.isLiteVersion()) {
			if (FileTabManager.getInstance().countOf(FileType.FTP) >= 1) {
				AppUtils.showMessage(getString(R.string.app_max_count_lite_format, 1), getActivity());
				return;
			}
		}
		
		FileTabItem tabItem = new FileTabItem(ftpItem);
		FileTabManager.getInstance().addTab(tabItem);
		// indexOfId finds the new tab's position so refreshTabs can move the pager to it; a
		// negative result leaves the current page selected.
		refreshTabs(FileTabManager.getInstance().indexOfId(tabItem.getId()));
	}

	private void addSmbTab(SmbItem smbItem) {
		if (AppUtils.isLiteVersion()) {
			if (FileTabManager.getInstance().countOf(FileType.SMB) >= 1) {
				AppUtils.showMessage(getString(R.string.app_max_count_lite_format, 1), getActivity());
				return;
			}
		}
		
		FileTabItem tabItem = new FileTabItem(smbItem);
		FileTabManager.getInstance().addTab(tabItem);
		refreshTabs(FileTabManager.getInstance().indexOfId(tabItem.getId()));
	}

	private void openServerManager(int tabIndex) {
		Intent intent = new Intent(getActivity(), FileManagerServerListActivity.class);
		intent.putExtra("tab_index", tabIndex);
		FragmentUtil.startActivityWithTransition(getActivity(), intent);
	}
	
	/**
	 * The class's string form is appended so the name differs from other classes' notifications.
	 */
	public final static String movePathNotification = "NOTI_MOVE_PATH" + String.valueOf(FileManagerHomeFragment.class);

	/**
	 * Always moves to page 0 and navigates the fragment cached for the first tab. If getItem has
	 * not created that fragment yet, the map lookup gives null and notiMovePath catches the
	 * exception.
	 */
	private void movePath(String path) {
		pager.setCurrentItem(0);
		
		FileTabItem tabItem = FileTabManager.getInstance().getTabs().get(0);
		BaseFileListFragment fragment = fragments.get(tabItem.getId());
		fragment.navigateTo(path);
	}

	/**
	 * Both adapters read FileTabManager directly, so both must be notified; an index below zero
	 * keeps the current page.
	 */
	private void refreshTabs(int index) {
		tabAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
		
		if (index >= 0) {
			pager.setCurrentItem(index, true);
		}
	}
	
    private void addGdTab() {
        if (AppUtils.isLiteVersion()) {
            if (FileTabManager.getInstance().countOf(FileType.GD) >= 1) {
                AppUtils.showMessage(getString(R.string.app_max_count_lite_format, 1), getActivity());
                return;
            }
        }
        // The Drive tab gets its label as a name and an empty path, and it is also handed to
        // DriveUtils.setCurrentItem before the adapters refresh.
        FileTabItem tabItem = new FileTabItem(FileType.GD, getString(R.string.app_filemanager_tab_gd), "", null, null, null);
		FileTabManager.getInstance().addTab(tabItem);
		DriveUtils.setCurrentItem(tabItem);
		refreshTabs(FileTabManager.getInstance().indexOfId(tabItem.getId()));
    }

	private void addLocalTab() {
		if (AppUtils.isLiteVersion()) {
			// Local tabs allow two in the lite build, where the other types allow one.
			if (FileTabManager.getInstance().countOf(FileType.LOCAL) >= 2) {
				AppUtils.showMessage(getString(R.string.app_max_count_lite_format, 2), getActivity());
				return;
			}
		}
		
		// A new local tab starts at the download path from AppSettings.
		FileTabItem tabItem = new FileTabItem(FileType.LOCAL, null, AppSettings.getInstance().getDownloadPath(), null, null, null);
		FileTabManager.getInstance().addTab(tabItem);
		refreshTabs(FileTabManager.getInstance().indexOfId(tabItem.getId()));
	}

	private void closeCurrentTab() {
		try {
			// The pager's position matches the index in FileTabManager because the pager's count
			// comes from the same list.
			int position = pager.getCurrentItem();
			FileTabItem tabItem = FileTabManager.getInstance().getTabs().get(position);
			
			// the last local tab is never closed
			if (tabItem.getType() == FileTabItem.FileType.LOCAL && FileTabManager.getInstance().countOf(FileType.LOCAL) <= 1) {
				return;
			}
			
			// The cached fragment is dropped so the closed tab's id no longer resolves in later
			// lookups.
			fragments.remove(tabItem.getId());
			FileTabManager.getInstance().removeTab(position);

			// Setting a new adapter makes the pager rebuild its pages from the shortened list
			// instead of reusing the old adapter's pages.
			pager.setAdapter(pagerAdapter = new TabPagerAdapter(getChildFragmentManager()));
			tabAdapter.notifyDataSetChanged();
			
			// Selects the tab before the closed one: closing tab 3 selects tab 2, and closing tab
			// 0 stays on 0.
			pager.setCurrentItem(position == 0 ? 0 : position - 1);
		} catch (Exception e) {
		}
	}
	
	private void refreshTabStrip() {
		tabAdapter.notifyDataSetChanged();
	}
	
	/**
	 * onPageSelected redraws the strip so the new current tab is highlighted; onPageScrolled keeps
	 * the strip and currentFragmentRef in step with the scroll.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			refreshTabStrip();
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// arg0 is the position of the leftmost page visible during the scroll.
			tabRecycler.smoothScrollToPosition(arg0);
			
			try {
				// Finishes any action mode of the previously tracked fragment on each scroll
				// callback; a null reference or a missing action mode throws and is ignored.
				currentFragmentRef.get().actionMode.finish();
			} catch (Exception e) {
			}
			
			try {
				FileTabItem tabItem = FileTabManager.getInstance().getTabs().get(arg0);
				// If no fragment is cached for the tab yet, the reference holds null.
				currentFragmentRef = new WeakReference<BaseFileListFragment>(fragments.get(tabItem.getId()));
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	/**
	 * Fragment cache keyed by tab id: getItem fills it, and closeCurrentTab removes entries from
	 * it.
	 */
	Map<String, BaseFileListFragment> fragments = new HashMap<String, BaseFileListFragment>();
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pager = new ViewPager(getActivity());
		// A ViewPager built in code has no id, and FragmentStatePagerAdapter needs the container's
		// id to attach its child fragments.
		CommonUtils.generateViewId(pager);
		pager.setAdapter(pagerAdapter = new TabPagerAdapter(getChildFragmentManager()));
		pager.addOnPageChangeListener(pageChangeListener);
		
		return pager;
	}

	@Override
	protected void onRightButtonClick(View v, int index) {
		// index is the button's position in createRightButtons: 0 add, 1 remove, 2 settings.
		if (index == 0) {
			showAddMenu(v);
		} else if (index == 1) {
			closeCurrentTab();
		} else if (index == 2) {
			// Opens the server list without a tab_index extra, unlike openServerManager.
			Intent intent = new Intent(getActivity(), FileManagerServerListActivity.class);
			FragmentUtil.startActivityWithTransition(getActivity(), intent);
		}
	}

	@Override
	protected int getRootId() {
		return R.id.file_manager_home_tab_fragment;
	}
	
	@Override
	protected View createHeaderView() {
		View layout = getActivity().getLayoutInflater().inflate(R.layout.app_filemanager_tab_layout, null);
		tabRecycler = (RecyclerView) layout.findViewById(R.id.listView);
		CommonUtils.generateViewId(tabRecycler);
		
		tabRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		tabRecycler.setItemAnimator(new DefaultItemAnimator());
		tabAdapter = new TabStripAdapter();
		tabRecycler.setAdapter(tabAdapter);

		return layout;
	}

	@Override
	protected View[] createRightButtons() {
		ImageView addButton = new ImageView(getActivity());
		addButton.setImageResource(R.drawable.ic_add_white_24dp);
		
		ImageView deleteButton = new ImageView(getActivity());
		deleteButton.setImageResource(R.drawable.ic_remove_white_24dp);
		
		ImageView settingsButton = new ImageView(getActivity());
		settingsButton.setImageResource(R.drawable.ic_settings_white_24dp);
		
		return new View[] {addButton, deleteButton, settingsButton};
	}

	public final static String showTitleNotification = "NOTI_SHOW_TITLE" + String.valueOf(FileManagerHomeFragment.class);
	public final static String hideTitleNotification = "NOTI_HIDE_TITLE" + String.valueOf(FileManagerHomeFragment.class);
	
	@NotificationCenter.NotificationHandler
	public void notiHideTitle(Object sender) {
		getHeaderView().setVisibility(View.GONE);
	}

	@NotificationCenter.NotificationHandler
	public void notiMovePath(Object sender) {
		try {
			String path = (String) sender;
			movePath(path);
		} catch (Exception e) {
		}
	}

	@NotificationCenter.NotificationHandler
	public void notiShowTitle(Object sender) {
		getHeaderView().setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Handlers are registered by method-name strings, so renaming notiMovePath, notiShowTitle
		// or notiHideTitle requires changing these strings too.
		NotificationCenter.getInstance().addObserver(movePathNotification, this, "notiMovePath");
		NotificationCenter.getInstance().addObserver(showTitleNotification, this, "notiShowTitle");
		NotificationCenter.getInstance().addObserver(hideTitleNotification, this, "notiHideTitle");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		try {
			// The catch covers a pager that was never created because no content view was built.
			pager.removeOnPageChangeListener(pageChangeListener);
		} catch (Exception e) {
		}
		super.onDestroy();
		
		NotificationCenter.getInstance().removeObserver(movePathNotification, this);
		NotificationCenter.getInstance().removeObserver(showTitleNotification, this);
		NotificationCenter.getInstance().removeObserver(hideTitleNotification, this);		
	}
	
	/**
	 * Draws one icon per tab. The current tab shows its title at full opacity; other tabs hide the
	 * title and are drawn at 0.3 alpha.
	 */
	class TabStripAdapter extends RecyclerView.Adapter<TabStripAdapter.TabViewHolder> {

		@Override
		public int getItemCount() {
			return FileTabManager.getInstance().getTabs().size();
		}

		@Override
		public void onBindViewHolder(TabViewHolder viewHolder, int position) {
			FileTabItem tabItem = FileTabManager.getInstance().getTabs().get(position);
			
			viewHolder.iconView.setImageResource(tabItem.getIconResId());
			viewHolder.titleView.setText(tabItem.getTypeLabel());
			
			if (pager.getCurrentItem() == position) {
				viewHolder.titleView.setVisibility(View.VISIBLE);
				viewHolder.itemView.setAlpha(1.0f);
			} else {
				viewHolder.titleView.setVisibility(View.GONE);
				viewHolder.itemView.setAlpha(0.3f);
			}
		}

		@Override
		public TabViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
			View itemView = getActivity().getLayoutInflater().inflate(R.layout.app_file_manager_tab_item, null);
			return new TabViewHolder(itemView);
		}
		
		public class TabViewHolder extends RecyclerView.ViewHolder {
			
			public ImageView iconView;
			public TextView titleView;
			
			public TabViewHolder(View itemView) {
				super(itemView);
				iconView = (ImageView) itemView.findViewById(R.id.imageIcon);
				titleView = (TextView) itemView.findViewById(R.id.textTitle);
				titleView.setTextColor(0xfff0f0f4);
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping an icon animates the pager to that tab; onPageSelected then
						// redraws the strip.
						setCurrentTab(getAdapterPosition());
					}
				});
			}
		}
	}
	
	public class TabPagerAdapter extends FragmentStatePagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return FileTabManager.getInstance().getTabs().size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			FileTabItem tabItem = FileTabManager.getInstance().getTabs().get(position);
			return tabItem.toString();
		}

		/**
		 * Returns the cached fragment for the tab id if there is one; otherwise it creates one,
		 * caches it, and passes the tab item to it under the "item" argument.
		 */
		@Override
		public Fragment getItem(int position) {
			FileTabItem tabItem = FileTabManager.getInstance().getTabs().get(position);
			if (fragments.containsKey(tabItem.getId())) {
				return fragments.get(tabItem.getId());
			}
			
			Fragment fragment = createFragment(tabItem);
			fragments.put(tabItem.getId(), (BaseFileListFragment) fragment);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("item", tabItem);
			fragment.setArguments(bundle);
			
			return fragment;
		}

		/**
		 * Returning POSITION_NONE makes every notifyDataSetChanged destroy and re-request each
		 * page. getItem then returns the cached fragment for each surviving tab id.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
	
	/**
	 * Forwards to the tracked fragment's onBackPressed and returns its result, or false when no
	 * fragment is tracked or the call throws.
	 */
	public boolean isCurrentFragmentReady() {
		try {
			return currentFragmentRef.get().onBackPressed();
		} catch (Exception e) {
		}
		
		return false;
	}
}
