/*
 * Reads and writes app settings in two SharedPreferences stores: a private file named by
 * SETTINGS_PREFS_NAME and the default shared preferences, which only the "Public" methods use.
 * Every method opens its store through the application context cached in mContext. Each getter
 * falls back to a default when the key is missing, and each setter writes one key and commits it
 * at once. Public int settings are saved as strings and parsed back, so those keys must be written
 * and read through the Public int pair.
 */
package cn.zenrevik.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import cn.zenrevik.base.App;

public class SettingsUtils {
	
	
	/**
	 * 自定义保存参数
	 */
	public static final String SETTINGS_PREFS_NAME = "Kwtingsu_Settings";
	
	
	/**
	 * Set once when the class loads, so App.getInstance() must already return an instance the
	 * first time any method here is called.
	 */
	private static Context mContext = App.getInstance().getApplicationContext();
	

	public static boolean getBooleanSettings(String name){
		// A missing key reads as false.
		return getBooleanSettings(name, false);
	}
	
	public static boolean getBooleanSettings(String name ,boolean defaultValue){
		SharedPreferences preferences = mContext.getSharedPreferences(SETTINGS_PREFS_NAME,
				Context.MODE_PRIVATE);
		// getBoolean throws ClassCastException if the key holds a value of another type, such as
		// one written by setStringSettings.
		return preferences.getBoolean(name, defaultValue);
	}
	
	
	public static int getIntSettings(String name){
		// A missing key reads as 0.
		return getIntSettings(name, 0);
	}
	
	
	public static int getIntSettings(String name ,int defaultValue){
		SharedPreferences preferences = mContext.getSharedPreferences(SETTINGS_PREFS_NAME,
				Context.MODE_PRIVATE);
		return preferences.getInt(name, defaultValue);
	}
	
	public static boolean getPublicBooleanSettings(String name ){
		SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharePreferences.getBoolean(name, false);
	}
	
	public static int getPublicIntSettings(String name ){
		SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The value is stored as a string, so it is parsed here: "42" gives 42, a missing key
		// gives "0" and so 0, and a non-numeric string throws NumberFormatException.
		return Integer.parseInt(sharePreferences.getString(name, "0"));
	}
	
	public static String getPublicStringSettings(String name ){
		SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sharePreferences.getString(name, "");
	}

	
	public static String getStringSettings(String name){
		// A missing key reads as the empty string.
		return getStringSettings(name, "");
	}
	
	public static String getStringSettings(String name ,String defaultValue){
		SharedPreferences preferences = mContext.getSharedPreferences(SETTINGS_PREFS_NAME,
				Context.MODE_PRIVATE);
		return preferences.getString(name, defaultValue);
	}
	
	public static void setBooleanSettings(String name, boolean value) {
		SharedPreferences preferences = mContext.getSharedPreferences(SETTINGS_PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(name, value);
		// commit writes to disk synchronously, and its boolean success result is dropped.
		editor.commit();
	}

	public static void setIntSettings(String name, int value) {
		SharedPreferences preferences = mContext.getSharedPreferences(SETTINGS_PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(name , value);
		editor.commit();
	}
	
	public static void setPublicBooleanSettings(String name,boolean value){
		Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putBoolean(name, value);
		editor.commit();
	}
	
	public static void setPublicIntSettings(String name,int value){
		Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		// Stored as a string, for example 42 becomes "42", which getPublicIntSettings parses back.
		editor.putString(name, String.valueOf((value)));
		editor.commit();

	}
	
	
	public static void setPublicStringSettings(String key, String value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext)
				.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	
	public static void setStringSettings(String key, String value) {
		Editor editor = mContext.getSharedPreferences(SETTINGS_PREFS_NAME,
				Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}
	
}
