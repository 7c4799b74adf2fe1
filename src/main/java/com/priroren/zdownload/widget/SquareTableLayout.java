/*
 * Table that picks its width like RatioLayout: an exact width first, then an exact height, then
 * the smaller offered size. It then sets its height to width*100/110, so a width of 330 gives a
 * height of 300.
 */
package com.priroren.zdownload.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

public class SquareTableLayout extends TableLayout {

	public SquareTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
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
        
        if(widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
        	finalWidth = widthSize;
        } else if(heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
        	finalWidth = heightSize;
        } else if(finalWidth >= finalHeight) {
        	finalWidth = finalHeight;
        }
		
		// Integer division rounds down, so a width of 100 gives a height of 90.
		super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalWidth * 100 / 110, MeasureSpec.EXACTLY));
	}
}
