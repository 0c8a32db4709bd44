package com.dallevel.rockplayer.android;

import java.io.File;
import java.util.HashMap;

/**
 * Reads a play list from a url. Loaders register themselves under the kinds they serve: "folder"
 * for a local directory, "webfolder" for an http(s) url ending in "/", otherwise the lower-cased
 * extension of the url.
 */
public abstract class PlayListLoader {

	public abstract PlayList load(String url);

	// kind -> loader; must be set up before the static block below runs the loaders' ref()
	private static final HashMap<String, PlayListLoader> loaders = new HashMap<String, PlayListLoader>();

	static {
		// The loaders' ref() register here, inside this class's initialisation, so the map above
		// is already in place. M3U8 comes after HttpText, so it serves "m3u".
		FolderPlayListLoader.ref();
		HttpTextPlayListLoader.ref();
		M3U8PlayListLoader.ref();
		WebFolderPlayListLoader.ref();
	}

	/**
	 * A later registration of the same kind replaces the earlier one.
	 */
	static void register(String kind, PlayListLoader loader) {
		synchronized (loaders) {
			loaders.put(kind, loader);
		}
	}

	static PlayListLoader forKind(String kind) {
		if (kind == null)
			return null;
		synchronized (loaders) {
			return loaders.get(kind);
		}
	}

	public static boolean isPlayList(String url) {
		return forKind(kindOf(url)) != null;
	}

	/**
	 * "folder", "webfolder" or the lower-cased extension ("" when none); null for a null url.
	 */
	static String kindOf(String url) {
		if (url == null)
			return null;
		if (new File(url).isDirectory())
			return "folder";

		String lower = url.toLowerCase();
		boolean web = lower.startsWith("http://") || lower.startsWith("https://");
		if (web && lower.endsWith("/"))
			return "webfolder";

		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return "";
		return name.substring(dot + 1).toLowerCase();
	}
}
