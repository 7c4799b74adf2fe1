/*
 * Shows a remote image by URL, with an optional placeholder drawable and an optional fixed
 * width-to-height ratio. loadImage stores the requested URL in the url field, asks the ImageCache
 * singleton for a bitmap and passes this view as the callback. A bitmap returned at once is shown
 * directly; otherwise the placeholder is shown until onImageLoaded or onError arrives. Every
 * result goes through setBitmapIfCurrent, which ignores results for any URL other than the one
 * last requested. Callback results then reach the optional load listener whether or not they were
 * current. onMeasure sizes the view from ratio when ratio is positive.
 */
package com.galnoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.galnoto.util.ImageCache;

public class AsyncImageView extends AppCompatImageView implements ImageCache.ImageCallback {

    /**
     * Optional; receives the same onImageLoaded and onError calls after this view has updated
     * itself.
     */
    ImageCache.ImageCallback loadListener;
    /**
     * URL most recently passed to loadImage, null before the first load; every result is matched
     * against it.
     */
    String url;
    /**
     * Width divided by height; 0 or less leaves measuring to the superclass.
     */
    float ratio = 0.0f;
    /**
     * Shown for an empty URL, while waiting and on failure; null shows no image.
     */
    Drawable defaultImage;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * The defaultImg value of 0 goes only to ImageCache and does not set the defaultImage field.
     */
    public AsyncImageView(Context context, String url) {
        super(context);
        if (url != null) {
            loadImage(url, 0);
        }
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        String imgUrl = null;
        if (attributeSet != null) {
            imgUrl = attributeSet.getAttributeValue(null, "url");
        }
        if (imgUrl != null) {
            loadImage(imgUrl, 0);
        }
        if (attributeSet != null) {
            ratio = attributeSet.getAttributeFloatValue(null, "ratio", 0.0f);
        }
        int rImage = 0;
        if (attributeSet != null) {
            rImage = attributeSet.getAttributeResourceValue(null, "default_image", 0);
        }
        // A missing default_image attribute gives 0, which setDefaultImage stores as null.
        setDefaultImage(rImage);
    }

    /**
     * Any non-empty URL now differs from the stored one, so the next loadImage with the old URL is
     * not skipped as a repeat, and pending results for it fail the setBitmapIfCurrent check.
     */
    public void clearUrl() {
        url = "";
    }

    public void loadImage(String newUrl, int defaultImg) {
        // Calling again with the URL already stored does nothing.
        if (url == null || !url.equals(newUrl)) {
            url = newUrl;
            // A null or empty URL never reaches the cache and just shows the placeholder.
            if (newUrl == null || newUrl.length() == 0) {
                setImageDrawable(defaultImage);
            } else {
                Bitmap bmap = ImageCache.getInstance().loadImage(getContext(), newUrl, defaultImg, this);
                if (bmap != null) {
                    // url was just set to newUrl, so this check passes and the bitmap is shown.
                    setBitmapIfCurrent(newUrl, bmap);
                    if (this.loadListener != null) {
                        this.loadListener.onImageLoaded(newUrl, bmap);
                    }
                } else {
                    setImageDrawable(defaultImage);
                }
            }
        }
    }

    @Override
    public void onImageLoaded(String sUrl, Bitmap bmap) {
        setBitmapIfCurrent(sUrl, bmap);
        if (this.loadListener != null) {
            this.loadListener.onImageLoaded(sUrl, bmap);
        }
    }

    /**
     * Example: loadImage("a") then loadImage("b"); a late result for "a" fails the equals check
     * and leaves the view unchanged. A null bitmap stands for failure and shows the placeholder.
     */
    public void setBitmapIfCurrent(String anotherUrl, Bitmap bmap) {
        if (getURL() != null && getURL().equals(anotherUrl)) {
            if (bmap == null) {
                setImageDrawable(defaultImage);
            } else {
                setImageBitmap(bmap);
            }
        }
    }

    public String getURL() {
        return url;
    }

    @Override
    public void onError(String sUrl) {
        setBitmapIfCurrent(sUrl, null);
        if (this.loadListener != null) {
            this.loadListener.onError(sUrl);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with ratio 2.0: an exact width of 400 gives 400 by 200. An AT_MOST width of 300
        // with an exact height of 100 takes 100 as the width and gives 100 by 50. The int cast
        // truncates the height.
        if (this.ratio > 0.0f) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int width = widthSize;
            // Fall back to the height unless an exact, positive width was given
            if ((widthMode != MeasureSpec.EXACTLY || widthSize <= 0)
                    && ((heightMode == MeasureSpec.EXACTLY && heightSize > 0) || widthSize >= heightSize)) {
                width = heightSize;
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (((float) width) / this.ratio), MeasureSpec.EXACTLY));
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDefaultImage(int drawableResId) {
        // Resource id 0 means no placeholder and stores null.
        defaultImage = drawableResId != 0 ? getContext().getResources().getDrawable(drawableResId) : null;
    }

    public void setOnLoadListener(ImageCache.ImageCallback listener) {
        this.loadListener = listener;
    }

    public void setRatio(float ratio2) {
        this.ratio = ratio2;
    }
}
