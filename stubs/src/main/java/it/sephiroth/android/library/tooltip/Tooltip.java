// Stand-in for android-target-tooltip (it.sephiroth.android.library.tooltip, 1.3 API): a text
// bubble drawn over the activity, pointing at an anchor view. It shows after the show delay,
// closes on a touch once the activate delay is over (as the close policy says) or when the close
// timeout runs out, and can float back and forth toward the anchor.
package it.sephiroth.android.library.tooltip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public final class Tooltip {

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    public interface TooltipView {
        void show();

        void hide();
    }

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    /** What a touch inside or outside the bubble does: close it, and whether it is consumed. */
    public static final class ClosePolicy {
        boolean insideClose;
        boolean insideConsume;
        boolean outsideClose;
        boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    /** The floating motion: how far (dp) and how long one way takes (ms). */
    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder().build();

        int radius = 8;
        long duration = 400;

        public AnimationBuilder build() {
            return this;
        }
    }

    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.CENTER;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth = -1;
        boolean arrow = true;
        boolean overlay = true;
        AnimationBuilder floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        /** milliseconds: how long the bubble stays; 0 keeps it until a touch closes it. */
        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder activateDelay(long milliseconds) {
            this.activateDelay = milliseconds;
            return this;
        }

        public Builder showDelay(long milliseconds) {
            this.showDelay = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** In pixels. */
        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.floatingAnimation = animation;
            return this;
        }

        /**
         * Returns the same builder and leaves it open to change in this stub; in the library,
         * build marks the builder complete and any later setter throws IllegalStateException.
         */
        public Builder build() {
            return this;
        }
    }

    private static final class TooltipViewImpl extends View implements TooltipView {
        private final Builder builder;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final float density;
        private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bubble = new RectF();
        private final Path arrowPath = new Path();
        private StaticLayout layout;
        private ValueAnimator floating;
        private float floatOffset;
        private long shownAt;
        private boolean hiding;

        private final Runnable attach = new Runnable() {
            @Override
            public void run() {
                Activity activity = findActivity(getContext());
                if (activity == null || getParent() != null) {
                    return;
                }
                ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
                root.addView(TooltipViewImpl.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                shownAt = SystemClock.uptimeMillis();
                setAlpha(0f);
                animate().alpha(1f).setDuration(200).setListener(null);
                startFloating();
                if (builder.showDuration > 0) {
                    handler.postDelayed(hideRunnable, builder.showDuration);
                }
            }
        };

        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        TooltipViewImpl(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            this.density = context.getResources().getDisplayMetrics().density;
            // Bubble, overlay and text colours and the 14sp text size are fixed in this stub,
            // while the library reads them from its tooltip style attributes.
            bubblePaint.setColor(0xEE333333);
            overlayPaint.setColor(0x55FFFFFF);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                    context.getResources().getDisplayMetrics()));
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        @Override
        public void show() {
            if (builder.anchor == null || getParent() != null) {
                return;
            }
            hiding = false;
            handler.postDelayed(attach, builder.showDelay);
        }

        @Override
        public void hide() {
            handler.removeCallbacks(attach);
            handler.removeCallbacks(hideRunnable);
            if (floating != null) {
                floating.cancel();
                floating = null;
            }
            if (getParent() == null || hiding) {
                return;
            }
            hiding = true;
            animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getParent() instanceof ViewGroup) {
                        ((ViewGroup) getParent()).removeView(TooltipViewImpl.this);
                    }
                }
            });
        }

        private void startFloating() {
            if (builder.floatingAnimation == null) {
                return;
            }
            float radius = builder.floatingAnimation.radius * density;
            floating = ValueAnimator.ofFloat(-radius, radius);
            floating.setDuration(builder.floatingAnimation.duration);
            floating.setRepeatMode(ValueAnimator.REVERSE);
            floating.setRepeatCount(ValueAnimator.INFINITE);
            floating.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    floatOffset = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            floating.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            handler.removeCallbacks(hideRunnable);
            if (floating != null) {
                floating.cancel();
                floating = null;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN || hiding
                    || SystemClock.uptimeMillis() - shownAt < builder.activateDelay) {
                return false;
            }
            ClosePolicy policy = builder.closePolicy;
            boolean inside = bubble.contains(event.getX(), event.getY());
            if (inside ? policy.insideClose : policy.outsideClose) {
                hide();
            }
            return inside ? policy.insideConsume : policy.outsideConsume;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View anchor = builder.anchor;
            if (anchor.getWindowToken() == null || getWidth() == 0) {
                return;
            }
            float margin = 8 * density;
            float padding = 10 * density;
            float arrowSize = builder.arrow ? 8 * density : 0;

            if (layout == null) {
                CharSequence text = builder.text != null ? builder.text : "";
                float room = getWidth() - 2 * margin - 2 * padding;
                if (builder.maxWidth > 0) {
                    room = Math.min(room, builder.maxWidth - 2 * padding);
                }
                int width = (int) Math.ceil(Math.max(1, Math.min(room, Layout.getDesiredWidth(text, textPaint))));
                layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            }

            int[] own = new int[2];
            int[] at = new int[2];
            getLocationInWindow(own);
            anchor.getLocationInWindow(at);
            float left = at[0] - own[0];
            float top = at[1] - own[1];
            float right = left + anchor.getWidth();
            float bottom = top + anchor.getHeight();
            float cx = (left + right) / 2f;
            float cy = (top + bottom) / 2f;

            if (builder.overlay) {
                canvas.drawCircle(cx, cy, Math.min(anchor.getWidth(), anchor.getHeight()) / 2f, overlayPaint);
            }

            float w = layout.getWidth() + 2 * padding;
            float h = layout.getHeight() + 2 * padding;
            float x;
            float y;
            switch (builder.gravity) {
                case LEFT:
                    x = left - arrowSize - w + floatOffset;
                    y = cy - h / 2f;
                    break;
                case RIGHT:
                    x = right + arrowSize + floatOffset;
                    y = cy - h / 2f;
                    break;
                case TOP:
                    x = cx - w / 2f;
                    y = top - arrowSize - h + floatOffset;
                    break;
                case BOTTOM:
                    x = cx - w / 2f;
                    y = bottom + arrowSize + floatOffset;
                    break;
                default:
                    x = cx - w / 2f;
                    y = cy - h / 2f + floatOffset;
                    break;
            }
            x = Math.max(margin, Math.min(x, getWidth() - margin - w));
            y = Math.max(margin, Math.min(y, getHeight() - margin - h));
            bubble.set(x, y, x + w, y + h);
            float corner = 4 * density;
            canvas.drawRoundRect(bubble, corner, corner, bubblePaint);

            if (arrowSize > 0 && builder.gravity != Gravity.CENTER) {
                arrowPath.reset();
                float ax = Math.max(x + corner + arrowSize, Math.min(cx, x + w - corner - arrowSize));
                float ay = Math.max(y + corner + arrowSize, Math.min(cy, y + h - corner - arrowSize));
                switch (builder.gravity) {
                    case LEFT:
                        arrowPath.moveTo(x + w, ay - arrowSize);
                        arrowPath.lineTo(x + w + arrowSize, ay);
                        arrowPath.lineTo(x + w, ay + arrowSize);
                        break;
                    case RIGHT:
                        arrowPath.moveTo(x, ay - arrowSize);
                        arrowPath.lineTo(x - arrowSize, ay);
                        arrowPath.lineTo(x, ay + arrowSize);
                        break;
                    case TOP:
                        arrowPath.moveTo(ax - arrowSize, y + h);
                        arrowPath.lineTo(ax, y + h + arrowSize);
                        arrowPath.lineTo(ax + arrowSize, y + h);
                        break;
                    default:
                        arrowPath.moveTo(ax - arrowSize, y);
                        arrowPath.lineTo(ax, y - arrowSize);
                        arrowPath.lineTo(ax + arrowSize, y);
                        break;
                }
                arrowPath.close();
                canvas.drawPath(arrowPath, bubblePaint);
            }

            canvas.save();
            canvas.translate(x + padding, y + padding);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
