/*
 * Bar that shows download progress, with a centred percentage label and a 1 px border. It draws
 * either a single filled fraction or, when section data is supplied, section ranges scaled to the
 * total. setProgress stores the values and triggers a redraw, and the colours follow the
 * dark-theme setting read at construction.
 */
package com.priroren.zdownload.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.priroren.zdownload.download.DownSection;
import com.priroren.zdownload.util.AppUtils;

import java.util.ArrayList;

public class ZProgressView extends View {

	Paint basePaint;
	Paint progressPaint;
	Paint borderPaint;
	Paint textPaint;

	long progress = 0;
	long total = 0;
	ArrayList<DownSection> sections;

	DisplayMetrics metrics;

	public ZProgressView(Context context) {
		super(context);

		basePaint = new Paint();
		progressPaint = new Paint();
		textPaint = new Paint();
		borderPaint = new Paint();

		init(null);
	}

	public ZProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		basePaint = new Paint();
		progressPaint = new Paint();
		textPaint = new Paint();
		borderPaint = new Paint();

		init(attrs);
	}

	public ZProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		basePaint = new Paint();
		progressPaint = new Paint();
		textPaint = new Paint();
		borderPaint = new Paint();

		init(attrs);
	}

	private void init(AttributeSet attrs) {

		metrics = getContext().getResources().getDisplayMetrics();

		if(AppUtils.isDarkTheme()) {
			basePaint.setColor(0xffa0a0a5);
			progressPaint.setColor(0xff505055);
			textPaint.setColor(0xffc0c0cf);
		} else {
			basePaint.setColor(0xffffffff);
			progressPaint.setColor(0xff69cbef);
			textPaint.setColor(0xff000000);
		}

		textPaint.setTextAlign(Paint.Align.CENTER);

		// Converts 12 dp to pixels; the added 0.5 rounds the result.
		textPaint.setTextSize(12 * (metrics.density) + 0.5f);

		borderPaint.setColor(0xff000000);
		borderPaint.setStrokeWidth(1);
		borderPaint.setStyle(Paint.Style.STROKE);

		setFocusable(false);
		setFocusableInTouchMode(false);
	}

	public void setProgress(ArrayList<DownSection> sections,
			long progress, long total) {
			this.sections = sections;
			this.progress = progress;
			this.total = total;

			invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// Example: progress 250 of total 1000 gives 25. The clamp below keeps overshooting or
		// negative values within 0 to 100.
		int percent = (int) (total > 0 ? (progress * 100 / total) : 0);

		if (percent > 100) {

			percent = 100;
		} else if (percent < 0) {

			percent = 0;
		}

		// Without a positive total, positive progress and a section list, it draws a plain bar
		// filled to percent.
		if (total <= 0 || progress <= 0 || sections == null) {

			canvas.drawRect(0, 0, width, height, basePaint);
			canvas.drawRect(0, 0, width * percent / 100, height, progressPaint);
		} else {

			// With sections, the whole bar gets the progress colour, and each section's
			// begin-to-end range is painted over it in the base colour. With a width of 500 and a
			// total of 1000, a section from 200 to 400 covers x 100 to 300.
			canvas.drawRect(0, 0, width, height, progressPaint);

			try {

				for(DownSection section : sections) {

					float x = (float) ((double)width
							* (double) section.begin / total);					
					float x2 = (float) ((double)width
							* (double) section.end / total);
					canvas.drawRect(x, 0, x2, height, basePaint);
				}

			} catch (Exception e) {
			}
		}

		// The baseline sits one text size below the top, and the CENTER alignment centres the
		// label on width / 2.
		canvas.drawText(percent + " %", width / 2, textPaint.getTextSize(), textPaint);

		// Half-pixel insets keep the 1 px stroke inside the view.
		canvas.drawRect(0.5f, 0.5f, -0.5f + width, -0.5f + height, borderPaint);
	}
}
