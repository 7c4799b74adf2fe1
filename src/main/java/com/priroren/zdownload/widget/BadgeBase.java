/*
 * Styles a TextView as a hidden rounded badge, then moves a target view into a new FrameLayout
 * that takes the target's place, so the badge sits over it. The constructor does all setup in
 * order: styling first, then turning a TabWidget into one of its tabs, then wrapping. After that,
 * show and hide only change visibility.
 */
package com.priroren.zdownload.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * A small text badge laid over the top right corner of a target view. The target is wrapped in a
 * FrameLayout that takes its place in the parent, with the badge on top. For a TabWidget target
 * the badge goes on the tab at tabIndex. The badge starts hidden; show() and hide() toggle it.
 */
public class BadgeBase extends TextView {

    /**
     * Parsed once as an ARGB colour and used to fill the badge's rounded background.
     */
    private static final int BADGE_COLOR = Color.parseColor("#CCFF0000");

    public BadgeBase(Context context, AttributeSet attrs, int defStyleAttr, View target, int tabIndex) {
        super(context, attrs, defStyleAttr);

        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        int padding = dipToPixels(4);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        float radius = dipToPixels(8);
        // RoundRectShape takes an x and a y radius for each corner, so eight equal values round
        // all four corners by 8 dip.
        float[] radii = { radius, radius, radius, radius, radius, radius, radius, radius };
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(BADGE_COLOR);
        setBackgroundDrawable(background);
        // GONE also keeps the badge from taking layout space until show() is called.
        setVisibility(View.GONE);

        if (target instanceof TabWidget) {
            target = ((TabWidget) target).getChildTabViewAt(tabIndex);
        }
        // A null target, or a tab index that gives no tab view, leaves the badge styled but
        // attached to nothing.
        if (target != null) {
            applyTo(target);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyTo(View target) {
        ViewParent parent = target.getParent();
        // A target with no ViewGroup parent cannot be wrapped, so the badge stays detached.
        if (!(parent instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) parent;
        // The layout params and child index are read before removeView, so the wrapper takes the
        // target's exact slot and sizing in the parent.
        ViewGroup.LayoutParams params = target.getLayoutParams();
        int index = group.indexOfChild(target);
        group.removeView(target);

        FrameLayout container = new FrameLayout(getContext());
        group.addView(container, index, params);
        // The target fills the wrapper, so the wrapper keeps the size the target had.
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // Added after the target, so the FrameLayout draws the badge above it, pinned to the top
        // right.
        container.addView(this, badgeParams);
    }

    private int dipToPixels(int dip) {
        // The float result is cut down to an int: at density 1.75, 4 dip is 7.0 px, and 8 dip is
        // 14 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
