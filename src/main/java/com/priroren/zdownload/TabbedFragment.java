/*
 * Builds a tabbed screen in code: a tab bar made from the Tab list returned by the subclass's
 * createTabs, optional header and footer boxes, and a ViewPager whose pages are the tabs'
 * fragments. Subclasses change the look and behaviour by overriding the protected hooks for
 * colors, heights, alignment and selection callbacks. Selection reaches updateTabSelection either
 * from selectTab, used by tab taps and by the initial post that reads the "tab_index" argument, or
 * from page swipes through the pager listener. updateTabSelection finds each cell by the id
 * TabsIdBase + i, recolors its text and marks it selected so TabIndicatorLayout draws the
 * underline. Everything is created in onCreateView, so the selection and lookup methods need the
 * view to exist first.
 */
package com.priroren.zdownload;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ui.BaseFragment;

import java.util.ArrayList;

import com.priroren.zdownload.R;

abstract public class TabbedFragment extends BaseFragment {
	/**
	 * Serves pages straight from the tabs list, so page position i is always the fragment of tab
	 * i.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			return tabs.get(position).fragment;
		}

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based position numbers, e.g. position 0 gives "1".
            return "" + (position + 1);
        }
	}

	ViewPager tabPager;
	TabPagerAdapter pagerAdapter;
	/**
	 * Filled by createTabs in onCreateView; entry i matches pager page i and the bar cell whose id
	 * is TabsIdBase + i.
	 */
	ArrayList<Tab> tabs;
	private RelativeLayout rootLayout;
	/**
	 * Horizontal row holding one TabIndicatorLayout per tab plus an optional alignment spacer.
	 */
	private View tabBar;
	
	/**
	 * Called on every onCreateView; each returned view must have no parent, since it is added into
	 * a new TabIndicatorLayout.
	 */
	abstract protected ArrayList<Tab> createTabs();

	public Fragment getTabFragment(int tabIndex) {
		return tabs.get(tabIndex).fragment;
	}

	/**
	 * Hook run after a tab is selected; it is called from selectTab and also from the pager
	 * listener when the page changes.
	 */
	protected void onTabSelected(int tabIndex) {
	}

    protected void onPageChanged(int tabIndex) {
    }

	protected boolean isSwipeEnabled() {
		return true;
	}
	
	protected Paint.Align getTabAlignment() {
		return Paint.Align.CENTER;
	}

