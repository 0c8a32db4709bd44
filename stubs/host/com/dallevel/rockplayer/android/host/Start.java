package com.dallevel.rockplayer.android.host;

import com.dallevel.rockplayer.android.FileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The start: runs the launcher activity under Robolectric with the folder given as -Droot=FOLDER
 * as its root setting, and prints what the screen shows.
 * Run: mvn -q test -Dtest=Start -Droot=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.install(new File(System.getProperty("root", ".")));
		// The update server answers with the running version unless -Dlatest=JSON gives another.
		if (System.getProperty("latest") != null)
			Host.updates.latestJson = System.getProperty("latest");
		ActivityController<FileListActivity> launcher = Robolectric.buildActivity(FileListActivity.class).setup();
		Host.settle();
		System.out.print(Host.show(launcher.get()));
	}
}
