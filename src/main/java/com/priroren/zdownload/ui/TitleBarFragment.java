/*
 * Base fragment that puts a title bar above content supplied by a subclass, building the whole
 * tree anew on each onCreateView. The bar holds optional left and right button groups from
 * createLeftButtons and createRightButtons. The centre shows either a text title or a custom view
 * from createHeaderView. Taps go by index to onLeftButtonClick and onRightButtonClick, and long
 * presses on right buttons go to onRightButtonLongClick. Header and content are stacked in a
 * vertical LinearLayout inside a FrameLayout that carries the id from getRootId.
 */
package com.priroren.zdownload.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.R;

public abstract class TitleBarFragment extends BaseFragment {

	/**
	 * Assigned in onCreateView, so they are null before the view exists and replaced each time it
	 * is recreated.
	 */
	FrameLayout rootFrame;
	LinearLayout headerContainer;
	RelativeLayout contentContainer;
	/**
	 * Created on every onCreateView even when a custom header view is shown, so setTitleText then
	 * changes text that is not on screen.
	 */
	protected TextView titleView;

	/**
	 * A non-null view takes the title's place between the button groups, inset by getButtonMargin
	 * above and below.
	 */
	protected View createHeaderView() {
		return null;
	}
	
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	/**
	 * Becomes the id of rootFrame, so the fragment's root can be found by a known id.
	 */
	protected abstract int getRootId();
	
	public View getContentContainer() {
		return contentContainer;
	}
	
	public View getContentLayout() {
		return contentContainer;
	}
	
	public View getRootFrame() {
		return rootFrame;
	}
	
	public View getHeaderContainer() {
		return headerContainer;
	}
	
	public View getHeaderView() {
		return headerContainer;
	}
	
	protected Drawable getTitleBackground() {
		return getActivity().getResources().getDrawable(R.color.dark_title_back);
	}
	
	protected int getTitleBarHeight() {
		return CommonUtils.dpToPx(getActivity(), 44);
	}
	
	protected int getTitleTextColor() {
		return 0xfff0f0f4;
	}
	
	/**
	 * Empty by default; a subclass overrides this or calls setTitleText once the view exists.
	 */
	protected String getTitleText() {
		return "";
	}
	
	protected int getButtonMargin() {
		return CommonUtils.dpToPx(getActivity(), 8);
	}
	
	protected void onLeftButtonClick(View v, int tag) {
	}
	
	protected void onRightButtonClick(View v, int tag) {
	}

	/**
	 * Returning true marks the long press as consumed; the default false reports it as not
	 * handled.
	 */
	protected boolean onRightButtonLongClick(View v, int tag) {
	    return false;
	}
	
	public void setTitleText(String text) {
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Both groups are empty by default, so the bar shows only the title unless a subclass supplies
	 * buttons.
	 */
	protected View[] createLeftButtons() {
		return null;
	}
	
	protected View[] createRightButtons() {
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		headerContainer = new LinearLayout(getActivity());
		headerContainer.setOrientation(LinearLayout.VERTICAL);
		
		contentContainer = new RelativeLayout(getActivity());
		
	    CommonUtils.generateViewId(headerContainer);
	    CommonUtils.generateViewId(contentContainer);
	    
	    /////////////// Header Layout //////////////
	    RelativeLayout headerLayout = new RelativeLayout(getActivity());
	    headerLayout.setBackgroundDrawable(getTitleBackground());
	    
	    LinearLayout leftLayout = null;
	    LinearLayout rightLayout = null;
	    
	    View[] leftViews = createLeftButtons();
	    View[] rightViews = createRightButtons();
	    View headerView = createHeaderView();
	    
	    int btnHeight = getTitleBarHeight();
	    // The divisor here is 45, so a 132 px bar gives 10 * 132 / 45 = 29 px of default padding
	    // after integer division.
	    int margin = 10 * btnHeight / 45;
	    
	    if (leftViews != null && leftViews.length > 0) {
	    	leftLayout = new LinearLayout(getActivity());
	    	CommonUtils.generateViewId(leftLayout);
	    	
	    	for (int i = 0; i < leftViews.length; i++) {
	    		View view = leftViews[i];
	    		if (view instanceof ImageView) {
	    			((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		} else if (view instanceof TextView) {
	    			((TextView) view).setGravity(Gravity.CENTER);
	    		}
	    		if (view.getPaddingLeft() == 0 && view.getPaddingTop() == 0
	    			&& view.getPaddingRight() == 0 && view.getPaddingBottom() == 0) {
	    			view.setPadding(margin, margin, margin, margin);
	    		}
	    		
	    		RelativeLayout layout = new RelativeLayout(getActivity());
	    		// Only TextViews and their subclasses wrap their width; every other view, images
	    		// included, gets a square btnHeight cell. The same width is repeated when the
	    		// wrapper is added to the group.
	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((view instanceof TextView) ? LayoutParams.WRAP_CONTENT : btnHeight, btnHeight);
	    		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
	    		layout.addView(view, params);
	    		// The index and the listeners sit on the wrapper, so each handler receives the
	    		// wrapper as v and reads the index from its tag.
	    		layout.setTag(i);
	    		layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onLeftButtonClick(v, (Integer) v.getTag());
					}
				});
	    		leftLayout.addView(layout, (view instanceof TextView) ? LayoutParams.WRAP_CONTENT : btnHeight, btnHeight);
	    	}
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, btnHeight);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			headerLayout.addView(leftLayout, lp);
	    }
	    
