/*
 * Builds new Rects from existing ones by growing them or by placing a rect of a given size inside
 * another, leaving the inputs unchanged.
 */
package com.galnoto.util;

import android.graphics.Rect;

public class RectUtils {
    /**
     * Example: (10,10,30,20) with dx 2 and dy 3 gives (8,7,32,23).
     */
    public static Rect inflate(Rect r, int dx, int dy) {
        int x = r.left - dx;
        int y = r.top - dy;
        return new Rect(x, y, x + r.width() + (dx * 2), y + r.height() + (dy * 2));
    }

    public static Rect alignBottomCenter(Rect target, Rect size)
    {
        int x = target.left + (target.width() - size.width())/2;
        int y = target.top + (target.height() - size.height());
        return new Rect(x, y, x + size.width(), y + size.height());
    }

    public static Rect alignFractional(Rect target, Rect size, double xFraction, double yFraction)
    {
        // A fraction of 0 aligns the left or top edges, 1 the right or bottom edges, and 0.5
        // centers.
        int x = target.left + (int)((float)(target.width() - size.width()) * xFraction);
        int y = target.top + (int)((float)(target.height() - size.height()) * yFraction);
        return new Rect(x, y, x + size.width(), y + size.height());
    }
}
