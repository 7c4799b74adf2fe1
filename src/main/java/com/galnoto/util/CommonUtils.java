package com.galnoto.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small helpers of the library: views, background work, assets, files, hashing and Base64
 * objects, JSON fields, local network addresses.
 */
public class CommonUtils {

	/** Authority of the app's FileProvider, as declared in the manifest. */
	public static final String FILE_PROVIDER_AUTHORITY = "com.priroren.zdownload.fileprovider";

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Work for runInBackground: run() on a worker thread, then onResult(what run returned) on the
	 * main thread.
	 */
	public interface BackgroundTask {
		Object run();

		void onResult(Object result);
	}

	public static void runInBackground(final BackgroundTask task) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Object result = task.run();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						task.onResult(result);
					}
				});
			}
		});
	}

	// ---- views ----

	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Gives view a fresh id that no other view uses and returns it.
	 */
	public static int generateViewId(View view) {
		int id = ViewCompat.generateViewId();
		view.setId(id);
		return id;
	}

	public static void removeFromParent(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public static void showKeyboard(Context context, View view) {
		try {
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
		}
	}

	public static void hideKeyboard(Context context, View view) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * The platform's short animation time in ms.
	 */
	public static int getShortAnimTime(Context context) {
		return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	/**
	 * True on large and extra-large screens.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * text in a font tag of the hex colour ("7DBC42", no '#'); an empty colour leaves text plain.
	 */
	public static String toColoredHtml(String text, String color) {
		if (color == null || color.isEmpty())
			return text;
		return "<font color='#" + color + "'>" + text + "</font>";
	}

	// ---- app ----

	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Opens the store page of packageName (null: this app), in the web browser when no store app
	 * is there.
	 */
	public static void openPlayStore(Activity activity, String packageName) {
		String pkg = packageName != null ? packageName : activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
			} catch (Exception e2) {
			}
		}
	}

	// ---- assets and files ----

	/**
	 * The asset as a stream, or null when it can't be opened.
	 */
	public static InputStream openAsset(Context context, String name) {
		try {
			return context.getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The asset's text (UTF-8), or null when it can't be read.
	 */
	public static String readAssetToString(Context context, String name) {
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			return readStream(in, Integer.MAX_VALUE);
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * At most maxBytes of in as UTF-8 text. The stream is not closed.
	 */
	public static String readStream(InputStream in, int maxBytes) throws IOException {
		BoundedInputStream bounded = new BoundedInputStream(in, maxBytes);
		bounded.setPropagateClose(false);
		return IOUtils.toString(bounded, "UTF-8");
	}

	/**
	 * Copies in to the file at path, replacing it. The stream is not closed.
	 */
	public static boolean writeStreamToFile(Context context, InputStream in, String path) {
		try {
			FileUtils.copyToFile(in, new File(path));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes text (UTF-8) to file, replacing it. False when the file can't be written.
	 */
	public static boolean writeTextToFile(Context context, String text, File file) {
		try {
			FileUtils.writeStringToFile(file, text, "UTF-8");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Adds the paths of all files below dir (folders are walked, not added).
	 */
	public static void listFilesRecursive(File dir, List<String> files) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				listFilesRecursive(child, files);
			else
				files.add(child.getAbsolutePath());
		}
	}

	/**
	 * A content URI of the app's FileProvider (authority null: the app's own) for handing file to
	 * other apps.
	 */
	public static Uri getFileUri(Context context, File file, String authority) {
		return FileProvider.getUriForFile(context, authority != null ? authority : FILE_PROVIDER_AUTHORITY, file);
	}

	/**
	 * The file:// URI behind a URI: a file URI itself, or for a content URI the file its provider
	 * names in the data column. null when there is none.
	 */
	public static Uri toFileUri(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && !path.isEmpty())
					return Uri.fromFile(new File(path));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	// ---- hashing and encodings ----

	/**
	 * MD5 of the UTF-8 bytes as 32 lowercase hex digits.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
				sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A Serializable object as Java serialization bytes in Base64 with flags; null on failure.
	 */
	public static String serializeToBase64(Object object, int flags) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), flags);
		} catch (Exception e) {
			return null;
		}
	}

	public static Object deserializeFromBase64(String text, int flags) {
		return deserializeFromBase64(text, flags, null);
	}

	/**
	 * As above; with classNames, a stream that names any other class gives null.
	 */
	public static Object deserializeFromBase64(String text, int flags, final Collection<String> classNames) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, flags))) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (classNames != null && !classNames.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "not expected here");
					return super.resolveClass(desc);
				}
			};
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// ---- JSON fields: a missing or unreadable field gives false, 0 or "" ----

	public static boolean getJsonBoolean(JSONObject object, String key) {
		return object.optBoolean(key, false);
	}

	public static int getJsonInt(JSONObject object, String key) {
		return object.optInt(key, 0);
	}

	public static String getJsonStringTrimmed(JSONObject object, String key) {
		return object.optString(key, "").trim();
	}

	// ---- cookies ----

	/**
	 * The value of cookie name that the WebView holds for domain, "" when there is none.
	 */
	public static String getCookieValue(String domain, String name) {
		try {
			String cookies = CookieManager.getInstance().getCookie(domain);
			if (cookies != null) {
				for (String part : cookies.split(";")) {
					int eq = part.indexOf('=');
					if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
						return part.substring(eq + 1).trim();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	// ---- local network ----

	/**
	 * The Wi-Fi address of the device ("192.168.0.5"), null when Wi-Fi has none.
	 */
	public static String getWifiIpAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			int ip = info != null ? info.getIpAddress() : 0;
			if (ip == 0)
				return null;
			return toInetAddress(ip).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first site-local address (10/8, 172.16/12, 192.168/16, fec0::/10) of an interface that is
	 * up, such as a hotspot; type 1 takes IPv4 addresses only. null when there is none.
	 */
	public static String getSiteLocalAddress(int type) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback())
					continue;
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isSiteLocalAddress())
						continue;
					if (type == 1 && !(address instanceof Inet4Address))
						continue;
					return address.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * An IPv4 address in the int form of WifiInfo (lowest byte first).
	 */
	public static InetAddress toInetAddress(int ip) {
		byte[] bytes = { (byte) (ip & 0xff), (byte) ((ip >> 8) & 0xff), (byte) ((ip >> 16) & 0xff),
				(byte) ((ip >> 24) & 0xff) };
		try {
			return InetAddress.getByAddress(bytes);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Thread.sleep that returns early, without an exception, when interrupted.
	 */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
