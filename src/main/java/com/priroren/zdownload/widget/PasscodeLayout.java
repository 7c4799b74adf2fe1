/*
 * Layout that drops its padding in landscape and uses 30 dp on every side otherwise, applying this
 * at inflation and again on each configuration change. When offered more width than height, it
 * narrows itself to a 100:176 width-to-height proportion and measures its children with both sizes
 * fixed.
 */
package com.priroren.zdownload.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galnoto.util.CommonUtils;

public class PasscodeLayout extends RelativeLayout {

	public PasscodeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 setPadding(0, 0, 0, 0);
		} else {
			int padding = CommonUtils.dpToPx(getContext(), 30);
			setPadding(padding, padding, padding, padding);
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setPadding(0, 0, 0, 0);
		} else {			
			int padding = CommonUtils.dpToPx(getContext(), 30);
			setPadding(padding, padding, padding, padding);
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int finalWidth, finalHeight;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);        

        finalWidth = widthSize;
        finalHeight = heightSize;
        
        // Example: 1280 by 720 offered gives a width of 720*100/176 = 409, while portrait sizes
        // pass unchanged. Both specs become EXACTLY, so the offered height is always used in full.
        if(finalWidth > finalHeight) {
        	finalWidth = finalHeight * 100 / 176;
        }
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	}
}
