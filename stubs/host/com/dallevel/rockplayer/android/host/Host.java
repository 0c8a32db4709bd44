package com.dallevel.rockplayer.android.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevel.rockplayer.android.LicenseManager;
import com.dallevel.rockplayer.android.PlaybackHistory;
import com.dallevel.rockplayer.android.PreferenceHelper;
import com.dallevel.rockplayer.android.Setting;
import com.dallevel.rockplayer.android.Version;
import com.dallevel.rockplayer.android.unified.lite.R;

import org.robolectric.RuntimeEnvironment;
import org.welrerio.android.PressFeedback;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device around the app under Robolectric: grants the manifest's permissions as
 * an install would, sets the root folder (the default /sdcard is a device path), points the
 * network at the update-server stand-in, lets the main looper and background tasks run, and
 * reads back what the screen shows.
 */
public class Host {

	/** The update-server stand-in of every run; it answers with the running version. */
	public static UpdateServer updates;

	public static void install(File root) throws IOException {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		if (updates == null)
			updates = UpdateServer.start(null);
		updates.latestJson = String.format("{versionCode:%d,versionString:'%s',packageUrl:'',releaseNotes:''}",
				Version.getVersion(app), Version.getVersionString(app));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
				Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.setting_key_root), root.getAbsolutePath()).commit();
	}

	/**
	 * Robolectric keeps the app's static fields from one run to the next in the same JVM, where a
	 * device starts a new process: they are set back to their first values here.
	 */
	private static void freshProcess() {
		ReflectionHelpers.setStaticField(PreferenceHelper.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(Setting.class, "settingsLoaded", false);
		ReflectionHelpers.setStaticField(LicenseManager.class, "_theManager", null);
		SQLiteDatabase db = ReflectionHelpers.getStaticField(PlaybackHistory.class, "db");
		if (db != null)
			db.close();
		ReflectionHelpers.setStaticField(PlaybackHistory.class, "db", null);
		ReflectionHelpers.setStaticField(PlaybackHistory.class, "initialized", false);
		ReflectionHelpers.setStaticField(PlaybackHistory.class, "initCount", 0);
		((Map<?, ?>) ReflectionHelpers.getStaticField(PlaybackHistory.class, "cache")).clear();
		ReflectionHelpers.setStaticField(PressFeedback.class, "mInstance", null);
	}

	/** Runs the main looper until the background tasks (AsyncTask) have finished and posted. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts of a view tree, one line per text; a list gives one line per row. */
	public static String screen(View v) {
		StringBuilder out = new StringBuilder();
		dump(v, out);
		return out.toString();
	}

	private static void dump(View v, StringBuilder out) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				dump(a.getView(i, null, (ViewGroup) v), row);
				out.append(row.toString().trim().replace('\n', ' ')).append('\n');
			}
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				out.append(t).append('\n');
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), out);
		}
	}

	/** The texts of the toasts shown so far, oldest first. */
	public static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			texts.add((String) ReflectionHelpers.getField(shadowOf(t), "text"));
		return texts;
	}

	/** The activity's screen, then each open dialog and the toasts shown so far. */
	public static String show(Activity activity) {
		StringBuilder out = new StringBuilder("== ").append(activity.getTitle()).append('\n');
		out.append(screen(activity.getWindow().getDecorView()));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing())
				continue;
			out.append("== dialog\n");
			out.append(screen(d.getWindow().getDecorView()));
			if (d instanceof AlertDialog) {
				AlertDialog ad = (AlertDialog) d;
				for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE})
					if (ad.getButton(b) != null && ad.getButton(b).getVisibility() == View.VISIBLE)
						out.append("[").append(ad.getButton(b).getText()).append("] ");
				out.append('\n');
			}
		}
		for (String t : toasts())
			out.append("== toast: ").append(t).append('\n');
		return out.toString();
	}
}
