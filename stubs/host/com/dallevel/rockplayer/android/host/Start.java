package com.dallevel.rockplayer.android.host;

import com.dallevel.rockplayer.android.FileListActivity;
import com.dallevel.rockplayer.android.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		// The update server answers with the running version unless -Dlatest=JSON gives another.
		UpdateServer server = UpdateServer.start(System.getProperty("latest", String.format(
				"{versionCode:%d,versionString:'%s',packageUrl:'',releaseNotes:''}",
				Version.getVersion(RuntimeEnvironment.getApplication()),
				Version.getVersionString(RuntimeEnvironment.getApplication()))));
		try {
			Host.install(new File(System.getProperty("root", ".")));
			ActivityController<FileListActivity> launcher = Robolectric.buildActivity(FileListActivity.class).setup();
			Host.settle();
			System.out.print(Host.show(launcher.get()));
		} finally {
			server.stop();
		}
	}
}
