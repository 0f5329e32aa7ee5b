/*
 * Robolectric tests for VoiceRecordDelegate. A take is recorded from a generated tone played into
 * Microphone, and its lipsync tags, reloading, playback and a take that cannot be written are then
 * checked. Each take's visemes arrive in one lipsync message, and the tests parse its JSON. The
 * tone's shape (silence, then 1 s of tone, then silence) fixes the expected tag names and offsets.
 */
package com.ixnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.host.Host;
import com.ixnovik.host.Microphone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordDelegateTest {
	/**
	 * Prefix of the single message a finished take sends; record() strips it to get the JSON.
	 */
	private static final String LIPSYNC = "UnityGate AndroidLipsyncCallback ";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GiraffeNativeActivity activity;

	@Before
	public void launch() throws Exception {
		activity = Host.launch("googleplay", "development");
		Microphone.play(toneWav());
		Host.unity();
	}

	/** 2 s mono 16-bit at 22050 Hz: 0.5 s silence, 1 s of 440 Hz, 0.5 s silence. */
	private File toneWav() throws Exception {
		// n = 2 × 22050 = 44100 samples of 2 bytes each, after a 44-byte header.
		int rate = 22050, n = 2 * rate;
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
		// Standard WAV header: RIFF size of 36 plus the data size, a 16-byte fmt chunk, PCM format
		// 1, one channel, the rate, a byte rate of 2 × rate, block align 2, 16 bits, then the data
		// chunk size.
		b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(2 * n);
		for (int i = 0; i < n; i++)
			b.putShort((short) (i >= rate / 2 && i < 3 * rate / 2 ? 12000 * Math.sin(2 * Math.PI * 440 * i / rate) : 0));
		File wav = folder.newFile("tone.wav");
		Files.write(wav.toPath(), b.array());
		return wav;
	}

	private static String record() {
		VoiceRecordDelegate.startVoiceRecord();
		// Records for 2000 ms, the whole length of the tone.
		Host.waitFor(2000);
		VoiceRecordDelegate.stopVoiceRecord();
		Host.settle();
		List<String> unity = Host.unity();
		assertEquals(1, unity.size());
		assertTrue(unity.get(0), unity.get(0).startsWith(LIPSYNC));
		return unity.get(0).substring(LIPSYNC.length());
	}

	@Test
	public void voiceTakeGetsLipsyncFromItsLoudness() throws Exception {
		JSONArray tags = new JSONArray(record());
		String[] names = { "silence", "aa", "silence" };
		int[] starts = { 0, 500, 1500 };
		assertEquals(tags.toString(), 3, tags.length());
		for (int i = 0; i < 3; i++) {
			JSONObject tag = tags.getJSONObject(i);
			assertEquals(names[i], tag.getString("name"));
			assertEquals(starts[i], tag.getInt("offsetMs"), 30);
			// Each duration is the gap to the next start; the last tag's is 2100 − 1500 = 600 ms
			// because the take runs about 2.1 s. The tolerance is 100 ms.
			assertEquals((i < 2 ? starts[i + 1] : 2100) - starts[i], tag.getInt("durationMs"), 100);
		}
	}

	@Test
	public void reloadSendsTheTakesVisemesAgain() {
		String json = record();
		VoiceRecordDelegate.reloadRecordingVisemeFile();
		assertEquals(List.of("UnityGate AndroidAssignLipsync " + json), Host.unity());
	}

	@Test
	public void takePlaysUntilStopped() {
		record();
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		VoiceRecordDelegate.playVoiceRecord();
		Host.settle();
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying());
		// The played take lasts about 2.1 s, give or take 100 ms.
		assertEquals(2100, player.getDuration(), 100);
		VoiceRecordDelegate.stopPlayingVoiceRecord();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void takeThatCannotBeWrittenIsDroppedAndTheNextOneRecords() throws Exception {
		// A directory at the take's file path makes the WAV unwritable. That take must send
		// nothing, and once the directory is removed the next take must record normally.
		File blocker = new File(activity.getDir("voice", Context.MODE_PRIVATE), "gami_recording.wav/blocker");
		assertTrue(blocker.mkdirs());
		VoiceRecordDelegate.startVoiceRecord();
		VoiceRecordDelegate.stopVoiceRecord();
		Host.settle();
		assertEquals(List.of(), Host.unity());
		assertTrue(blocker.delete() && blocker.getParentFile().delete());
		assertEquals(3, new JSONArray(record()).length());
	}
}
