package com.dallevel.rockplayer.android;

import android.content.Context;
import android.util.Log;

import com.dallevel.rockplayer.android.unified.lite.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SRT subtitle beside a video: "a/b.avi" reads "a/b.srt". The charset comes from the encoding
 * setting; "AUTO" takes UTF-8 when the bytes are valid UTF-8, otherwise GBK.
 */
public class Subtitle {
	private static final String TAG = "Subtitle";
	// an .srt bigger than this is not a subtitle
	private static final long MAX_FILE_SIZE = 8 * 1024 * 1024;

	// "hh:mm:ss,mmm --> hh:mm:ss,mmm", also with '.' before the milliseconds
	private static final Pattern TIME_LINE = Pattern.compile(
			"^\\s*(\\d+):(\\d{1,2}):(\\d{1,2})(?:[,.](\\d{1,3}))?\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})(?:[,.](\\d{1,3}))?");

	private static class Cue {
		long start;
		long end;
		// lines joined by <br>; the same instance is handed out every time
		String text;
	}

	private Context ctx;
	private ArrayList<Cue> cues = new ArrayList<Cue>();

	public Subtitle(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * False when the .srt is missing, unreadable or has no cues.
	 */
	public boolean loadSubTitleForVideoFile(String videoPath) {
		cues.clear();
		if (videoPath == null)
			return false;

		int slash = videoPath.lastIndexOf('/');
		int dot = videoPath.lastIndexOf('.');
		String base = dot > slash ? videoPath.substring(0, dot) : videoPath;
		File srt = new File(base + ".srt");
		if (!srt.isFile() || srt.length() > MAX_FILE_SIZE)
			return false;

		byte[] data;
		try {
			data = readAll(srt);
		} catch (IOException e) {
			Log.d(TAG, "cannot read " + srt, e);
			return false;
		}

		parse(decode(data));
		return cues.size() > 0;
	}

	/**
	 * Text of the cue shown at ms, or null.
	 */
	public String getSubtitleText(long ms) {
		for (Cue c : cues) {
			if (c.start > ms)
				break;
			if (ms <= c.end)
				return c.text;
		}
		return null;
	}

	private static byte[] readAll(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length());
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private String decode(byte[] data) {
		String encoding = Setting.get(ctx.getString(R.string.setting_lpkey_encodelist), Setting.ENCODE);
		if (encoding != null && !encoding.equalsIgnoreCase(Setting.ENCODE)) {
			try {
				return stripBom(new String(data, Charset.forName(encoding)));
			} catch (IllegalArgumentException e) {
				// unknown charset name: detect as AUTO does
				Log.d(TAG, "unknown encoding " + encoding);
			}
		}

		int offset = 0;
		if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf)
			offset = 3;
		try {
			return Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data, offset, data.length - offset))
					.toString();
		} catch (CharacterCodingException e) {
			return new String(data, offset, data.length - offset, Charset.forName("GBK"));
		}
	}

	private static String stripBom(String s) {
		if (s.length() > 0 && s.charAt(0) == '\uFEFF')
			return s.substring(1);
		return s;
	}

	private void parse(String text) {
		String[] lines = text.split("\r\n|\r|\n");
		int i = 0;
		while (i < lines.length) {
			Matcher m = TIME_LINE.matcher(lines[i]);
			i++;
			if (!m.find())
				continue; // index lines and stray text

			Cue cue = new Cue();
			cue.start = toMillis(m.group(1), m.group(2), m.group(3), m.group(4));
			cue.end = toMillis(m.group(5), m.group(6), m.group(7), m.group(8));

			StringBuilder sb = new StringBuilder();
			while (i < lines.length && lines[i].trim().length() > 0) {
				// a missing blank line: the next cue's index is followed by its time line
				if (i + 1 < lines.length && isIndex(lines[i])
						&& TIME_LINE.matcher(lines[i + 1]).find())
					break;
				if (sb.length() > 0)
					sb.append("<br>");
				sb.append(lines[i].trim());
				i++;
			}
			if (sb.length() > 0) {
				cue.text = sb.toString();
				cues.add(cue);
			}
		}

		// files are not always in order
		Collections.sort(cues, new Comparator<Cue>() {
			public int compare(Cue a, Cue b) {
				return a.start < b.start ? -1 : (a.start > b.start ? 1 : 0);
			}
		});
	}

	private static boolean isIndex(String line) {
		return line.trim().matches("\\d+");
	}

	private static long toMillis(String h, String m, String s, String ms) {
		long t = (Long.parseLong(h) * 3600 + Long.parseLong(m) * 60 + Long.parseLong(s)) * 1000;
		if (ms != null) {
			// a fraction: "5" is 500 ms
			String f = (ms + "00").substring(0, 3);
			t += Long.parseLong(f);
		}
		return t;
	}
}