    /**
     * Updates the bar first, then moves the pager; calls made before onCreateView fail on the null
     * fields and are caught and logged.
     */
    public void selectTab(int tabIndex) {
        try {
            updateTabSelection(tabIndex);
            tabPager.setCurrentItem(tabIndex);
            onTabSelected(tabIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	protected Drawable getTabBarBackground() {
		return getActivity().getResources().getDrawable(R.drawable.sub_title_back);
	}

	protected Drawable getTabBackground() {
		return new ColorDrawable(0x00000000);
	}

    /**
     * Gradient arrays must hold at least two colors; only the first two, top then bottom, are
     * used.
     */
    protected int[] getFooterGradient() {
        return new int[] { 0xFF000000, 0xFF303030 };
    }

    protected int getHeaderHeight() {
        return 0;
    }

    protected int[] getHeaderGradient() {
        return new int[] { 0xFF000000, 0xFF303030 };
    }

	protected View getHeaderView() {
		return null;
	}

	protected View getFooterView() {
		return null;
	}

    protected int getFooterHeight() {
        return 0;
    }

	/**
	 * Height of the gradient strip placed under the tab bar and beside the header or footer; it is
	 * taken out of the tab bar's own height.
	 */
	protected int getTopPadding() {
		return 0;
	}

	protected int getTabBarHeight() {
		return CommonUtils.dpToPx(getActivity(), 44);
	}
	
	protected int[] getTabBarGradient() {
		return new int[] { 0xFF000000, 0xFF303030 };
	}

	public View getTabBar() {
		return rootLayout;
	}

	/**
	 * Passed to ViewPager.setOffscreenPageLimit, so up to three pages on each side of the current
	 * one stay created.
	 */
	protected int getOffscreenLimit() {
		return 3;
	}
	
	/**
	 * The shader factory rebuilds the vertical gradient on every resize, so it always runs from
	 * startColor at the top to endColor at the bottom of the drawable's actual height.
	 */
	private Drawable createGradientDrawable(final int startColor, final int endColor) {
		RectShape borderShape = new RectShape();
		ShapeDrawable mDrawable = new ShapeDrawable(borderShape);
		mDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0.0f, 0.0f, 0.0f, height,
						startColor, endColor, Shader.TileMode.CLAMP);
			}
		});
		return mDrawable;
	}
	
	/**
	 * Recurses into nested groups, so every TextView anywhere inside a tab cell gets the selected
	 * or unselected color.
	 */
	private void updateTabTextColors(ViewGroup scanGroup, boolean selected) {
		for (int i = 0; i < scanGroup.getChildCount(); i++) {
			View v = scanGroup.getChildAt(i);
			
			if (v instanceof ViewGroup) {
				updateTabTextColors((ViewGroup)v, selected);
			} else if (v instanceof TextView) {
				((TextView)v).setTextColor(selected ? getSelectedTextColor() : getUnselectedTextColor());
			}
		}
	}
	
	/**
	 * Cast holds because each id belongs to a TabIndicatorLayout, which is a ViewGroup; tabBar
	 * must already exist, so this needs onCreateView to have run.
	 */
	private void updateTabSelection(int tabIndex) {
        for (int i = 0; i < tabs.size(); i++) {
            View v = tabBar.findViewById(TabsIdBase + i);
            updateTabTextColors((ViewGroup)v, tabIndex == i);

            v.setSelected(tabIndex == i);
        }
	}
	
	// view id of the first tab; the others follow consecutively
	private final int TabsIdBase = 0xFF8561;
	private final int unselectedColor = 0xFF9FB1CC;
	
	protected int getSelectedTextColor() {
		return 0xFFFFFFFF;
	}

	protected int getUnselectedTextColor() {
		return unselectedColor;
	}

	/**
	 * ANDed with 0x00FFFFFF in onCreateView, which clears the alpha byte, so each tab cell gets a
	 * fully transparent background color.
	 */
	private final int noColor = 0xFFFFFFFF;
	private int indicatorColor = 0xFF90A4AE;
	
	protected int getIndicatorColor() {
		return indicatorColor;
	}

    public ArrayList<Tab> getTabs() {
        return tabs;
    }

    /**
     * Returns 0 when the pager does not exist yet.
     */
    public int getCurrentTab() {
        try {
            return tabPager.getCurrentItem();
        } catch (Exception e) {
            return 0;
        }
    }

	/**
	 * Builds the whole hierarchy: root RelativeLayout, then a vertical tabLayout holding the tab
	 * row and the gradient strip, then the pager placed below tabLayout, alone or inside a layout
	 * with header and footer.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootLayout = new RelativeLayout(getActivity());
		CommonUtils.generateViewId(rootLayout);
		
		if (!AppUtils.isDarkTheme()) {
			rootLayout.setBackgroundColor(0xFFE3E3E3);
		}
		tabs = createTabs();
		
		LinearLayout tabLayout = new LinearLayout(getActivity());
		CommonUtils.generateViewId(tabLayout);
		if (Build.VERSION.SDK_INT >= 16) {
			tabLayout.setBackground(getTabBarBackground());
		} else {
			tabLayout.setBackgroundDrawable(getTabBarBackground());
		}
		tabLayout.setOrientation(LinearLayout.VERTICAL);
		
		tabBar = new LinearLayout(getActivity());
		CommonUtils.generateViewId(tabBar);
        ((LinearLayout)tabBar).setOrientation(LinearLayout.HORIZONTAL);
		
		// index is copied into a final local so each click listener selects its own tab.
		for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            Tab tab = this.tabs.get(i);
            
            int opaque = noColor;
            
            TabIndicatorLayout tabItem = new TabIndicatorLayout(getActivity(), getIndicatorColor());
            LayoutParams tabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            // The tab's view is centered in its cell, and the cell takes the id later used by
            // updateTabSelection.
            tabItem.addView(tab.view, tabParams);
            tabItem.setId(TabsIdBase + i);
			tabItem.setBackgroundColor(0x00FFFFFF & opaque);
			
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Equal weights give every tab the same share of the row's width.
			itemParams.weight = 1.0f;
            ((LinearLayout)tabBar).addView(tabItem, itemParams);
            
			tabItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    selectTab(index);
				}
			});
        }
		
		final int topPadding = getTopPadding();
		final int tabBarHeight = getTabBarHeight();

		Paint.Align tabAlign = getTabAlignment();
		
		// A spacer after the tabs (LEFT, weight 0.8) or before them (RIGHT, weight 1) pushes the
		// tabs aside; e.g. 3 tabs with LEFT use 3/3.8 of the width, and CENTER adds no spacer so
		// the tabs fill the row.
		if (tabAlign == Paint.Align.LEFT) {
			LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			leftParams.weight = .8f;
			
			View pad = new LinearLayout(getActivity());
			pad.setBackgroundColor(0x00000000);
			((LinearLayout)tabBar).addView(pad, leftParams);
		} else if (tabAlign == Paint.Align.RIGHT) {
			LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rightParams.weight = 1.0f;
			
			View pad = new LinearLayout(getActivity());
			pad.setBackgroundColor(0x00000000);
			((LinearLayout)tabBar).addView(pad, 0, rightParams);
		}

		// The tab row plus the strip below it add up to tabBarHeight, e.g. 44 dp with topPadding 0
		// gives a 44 dp row and an empty strip.
		tabLayout.addView(tabBar, LayoutParams.MATCH_PARENT, tabBarHeight - topPadding);
		
		View iosTitle = new LinearLayout(getActivity());
		CommonUtils.generateViewId(iosTitle);
		
		int tabBarGrad[] = getTabBarGradient();
		iosTitle.setBackgroundDrawable(createGradientDrawable(tabBarGrad[0], tabBarGrad[1]));
		
		tabLayout.addView(iosTitle, LayoutParams.MATCH_PARENT, topPadding);
		rootLayout.addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, tabBarHeight));
		
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		tabPager = new ViewPager(getActivity());
		CommonUtils.generateViewId(tabPager);
        
        View headerView = getHeaderView();
        View footerView = getFooterView();

        // Without header or footer the pager simply fills the space from below the tab bar to the
        // bottom of the root.
        if (headerView == null && footerView == null) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, tabLayout.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            rootLayout.addView(tabPager, params);
        } else {
            RelativeLayout pagerLayout = new RelativeLayout(getActivity());

            // Added first, so the tab background image is drawn behind the pager and the header
            // and footer boxes.
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageDrawable(getTabBackground());
            pagerLayout.addView(iv, -1, -1);

            LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            pagerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

            int headerGradient[] = getHeaderGradient();
            int footerGradient[] = getFooterGradient();

            // The footer box is pinned to the top of the pager area, footerView above a strip
            // drawn with the header gradient, and the pager is placed below it.
            if(footerView != null) {
                LinearLayout llFooter = new LinearLayout(getActivity());
                CommonUtils.generateViewId(llFooter);
                llFooter.setOrientation(LinearLayout.VERTICAL);

                View llPad = new LinearLayout(getActivity());
                llPad.setBackgroundDrawable(createGradientDrawable(headerGradient[0], headerGradient[1]));

                CommonUtils.generateViewId(footerView);
                llFooter.addView(footerView, LayoutParams.MATCH_PARENT, getFooterHeight());
                llFooter.addView(llPad, LayoutParams.MATCH_PARENT, topPadding);

                LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, topPadding + getFooterHeight());
                footerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                pagerLayout.addView(llFooter, footerParams);

                pagerParams.addRule(RelativeLayout.BELOW, llFooter.getId());
            }

            // The header box is pinned to the bottom, a strip drawn with the footer gradient above
            // headerView, and the pager is placed above it.
            if(headerView != null) {
                LinearLayout llHeader = new LinearLayout(getActivity());
                CommonUtils.generateViewId(llHeader);
                llHeader.setOrientation(LinearLayout.VERTICAL);

                View llPad = new LinearLayout(getActivity());
                llPad.setBackgroundDrawable(createGradientDrawable(footerGradient[0], footerGradient[1]));

                CommonUtils.generateViewId(headerView);
                llHeader.addView(llPad, LayoutParams.MATCH_PARENT, topPadding);
                llHeader.addView(headerView, LayoutParams.MATCH_PARENT, getHeaderHeight());

                LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, topPadding + getHeaderHeight());
                headerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                pagerLayout.addView(llHeader, headerParams);

                pagerParams.addRule(RelativeLayout.ABOVE, llHeader.getId());
                // Clearing the bottom alignment lets the ABOVE rule decide the pager's bottom edge
                // instead of stretching it to the parent's bottom.
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }

            pagerLayout.addView(tabPager, pagerParams);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, tabLayout.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            rootLayout.addView(pagerLayout, params);
        }
		
		tabPager.setOffscreenPageLimit(getOffscreenLimit());
		tabPager.setAdapter(pagerAdapter);
		
		// Swipes and programmatic page changes both arrive here, keeping the bar's highlight and
		// the subclass hooks in step with the visible page.
		tabPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				updateTabSelection(position);
				onTabSelected(position);
                onPageChanged(position);
			}
		});

        // Posted so the initial selection runs after onCreateView returns; missing or null
        // arguments leave the index at 0.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int tabIndex = 0;
                try {
                    Bundle bundle = getArguments();
                    tabIndex = bundle.getInt("tab_index", 0);
                } catch (Exception e) {

                }

                selectTab(tabIndex);
            }
        });

		return rootLayout;
	}
}
