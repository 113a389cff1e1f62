/*
 * Offers the same store and read calls as SharedPreferanceManagement, but on a separate file,
 * "SingletonSharedPreference", and through one shared instance. getInstance creates that instance
 * on its first call and returns the same object afterwards, so the preferences come from the first
 * Context passed. Context arguments on later calls are ignored.
 */
package com.valvotix.SharedPreferenceSession;

import android.content.Context;
import android.content.SharedPreferences;

public class SingletonSharedPreference {
	SharedPreferences sharedpreferences;
	public static final String basePreference = "SingletonSharedPreference";
	Context _session_acti;
	static SingletonSharedPreference singletonSharedPreference;

	private SingletonSharedPreference(Context context) {
		sharedpreferences = context.getSharedPreferences(
				basePreference, Context.MODE_PRIVATE);
	}

	public static SingletonSharedPreference getInstance(Context context)
	{
		if (singletonSharedPreference == null) {
			singletonSharedPreference = new SingletonSharedPreference(context);
		}
		return singletonSharedPreference;
	}

	public void storeStringValue(String key, String Value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(key, Value);
		commitSharedPreference(editor);

	}

	public void storeBooleanValue(String key, boolean Value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean(key, Value);
		commitSharedPreference(editor);
	}

	public String pickStringValue(String Key) {
		// Returns null when the key is missing, and pickBooleanValue returns false, so a stored
		// false looks the same as an absent key.
		return sharedpreferences.getString(Key, null);
	}

	public boolean pickBooleanValue(String Key) {
		return sharedpreferences.getBoolean(Key, false);
	}

	private void commitSharedPreference(SharedPreferences.Editor editor) {
		// commit writes to disk on the calling thread before it returns.
		editor.commit();
	}
}
