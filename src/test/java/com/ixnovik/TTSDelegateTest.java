/*
 * Robolectric tests for TTSDelegate: fetching speech for an id and a voice, reporting a cached
 * sound again, playing and stopping it, and the errors for empty text. Results are read as the
 * messages returned by Host.unity(). The spoken file is checked with the ffprobe tool, so ffprobe
 * must be on the path.
 */
package com.ixnovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.Ixnovik.R;
import com.ixnovik.host.Host;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TTSDelegateTest {
	private GiraffeNativeActivity activity;

	@Before
	public void launch() {
		activity = Host.launch("googleplay", "development");
		// Drops the launch's messages so each test sees only its own.
		Host.unity();
	}

	/**
	 * Fetches speech with the usenglishfemale voice, settles, and returns the single message that
	 * must follow. If there are more or fewer messages, the failure text lists all of them.
	 */
	private static String fetch(String id, String text) {
		new TTSDelegate().fetchTTS(id, "usenglishfemale", text);
		Host.settle();
		List<String> unity = Host.unity();
		assertEquals(unity.toString(), 1, unity.size());
		return unity.get(0);
	}

	@Test
	public void fetchSendsVisemesAndTheSpokenMp3() throws Exception {
		// The completed message carries the id, a JSON viseme array and an absolute path ending in
		// the id plus ".mp3", separated by '|'.
		Matcher m = Pattern.compile("UnityGate InvokeMethod TTSCache:FetchCompleted 42\\|(\\[.*\\])\\|(/.*/42\\.mp3)")
				.matcher(fetch("42", "hello world"));
		assertTrue(m.matches());
		JSONArray visemes = new JSONArray(m.group(1));
		assertEquals("h", visemes.getJSONObject(0).getString("name"));
		assertEquals("d_t_n", visemes.getJSONObject(visemes.length() - 1).getString("name"));
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
				"-of", "csv=p=0", m.group(2)).start();
		assertEquals("mp3", new String(probe.getInputStream().readAllBytes()).trim());
	}

	@Test
	public void cachedSoundIsReportedAgainAndPlays() {
		String completed = fetch("42", "hello world");
		new TTSDelegate().checkIfSoundPresent("42");
		assertEquals(List.of(completed), Host.unity());

		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The sound's path is everything after the last '|' in the completed message.
		String sound = completed.substring(completed.lastIndexOf('|') + 1);
		new TTSDelegate().playSoundFile(sound);
		Host.settle();
		assertTrue(players.get(0).isPlaying());
		// About 1.1 s of speech, give or take 200 ms.
		assertEquals(1100, players.get(0).getDuration(), 200);
		new TTSDelegate().stopPlayingSound();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// a second sound asked for while the first still prepares replaces it
		new TTSDelegate().playSoundFile(sound);
		new TTSDelegate().playSoundFile(sound);
		Host.settle();
		// players.get(1) is the replaced player, released at END, and players.get(2) is the one
		// that plays.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		assertTrue(players.get(2).isPlaying());
	}

	@Test
	public void emptyTextIsAFetchError() {
		new TTSDelegate().fetchTTS("43", "usenglishfemale", "");
		Host.settle();
		// Empty text yields two errors, one for the sound and one for the visemes, in that order.
		assertEquals(List.of("TTSCache FetchError " + activity.getString(R.string.no_tts_result),
				"TTSCache FetchError " + activity.getString(R.string.no_visemes)), Host.unity());
	}
}
