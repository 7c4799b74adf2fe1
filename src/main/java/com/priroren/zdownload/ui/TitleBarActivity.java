/*
 * Base activity that wraps a subclass's content view under a title bar made of a left button
 * group, a centred title and a right button group. onCreate first applies an optional "title"
 * intent extra, then passes the result of createContentView to buildLayout. buildLayout asks the
 * overridable hooks (createLeftButtons, createRightButtons, createTitleView, getTitleBackground,
 * getTitleBarHeight) for the parts and stacks the header above the content in one RelativeLayout.
 * Button taps are routed by index to onLeftButtonClick and onRightButtonClick; the default left
 * action finishes the activity, and each finish plays the pop animation pair.
 */
package com.priroren.zdownload.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.priroren.zdownload.R;

public abstract class TitleBarActivity extends BaseActivity {
	
	/**
	 * These views are assigned in buildLayout, so they are null until onCreate has built the
	 * layout.
	 */
	View rootLayout;
	View contentContainer;
	LinearLayout headerContainer;
	/**
	 * Assigned only when createTitleView returns a TextView; setTitleText writes through it.
	 */
	TextView titleView;

	/**
	 * Called straight after finish so that this animation pair replaces the default closing
	 * transition; a subclass can override it to change or drop the animation.
	 */
	protected void applyPopTransition() {
        overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit);
    }

    @Override
	public void finish() {
		super.finish();
        
        applyPopTransition();
	}
	
    @Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);
        
        applyPopTransition();
	}
	
	/**
	 * The default title is a light-coloured TextView, which buildLayout then centres, fills with
	 * the title, bolds and limits to two ellipsized lines. A view that is not a TextView is still
	 * placed in the bar but never receives the title text.
	 */
	protected View createTitleView() {
		TextView textView = new TextView(this);
		textView.setTextColor(0xfff0f0f4);
		return textView;
	}
	
	/**
	 * Called once from onCreate before the bar is built; a null return leaves the content
	 * container empty.
	 */
	protected abstract View createContentView();
	
	public View getContentContainer() {
		return contentContainer;
	}
	
	/**
	 * Returns the wrapping container, the same object as getContentContainer, not the view that
	 * createContentView produced.
	 */
	public View getContentView() {
		return contentContainer;
	}
	
	public View getRootLayout() {
		return rootLayout;
	}
	
	public View getHeaderContainer() {
		return headerContainer;
	}
	
	/**
	 * Returns the header container, the same object as getHeaderContainer.
	 */
	public View getHeaderView() {
		return headerContainer;
	}
	
	protected Drawable getTitleBackground() {
		return getResources().getDrawable(R.color.dark_title_back);
	}
	
	protected int getTitleBarHeight() {
		return CommonUtils.dpToPx(this, 44);
	}
	
	/**
	 * Falls back to an empty string when the activity has no title; onCreate may already have
	 * replaced the title from the intent extra.
	 */
	protected String getTitleText() {
		return getTitle() == null ? "" : getTitle().toString();
	}
	
	/**
	 * tag is the zero-based index of the tapped view in the createLeftButtons array, so the
	 * default treats every left button as back.
	 */
	protected void onLeftButtonClick(View v, int tag) {
		finish();
	}
	
	protected void onRightButtonClick(View v, int tag) {
	}
	
	/**
	 * titleView is null before onCreate builds the bar, or when createTitleView returned a
	 * non-TextView; the catch turns calls in those cases into no-ops.
	 */
	public void setTitleText(String text) {
		try {
			titleView.setText(text);
		} catch (Exception e) {
			
		}
	}
	
	protected View[] createLeftButtons() {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.ic_arrow_back_white_24dp);
		return new View[] { imageView };
	}
	
	/**
	 * The default right group is one empty transparent TextView, so a right group always exists
	 * and bounds the title's right edge even with no visible action.
	 */
	protected View[] createRightButtons() {
		TextView textView = new TextView(this);
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setTextColor(0xfff0f0f4);
		return new View[] { textView };
	}
	
	/**
	 * Button groups are added before the title because the title's RIGHT_OF and LEFT_OF rules
	 * refer to their ids. The content container is anchored BELOW the header container and to the
	 * parent bottom.
	 */
	private View buildLayout(View contentView) {
		RelativeLayout rootLayout = new RelativeLayout(this);
		CommonUtils.generateViewId(rootLayout);
		
		headerContainer = new LinearLayout(this);
		contentContainer = new RelativeLayout(this);
		headerContainer.setOrientation(LinearLayout.VERTICAL);
		
	    // The RelativeLayout rules below refer to these views through getId(), so they need ids
	    // before the rules are built.
	    CommonUtils.generateViewId(headerContainer);
	    CommonUtils.generateViewId(contentContainer);
	    
	    /////////////// Header Layout //////////////
	    RelativeLayout titleLayout = new RelativeLayout(this);
	    if (Build.VERSION.SDK_INT >= 16) {
	    	titleLayout.setBackground(getTitleBackground());
	    } else {
	    	titleLayout.setBackgroundDrawable(getTitleBackground());
	    }
	    
	    LinearLayout leftLayout = null;
	    LinearLayout rightLayout = null;
	    
	    View[] leftViews = createLeftButtons();
	    View[] rightViews = createRightButtons();
	    
	    int btnHeight = getTitleBarHeight();
	    // Default button padding scales with bar height; for a 132 px bar it is 10 * 132 / 35 = 37
	    // px, with integer division.
	    int margin = 10 * btnHeight / 35;
	    
	    if (leftViews != null && leftViews.length > 0) {
	    	leftLayout = new LinearLayout(this);
	    	CommonUtils.generateViewId(leftLayout);
	    	for (int i = 0; i < leftViews.length; i++) {
	    		View view = leftViews[i];
	    		boolean svgIcon = (view instanceof ImageView);
	    		if (svgIcon) {
	    			((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		} else if (view instanceof TextView) {
	    			((TextView) view).setGravity(Gravity.CENTER);
	    		}
	    		// Padding is set only on views that arrive with none, so padding a subclass chose
	    		// is kept.
	    		if (view.getPaddingLeft() == 0 && view.getPaddingTop() == 0
	    			&& view.getPaddingRight() == 0 && view.getPaddingBottom() == 0) {
	    			view.setPadding(margin, margin, margin, margin);
	    		}
	    		
	    		RelativeLayout layout = new RelativeLayout(this);
	    		// Image views get a square btnHeight cell and other views wrap their width; each
	    		// is as tall as the bar and centred in its wrapper.
	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(svgIcon ? btnHeight : LayoutParams.WRAP_CONTENT, btnHeight);
	    		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
	    		layout.addView(view, params);
	    		// The index and the listener sit on the wrapper, so the handler receives the
	    		// wrapper as v and reads the index back from its tag.
	    		layout.setTag(i);
	    		layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onLeftButtonClick(v, (Integer) v.getTag());
					}
				});
	    		leftLayout.addView(layout, LayoutParams.WRAP_CONTENT, btnHeight);
	    	}
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, btnHeight);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			titleLayout.addView(leftLayout, lp);
	    }
	    
	    if (rightViews != null && rightViews.length > 0) {
	    	rightLayout = new LinearLayout(this);
	    	CommonUtils.generateViewId(rightLayout);
	    	
	    	for (int i = 0; i < rightViews.length; i++) {
	    		View view = rightViews[i];
	    		boolean svgIcon = (view instanceof ImageView);
	    		if (svgIcon) {
	    			((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		} else if (view instanceof TextView) {
	    			((TextView) view).setGravity(Gravity.CENTER);
	    		}
	    		if (view.getPaddingLeft() == 0 && view.getPaddingTop() == 0
	    			&& view.getPaddingRight() == 0 && view.getPaddingBottom() == 0) {
	    			view.setPadding(margin, margin, margin, margin);
	    		}
	    		
	    		RelativeLayout layout = new RelativeLayout(this);
	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(svgIcon ? btnHeight : LayoutParams.WRAP_CONTENT, btnHeight);
	    		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
	    		layout.addView(view, params);
	    		layout.setTag(i);
	    		layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same wrapping as the left group, but taps go to onRightButtonClick with
						// the index in createRightButtons.
						onRightButtonClick(v, (Integer) v.getTag());
					}
				});
	    		rightLayout.addView(layout, LayoutParams.WRAP_CONTENT, btnHeight);
	    	}
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, btnHeight);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			titleLayout.addView(rightLayout, lp);
	    }
	    
		// Only a TextView gets the title text and style; any other view is added to the bar as it
		// is.
		View titleView = createTitleView();
		if (titleView instanceof TextView) {
			this.titleView = ((TextView) titleView);
			this.titleView.setGravity(Gravity.CENTER);
			this.titleView.setText(getTitleText());
			this.titleView.setTextSize(17.f);
			this.titleView.setMaxLines(2);
			this.titleView.setEllipsize(TextUtils.TruncateAt.END);
			this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
		}
		// The title spans the full width but is held between whichever button groups exist, so a
		// long title wraps to two lines and then ellipsizes instead of running under the buttons.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnHeight);
		if (leftLayout != null) {
			lp.addRule(RelativeLayout.RIGHT_OF, leftLayout.getId());
		}
		if (rightLayout != null) {
			lp.addRule(RelativeLayout.LEFT_OF, rightLayout.getId());
		}
		titleLayout.addView(titleView, lp);
		
		View dummyView = new View(this);
		dummyView.setBackgroundColor(0xff202020);
		
	    CommonUtils.generateViewId(dummyView);
	    
	    headerContainer.addView(titleLayout, LayoutParams.MATCH_PARENT, btnHeight);
	    if (contentView != null) {
	        ((ViewGroup) contentContainer).addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    }
	    
	    rootLayout.addView(headerContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    rp.addRule(RelativeLayout.BELOW, headerContainer.getId());
	    rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
	    rootLayout.addView(contentContainer, rp);
	    
	    this.rootLayout = rootLayout;
	    
		return rootLayout;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// getExtras() is null when the intent has no extras, and the catch then keeps the
			// existing title. This runs before buildLayout so that getTitleText sees the new
			// title.
			String title = getIntent().getExtras().getString("title");
			if (title != null) setTitle(title);
		} catch (Exception e) {}
		
		// createContentView runs before buildLayout, so while it runs the container getters still
		// return null.
		setContentView(buildLayout(createContentView()));
	}
}
