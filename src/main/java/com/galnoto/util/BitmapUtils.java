package com.galnoto.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.commons.io.IOUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoding, saving and background loading of bitmaps.
 */
public class BitmapUtils {

	/**
	 * Told about a thumbnail that loadThumbnail makes: onStart on the calling thread before the
	 * work, onBitmapLoaded on the main thread with the bitmap, or null when none could be made.
	 */
	public interface ImageLoadCallback {
		void onStart();

		void onBitmapLoaded(Bitmap bitmap);
	}

	/**
	 * Decodes the image file at path, subsampled by powers of two while both sides stay at least
	 * maxSize (maxSize 0 or less: full size). null when it can't be decoded.
	 */
	public static Bitmap loadBitmap(String path, int maxSize) {
		try {
			int scale = 1;
			if (maxSize > 0) {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, bounds);
				if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
					return null;
				int width = bounds.outWidth;
				int height = bounds.outHeight;
				while (width / 2 >= maxSize && height / 2 >= maxSize) {
					width /= 2;
					height /= 2;
					scale *= 2;
				}
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Decodes an image of the app's assets, null when it is missing or can't be decoded.
	 */
	public static Bitmap loadBitmap(Context context, String assetPath) {
		InputStream in = CommonUtils.openAsset(context, assetPath);
		try {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Saves bitmap as a PNG file at path. False when it can't be written.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception ignored) {
				}
		}
	}

	/**
	 * Makes a thumbnail of the image file at path (see loadBitmap with size) off the main thread
	 * and hands it to callback. Nothing is delivered once activity is finishing.
	 */
	public static void loadThumbnail(final Activity activity, final String path, final int size,
			final ImageLoadCallback callback) {
		callback.onStart();
		CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
			@Override
			public Object run() {
				return loadBitmap(path, size);
			}

			@Override
			public void onResult(Object result) {
				if (activity != null && activity.isFinishing())
					return;
				callback.onBitmapLoaded((Bitmap) result);
			}
		});
	}
}
