/*
 * Holds two static flags shared between MainActivity and the game, and wraps one private
 * SharedPreferences file for string values.
 */
package com.zy.bilibili;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
	// The dialog MainActivity opens: 1 is the main dialog; the game sets another type before it
	// opens the activity.
	public static int CurrOpenDialogType = 1;
	// Set once the player has gone on into the game; MainActivity clears it in onResume.
	public static boolean SdkIsEnterGame;

	private static SharedPreferences getPreferences(Context context) {
		// The file is named after the package, so every caller in the app reads and writes the
		// same store whatever Context it passes.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		// apply updates the in-memory map at once and writes to disk in the background, so a
		// getString straight after sees the new value.
		getPreferences(context).edit().putString(key, value).apply();
	}

	// A key never stored gives "".
	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}
}
