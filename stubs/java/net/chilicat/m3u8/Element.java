/*
 * Stand-in for the net.chilicat.m3u8 library: one entry of an M3U play list.
 */
package net.chilicat.m3u8;

import java.net.URI;

public class Element {
	private final URI uri;

	Element(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}

	/**
	 * A nested play list: the path ends with .m3u or .m3u8.
	 */
	public boolean isPlayList() {
		String path = uri.getPath();
		if (path == null)
			return false;
		path = path.toLowerCase();
		return path.endsWith(".m3u") || path.endsWith(".m3u8");
	}

	public boolean isMedia() {
		return !isPlayList();
	}
}
