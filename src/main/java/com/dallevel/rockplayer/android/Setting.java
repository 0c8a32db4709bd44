/*
 * Settings screen built from R.xml.setting, plus the static store the rest of the app uses to read
 * and write settings. loadPrefs fills the k* key fields from string resources once and binds the
 * shared PreferenceHelper, and get and set throw until it has run. The default* fields give
 * fallback values to pass to get, as onCreate does for the seek interval. Clicks on the
 * clear-history, about and latest items are handled here before the normal preference handling
 * runs.
 */
package com.dallevel.rockplayer.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dallevel.rockplayer.android.unified.lite.R;

public class Setting extends PreferenceActivity {
	final private static String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	private static final String FLURRY_ANALYTICS_API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String ENCODE = "AUTO";
	public static final String RP_SERVER_NAME = "http://www.player-site.example";
	public static final String RP_SERVER_NAME_BACKUP = "http://backup.player-mirror.example";

	//default settings
	static boolean defaultClearHistory = false;
	static boolean defaultShowMediaFile = false;
	static boolean defaultShowFileExtension = true;
	static int defaultSeekInterval = 80;
	static boolean defaultSystemPlayerDefault = false;
	static boolean defaultShowSubtitle = true;
	static boolean defaultShowBatteryMsg = true;
	static boolean defaultShowHideFile = false;
	static boolean defaultShowModeSelect = true;
	static int defaultLaunchCounter = 0;
	static boolean defaultShowFps = false;
	static String defaultRoot = "/sdcard";
	static long defaultLastPurchasePrompt = 0L;
	static boolean defaultAutoUpdateCheck = true;
	static long defaultLastUpdateCheck = 0L;
	static boolean defaultPressVibrate = true;

	/**
	 * Null until loadKeys reads them from string resources.
	 */
	static String kShowMediaFile = null;
	static String kShowFileExtension = null;
	static String kClearHistory = null;
	static String kAbout = null;
	static String  kShowSubtitle= null;
	static String  kShowBatteryMsg= null;
	static String  kLatest = null;
	static String  kSystemPlayerDefault = null;
	static String  kSeekInterval = null;
	static String  kShowHiddenFile = null;
	static String kShowModeSelection = null;
	static String kLaunchCounter = null;
	static String kShowFps = null;
	static String kRoot = null;
	static String kLastPurchasePrompt = null;
	/**
	 * These two start with literal names. loadKeys replaces kAutoUpdateCheck from resources, while
	 * kLastUpdateCheck keeps its literal.
	 */
	static String kAutoUpdateCheck = "setting_auto_update_check";
	public static String kLastUpdateCheck = "setting_last_update_check";
	static String kPressVibrate = null;

	public static String SHAREDP_REGISTER_KEYNAME = "REDISTER_KEY";
	public static String SHAREDP_REGISTER_NAME = "SharepRegister2";

	static PreferenceHelper prefs = null;
	/**
	 * Set by loadPrefs; getPreference refuses to return prefs while it is false.
	 */
	private static boolean settingsLoaded = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPrefs (this);

		// The result is unused; the read is for its effect in PreferenceHelper.read. A seek
		// interval stored under another type is rewritten as an int, taken from its text when that
		// parses and the default 80 otherwise, before the screen inflated next shows it.
		Setting.prefs.read(kSeekInterval, defaultSeekInterval);
		addPreferencesFromResource(R.xml.setting);
	}

	/**
	 * Runs only on the first loadPrefs, so the keys come from the first Context's resources.
	 */
	private static final void loadKeys (Context ctx) {
		Resources res = ctx.getResources();
		kShowMediaFile = res.getString(R.string.setting_key_show_media_file_only);
		kShowFileExtension = res.getString(R.string.setting_key_show_file_ext_name);
		kClearHistory = res.getString(R.string.setting_key_clear_history);
		kAbout = res.getString(R.string.setting_key_about);
		kShowSubtitle = res.getString(R.string.setting_key_showsubtitle_ornot);
		kShowBatteryMsg = res.getString(R.string.setting_key_show_batterymsg_ornot);
	    kLatest = res.getString(R.string.setting_key_latest);
		kSystemPlayerDefault = res.getString(R.string.setting_key_set_systemplayer_default);
		kSeekInterval = res.getString(R.string.setting_key_btn_seek_interval);
		kShowHiddenFile = res.getString(R.string.setting_key_show_hidefile);
		kShowModeSelection = res.getString(R.string.setting_key_show_mode_selection);
		kLaunchCounter = res.getString(R.string.setting_key_launch_counter);
		kShowFps = res.getString(R.string.setting_key_show_fps);
		kRoot = res.getString(R.string.setting_key_root);
		kLastPurchasePrompt = res.getString(R.string.setting_key_last_purchase_prompt);
		kAutoUpdateCheck = res.getString(R.string.setting_key_auto_update_check);
		kPressVibrate = res.getString(R.string.setting_key_press_vibrate);
	}

	/**
	 * Throws rather than returning null, so a read before loadPrefs fails at once.
	 */
	public static PreferenceHelper getPreference() {
		if (!settingsLoaded) {
			throw new RuntimeException ("Query Settings before preferences loaded!");
		}

		return prefs;
	}

	public static <T> T get (String key, T defaultValue) {
		return getPreference().read(key, defaultValue);
	}

	public static <T> void set (String key, T value) {
		getPreference().write(key, value);
	}

	/**
	 * Can be called again: keys load once and getInstance returns the same helper.
	 */
	public static void loadPrefs (Context ctx) {
		if (!settingsLoaded) {
			Setting.loadKeys(ctx);
		}

		Setting.prefs = PreferenceHelper.getInstance(ctx);
		settingsLoaded = true;
	}

	/**
	 * Matches the clicked key against the loaded k* strings, and every path then hands on to the
	 * superclass for its normal handling.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String currentKey = preference.getKey();
		if(currentKey.equals(kClearHistory))
		{
			// Runs SQL directly, so PlaybackHistory's connection must already be open.
			PlaybackHistory.clear();
			Toast.makeText(this, getResources().getString(R.string.setting_toast_string), Toast.LENGTH_SHORT).show();
		}
		else if(currentKey.equals(kAbout))
		{
			showAbout();
		}
		else if(currentKey.equals(kLatest))
		{
			InAppUpdate update = new InAppUpdate(this);
			update.checkUpdate();
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * OK only dismisses, Forum opens a web page, and Suggest starts an email intent.
	 */
	private void showAbout () {
		AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
		aboutDialog.setTitle("About RockPlayer");
		aboutDialog.setView(new AboutView(this));
		aboutDialog.setNegativeButton("OK", null);
		aboutDialog.setNeutralButton("Forum", new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				Intent viewLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.player-forum.example/forum/"));
				Setting.this.startActivity(viewLink);
			}
		});
		aboutDialog.setPositiveButton("Suggest", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String[] mailto = { "support@player-vendor.example" };
			    Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    String emailBody = "";
			    sendIntent.setType("text/plain");
			    // The second setType replaces the first, so the intent goes out as message/rfc822.
			    sendIntent.setType("message/rfc822");
			    sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
			    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[RockPlayer]Suggest");
			    sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
			    startActivity(sendIntent);
			}
		});
		aboutDialog.show();
	}

	public static String getAdmobPublisherID() {
		return ADMOB_PUBLISHER_ID;
	}

	public static String getFlurryAnalyticsAPIKey() {
		return FLURRY_ANALYTICS_API_KEY;
	}
}
