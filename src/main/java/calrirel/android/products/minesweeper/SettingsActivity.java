package calrirel.android.products.minesweeper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.logging.l;

/** Class for setting activity */
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Holds the sound preference of the most recently created settings screen. It is static, so it
	 * outlives that screen, and click handling compares against it by identity.
	 */
	private static BombSoundListPreference soundPreference;
	
	/**
	 * [boolean] whether enable bomb map 
	 * @param context
	 * @return whether enable map
	 */
	public static boolean isMapEnabled(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// These defaults apply only until the user first changes a setting. After that, the stored
		// value under the key is returned.
		return prefs.getBoolean("map", true);
	}

	/**
	 * [boolean] whether enable vibration
	 * @param context
	 * @return whether enable vibration
	 */
	public static boolean isVibrationEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("vib", true);
	}
	
	/**
	 * [boolean] whether enable sound effect
	 * @param context
	 * @return whether enable sound effect
	 */
	public static boolean isBombSoundEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The key string is spelled "bomSound". Renaming it here without renaming the stored
		// preference would drop back to the default.
		return prefs.getBoolean("bomSound", false);
	}

	
	/**
	 * [boolean] whether enable smooth scrolling
	 * @param context
	 * @return whether enable smooth scrolling
	 */
	public static boolean isSmoothEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("smooth", false);
	}
	
	/**
	 * [boolean] whether enable scrolling lock
	 * @param context
	 * @return whether enable scrolling lock
	 */
	public static boolean isLockEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("lock", false);
	}
	
	/**
	 * [boolean] whether Enable Save Progress
	 * @param context
	 * @return whether Keep the Progress
	 */
	public static boolean isSaveProgressEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("save_progress", false);
	}
	
	/** [String] blocks color */
	public static String getBlocksColor(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("blocks_color", "Blue");
	}
	
	/** [String] back color */
	public static String getBackColor(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("back_color", "Black");
	}
	
	/** [String] longpress time */
	public static String getLongpressTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// This is stored as text in seconds. GestureTracker parses it as a float and multiplies by
		// 1000, so "0.2" becomes 200 ms. A non-numeric value would make that parse throw.
		return prefs.getString("longpress_time", "0.2"); //mark as sec.
	}
	
	/** [String] small frame color */
	public static String getSmallFrameColor(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("small_frame_color", "Blue");
	}
	
	/** [String] sound number is saved as its value */
	public static String getSoundNumber(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("soundNumber", "bomsound1");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // This throws ClassCastException if the "soundNumber" preference is not a
        // BombSoundListPreference. It is null if the screen has no such key.
        soundPreference = (BombSoundListPreference) findPreference("soundNumber");
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	// Identity comparison, so it matches only the instance found in onCreate.
    	if (preference == soundPreference) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		soundPreference.onPrepareDialogBuilder(builder);
    	}
        // Reports every click in the tree as handled to the framework, not only the sound
        // preference.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the call in onStop, so the two bracket the time the screen is visible.
        l.a((Context) this).a(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        l.a((Context) this).a();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sound picker's pool is made with the screen, so it goes with it.
        soundPreference.soundPool.release();
    }

}
