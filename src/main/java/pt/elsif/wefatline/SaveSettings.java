/*
 * Reads and writes string and int settings in one private SharedPreferences file named after the
 * app_name string resource. Getters return the given default when the name is absent, and setters
 * save synchronously with commit before returning.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSettings {

	public static String getStringSetting(Context appcontext, String settingname, String defvalue)
	{
		// Changing the app_name resource points every call at a different file, so values saved
		// earlier are no longer found.
		return appcontext.getSharedPreferences(appcontext.getString(R.string.app_name),Context.MODE_PRIVATE).getString(settingname, defvalue);
	}
	
	public static void setStringSetting(Context appcontext, String settingname, String value)
	{
		SharedPreferences.Editor editor = appcontext.getSharedPreferences(appcontext.getString(R.string.app_name),Context.MODE_PRIVATE).edit();
		editor.putString(settingname, value);
		editor.commit();
	}
	
	public static int getIntSetting(Context appcontext, String settingname, int defvalue)
	{
		// Reading with getInt a name that was stored as a string throws ClassCastException, so
		// each setting name must keep one type.
		return appcontext.getSharedPreferences(appcontext.getString(R.string.app_name),Context.MODE_PRIVATE).getInt(settingname, defvalue);
	}
	
	public static void setIntSetting(Context appcontext, String settingname, int value)
	{
		SharedPreferences.Editor editor = appcontext.getSharedPreferences(appcontext.getString(R.string.app_name),Context.MODE_PRIVATE).edit();
		editor.putInt(settingname, value);
		editor.commit();
	}
	
}
