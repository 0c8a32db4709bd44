package com.dallevel.rockplayer.android;

import android.content.Intent;

import com.dallevel.rockplayer.android.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** A crash after the player starts writes the report, then reaches the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void crashWritesTheReportThenPassesOn() throws Exception {
		File report = new File("/sdcard/rockplayer/rockplayer-crashreport.txt");
		File made = report.getParentFile(); // the topmost folder the report creates
		while (!made.getParentFile().exists())
			made = made.getParentFile();
		boolean madeByUs = !made.exists();
		UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			Host.install(tmp.getRoot());
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), RockPlayer.class);
			// the player is started twice, as when a second file is played; without a file it
			// closes in onCreate, so Android starts it no further
			Robolectric.buildActivity(RockPlayer.class, intent).create();
			Robolectric.buildActivity(RockPlayer.class, intent).create();
			RuntimeException crash = new RuntimeException("crash on purpose");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertEquals(1, passedOn.size());
			assertSame(crash, passedOn.get(0));
			String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
			assertTrue(text, text.contains(PlatformInfo.getPlatformJString()));
			assertTrue(text, text.contains("java.lang.RuntimeException: crash on purpose\n\tat " + getClass().getName()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
			report.delete();
			if (madeByUs)
				for (File f = report.getParentFile(); !f.equals(made.getParentFile()); f = f.getParentFile())
					f.delete();
		}
	}
}
