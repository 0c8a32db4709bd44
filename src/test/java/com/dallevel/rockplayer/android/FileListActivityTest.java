/*
 * Drives FileListActivity under Robolectric against a small folder tree, made fresh for each test
 * in a temporary folder and handed to Host.install. Helpers read the list as it is drawn, tap
 * rows, fire context-menu items and press Back. Each test therefore checks what a user would see:
 * row text and colour, toasts, dialogs, the launch counter and the vibrator. Settings are changed
 * through a Setting activity or Setting.set. They are then picked up either by calling onResume
 * again or through the list's settings listener.
 */
package com.dallevel.rockplayer.android;

import android.content.Context;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevel.rockplayer.android.host.Host;
import com.dallevel.rockplayer.android.unified.lite.R;
import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file list, its settings, the licence prompt and tap feedback. */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private Context app;

	@Before
	public void makeFolder() throws Exception {
		// The tree fixes the expected default list: the Movies folder first, then a.txt and b.avi
		// by name. .secret.mp4 is left out unless hidden files are switched on.
		root = tmp.newFolder("root");
		new File(root, "Movies").mkdir();
		write(new File(root, "Movies/clip.avi"), 10);
		// 2048 bytes shows as "2KB", while 5 and 10 bytes show as "5B" and "10B".
		write(new File(root, "b.avi"), 2048);
		write(new File(root, "a.txt"), 5);
		write(new File(root, ".secret.mp4"), 5);
		Host.install(root);
		app = RuntimeEnvironment.getApplication();
	}

	private static void write(File f, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
	}

	private static FileListActivity start() {
		// setup() takes the activity through create, start, resume and visible before Host.settle
		// runs.
		FileListActivity a = Robolectric.buildActivity(FileListActivity.class).setup().get();
		Host.settle();
		return a;
	}

	/** The rows as the list shows them. */
	private static List<String> rows(FileListActivity a) {
		ListView list = a.getListView();
		// Idling the main looper runs posted work so the ListView has laid out its rows; rows are
		// read from child views, so only laid-out rows count.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(Host.screen(list.getChildAt(i)).trim().replace('\n', ' '));
		return rows;
	}

	private static int timeColor(FileListActivity a, int row) {
		return ((TextView) a.getListView().getChildAt(row).findViewById(R.id.tvTime)).getCurrentTextColor();
	}

	private static void tap(FileListActivity a, int row) {
		// Position and id are both the row; a null view is enough to reach the activity's click
		// handling.
		a.getListView().performItemClick(null, row, row);
	}

	private static void contextMenu(FileListActivity a, final int row, int itemId) {
		// No menu is opened: the item goes straight to onContextItemSelected with menu info naming
		// the row, as a long press would give.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, row, row);
		a.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static boolean back(FileListActivity a) {
		// The result tells whether the activity consumed Back, which it does while moving up a
		// folder.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private int launches() {
		// The counter is kept in default shared preferences under the resource-named key, and
		// reads 0 when it was never stored.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.setting_key_launch_counter), 0);
	}

	@Test
	public void browsesFoldersAndComesBackToTheLastOne() {
		// Kept as a controller so this activity can be destroyed later and a new one started, to
		// check that the last folder survives a relaunch.
		ActivityController<FileListActivity> first = Robolectric.buildActivity(FileListActivity.class).setup();
		FileListActivity a = first.get();
		// The a.txt row has no type word, while b.avi shows "avi" before its size.
		assertEquals(Arrays.asList("Movies", "a.txt 5B", "b.avi avi 2KB"), rows(a));
		assertEquals(1, launches());

		// Row 0 is Movies; inside it row 0 becomes "..", so the next tap goes back up.
		tap(a, 0);
		assertEquals(Arrays.asList("..", "clip.avi avi 10B"), rows(a));
		tap(a, 0);
		assertEquals("Movies", rows(a).get(0));
		tap(a, 0);
		// Back inside a subfolder goes up a level and is consumed instead of closing the list.
		assertTrue(back(a));
		assertEquals("Movies", rows(a).get(0));
		assertFalse(a.isFinishing());

		// Movies is entered again before destroying, so the new activity should reopen it, and the
		// launch counter should reach 2.
		tap(a, 0);
		first.pause().stop().destroy();
		FileListActivity again = start();
		assertEquals(Arrays.asList("..", "clip.avi avi 10B"), rows(again));
		assertEquals(2, launches());
		// The first Back climbs out of Movies, and the second, at the root, finishes the activity.
		back(again);
		back(again);
		assertTrue(again.isFinishing());
	}

	@Test
	public void historyTimeShowsInTheList() {
		FileListActivity a = start();
		PlayFileInfo played = new PlayFileInfo();
		// 3723000 ms is 1 h 2 min 3 s, shown as 01:02:03; with the position equal to the length,
		// the time shows 00:00.
		played.mCurrentTime = played.mDurationTime = 3723000; // watched to the end: magenta
		PlaybackHistory.save(new File(root, "b.avi").getAbsolutePath(), played);
		a.onResume();
		assertEquals("b.avi avi 2KB   [00:00 / 01:02:03]", rows(a).get(2));
		assertEquals(Color.MAGENTA, timeColor(a, 2));
		// 65000 ms is 1 min 5 s, shown as 01:05 in the grey 0xFFCCCCCC instead of magenta.
		played.mCurrentTime = 65000;
		PlaybackHistory.save(new File(root, "b.avi").getAbsolutePath(), played);
		a.onResume();
		assertEquals("b.avi avi 2KB   [01:05 / 01:02:03]", rows(a).get(2));
		assertEquals(0xFFCCCCCC, timeColor(a, 2));
	}

	@Test
	public void listOptionsFromSettings() {
		FileListActivity a = start();
		// Ticking preferences in a Setting activity stores them; the onResume below makes the list
		// reread them.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		((CheckBoxPreference) setting.findPreference(app.getString(R.string.setting_key_show_media_file_only))).setChecked(true);
		((CheckBoxPreference) setting.findPreference(app.getString(R.string.setting_key_show_hidefile))).setChecked(true);
		((CheckBoxPreference) setting.findPreference(app.getString(R.string.setting_key_show_file_ext_name))).setChecked(false);
		a.onResume();
		// Media-only drops a.txt, and hidden files brings in .secret.mp4. With extensions off, the
		// names lose ".avi" and ".mp4" while the type column stays.
		assertEquals(Arrays.asList("Movies", ".secret mp4 5B", "b avi 2KB"), rows(a));
	}

	@Test
	public void rootFolderSetting() throws Exception {
		FileListActivity a = start();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		EditTextPreference rootPref = (EditTextPreference) setting.findPreference(app.getString(R.string.setting_key_root));

		System.gc(); // the list's settings listener must outlive a collection
		// The root changes below reach the list without any onResume. A folder that does not exist
		// is refused with a toast, and the list keeps its three rows.
		rootPref.setText(new File(root, "missing").getAbsolutePath());
		assertTrue(Host.toasts().contains(app.getString(R.string.invalid_new_root)));
		assertEquals(3, rows(a).size());

		File other = tmp.newFolder("other");
		write(new File(other, "x.avi"), 1);
		rootPref.setText(other.getAbsolutePath());
		// A valid root is applied at once, and Back at that new root finishes the list.
		assertEquals(Arrays.asList("x.avi avi 1B"), rows(a));
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void missingRootAtStartGivesToastAndDefault() throws Exception {
		// The root is reinstalled as a missing folder before the activity starts, so the start-up
		// check has to give the same toast.
		Host.install(new File(root, "gone"));
		start();
		assertTrue(Host.toasts().contains(app.getString(R.string.invalid_new_root)));
	}

	@Test
	public void deleteFileFromContextMenu() {
		FileListActivity a = start();
		// Menu.FIRST + 1 on row 2 (b.avi) removes the file from disk and from the list within the
		// call.
		contextMenu(a, 2, Menu.FIRST + 1);
		assertFalse(new File(root, "b.avi").exists());
		assertEquals(Arrays.asList("Movies", "a.txt 5B"), rows(a));
	}

	@Test
	public void tapFeedbackVibratesWhileTheSettingIsOn() {
		FileListActivity a = start();
		ShadowVibrator vibrator = shadowOf(a.getSystemService(Vibrator.class));
		Setting.set(Setting.kPressVibrate, false);
		// Each call removes row 1 as well: first a.txt, then b.avi, which has moved up into row 1.
		contextMenu(a, 1, Menu.FIRST + 1);
		assertFalse(vibrator.isVibrating());

		Setting.set(Setting.kPressVibrate, true);
		contextMenu(a, 1, Menu.FIRST + 1);
		assertTrue(vibrator.isVibrating());
		// The vibration must last exactly the shared constant in Util.
		assertEquals(Util.BUTTON_PRESS_VIBRATE_MILLISECONDS, vibrator.getMilliseconds());
	}

	private boolean prompted(FileListActivity a) {
		// The prompt is recognised by the phone IMEI label appearing anywhere on screen.
		return Host.show(a).contains(app.getString(R.string.phone_imei));
	}

	@Test
	public void purchasePromptAtFirstStartThenWeeklyAndFromMenu() {
		FileListActivity a = start();
		String screen = Host.show(a);
		// The first start shows the prompt with a key offer, and the ad view is the first child of
		// the list's parent.
		assertTrue(screen, prompted(a) && screen.contains("buy a key"));
		assertTrue(((android.view.ViewGroup) a.getListView().getParent()).getChildAt(0) instanceof AdView);
		ShadowDialog.getLatestDialog().dismiss();

		// A second start right afterwards shows nothing, because the last prompt is recent.
		assertFalse(prompted(start()));

		// Eight days (691200000 ms) back is more than a week, so the next start prompts again.
		Setting.set(Setting.kLastPurchasePrompt, System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		FileListActivity later = start();
		assertTrue(prompted(later));
		ShadowDialog.getLatestDialog().dismiss();

		Menu menu = new RoboMenu(later);
		later.onPrepareOptionsMenu(menu);
		// Menu.FIRST + 8 is the menu entry that opens the prompt on demand.
		later.onOptionsItemSelected(menu.findItem(Menu.FIRST + 8));
		assertTrue(prompted(later));
	}

	@Test
	public void storedKeyIsCheckedAndRefused() {
		// A stored key does not activate the licence, yet it keeps the prompt away at start; the
		// menu entry to buy stays.
		app.getSharedPreferences(Setting.SHAREDP_REGISTER_NAME, Context.MODE_PRIVATE).edit()
				.putString(Setting.SHAREDP_REGISTER_KEYNAME, "0123456789").commit();
		FileListActivity a = start();
		assertFalse(LicenseManager.sharedInstance().isLicenseActivated());
		assertFalse(prompted(a));
		Menu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(Menu.FIRST + 8));
	}
}
