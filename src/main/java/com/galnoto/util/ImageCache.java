/*
 * Keeps at most 30 bitmaps in memory, evicting the earliest-inserted key, and merges concurrent
 * requests for one URL into a single download. loadImage returns a memory hit at once. Otherwise,
 * if no download is pending for the URL, it tries the downloader's local cache and, failing that,
 * queues the callback, starts an AsyncDownloader and returns null. onResult later caches a
 * successful bitmap and calls each waiting callback. Every method that touches the shared
 * collections synchronizes on the instance.
 */
package com.galnoto.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageCache implements AsyncDownloader.DownloadListener2 {
    static final int MAX_CACHED_IMAGES = 30;
    private static ImageCache INSTANCE = new ImageCache();
    /**
     * Turning this off only skips the memory lookup in loadImage; putBitmap still stores bitmaps.
     */
    public boolean cacheEnabled = true;
    private HashMap<String, Bitmap> bitmaps    = new HashMap<String, Bitmap>();
    /**
     * Keys are kept in insertion order with the oldest at index 0, and putBitmap moves a
     * re-inserted key to the end.
     */
    private ArrayList<String> cacheKeys 	   = new ArrayList<String>();
    /**
     * A key present here means a download for that URL is in flight, and its list holds every
     * callback waiting on it.
     */
    private HashMap<String, ArrayList<ImageCallback>> pendingCallbacks = new HashMap<String, ArrayList<ImageCallback>>();

    public interface ImageCallback {
        public void onError(String url);
        public void onImageLoaded(String url, Bitmap bitmap);
    }

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    public Bitmap loadImage(Context context, String url, int maxSize, ImageCallback callback) {
        synchronized (this) {
            Bitmap bitmap = null;
            if (cacheEnabled) {
                bitmap = bitmaps.get(url);
            }
            if (bitmap != null) {
                return bitmap;
            } else {
                try {
                    ArrayList<ImageCallback> callbacks = pendingCallbacks.get(url);
                    if (callbacks == null) { // new
                        // Try if the asset is cached
                        AsyncDownloader idownloader = new AsyncDownloader(url, context, url, ImageCache.this, null);
                        idownloader.setMaxSize(maxSize);
                        idownloader.setContentType(AsyncDownloader.ContentType.IMAGE);
                        bitmap = idownloader.loadFromCache();
                        if (bitmap == null) {
                            // Registering the list before start lets later requests for this URL
                            // join it instead of starting a second download.
                            pendingCallbacks.put(url, new ArrayList<ImageCallback>());
                            pendingCallbacks.get(url).add(callback);
                            idownloader.start();
                        } else { // got local copy
                            putBitmap(url, bitmap);
                            return bitmap;
                        }
                    } else { // callback registered already
                        // Joins the running download: this call returns null, and the callback
                        // fires from onResult.
                        callbacks.add(callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    @Override
    public void onResult(AsyncDownloader downloader, boolean success) {
        synchronized (this) {
            ArrayList<ImageCallback> callbacks = pendingCallbacks.get(downloader.getUrl());
            if (callbacks != null) {
                // Removed before notifying, so after a failure the next loadImage for this URL
                // starts a fresh download.
                pendingCallbacks.remove(downloader.getUrl());
                if (success) {
                    Bitmap bitmap = downloader.getBitmap();
                    putBitmap(downloader.getUrl(), bitmap);
                    for (ImageCallback callback : callbacks) {
                        if (callback != null) {
                            callback.onImageLoaded(downloader.getUrl(), bitmap);
                        }
                    }
                } else { // download failed
                    for (ImageCallback callback : callbacks) {
                        if (callback != null) {
                            callback.onError(downloader.getUrl());
                        }
                    }
                }
            }
        }
    }

    public void putBitmap(String key, Bitmap bitmap) {
        synchronized (this) {
            // Eviction follows insertion order, not use, because cache hits in loadImage never
            // touch cacheKeys. For example, with 30 keys stored, adding a 31st drops the key at
            // index 0 from both collections.
            bitmaps.remove(key);
            bitmaps.put(key, bitmap);
            cacheKeys.remove(key);
            cacheKeys.add(key);
            if (cacheKeys.size() > MAX_CACHED_IMAGES) {
                bitmaps.remove(cacheKeys.get(0));
                cacheKeys.remove(0);
            }
        }
    }
}
