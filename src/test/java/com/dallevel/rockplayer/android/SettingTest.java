/*
 * Checks the update check and the About dialog through Settings and the file list. Host prepares
 * the device, and its UpdateServer answers with whatever JSON a test puts in latestJson and
 * records the last query. Each test calls Host.install first, which resets the app's statics, so
 * settings and history do not carry between tests.
 */
package com.dallevel.rockplayer.android;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dallevel.rockplayer.android.host.Host;
import com.dallevel.rockplayer.android.host.UpdateServer;
import com.dallevel.rockplayer.android.unified.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the update check and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started activities and toasts are read from this application's shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A server answer naming version code and name; the HTML in the release notes must come out as
	 * plain text in the dialog.
	 */
	private static String latest(int code, String name) {
		return String.format("{versionCode:%d,versionString:'%s',releaseNotes:'<b>Faster</b> seeking, Français',"
				+ "packageUrl:'http://www.updates.example/rockplayer_universal.apk'}", code, name);
	}

	/**
	 * Host.install comes first: it sets the root folder and resets the statics before the activity
	 * starts.
	 */
	private Setting openSettings() throws Exception {
		Host.install(tmp.getRoot());
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		Host.settle();
		return setting;
	}

	/** Taps the preference's row in the settings list. */
	private static void tap(Setting setting, int key) {
		// Matches the preference object itself, looked up by the resource's key text.
		ListView list = setting.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == setting.findPreference(setting.getString(key)))
				list.performItemClick(null, i, i);
		Host.settle();
	}

	/** Waits until the update check's progress dialog is gone: the answer has been shown. */
	private static void awaitCheck() {
		// At most 200 settle rounds per progress dialog, so a check that never ends cannot hang
		// the test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			for (int i = 0; i < 200 && d instanceof ProgressDialog && d.isShowing(); i++)
				Host.settle();
	}

	private FileListActivity start() {
		// The list starts the update check by itself; awaitCheck waits for its answer.
		FileListActivity list = Robolectric.buildActivity(FileListActivity.class).setup().get();
		awaitCheck();
		return list;
	}

	@Test
	public void latestFromSettingsOffersTheUpgrade() throws Exception {
		Setting setting = openSettings();
		UpdateServer server = Host.updates;
		// Code 11 is newer than the running version, which the query sends as version=10.
		server.latestJson = latest(11, "1.8.0");
		tap(setting, R.string.setting_key_latest);
		awaitCheck();
		String shown = Host.show(setting);
		assertTrue(shown, shown.contains("1.8.0\nA newer version is available\nFaster seeking, Français\n"));
		assertTrue(server.lastQuery, server.lastQuery.contains("version=10&"));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent upgrade = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
		String url = upgrade.getDataString();
		// the package of this CPU's variant when NativeLibHelper finds one, else the one served
		assertTrue(url, url.matches("http://www\\.updates\\.example/rockplayer_\\w+\\.apk"));
		// universal stays in the URL exactly when cpuArchPostfix(0) finds no variant.
		assertEquals(url, NativeLibHelper.cpuArchPostfix(0) == null, url.contains("universal"));
	}

	@Test
	public void weeklyCheckAtStartSaysLatestAndFailure() throws Exception {
		Host.install(tmp.getRoot());
		UpdateServer server = Host.updates;
		start();
		// Host.install made the server answer with the running version, so the first check says
		// latest and shows no version dialog.
		assertEquals(app.getString(R.string.using_latest), Host.toasts().get(0));
		assertNull(ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
				&& d.findViewById(R.id.LatestVersionView) != null).findFirst().orElse(null));

		// checked less than a week ago: no check
		server.lastQuery = null;
		// With both cleared, any query would show in lastQuery and could not succeed.
		server.latestJson = null;
		start();
		assertNull(server.lastQuery);

		// a week later the server fails
		Setting.set(Setting.kLastUpdateCheck, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		start();
		assertEquals(app.getString(R.string.check_latest_failed), Host.toasts().get(1));
		// Exactly two toasts: the check-free second start added none.
		assertEquals(2, Host.toasts().size());
	}

	@Test
	public void aboutShowsVersionForumAndSuggest() throws Exception {
		Setting setting = openSettings();
		tap(setting, R.string.setting_key_about);
		String shown = Host.show(setting);
		// Host.show prints buttons positive, neutral, negative, so Suggest is positive, Forum
		// neutral and OK negative.
		assertTrue(shown, shown.contains("Version 1.7.2\nlite\n") && shown.contains("[Suggest] [Forum] [OK]"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Forum opens a VIEW intent on the forum page.
		Host.settle();
		Intent forum = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals("http://www.player-forum.example/forum/", forum.getDataString());

		// About is opened again for the Suggest button.
		tap(setting, R.string.setting_key_about);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent suggest = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, suggest.getAction());
		// Suggest starts a SEND intent with the recipient and subject filled in.
		assertEquals("support@player-vendor.example", suggest.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[RockPlayer]Suggest", suggest.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
