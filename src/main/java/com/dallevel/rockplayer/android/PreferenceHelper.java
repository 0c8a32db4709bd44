/*
 * Wraps the app's default SharedPreferences in one shared instance with typed read and write
 * calls. The runtime type of the default or value passed in chooses the getter or putter. read
 * repairs a key stored under another type by taking the old value, deleting it and writing it back
 * in the requested type. getInstance must come first, since it sets up the instance and its
 * preferences.
 */
package com.dallevel.rockplayer.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class PreferenceHelper implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static PreferenceHelper sharedInstance = null;
	private boolean initialized = false;
	SharedPreferences mPrefs = null;

	private PreferenceHelper () {

	}

	public static synchronized PreferenceHelper getInstance(Context ctx) {
		if (PreferenceHelper.sharedInstance == null) {
			PreferenceHelper.sharedInstance = new PreferenceHelper();
		}

		// Bound on the first call; a Context passed after that is ignored.
		if (!PreferenceHelper.sharedInstance.initialized) {
			PreferenceHelper.sharedInstance.mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			PreferenceHelper.sharedInstance.mPrefs.registerOnSharedPreferenceChangeListener(
			        PreferenceHelper.sharedInstance);
			PreferenceHelper.sharedInstance.initialized = true;
		}

		return PreferenceHelper.sharedInstance;
	}

	/**
	 * Returns the stored value, or defaultValue when the key is absent, with the getter chosen by
	 * defaultValue's type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T read (String key, T defaultValue) {
		Object value = defaultValue;
		try {
			if (defaultValue instanceof String) {
				value = mPrefs.getString(key, (String) defaultValue);
			}else if (defaultValue instanceof Float) {
				value = new Float(mPrefs.getFloat(key, (Float)defaultValue));
			} else if (defaultValue instanceof Boolean) {
				value = new Boolean(mPrefs.getBoolean(key, (Boolean)defaultValue));
			} else if (defaultValue instanceof Long) {
				value = new Long(mPrefs.getLong(key, (Long)defaultValue));
			} else if (defaultValue instanceof Integer) {
				value = new Integer(mPrefs.getInt(key, (Integer)defaultValue));
			} else //  unknown pref type
			{
				Log.w(this.getClass().getName(), "unknown pref type, try name match on all pref items");
				value = mPrefs.getString(key, (String) defaultValue);
			}
		} catch (ClassCastException e) {
			// the stored value has a different type than the requested one,
			// so remove the old value and store it again in the requested type
			Map<String, ?> all = mPrefs.getAll();
			// Suppose the key holds the string "80" and is read with Integer 80. getInt throws,
			// the text parses to 80, and the key is rewritten as an int. An old value that is not
			// a String leaves value at the default, and the default is written instead.
			Object oldValue = all.get(key);
			SharedPreferences.Editor editor = this.mPrefs.edit();
			editor.remove(key);
			editor.commit();
			if (oldValue instanceof String) {
				String oldStringValue = (String) oldValue;
				// old value is string, try return corresponding types; a string that does not
				// read as the requested type gives the default
				try {
					if (defaultValue instanceof Float) {
						value = new Float(Float.parseFloat(oldStringValue));
					} else if (defaultValue instanceof Boolean) {
						// parseBoolean never throws; any text but true, in any case, gives false.
						value = new Boolean(Boolean.parseBoolean(oldStringValue));
					} else if (defaultValue instanceof Long) {
						value = new Long(Long.parseLong(oldStringValue));
					} else if (defaultValue instanceof Integer) {
						value = new Integer(Integer.parseInt(oldStringValue));
					}
				} catch (NumberFormatException nfe) {
					value = defaultValue;
				}
			}

			write(key, value);
		}

		return (T) value;
	}

	/**
	 * Chooses the putter by value's runtime type and commits at once; other types are stored as
	 * their toString text.
	 */
	public <T> void write (String key, T value) {
		SharedPreferences.Editor updater = this.mPrefs.edit();
		if (value instanceof String) {
			updater.putString(key, (String) value);
		} else if (value instanceof Float) {
			updater.putFloat(key, (Float) value);
		} else if (value instanceof Boolean) {
			updater.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			updater.putLong(key, (Long)value);
		} else if (value instanceof Integer) {
			updater.putInt(key, (Integer)value);
		} else // unknown pref item
		{
			Log.w(this.getClass().getName(), "unknown pref type, try write as string: key=" + key);
			updater.putString(key, value.toString());
		}

		updater.commit();
	}

	/**
	 * Adds a listener on the same preferences, so getInstance must have run first.
	 */
	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		PreferenceHelper.sharedInstance.mPrefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Registered in getInstance but reacts to nothing.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
