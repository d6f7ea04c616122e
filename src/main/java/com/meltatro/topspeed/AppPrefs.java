/*
 * Wraps one private SharedPreferences file holding the saved-speeds string that MainActivity
 * appends as the ids value of history requests. One editor is created in the constructor and
 * reused by every write.
 */
package com.meltatro.topspeed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
	
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	private static final String USER_PREFS = "USER_PREFS";	
	private String speeds = "speed_prefs";	
	
	@SuppressLint("CommitPrefEdits")
	public AppPrefs(Context context){

		this.appSharedPrefs = context.getSharedPreferences(USER_PREFS,Activity.MODE_PRIVATE);		
		this.prefsEditor = appSharedPrefs.edit();		
	}

	public String getSpeeds() {
		// Returns an empty string when nothing is saved yet, so a history request then ends in
		// "ids=" with no value.
		return appSharedPrefs.getString(speeds, "");
	}
	
	public void setSpeeds(String _speeds) {
		prefsEditor.putString(speeds, _speeds).commit();
	}


}
