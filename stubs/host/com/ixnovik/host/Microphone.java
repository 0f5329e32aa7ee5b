// Stand-in for the device's microphone: feeds a WAV file to Robolectric's AudioRecord.
package com.ixnovik.host;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Each AudioRecord gets its own Source on first use, held in a weak map; a Source's clock starts
 * at its first read, and a non-blocking read returns only the even byte count that real time has
 * delivered so far.
 */
public class Microphone {

	/**
	 * From now on every AudioRecord hears this WAV's PCM (16-bit, as recorded: the same rate and
	 * channels as the recorder) from its first read, at real-time pace, then silence.
	 */
	public static void play(File wav) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int byteRate = 0, at = 12;
		while (at + 8 <= b.limit() && b.getInt(at) != 0x61746164) { // "data"
			if (b.getInt(at) == 0x20746d66) // "fmt "
				byteRate = b.getInt(at + 16);
			at += 8 + b.getInt(at + 4) + (b.getInt(at + 4) & 1);
		}
		if (byteRate <= 0 || at + 8 > b.limit())
			throw new IOException("not a PCM WAV file: " + wav);
		byte[] pcm = new byte[Math.min(b.getInt(at + 4), b.limit() - at - 8)];
		b.position(at + 8);
		b.get(pcm);
		play(pcm, byteRate);
	}

	/** Until a WAV is played the microphone hears silence (Robolectric's own source returns at once). */
	static void play(byte[] pcm, int byteRate) {
		final Map<AudioRecord, Source> sources = Collections.synchronizedMap(new WeakHashMap<>());
		ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new Source(pcm, byteRate)));
	}

	private static class Source implements ShadowAudioRecord.AudioRecordSource {
		private final byte[] pcm;
		private final int byteRate;
		private long started = -1;
		private long position = 0;

		Source(byte[] pcm, int byteRate) {
			this.pcm = pcm;
			this.byteRate = byteRate;
		}

		@Override
		public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
			if (started < 0)
				started = System.nanoTime();
			long arrived = (System.nanoTime() - started) / 1000 * byteRate / 1000000;
			if (!blocking)
				size = (int) Math.max(0, Math.min(size, arrived - position)) & ~1;
			long wait = (position + size - arrived) * 1000 / byteRate;
			try {
				if (wait > 0)
					Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return 0;
			}
			for (int i = 0; i < size; i++)
				buffer[offset + i] = position + i < pcm.length ? pcm[(int) (position + i)] : 0;
			position += size;
			return size;
		}
	}
}
