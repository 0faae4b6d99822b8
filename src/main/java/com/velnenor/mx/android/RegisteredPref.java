/*
 * Keeps one registered flag under the key registeredPref in the inherited preference store.
 */
package com.velnenor.mx.android;

import android.content.Context;

/**
 * Registered state.
 */
public class RegisteredPref extends Pref{

	public RegisteredPref(Context context) {
		super(context, "registeredPref");
	}
	
	public boolean isRegistered() {
		// Returns false until setRegistered has stored a value.
		return mPrefs.getBoolean(mKey, false);
	}
	
	public void setRegistered(boolean active) {
        mPrefs.edit().putBoolean(mKey, active).commit();
	}

	@Override
	public String toString() {
		return Boolean.toString(isRegistered()); 
	}
}
