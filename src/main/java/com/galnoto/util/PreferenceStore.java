/*
 * Reads and writes typed values in one private SharedPreferences file named by PREFERENCES_NAME,
 * and every method opens that file again from the given Context. Each getter checks contains
 * first, so a missing key returns the caller's default without reading anything. The numeric and
 * boolean getters then call the typed getter; if it throws because the value was stored under
 * another type, they retry through getString and parse the text. Writers go through an Editor and
 * apply. Every method swallows its exceptions, so a failure shows only as the default being
 * returned or as the write being lost.
 */
package com.galnoto.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

	/**
	 * Shared by every method here and by getPreferences, so values written through this class and
	 * through the returned SharedPreferences are the same data.
	 */
	public final static String PREFERENCES_NAME = "CommonPreferences";

	public static float getFloat(Context context, String key, float defaultValue) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(key) == true) {
				return prefs.getFloat(key, defaultValue);
			}
		} catch (Exception e) {
			// the value may have been stored as a string
			try {
				SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (prefs.contains(key) == true) {
					// A value stored as an int or long also makes getString throw, which ends in
					// the empty catch and yields defaultValue. A string such as "1.5" parses to
					// 1.5, while "abc" throws NumberFormatException and also yields defaultValue.
					return Float.valueOf(prefs.getString(key, "" + defaultValue));
				}
			} catch (Exception e1) {
			}
		}

		return defaultValue;
	}

	/**
	 * Shortcut that treats a missing or unreadable key as 0.
	 */
	public static int getInt(Context context, String key) {
		return getInt(context, key, 0);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(key) == true) {
				return prefs.getInt(key, defaultValue);
			}
		} catch (Exception e) {
			// the value may have been stored as a string
			try {
				SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (prefs.contains(key) == true) {
					// For a stored string "42" this returns 42; "4.2" fails Integer.valueOf and
					// falls through to defaultValue.
					return Integer.valueOf(prefs.getString(key, "" + defaultValue));
				}
			} catch (Exception e1) {
			}
		}

		return defaultValue;
	}

	public static long getLong(Context context, String key, long defaultValue) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(key) == true) {
				return prefs.getLong(key, defaultValue);
			}
		} catch (Exception e) {
			// the value may have been stored as a string
			try {
				SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (prefs.contains(key) == true) {
					return Long.valueOf(prefs.getString(key, "" + defaultValue));
				}
			} catch (Exception e1) {
			}
		}

		return defaultValue;
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Unlike the numeric getters there is no string fallback here: a key holding a non-string
	 * value makes getString throw, and the method returns defaultValue.
	 */
	public static String getString(Context context, String key, String defaultValue) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(key) == true) {
				return prefs.getString(key, defaultValue);
			}
		} catch (Exception e) {
		}

		return defaultValue;
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(key)) {
				return prefs.getBoolean(key, defaultValue);
			}
		} catch (Exception e) {
			// the value may have been stored as a string
			try {
				SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (prefs.contains(key)) {
					// Boolean.valueOf gives true only for "true" in any letter case, so a stored
					// "yes" or "1" gives false, not defaultValue.
					return Boolean.valueOf(prefs.getString(key, "" + defaultValue));
				}
			} catch (Exception e1) {
			}
		}

		return defaultValue;
	}

	public static long getLong(Context context, String key) {
		return getLong(context, key, 0L);
	}

	public static void putFloat(Context context, String key, float value) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putFloat(key, value);
			// apply updates the in-memory values at once and writes to disk in the background, so
			// a following get on the same file already sees the value.
			prefsEditor.apply();
		} catch (Exception e) {
		}
	}

	public static void putInt(Context context, String key, int value) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(key, value);
			prefsEditor.apply();
		} catch (Exception e) {
		}
	}

	public static void putLong(Context context, String key, long value) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong(key, value);
			prefsEditor.apply();
		} catch (Exception e) {
		}
	}

	public static void putString(Context context, String key, String value) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(key, value);
			prefsEditor.apply();
		} catch (Exception e) {
		}
	}

	public static void putBoolean(Context context, String key, boolean value) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean(key, value);
			prefsEditor.apply();
		} catch (Exception e) {
		}
	}

	/**
	 * Same lookup as getString, but the empty string is the result when the key is missing or
	 * holds another type.
	 */
	public static String getStringOrEmpty(Context context, String key) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (prefs.contains(key) == true) {
				return prefs.getString(key, "");
			}
		} catch (Exception e) {
		}

		return "";
	}
}