	    if (rightViews != null && rightViews.length > 0) {
	    	rightLayout = new LinearLayout(getActivity());
	    	CommonUtils.generateViewId(rightLayout);
	    	
	    	for (int i = 0; i < rightViews.length; i++) {
	    		View view = rightViews[i];
	    		if (view instanceof ImageView) {
	    			((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		} else if (view instanceof TextView) {
	    			((TextView) view).setGravity(Gravity.CENTER);
	    		}
	    		if (view.getPaddingLeft() == 0 && view.getPaddingTop() == 0
	    			&& view.getPaddingRight() == 0 && view.getPaddingBottom() == 0) {
	    			view.setPadding(margin, margin, margin, margin);
	    		}
	    		
	    		RelativeLayout layout = new RelativeLayout(getActivity());
	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((view instanceof TextView) ? LayoutParams.WRAP_CONTENT : btnHeight, btnHeight);
	    		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
	    		layout.addView(view, params);
	    		layout.setTag(i);
	    		layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onRightButtonClick(v, (Integer) v.getTag());
					}
				});
	    		// Only right buttons get a long-press listener; its return value is whatever
	    		// onRightButtonLongClick decides.
	    		layout.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return onRightButtonLongClick(v, (Integer) v.getTag());
					}
				});
	    		rightLayout.addView(layout, (view instanceof TextView) ? LayoutParams.WRAP_CONTENT : btnHeight, btnHeight);
	    	}
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, btnHeight);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			headerLayout.addView(rightLayout, lp);
	    }
	    
		titleView = new TextView(getActivity());
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(getTitleText());
		titleView.setTextColor(getTitleTextColor());
		titleView.setTextSize(15.f);
		titleView.setMaxLines(2);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// Full width, but held between whichever button groups exist, so neither the title nor a
		// custom header view runs under the buttons.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnHeight);
		if (leftLayout != null) {
			lp.addRule(RelativeLayout.RIGHT_OF, leftLayout.getId());
		}
		if (rightLayout != null) {
			lp.addRule(RelativeLayout.LEFT_OF, rightLayout.getId());
		}
		// a custom header view replaces the title text
		if (headerView != null) {
			// The margins shrink the custom view's height inside the fixed-height bar rather than
			// making the bar taller.
			lp.topMargin = lp.bottomMargin = getButtonMargin();
			headerLayout.addView(headerView, lp);
		} else {
			headerLayout.addView(titleView, lp);
		}
		
		// The content is created after the header views, so titleView already exists when
		// createContentView runs.
		View contentView = createContentView(inflater, container, savedInstanceState);
	    
	    headerContainer.addView(headerLayout, LayoutParams.MATCH_PARENT, btnHeight);
	    View dummyView = new View(getActivity());
	    dummyView.setBackgroundColor(0xff909090);
	    if (contentView != null) {
	        contentContainer.addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    }
	    
	    linearLayout.addView(headerContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // The header wraps its height, and the content container then gets the space left below
	    // it.
	    linearLayout.addView(contentContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    
	    rootFrame = new FrameLayout(getActivity());
	    rootFrame.setId(getRootId());
	    rootFrame.addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    
		return rootFrame;
	}
}
