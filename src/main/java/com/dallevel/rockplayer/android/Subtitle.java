package com.dallevel.rockplayer.android;

import android.content.Context;
import android.util.Log;

import com.dallevel.rockplayer.android.unified.lite.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SRT subtitle beside a video: "a/b.avi" reads "a/b.srt". The charset comes from the encoding
 * setting; "AUTO" takes UTF-8 when the bytes are valid UTF-8, otherwise GBK.
 */
public class Subtitle {
	private static final String TAG = "Subtitle";

	// "hh:mm:ss,mmm --> hh:mm:ss,mmm"
	private static final Pattern TIME_LINE = Pattern.compile(
			"(\\d+):(\\d+):(\\d+),(\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+),(\\d+)");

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
		int dot = videoPath.lastIndexOf('.');
		File srt = new File((dot > videoPath.lastIndexOf('/') ? videoPath.substring(0, dot) : videoPath) + ".srt");
		try {
			byte[] data = new byte[(int) srt.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(srt));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			parse(decode(data));
		} catch (IOException e) {
			Log.d(TAG, "no subtitle " + srt);
		}
		return cues.size() > 0;
	}

	/**
	 * Text of the cue shown at ms, or null.
	 */
	public String getSubtitleText(long ms) {
		for (Cue c : cues) {
			if (c.start <= ms && ms <= c.end)
				return c.text;
		}
		return null;
	}

	private String decode(byte[] data) {
		String encoding = Setting.get(ctx.getString(R.string.setting_lpkey_encodelist), Setting.ENCODE);
		String text;
		if (!encoding.equalsIgnoreCase(Setting.ENCODE)) {
			text = new String(data, Charset.forName(encoding));
		} else {
			try {
				text = Charset.forName("UTF-8").newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(data)).toString();
			} catch (CharacterCodingException e) {
				text = new String(data, Charset.forName("GBK"));
			}
		}
		// a byte order mark is not text
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	private void parse(String text) {
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			Matcher m = TIME_LINE.matcher(lines[i]);
			if (!m.find())
				continue; // index lines

			Cue cue = new Cue();
			cue.start = toMillis(m, 1);
			cue.end = toMillis(m, 5);
			StringBuilder sb = new StringBuilder();
			while (i + 1 < lines.length && lines[i + 1].trim().length() > 0) {
				if (sb.length() > 0)
					sb.append("<br>");
				sb.append(lines[++i].trim());
			}
			cue.text = sb.toString();
			cues.add(cue);
		}
	}

	private static long toMillis(Matcher m, int group) {
		return ((Long.parseLong(m.group(group)) * 60 + Long.parseLong(m.group(group + 1))) * 60
				+ Long.parseLong(m.group(group + 2))) * 1000 + Long.parseLong(m.group(group + 3));
	}
}
