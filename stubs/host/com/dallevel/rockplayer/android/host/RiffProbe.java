package com.dallevel.rockplayer.android.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * What the device's demuxers read from a media file's header, shared by the native decoder
 * stand-in (NativeDecoder) and the media framework stand-in (MediaFramework). It reads RIFF
 * files: WAVE ("fmt " and "data": one audio stream) and AVI ("avih": size, frame time and frame
 * count; one "strh"/"strf" pair per stream). Anything else cannot be read (IOException).
 */
public class RiffProbe {
	public static class Stream {
		// "vids", "auds" or another strh fccType
		public String type;
		public int rate, channels;
	}

	public final String path;
	public final List<Stream> streams = new ArrayList<Stream>();
	public boolean avi;
	public int width, height, usPerFrame, frames;
	public long durationMs;
	private int byteRate;

	private RiffProbe(String path) {
		this.path = path;
	}

	public static RiffProbe read(String path) throws IOException {
		byte[] head = new byte[64 * 1024];
		int n = 0;
		InputStream in = new FileInputStream(new File(path));
		try {
			for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; )
				n += r;
		} finally {
			in.close();
		}
		ByteBuffer b = ByteBuffer.wrap(head, 0, n).order(ByteOrder.LITTLE_ENDIAN);
		if (n < 12 || !"RIFF".equals(fourcc(b, 0)))
			throw new IOException("not a RIFF file: " + path);
		RiffProbe p = new RiffProbe(path);
		String form = fourcc(b, 8);
		p.avi = "AVI ".equals(form);
		if (!p.avi && !"WAVE".equals(form))
			throw new IOException("unknown RIFF form '" + form + "': " + path);
		long dataSize;
		try {
			dataSize = p.chunks(b, 12, n);
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("chunk too short: " + path);
		}
		if (p.avi) {
			p.durationMs = (long) p.frames * p.usPerFrame / 1000;
		} else {
			if (p.streams.isEmpty() || p.byteRate <= 0 || dataSize < 0)
				throw new IOException("WAVE without fmt or data: " + path);
			p.durationMs = dataSize * 1000 / p.byteRate;
		}
		if (p.streams.isEmpty() || p.durationMs <= 0)
			throw new IOException("no playable stream: " + path);
		return p;
	}

	/** Walks the chunks in [pos, end), descending into LISTs; returns the "data" size or -1. */
	private long chunks(ByteBuffer b, int pos, int end) throws IOException {
		long data = -1;
		while (pos + 8 <= end) {
			String id = fourcc(b, pos);
			long size = b.getInt(pos + 4) & 0xffffffffL;
			int body = pos + 8;
			if (id.equals("LIST")) {
				data = Math.max(data, chunks(b, body + 4, (int) Math.min(end, body + size)));
			} else if (id.equals("data")) {
				data = size;
			} else if (body + size > end) {
				if (id.matches("fmt |avih|strh|strf"))
					throw new IOException("truncated '" + id + "' chunk: " + path);
			} else {
				if (id.equals("fmt ")) {
					Stream s = audio(b, body);
					byteRate = b.getInt(body + 8);
					streams.add(s);
				} else if (id.equals("avih")) {
					usPerFrame = b.getInt(body);
					frames = b.getInt(body + 16);
					width = b.getInt(body + 32);
					height = b.getInt(body + 36);
				} else if (id.equals("strh")) {
					Stream s = new Stream();
					s.type = fourcc(b, body);
					streams.add(s);
				} else if (id.equals("strf") && !streams.isEmpty()) {
					Stream last = streams.get(streams.size() - 1);
					if ("auds".equals(last.type)) {
						Stream s = audio(b, body);
						last.rate = s.rate;
						last.channels = s.channels;
					}
				}
			}
			pos = (int) Math.min(Integer.MAX_VALUE, body + size + (size & 1));
		}
		return data;
	}

	/** WAVEFORMATEX: format tag, channels, samples per second. */
	private static Stream audio(ByteBuffer b, int at) {
		Stream s = new Stream();
		s.type = "auds";
		s.channels = b.getShort(at + 2);
		s.rate = b.getInt(at + 4);
		return s;
	}

	private static String fourcc(ByteBuffer b, int at) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++)
			c[i] = (char) (b.get(at + i) & 0xff);
		return new String(c);
	}

	/** "Video 0: 160x120, 25.00 fps" / "Audio 1: 22050 Hz, 1 ch", by stream number. */
	public String describe(int index) {
		Stream s = streams.get(index);
		if ("vids".equals(s.type))
			return String.format("Video %d: %dx%d, %.2f fps", index, width, height, fps() / 100.0);
		if (!"auds".equals(s.type))
			return String.format("Stream %d: %s", index, s.type);
		return String.format("Audio %d: %d Hz, %d ch", index, s.rate, s.channels);
	}

	/** Frames per second in hundredths, 0 without video. */
	public int fps() {
		return avi && usPerFrame > 0 ? (int) (100000000L / usPerFrame) : 0;
	}
}
