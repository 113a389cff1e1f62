/*
 * Stores and reads string and boolean values in the private preferences file
 * "BaseSharedPreference" for the given Context. Each store call opens an editor, puts one value
 * and commits synchronously, so the value is on disk when the call returns.
 */
package com.valvotix.SharedPreferenceSession;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferanceManagement {
	SharedPreferences sharedpreferences;
	public static final String basePreference = "BaseSharedPreference";
	Context _session_acti;

	public SharedPreferanceManagement(Context _session_acti) {
		this._session_acti = _session_acti;
		sharedpreferences = _session_acti.getSharedPreferences(
				basePreference, Context.MODE_PRIVATE);
	}

	public void SessionStoreString(String key, String Value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(key, Value);
		commitSharedPreference(editor);

	}

	public void SessionStoreBoolean(String key, boolean Value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean(key, Value);
		commitSharedPreference(editor);
	}

	public String PickStringValue(String Key) {
		// A missing key gives null here and false from PickBooleanValue, so a stored false looks
		// the same as an absent key.
		return sharedpreferences.getString(Key, null);
	}

	public boolean PickBooleanValue(String Key) {
		return sharedpreferences.getBoolean(Key, false);
	}

	private void commitSharedPreference(SharedPreferences.Editor editor) {
		editor.commit();
	}
}
