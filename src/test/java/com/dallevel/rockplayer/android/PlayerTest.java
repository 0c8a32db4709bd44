/*
 * Drives the file list and its two players end to end under Robolectric, on a temporary folder of
 * generated media files. Each test clicks a row in FileListActivity and takes the intent the list
 * started for a result. play() builds the player from that intent, and the test steers it by
 * clicks, by advancing the main looper's clock and by running its timer directly. A player that
 * closes itself is finished by returned(), which drives its lifecycle down and hands its result to
 * the list, whose rows then show the stored position. Every built player is kept in players so
 * closePlayers() can stop whatever a test left running.
 */
package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallevel.rockplayer.android.host.Host;
import com.dallevel.rockplayer.android.unified.lite.R;

import org.junit.After;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The file list opens a player; the player's result comes back to the list. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The mode dialog's buttons under the names the tests use: positive picks the system player,
	 * neutral the built-in one. Both AlertDialog constants are negative, so the 0 that open()
	 * takes as "no button" never matches one.
	 */
	private static final int SYSTEM = AlertDialog.BUTTON_POSITIVE, NORMAL = AlertDialog.BUTTON_NEUTRAL;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Built in start() before every test; each test reads and refreshes this same list activity.
	 */
	private ActivityController<FileListActivity> list;
	/**
	 * Controllers of the players built by play(), in build order; returned() takes the last one as
	 * the player that just closed.
	 */
	private final List<ActivityController<? extends BasePlayer>> players = new ArrayList<ActivityController<? extends BasePlayer>>();

	/**
	 * In clip.avi's main header, 40000 µs per frame gives 25 fps, and 250 frames at 25 fps give
	 * the 10 s; the header counts 3 streams, the video and the two from audio(). Host.install runs
	 * after the files are written and before the list is built, so the list starts on the folder
	 * holding them.
	 */
	@Before
	public void start() throws IOException {
		// a 10 s AVI, 160x120 at 25 fps, with two audio streams; a 2 s WAV; a file that is neither
		write("clip.avi", chunk("RIFF", "AVI ", chunk("LIST", "hdrl",
				chunk("avih", 40000, 0, 0, 0, 250, 0, 3, 0, 160, 120, 0, 0, 0, 0),
				chunk("LIST", "strl", chunk("strh", "vids", new byte[52]), chunk("strf", new byte[40])),
				audio(44100, 2), audio(22050, 1)), chunk("LIST", "movi")));
		// PCM, one channel, 8000 Hz, 16-bit: 16000 bytes a second, so 32000 bytes of data last the
		// 2 s.
		write("song.wav", chunk("RIFF", "WAVE", chunk("fmt ", (short) 1, (short) 1, 8000, 16000, (short) 2, (short) 16),
				chunk("data", new byte[32000])));
		write("broken.avi", "not a movie".getBytes());
		Host.install(tmp.getRoot());
		Setting.loadPrefs(RuntimeEnvironment.getApplication());
		// Automatic update check off, so the list's start adds no toast to the lists the tests
		// compare whole.
		Setting.set(Setting.kAutoUpdateCheck, false);
		list = Robolectric.buildActivity(FileListActivity.class).setup();
		// Lets the list's background work finish before a test reads its rows.
		Host.settle();
	}

	@After
	public void closePlayers() {
		// no player's timer or auto-hide thread may reach into the next test
		for (ActivityController<? extends BasePlayer> c : players) {
			// Back closes a player still running, as a user would; one already finishing is left
			// alone.
			if (!c.get().isFinishing())
				c.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
			// Only the built-in player has the auto-hide thread, and the field can be null when it
			// never started.
			Object hide = c.get() instanceof RockPlayer ? ReflectionHelpers.getField(c.get(), "hideCPThread") : null;
			if (hide != null)
				((Thread) hide).interrupt();
		}
	}

	@Test
	public void openingAFileChoosesThePlayer() throws Exception {
		// Same content under the .3gp and .mp3 names, so only the extension can send these opens
		// to the system player.
		write("clip.3gp", Files.readAllBytes(new File(tmp.getRoot(), "clip.avi").toPath()));
		write("song.mp3", Files.readAllBytes(new File(tmp.getRoot(), "song.wav").toPath()));
		// Pausing and resuming the list makes it read the folder again, so the two copies get
		// rows.
		list.pause().resume();
		// The first open asks for the play mode, so no player has been started yet.
		assertNull(open("clip.avi", 0));
		String shown = Host.show(list.get());
		assertTrue(shown.contains("Choose play mode\nDon't show again\n") && shown.contains("[System] [Normal]"));
		AlertDialog mode = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is the "Don't show again" check, so the Normal choice below becomes the default.
		shadowOf(mode).clickOnItem(0);
		mode.getButton(NORMAL).performClick();
		opens(RockPlayer.class, started());
		// no dialog from now on: the built-in player, but .3gp and .mp3 go to the system player
		opens(RockPlayer.class, open("song.wav", 0));
		opens(SystemPlayer.class, open("clip.3gp", 0));
		opens(SystemPlayer.class, open("song.mp3", 0));
		// With the system player as default, even clip.avi, which went to the built-in player
		// above, goes to it.
		Setting.set(Setting.kSystemPlayerDefault, true);
		opens(SystemPlayer.class, open("clip.avi", 0));
	}

	@Test
	public void builtInPlayerPlaysToTheEndOrRefuses() {
		// An audio-only file: the built-in player shows its audio-only label instead of a picture.
		IntentForResult started = open("song.wav", NORMAL);
		RockPlayer p = play(RockPlayer.class, started);
		assertEquals(View.VISIBLE, p.findViewById(R.id.tvAudioOnly).getVisibility());
		// no licence: the corner logo shows on top of the player
		ViewGroup main = (ViewGroup) p.findViewById(R.id.FLMain);
		assertEquals(R.drawable.r, shadowOf(main.getChildAt(main.getChildCount() - 1).getBackground()).getCreatedFromResId());
		assertEquals(8000, p.mAudio.getSampleRate());
		// tick advances the looper clock, then runs the player's timer once, which refreshes the
		// time labels.
		tick(p, 1000);
		assertEquals("00:01", time(p));
		assertEquals("00:02", text(p, R.id.tvDTime));
		// 1000 + 1500 ms passes the 2 s end, so the timer closes the player.
		tick(p, 1500);
		returned(started);
		TextView row = row("song.wav");
		// Played to the end, the row shows position 00:00 against the 2 s duration.
		assertEquals("  [00:00 / 00:02]", row.getText().toString());
		assertEquals(Color.MAGENTA, row.getCurrentTextColor());

		// broken.avi holds only text, so the player finishes at once and says why in a toast.
		p = play(RockPlayer.class, open("broken.avi", NORMAL));
		assertTrue(p.isFinishing());
		assertEquals("can't open " + new File(tmp.getRoot(), "broken.avi") + " to play", last(Host.toasts()));
		// started without a file it closes in onCreate, and Android goes on to onDestroy
		Robolectric.buildActivity(RockPlayer.class).create().destroy();
	}

	@Test
	public void builtInPlayerControls() throws InterruptedException {
		Setting.set(Setting.kShowFps, true);
		// the seek interval, entered in Settings: an empty entry changes nothing, then 1 s
		for (String entry : new String[] {"", "1"}) {
			// Each round opens a fresh Settings activity, as tapSetting builds one per call.
			tapSetting(Setting.kSeekInterval);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(android.R.id.edit)).setText(entry);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.settle();
			// Reads back the stored value: the empty round must leave the default, the second must
			// give 1.
			assertEquals(entry.isEmpty() ? Setting.defaultSeekInterval : 1, (int) Setting.get(Setting.kSeekInterval, Setting.defaultSeekInterval));
		}
		IntentForResult started = open("clip.avi", NORMAL);
		RockPlayer p = play(RockPlayer.class, started);
		// Two audio streams make playback wait for the stream dialog; null keeps the checked
		// stream and presses OK.
		chooseStream(null);
		tick(p, 1000);
		assertEquals("00:01", time(p));
		assertEquals("FPS:25.0, Average FPS:25.00", text(p, R.id.tvFps));
		// The message line carries a clock time in hh:mm:ss form.
		assertTrue(text(p, R.id.tvMessage).matches(".*\\d\\d:\\d\\d:\\d\\d.*"));
		// paused, the clock runs but the position stays
		click(p, R.id.BtnPlay);
		tick(p, 2000);
		assertEquals("00:01", time(p));
		click(p, R.id.BtnPlay);
		// With the 1 s interval: 00:01 + 1 + 1 - 1 = 00:02.
		click(p, R.id.BtnSeek);
		click(p, R.id.BtnSeek);
		click(p, R.id.BtnSeekBack);
		tick(p, 0);
		assertEquals("00:02", time(p));
		SeekBar bar = (SeekBar) p.findViewById(R.id.seek);
		// Drives the listener as a finger would: start, move to 5, release; progress 5 lands on
		// 00:05.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 5, true);
		drag.onStopTrackingTouch(bar);
		tick(p, 0);
		assertEquals("00:05", time(p));
		// display modes: keep aspect once playing, then stretch, then original size
		click(p, R.id.BtnFullScreen);
		click(p, R.id.BtnFullScreen);
		// Host.toasts() holds every toast of the test, so the two clicks add only the last two.
		assertEquals(Arrays.asList("Keep aspect", "Stretch", "Original size"), Host.toasts());
		ImageView icon = (ImageView) p.findViewById(R.id.BtnFullScreen);
		assertEquals(R.drawable.video_player_ratio_normal, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Original size gives the video view the clip's own 160 pixel width.
		assertEquals(160, p.findViewById(R.id.swPlay).getLayoutParams().width);
		click(p, R.id.BtnInfo);
		assertEquals(View.VISIBLE, p.findViewById(R.id.llInfoPanel).getVisibility());
		assertTrue(text(p, R.id.tvInfo).contains("Video 0: 160x120, 25.00 fps"));
		// a tap hides the controller, another shows it, and after 5 s it hides by itself
		View panel = p.findViewById(R.id.LLControllerPanel);
		// The hide is posted, so a second of looper time lets it run.
		click(p, R.id.FLMain);
		idle(1000);
		assertEquals(View.GONE, panel.getVisibility());
		click(p, R.id.FLMain);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The auto-hide runs on a real thread sleeping in wall time, so the test waits in real
		// time, idling the looper every 50 ms so what it posts runs, and gives up after 10 s.
		long shown = System.currentTimeMillis();
		while (panel.getVisibility() != View.GONE && System.currentTimeMillis() - shown < 10000) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(System.currentTimeMillis() - shown >= 5000 && panel.getVisibility() == View.GONE);
		back(p, started);
		// set to start with the controller hidden
		RockPlayer.initShowControls = false;
		// The static is set back even if starting fails, so later tests start with the controller
		// shown.
		try {
			p = play(RockPlayer.class, started = open("song.wav", NORMAL));
		} finally {
			RockPlayer.initShowControls = true;
		}
		idle(1000);
		assertEquals(View.GONE, p.findViewById(R.id.LLControllerPanel).getVisibility());
		back(p, started);
	}

	@Test
	public void severalAudioStreamsAskWhichOne() {
		IntentForResult started = open("clip.avi", NORMAL);
		RockPlayer p = play(RockPlayer.class, started);
		// Host.show lists the screen and each open dialog; here the stream dialog has one line per
		// stream.
		String shown = Host.show(p);
		assertTrue(shown.contains("Select audio stream\n") && shown.contains("Audio 1: 44100 Hz, 2 ch\n")
				&& shown.contains("Audio 2: 22050 Hz, 1 ch\n"));
		// Picking the second stream by its text must switch the player's audio to 22050 Hz mono.
		chooseStream("Audio 2: 22050 Hz, 1 ch");
		assertEquals(22050, p.mAudio.getSampleRate());
		assertEquals(1, p.mAudio.getChannelCount());
		back(p, started);
		// cancelled, the dialog still starts playback
		p = play(RockPlayer.class, started = open("clip.avi", NORMAL));
		// Cancel instead of OK; the tick shows playback still moved 1 s.
		ShadowDialog.getLatestDialog().cancel();
		tick(p, 1000);
		assertEquals("00:01", time(p));
		back(p, started);
	}

	@Test
	public void subtitlesInBothPlayers() throws IOException {
		// Written in ISO-8859-1, where é is one byte, with CRLF line ends; the encoding set below
		// has to match for é to read back.
		write("clip.srt", "1\r\n00:00:01,000 --> 00:00:02,500\r\nCaf\u00e9\r\nau lait\r\n".getBytes("ISO-8859-1"));
		set(R.string.setting_lpkey_encodelist, "ISO-8859-1");
		set(R.string.setting_key_subtitle_textsize, "24");
		set(R.string.setting_key_fontcolor_test, "#FFFF00");
		IntentForResult started = open("clip.avi", NORMAL);
		RockPlayer p = play(RockPlayer.class, started);
		chooseStream(null);
		tick(p, 600);
		TextView sub = (TextView) p.findViewById(R.id.tvSubtitle);
		assertEquals("Caf\u00e9\nau lait", sub.getText().toString());
		// The size is set in scaled pixels and TextView reports pixels, hence the scaledDensity
		// factor.
		assertEquals(24 * sub.getResources().getDisplayMetrics().scaledDensity, sub.getTextSize(), 0.01);
		// #FFFF00 is Color.YELLOW.
		assertEquals(Color.YELLOW, sub.getCurrentTextColor());
		back(p, started);

		// Same file in the system player, which shows the cue in its own tvSubtitle.
		started = open("clip.avi", SYSTEM);
		SystemPlayer s = play(SystemPlayer.class, started);
		idle(1000);
		assertEquals("Caf\u00e9\nau lait", text(s, R.id.tvSubtitle));
		back(s, started);

		// With subtitles off the view stays hidden although clip.srt is present.
		Setting.set(Setting.kShowSubtitle, false);
		started = open("clip.avi", NORMAL);
		p = play(RockPlayer.class, started);
		assertEquals(View.GONE, p.findViewById(R.id.tvSubtitle).getVisibility());
		back(p, started);
	}

	@Test
	public void systemPlayerPlaysWithTheSameControls() {
		// Set directly here, not through Settings as in builtInPlayerControls.
		Setting.set(Setting.kSeekInterval, 1);
		IntentForResult started = open("clip.avi", SYSTEM);
		SystemPlayer p = play(SystemPlayer.class, started);
		// The system player plays through a shadowed MediaPlayer, so looper time alone moves it
		// and no tick is needed.
		idle(1000);
		assertEquals("00:01", time(p));
		assertEquals("00:10", text(p, R.id.tvDTime));
		click(p, R.id.BtnPlay);
		idle(1000);
		assertEquals("00:01", time(p));
		click(p, R.id.BtnPlay);
		// 00:01, a 1 s seek, then 1 s of play: 00:03.
		click(p, R.id.BtnSeek);
		idle(1000);
		assertEquals("00:03", time(p));
		click(p, R.id.BtnFullScreen);
		// One click adds Stretch after the Keep aspect shown at start.
		assertEquals(Arrays.asList("Keep aspect", "Stretch"), Host.toasts());
		// the controller hides by itself; the end closes the player
		idle(6000);
		// 3 + 6 = 9 s in: the controller has hidden itself.
		assertEquals(View.GONE, p.findViewById(R.id.LLControllerPanel).getVisibility());
		// Two more seconds pass the 10 s end, so the player closes.
		idle(2000);
		returned(started);
		assertEquals("  [00:00 / 00:10]", row("clip.avi").getText().toString());
		// the history cache, primed afresh as a new listing does, still knows the system player
		((Map<?, ?>) ReflectionHelpers.getStaticField(PlaybackHistory.class, "cache")).clear();
		PlaybackHistory.primeCache(new File[] {new File(tmp.getRoot(), "clip.avi")});
		opens(SystemPlayer.class, contextMenu("clip.avi", "Play from the beginning"));

		// The system player refuses broken.avi up front: nothing is started, only a toast shown.
		assertNull(open("broken.avi", SYSTEM));
		assertEquals("This file is not supported by the system player", last(Host.toasts()));
		// started on a file it cannot read it closes in onCreate, and Android goes on to onDestroy
		Intent intent = new Intent(list.get(), SystemPlayer.class).putExtra(BasePlayer.EXTRA_FILE_PATH, tmp.getRoot() + "/broken.avi");
		// After create() and destroy() on the unreadable file, its MediaPlayer must be in END, the
		// state after release(), and its screen-on receiver gone.
		SystemPlayer s = Robolectric.buildActivity(SystemPlayer.class, intent).create().destroy().get();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) ReflectionHelpers.getField(s, "_mediaPlayer")).getState());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
	}

	@Test
	public void historyKeepsAndResumesThePosition() {
		IntentForResult started = open("clip.avi", NORMAL);
		RockPlayer p = play(RockPlayer.class, started);
		chooseStream(null);
		tick(p, 1200);
		back(p, started);
		// 1200 ms shows as 00:01: the row counts whole seconds.
		assertEquals("  [00:01 / 00:10]", row("clip.avi").getText().toString());

		started = open("clip.avi", NORMAL);
		p = play(RockPlayer.class, started);
		chooseStream(null);
		tick(p, 1000);
		// Resumed at the stored 1.2 s, one more second shows 00:02.
		assertEquals("00:02", time(p));
		back(p, started);
		// A fresh menu prepared by the list, as Android does before showing it; item 0 replays the
		// last file.
		Menu menu = new RoboMenu(list.get());
		list.get().onPrepareOptionsMenu(menu);
		assertEquals("Play last file", menu.getItem(0).getTitle().toString());
		list.get().onOptionsItemSelected(menu.getItem(0));
		started = started();
		assertEquals(new File(tmp.getRoot(), "clip.avi").getPath(), started.intent.getStringExtra(BasePlayer.EXTRA_FILE_PATH));
		// The extra is in milliseconds; dividing by 1000 compares whole seconds.
		assertEquals(2, started.intent.getLongExtra(BasePlayer.EXTRA_START_TIME, 0) / 1000);
		started = contextMenu("clip.avi", "Play from the beginning");
		opens(RockPlayer.class, started);
		// -1 as default, so a missing extra fails; from the beginning sends 0.
		assertEquals(0, started.intent.getLongExtra(BasePlayer.EXTRA_START_TIME, -1));
		started = contextMenu("clip.avi", "Play in system mode");
		opens(SystemPlayer.class, started);
		// System mode keeps the resume position.
		assertEquals(2, started.intent.getLongExtra(BasePlayer.EXTRA_START_TIME, 0) / 1000);
		// Clear history, in Settings
		list.pause();
		// Settings opens over the paused list; resuming it refreshes the rows.
		tapSetting(Setting.kClearHistory);
		assertEquals("History cleared", last(Host.toasts()));
		list.resume();
		assertEquals(View.GONE, row("clip.avi").getVisibility());
	}

	// ---- helpers

	/** Clicks the file's row, then the mode dialog's button if one is given. */
	private IntentForResult open(String name, int modeButton) {
		// The row view comes from the adapter, giving performItemClick a view for that position.
		ListView lv = list.get().getListView();
		int i = position(name);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// 0 leaves any mode dialog open, for tests that inspect it.
		if (modeButton != 0)
			ShadowAlertDialog.getLatestAlertDialog().getButton(modeButton).performClick();
		return started();
	}

	/** Long-presses the file's row and picks the context menu entry. */
	private IntentForResult contextMenu(String name, String title) {
		// getChildAt counts laid-out rows, which match adapter positions only while the list is at
		// its top.
		list.get().getListView().getChildAt(position(name)).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks every entry whose text equals the title.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (title.equals(menu.getListView().getItemAtPosition(i).toString()))
				shadowOf(menu).clickOnItem(i);
		return started();
	}

	/** Opens Settings and taps the preference with this key. */
	private static void tapSetting(String key) {
		// A fresh Settings activity per call; its list holds the preferences in order.
		ListView settings = Robolectric.buildActivity(Setting.class).setup().get().getListView();
		for (int i = 0; i < settings.getCount(); i++)
			if (key.equals(((Preference) settings.getItemAtPosition(i)).getKey()))
				settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, i);
	}

	/** The player the list started, if any. */
	private IntentForResult started() {
		// Settling first records starts posted by background work; the call then consumes the next
		// recorded start, or gives null if there is none.
		Host.settle();
		return shadowOf(list.get()).getNextStartedActivityForResult();
	}

	private static void opens(Class<?> player, IntentForResult started) {
		assertEquals(player.getName(), started.intent.getComponent().getClassName());
	}

	private <T extends BasePlayer> T play(Class<T> player, IntentForResult started) {
		opens(player, started);
		// setup() runs create, start and resume; the controller is kept so returned() and
		// closePlayers() can reach it.
		ActivityController<T> c = Robolectric.buildActivity(player, started.intent).setup();
		players.add(c);
		return c.get();
	}

	/** Picks the audio stream shown with this text (null: the one checked) and presses OK. */
	private static void chooseStream(String desc) {
		// A desc matching no radio, null included, clicks nothing and leaves the checked one.
		RadioGroup g = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.StreamSelectAudioGroup);
		for (int i = 0; i < g.getChildCount(); i++)
			if (((TextView) g.getChildAt(i)).getText().toString().equals(desc))
				g.getChildAt(i).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.StreamSelectOk).performClick();
		Host.settle();
	}

	private void back(Activity player, IntentForResult started) {
		// Only a key-down is sent; the player must finish on it, as returned() asserts.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returned(started);
	}

	/** The last player has closed itself: Android stops it and hands its result to the list. */
	private void returned(IntentForResult started) {
		// The most recently built player, so back() and returned() always act on the newest one.
		ActivityController<? extends BasePlayer> player = players.get(players.size() - 1);
		assertTrue(player.get().isFinishing());
		// Finishing does not run these callbacks here, so they are driven in Android's order.
		player.pause().stop().destroy();
		ShadowActivity s = shadowOf(player.get());
		// Hands the player's result code and intent to the list's onActivityResult.
		shadowOf(list.get()).receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
		Host.settle();
	}

	/** Lets the clock run, then the player's one-second timer tick (run now, not on its timer thread). */
	private static void tick(RockPlayer p, long ms) {
		// The clock moves first so the timer sees the elapsed time; tick(p, 0) only refreshes the
		// labels.
		idle(ms);
		((Runnable) ReflectionHelpers.getField(p, "Timer_Tick")).run();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	private int position(String name) {
		// Exact match on the FileData name; a missing file fails the test.
		ListView lv = list.get().getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (name.equals(((FileData) lv.getItemAtPosition(i)).name))
				return i;
		throw new AssertionError(name + " is not listed");
	}

	private TextView row(String name) {
		ListView lv = list.get().getListView();
		// A freshly built row view, so it reflects the history as of this call.
		return (TextView) lv.getAdapter().getView(position(name), null, lv).findViewById(R.id.tvTime);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String time(Activity a) {
		return text(a, R.id.tvCurrTime);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String last(List<String> l) {
		return l.get(l.size() - 1);
	}

	private static void set(int key, String value) {
		// Keys are string resources, resolved to their text before storing.
		Setting.set(RuntimeEnvironment.getApplication().getString(key), value);
	}

	private void write(String name, byte[] data) throws IOException {
		Files.write(new File(tmp.getRoot(), name).toPath(), data);
	}

	/**
	 * PCM format: 44100 Hz stereo gives 176400 bytes a second and 4-byte blocks.
	 */
	private static byte[] audio(int rate, int channels) {
		return chunk("LIST", "strl", chunk("strh", "auds", new byte[52]),
				chunk("strf", (short) 1, (short) channels, rate, rate * channels * 2, (short) (channels * 2), (short) 16));
	}

	/** A RIFF chunk: id, size and body (texts, little-endian shorts and ints, bytes). */
	private static byte[] chunk(String id, Object... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Object o : parts) {
			// Room for an int; a short uses the first two bytes.
			ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
			// Strings use the default charset, which is enough for ASCII ids; any part other than
			// String, byte[], Short or Integer fails the cast.
			byte[] bytes = o instanceof String ? ((String) o).getBytes() : o instanceof byte[] ? (byte[]) o
					: o instanceof Short ? b.putShort((Short) o).array() : b.putInt((Integer) o).array();
			// A Short writes only its 2 bytes of the 4-byte buffer.
			body.write(bytes, 0, o instanceof Short ? 2 : bytes.length);
		}
		// n counts the body alone, without the 8-byte header or pad; an odd n gets one zero pad
		// byte. chunk("LIST", "movi") gives 12 bytes: LIST, size 4, movi. The id must be four
		// ASCII characters to fill its header slot.
		int n = body.size();
		return ByteBuffer.allocate(8 + n + (n & 1)).order(ByteOrder.LITTLE_ENDIAN)
				.put(id.getBytes()).putInt(n).put(body.toByteArray()).array();
	}
}
