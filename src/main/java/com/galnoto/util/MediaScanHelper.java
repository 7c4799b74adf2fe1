/*
 * Asks Android's media scanner to index audio, video and image files, either as a one-shot batch
 * through the static helpers or through one shared connection that the instance opens on demand.
 * scan records the target path and connects, and when the connection reports ready, the client
 * queues each file whose extension maps to a media MIME type. A synchronized counter tracks the
 * connect callback plus every queued file. Once that count returns to zero the connection is
 * dropped and nulled, so the next scan opens a fresh one.
 */
package com.galnoto.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class MediaScanHelper {
	private static MediaScanHelper instance;
	private String path;
	private int scannedCount = 0;

	private WeakReference<Context> contextRef;
	private MediaScannerConnection connection;
	private MediaScannerConnection.MediaScannerConnectionClient client;

	private MediaScanHelper(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	/**
	 * Builds the one instance on the first call and keeps that call's context, weakly; contexts
	 * passed on later calls are ignored.
	 */
	public static synchronized MediaScanHelper getInstance(Context context) {
		if (instance == null)
			instance = new MediaScanHelper(context);
		return instance;
	}

	private static void scanFiles(final Context context, final String[] files) {
		try {
			MediaScannerConnection.scanFile(context, files, null, new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected() { }

				@Override
				public void onScanCompleted(String path, Uri uri) { }
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Starts the batch scan on a new thread and, through the main looper, interrupts that thread
	 * 10 seconds later, swallowing any error from the interrupt.
	 */
	public static void scanInBackground(final Context context, final String[] files) {
		final Thread thread = new Thread(new Runnable() {
             @Override
             public void run() {
				scanFiles(context, files);
             }
         });
		thread.start();

		// stop the scan thread after 10 seconds
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					thread.interrupt();
				} catch (Throwable ignored) {
				}
			}
		}, 10000);
	}

	public void disconnect() {
		try {
			connection.disconnect();
		} catch (Throwable ignored) {
		}
		connection = null;
	}

	private synchronized void pendingScan() {
		scannedCount++;
	}

	private synchronized void scanDone() {
		scannedCount--;
		// Clamps at zero so an extra completion cannot leave a negative count. Example: a folder
		// with two media files goes 1, 2, 3 as the connect callback queues them, drops to 2 when
		// the callback's finally runs, then reaches 0 after both completions and disconnects.
		if (scannedCount <= 0) {
			scannedCount = 0;
			disconnect();
		}
	}

	public void scan(String p) {
		try {
			path = p;
			if (connection == null) {
				client = new MediaScannerConnection.MediaScannerConnectionClient() {
					@Override
					public void onMediaScannerConnected() {
						pendingScan();
						try {
							File f = new File(path);
							if (f.isDirectory()) {
								ArrayList<String> files = new ArrayList<String>();
								CommonUtils.listFilesRecursive(new File(path), files);
								for (String file : files) {
									String ext = FilenameUtils.getExtension(file);
									String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
									if (mime != null && (mime.startsWith("audio") | mime.startsWith("video") | mime.startsWith("image"))) {
										pendingScan();
										connection.scanFile(file, mime);
									}
								}
							} else {
								String ext = FilenameUtils.getExtension(path);
								String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
								if (mime != null && (mime.startsWith("audio") | mime.startsWith("video") | mime.startsWith("image"))) {
									pendingScan();
									connection.scanFile(path, mime);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							scanDone();
						}
					}

					@Override
					public void onScanCompleted(String path, Uri uri) {
						// disconnect once every pending scan has finished
						scanDone();
					}
				};
				connection = new MediaScannerConnection(contextRef.get(), client);
			}
			// An already connected shared connection runs the client callback directly, since no
			// new connect notification would arrive.
			if (!connection.isConnected())
				connection.connect();
			else
				client.onMediaScannerConnected();
		} catch(Throwable t) {
		}
	}
}
