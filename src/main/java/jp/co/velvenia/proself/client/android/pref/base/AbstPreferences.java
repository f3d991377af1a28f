/*
 * Static helpers that read and write single typed values in a named SharedPreferences file,
 * looking the file up afresh on each call through getPreferences. Each getter returns the caller's
 * default, or a fixed one in its short overload, when no preferences can be obtained. Each setter
 * commits at once and reports whether it got as far as writing. The methods are protected, so
 * callers reach them through subclasses that supply the file name, mode and key.
 */
package jp.co.velvenia.proself.client.android.pref.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashSet;
import java.util.Set;

public class AbstPreferences {
	
	public static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

	/**
	 * Goes through the application context so the lookup is not tied to the caller's own
	 * component; a null context yields null, which every getter and setter below treats as having
	 * no storage rather than as an error.
	 */
	public static SharedPreferences getPreferences(Context context, String filename, int mode) {
		if (context != null) {
			return context.getApplicationContext().getSharedPreferences(filename, mode);
		}
		return null;
	}
	
	/**
	 * The default comes back both when the key is absent and when the context is null, so callers
	 * cannot tell the two cases apart.
	 */
	protected static String getString(Context context, String filename, int mode, String key, String defValue) {
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			return prefs.getString(key, defValue);
		}
		return defValue;
	}
	/**
	 * Short form with null as the default, so a missing key reads as null.
	 */
	protected static String getString(Context context, String filename, int mode, String key) {
		return getString(context, filename, mode, key, null);
	}
	/**
	 * Uses commit, which writes before returning, so a read right after sees the value; the result
	 * is true whenever preferences were obtained and false only for a null context, whatever
	 * commit itself returns.
	 */
	protected static boolean setString(Context context, String filename, int mode, String key, String value) {
		boolean result = false;
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
			result = true;
		}
		return result;
	}

	protected static boolean getBoolean(Context context, String filename, int mode, String key, boolean defValue) {
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			return prefs.getBoolean(key, defValue);
		}
		return defValue;
	}
	/**
	 * A missing key or a null context reads as false.
	 */
	protected static boolean getBoolean(Context context, String filename, int mode, String key) {
		return getBoolean(context, filename, mode, key, false);
	}
	protected static boolean setBoolean(Context context, String filename, int mode, String key, boolean value) {
		boolean result = false;
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
			result = true;
		}
		return result;
	}
	
	protected static int getInt(Context context, String filename, int mode, String key, int defValue) {
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			return prefs.getInt(key, defValue);
		}
		return defValue;
	}
	/**
	 * A missing key or a null context reads as 0; getLong and getFloat below fall back to 0 and
	 * 0.0f the same way.
	 */
	protected static int getInt(Context context, String filename, int mode, String key) {
		return getInt(context, filename, mode, key, 0);
	}
	protected static boolean setInt(Context context, String filename, int mode, String key, int value) {
		boolean result = false;
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putInt(key, value);
			editor.commit();
			result = true;
		}
		return result;
	}
	
	protected static long getLong(Context context, String filename, int mode, String key, long defValue) {
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			return prefs.getLong(key, defValue);
		}
		return defValue;
	}
	protected static long getLong(Context context, String filename, int mode, String key) {
		return getLong(context, filename, mode, key, 0);
	}
	protected static boolean setLong(Context context, String filename, int mode, String key, long value) {
		boolean result = false;
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putLong(key, value);
			editor.commit();
			result = true;
		}
		return result;
	}

	protected static float getFloat(Context context, String filename, int mode, String key, float defValue) {
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			return prefs.getFloat(key, defValue);
		}
		return defValue;
	}
	protected static float getFloat(Context context, String filename, int mode, String key) {
		return getFloat(context, filename, mode, key, 0.0f);
	}
	protected static boolean setFloat(Context context, String filename, int mode, String key, float value) {
		boolean result = false;
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putFloat(key, value);
			editor.commit();
			result = true;
		}
		return result;
	}

	protected static Set<String> getStringSet(Context context, String filename, int mode, String key, Set<String> defValues) {
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			return prefs.getStringSet(key, defValues);
		}
		return defValues;
	}
	protected static Set<String> getStringSet(Context context, String filename, int mode, String key) {
		// A new empty HashSet is built on each call, so the default handed back is never shared
		// between callers.
		return getStringSet(context, filename, mode, key, new HashSet<String>());
	}
	/**
	 * Same commit-and-report pattern as setString, storing the whole set under one key and
	 * replacing any set stored there before.
	 */
	protected static boolean setStringSet(Context context, String filename, int mode, String key, Set<String> values) {
		boolean result = false;
		SharedPreferences prefs = getPreferences(context, filename, mode);
		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.putStringSet(key, values);
			editor.commit();
			result = true;
		}
		return result;
	}
}
