/*
 * Runs play lists end to end under Robolectric. Media files and text, M3U and HTML lists are
 * written to a temporary folder, and the file list is started on it. Each player the list starts
 * is built from its intent, left or backed out of, and its result is fed back so the next item
 * opens. The played paths are compared with the expected items and their order. A local HttpServer
 * page and direct calls through PlayListLoader.forKind and kindOf check link resolution and a
 * malformed M3U.
 */
package com.dallevel.rockplayer.android;

import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.AdapterView;

import com.dallevel.rockplayer.android.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A short WAVE sound saved under an .mp3 name (so the system player takes it). */
	private String media(String name) throws Exception {
		File f = file(name, "");
		// The RIFF size 36 + 8000 is the 44-byte header less the 8 bytes of RIFF tag and size
		// field, plus 8000 data bytes.
		ByteBuffer b = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
				.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
		Files.write(f.toPath(), b.array());
		return f.getPath();
	}

	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// mkdirs lets names such as "music/0sub/c.mp3" create their folders.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private FileListActivity start() throws Exception {
		Host.install(tmp.getRoot());
		return Robolectric.buildActivity(FileListActivity.class).setup().get();
	}

	private int row(FileListActivity list, String name) {
		FileListViewAdapter a = (FileListViewAdapter) list.getListAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i).name.equals(name))
				return i;
		throw new AssertionError(name);
	}

	/** Plays each player the list starts: the player is left (it stops), or Back at player number back. */
	private List<String> played(FileListActivity list, int back) {
		List<String> paths = new ArrayList<String>();
		ShadowActivity.IntentForResult started;
		// Each round takes the next player the list started for a result; when it starts none, the
		// run is over.
		while ((started = shadowOf(list).getNextStartedActivityForResult()) != null) {
			paths.add(started.intent.getStringExtra(BasePlayer.EXTRA_FILE_PATH));
			ActivityController<SystemPlayer> c = Robolectric.buildActivity(SystemPlayer.class, started.intent).setup();
			// Players are counted from 1, so back = 0 never presses Back and every item plays
			// through.
			if (paths.size() == back)
				c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else
				c.pause().stop();
			// Handing the player's result back to the list is what makes the run open its next
			// item.
			shadowOf(list).receiveResult(started.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		}
		return paths;
	}

	@Test
	public void playFolderPlaysMediaByNameThenSubfolders() throws Exception {
		// a and b come by name before the subfolder's item, even though "0sub" sorts first;
		// notes.txt is not media and is left out.
		List<String> want = Arrays.asList(media("music/a.mp3"), media("music/b.mp3"), media("music/0sub/c.mp3"));
		file("music/notes.txt", "x");
		FileListActivity list = start();
		final int row = row(list, "music");
		list.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 10) { // Play folder
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		});
		assertEquals(want, played(list, 0));
	}

	@Test
	public void listsPlayTheirItemsInTurnAndBackEndsThem() throws Exception {
		// y has a non-ASCII name and is listed by absolute path, while x and z are relative to the
		// list's folder.
		String x = media("sub/x.mp3"), y = media("yé.mp3");
		media("z.mp3");
		// The same three items appear as plain lines after a # comment, as M3U entries after
		// #EXTINF lines, and as HTML hrefs with either quote.
		file("list.txt", "# my list\nsub/x.mp3\n" + y + "\nz.mp3\n");
		file("list.m3u", "#EXTM3U\n#EXTINF:12,X\nsub/x.mp3\n#EXTINF:-1,Y\n" + y + "\nz.mp3\n");
		file("list.html", "<html><a href=\"sub/x.mp3\">X</a> <a class=x href='" + y + "'>Y</a>\n<a href=\"z.mp3\">Z</a></html>");
		FileListActivity list = start();
		for (String name : new String[] {"list.txt", "list.m3u", "list.html"}) {
			int row = row(list, name);
			list.getListView().performItemClick(null, row, row);
			// Back at the second player ends the run, so z is never played from any of the three
			// lists.
			assertEquals(name, Arrays.asList(x, y), played(list, 2));
		}
		// a list deleted since the folder was shown plays nothing
		int row = row(list, "list.txt");
		new File(tmp.getRoot(), "list.txt").delete();
		list.getListView().performItemClick(null, row, row);
		assertEquals(0, played(list, 0).size());
	}

	@Test
	public void linksResolveAgainstThePageOrListAndABadM3uGivesNoItems() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<a href=\"a.mp3\">a</a> <a href=\"/up/b.mp3\">b</a>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			// The url is http and ends in "/", so its kind is webfolder.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
			PlayList pl = PlayListLoader.forKind(PlayListLoader.kindOf(url)).load(url);
			List<String> got = new ArrayList<String>();
			for (int i = 0; i < pl.size(); i++)
				got.add(pl.get(i));
			// The relative a.mp3 joins onto /media/, while /up/b.mp3 replaces the whole path.
			assertEquals(Arrays.asList(url + "a.mp3", url.replace("media/", "up/b.mp3")), got);
		} finally {
			server.stop(0);
		}
		// A non-number after #EXTINF: leaves the whole list empty, not just that entry.
		String bad = file("bad.m3u", "#EXTM3U\n#EXTINF:long,X\nx.mp3\n").getPath();
		assertEquals(0, PlayListLoader.forKind(PlayListLoader.kindOf(bad)).load(bad).size());
		// relative items of a list in a folder whose name has a space
		String spaced = file("my music/list.m3u", "x.mp3\n").getPath();
		// The item is resolved against the list's folder and comes back as a plain path with the
		// space kept.
		assertEquals(new File(tmp.getRoot(), "my music/x.mp3").getPath(), PlayListLoader.forKind("m3u").load(spaced).get(0));
	}
}
