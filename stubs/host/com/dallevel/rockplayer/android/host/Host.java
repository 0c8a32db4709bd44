package com.dallevel.rockplayer.android.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevel.rockplayer.android.PlaybackHistory;
import com.dallevel.rockplayer.android.PreferenceHelper;
import com.dallevel.rockplayer.android.unified.lite.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device around the app under Robolectric: grants the manifest's permissions as
 * an install would, sets the root folder (the default /sdcard is a device path), lets the main
 * looper and background tasks run, and reads back what the screen shows.
 */
public class Host {

	public static void install(File root) {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
				Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.setting_key_root), root.getAbsolutePath()).commit();
	}

	/**
	 * Each run is a new process for the app, but Robolectric keeps the app's classes (and their
	 * static state) from one test to the next: the app's process-wide singletons start over.
	 */
	private static void freshProcess() {
		ReflectionHelpers.setStaticField(PreferenceHelper.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(PlaybackHistory.class, "db", null);
		ReflectionHelpers.setStaticField(PlaybackHistory.class, "initialized", false);
		ReflectionHelpers.setStaticField(PlaybackHistory.class, "initCount", 0);
		((Map<?, ?>) ReflectionHelpers.getStaticField(PlaybackHistory.class, "cache")).clear();
	}

	/** Runs the main looper, giving background tasks (AsyncTask) time to post their results. */
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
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
