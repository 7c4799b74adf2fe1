/*
 * A FrameLayout that marks CheckManager's select-all flag while a touch is going on inside it. It
 * sets the flag on ACTION_DOWN and clears it on ACTION_UP or ACTION_CANCEL. Events are never
 * intercepted by this layout itself: the superclass result is returned.
 */
package com.priroren.zdownload.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DownCellLayout extends FrameLayout {

    public DownCellLayout(Context context) {
        this(context, null);
    }

    public DownCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownCellLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DownCellLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                CheckManager.getInstance().setSelectAll(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                CheckManager.getInstance().setSelectAll(false);
                break;
        }

        return super.onInterceptTouchEvent(event);
    }
}
