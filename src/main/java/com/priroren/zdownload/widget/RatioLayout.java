/*
 * Frame that sizes itself to a width-to-height ratio, set by an unprefixed ratio XML attribute
 * (default 1) or by setRatio. Width is picked from the offered specs, and height is width divided
 * by ratio. A ratio of 0 or less falls back to normal measuring.
 */
package com.priroren.zdownload.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RatioLayout extends FrameLayout {

	float ratio = 1;

	public RatioLayout(Context context) {
		super(context);

		applyAttributes(null);
	}

	public RatioLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyAttributes(attrs);
	}

	public RatioLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		applyAttributes(attrs);
	}

	private void applyAttributes(AttributeSet attrs) {
		if(attrs != null) {
			// A null namespace reads the attribute without a prefix.
			ratio = attrs.getAttributeFloatValue(null, "ratio", 1);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if(ratio > 0) {
			int finalWidth, finalHeight;
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);        

			finalWidth = widthSize;
			finalHeight = heightSize;

			// An exact width wins; otherwise an exact height is used as the width; otherwise the
			// smaller offered size is used. Example: ratio 1.5 and an exact width of 300 give a
			// height of 200.
			if(widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
				finalWidth = widthSize;
			} else if(heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
				finalWidth = heightSize;
			} else if(finalWidth >= finalHeight) {
				finalWidth = finalHeight;
			}

			super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(finalWidth / ratio), MeasureSpec.EXACTLY));			
		} else {		
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setRatio(float newValue) {
		// Takes effect at the next measure, because no layout is requested here.
		ratio = newValue;
	}
}
