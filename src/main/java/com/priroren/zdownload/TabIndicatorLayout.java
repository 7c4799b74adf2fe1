/*
 * Draws a tab cell in a tab bar: a RelativeLayout that, while selected, paints a bar of the
 * indicator color across the bottom edge, 3 dp high after conversion by CommonUtils.dpToPx.
 */
package com.priroren.zdownload;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RelativeLayout;

import com.galnoto.util.CommonUtils;

public class TabIndicatorLayout extends RelativeLayout {
	Paint indicatorPaint;
	int indicatorHeight;
	
	public TabIndicatorLayout(Context context, int indicatorColor) {
		super(context);
		
		indicatorPaint = new Paint();
		indicatorPaint.setColor(indicatorColor);
		indicatorHeight = CommonUtils.dpToPx(getContext(), 3);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The selected state is set from TabbedFragment.updateTabSelection, so only the current
		// tab shows the bar, spanning the full canvas width.
		if (isSelected()) {
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			canvas.drawRect(0, height - indicatorHeight, width, height, indicatorPaint);
		}
	}
}
