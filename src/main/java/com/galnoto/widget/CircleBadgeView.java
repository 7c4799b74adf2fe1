/*
 * Draws a filled, shadowed circle in a chosen color, with a bold, centered text label stacked on
 * top for short badge text. Each constructor calls setupViews once. setupViews builds both
 * children, fills them from the optional text_value and font_color attributes, and adds the circle
 * before the label so the label draws above it. The inner circle reads the outer view's color
 * field every time it draws.
 */
package com.galnoto.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CircleBadgeView extends RelativeLayout {
    private CircleView circle;
    private TextView label;
    /**
     * -65536 is 0xFFFF0000, opaque red, used until setBackgroundColor replaces it.
     */
    private int color = -65536;

    public CircleBadgeView(Context context) {
        super(context);
        setupViews(null);
    }

    public CircleBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(attrs);
    }

    public CircleBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(attrs);
    }

    private void setupViews(AttributeSet attributeSet) {
        // -1 is opaque white, kept when font_color is absent.
        int textColor = -1;
        String text = "";
        this.circle = new CircleView(getContext());
        this.label = new TextView(getContext());
        if (attributeSet != null) {
            text = attributeSet.getAttributeValue(null, "text_value");
            textColor = attributeSet.getAttributeIntValue(null, "font_color", -1);
        }
        // Style 1 is Typeface.BOLD and gravity 17 is Gravity.CENTER.
        this.label.setTypeface(null, 1);
        setText(text);
        setTextColor(textColor);
        this.label.setGravity(17);
        // -1 is MATCH_PARENT, so circle and label both fill the badge and overlap.
        LayoutParams backParam = new LayoutParams(-1, -1);
        LayoutParams textParam = new LayoutParams(-1, -1);
        addView(this.circle, backParam);
        addView(this.label, textParam);
    }

    private void setTextSize(float size) {
        this.label.setTextSize(size);
    }

    @Override
    public void setBackgroundColor(int color2) {
        this.color = color2;
        invalidate();
    }

    public void setText(CharSequence text) {
        // The size steps down with length: 1 character gives 13sp, 2 give 11sp, and anything else,
        // empty included, gives 9sp. A null text from a missing attribute makes length() throw
        // after setText has run, so the size is left unchanged.
        try {
            this.label.setText(text);
            setTextSize(text.length() == 1 ? 13.0f : text.length() == 2 ? 11.0f : 9.0f);
        } catch (Exception e) {
        }
    }

    public void setTextColor(int color2) {
        this.label.setTextColor(color2);
    }

    class CircleView extends View {
        Rect bounds = new Rect();
        Paint paint = new Paint();

        @SuppressLint({"InlinedApi", "NewApi"})
        public CircleView(Context context) {
            super(context);
            try {
                // Type 1 is LAYER_TYPE_SOFTWARE; if the call throws, construction goes on without
                // it.
                setLayerType(1, null);
            } catch (Throwable th) {
            }
            this.paint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.getClipBounds(this.bounds);
            // Visibility 0 is VISIBLE; -16777216 is opaque black for a 3px shadow.
            if (getVisibility() == 0) {
                this.paint.setShadowLayer(3.0f, 0.0f, 0.0f, -16777216);
                this.paint.setColor(CircleBadgeView.this.color);
                this.paint.setStyle(Paint.Style.FILL);
                // The radius is half the clip width minus 3, matching the shadow radius; a
                // 40px-wide clip gives radius 17 centered at x 20. Center and radius come from the
                // clip bounds, not the view size.
                canvas.drawCircle((float) (this.bounds.width() / 2), (float) (this.bounds.height() / 2), (float) ((this.bounds.width() / 2) - 3), this.paint);
                return;
            }
            // When not visible, a fully transparent fill is drawn in place of the circle.
            this.paint.setColor(Color.argb(0, 0, 0, 0));
            this.paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(this.bounds, this.paint);
        }
    }
}
