/*
 * Stand-in for the net.chilicat.m3u8 library: a small M3U parser. "#EXTM3U" is optional,
 * "#EXTINF:<duration>,<title>" lines are checked, other "#" lines and blank lines are skipped,
 * and every other line is an element's URI.
 */
package net.chilicat.m3u8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayList {
	private final List<Element> elements;

	private PlayList(List<Element> elements) {
		this.elements = Collections.unmodifiableList(elements);
	}

	public List<Element> getElements() {
		return elements;
	}

	/**
	 * Reads the whole channel as UTF-8 text; the channel is left open.
	 */
	public static PlayList parse(ReadableByteChannel channel) throws ParseException {
		String text;
		try {
			text = readAll(channel);
		} catch (IOException e) {
			throw new ParseException("cannot read play list", e);
		}
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);

		List<Element> elements = new ArrayList<Element>();
		String[] lines = text.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0)
				continue;
			if (line.startsWith("#EXTINF:")) {
				checkDuration(line, i + 1);
			} else if (line.startsWith("#")) {
				continue; // #EXTM3U and other tags
			} else {
				try {
					elements.add(new Element(new URI(line)));
				} catch (URISyntaxException e) {
					throw new ParseException("line " + (i + 1) + ": bad URI: " + line, e);
				}
			}
		}
		return new PlayList(elements);
	}

	/**
	 * The duration is the number before the first comma or blank, e.g. "-1" or "10.5".
	 */
	private static void checkDuration(String line, int lineNo) throws ParseException {
		String rest = line.substring("#EXTINF:".length()).trim();
		int end = 0;
		while (end < rest.length() && rest.charAt(end) != ',' && !Character.isWhitespace(rest.charAt(end)))
			end++;
		String duration = rest.substring(0, end);
		if (!duration.matches("-?\\d+(\\.\\d+)?"))
			throw new ParseException("line " + lineNo + ": bad #EXTINF duration: " + duration);
	}

	private static String readAll(ReadableByteChannel channel) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer buf = ByteBuffer.allocate(8192);
		while (channel.read(buf) >= 0) {
			buf.flip();
			out.write(buf.array(), 0, buf.limit());
			buf.clear();
		}
		return new String(out.toByteArray(), "UTF-8");
	}
}
