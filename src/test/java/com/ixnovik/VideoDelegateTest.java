/*
 * Robolectric tests for VideoDelegate's recording, export, gallery copy, share and upload paths,
 * using the ffmpeg and ffprobe tools and a Backend. A recording begins with notifyStartRecording
 * and gets frames from notifyFrameRendered. notifyEndRecording then encodes, and an
 * encoding-finished message reports ok or error. The copy, share and upload tests run after a
 * finished export and compare their results with the bytes of getPrivateVideoFile(true).
 */
package com.ixnovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.VideoView;

import com.ixnovik.Ixnovik.FullScreenVideoActivity;
import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.Ixnovik.R;
import com.ixnovik.host.Backend;
import com.ixnovik.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoDelegateTest {
	/**
	 * Prefix of the message that ends every export; "ok" or "error" follows it.
	 */
	private static final String DONE = "UnityGate AndroidVideoEncodingFinished ";
	private GiraffeNativeActivity activity;

	@Before
	public void launch() {
		activity = Host.launch("googleplay", "development");
		Host.unity();
	}

	/**
	 * Starts a 640×360 recording with 30 as its third argument, then reports the given number of
	 * rendered frames; 60 frames give the 2 s that the export test expects.
	 */
	private static void record(int frames) {
		VideoDelegate.notifyStartRecording(640, 360, 30, 1);
		for (int i = 0; i < frames; i++)
			VideoDelegate.notifyFrameRendered();
	}

	private static void end() {
		// notifyEndRecording must return false, and settling then lets the encoding finish.
		assertFalse(VideoDelegate.notifyEndRecording());
		Host.settle();
	}

	/**
	 * Runs an external tool with stderr merged into stdout, and fails with that output if the tool
	 * exits non-zero.
	 */
	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static byte[] movie() throws Exception {
		return Files.readAllBytes(VideoDelegate.getPrivateVideoFile(true).toPath());
	}

	@Test
	public void exportMuxesTheSoundPlayedWhileExporting() throws Exception {
		File mp3 = new File(activity.getCacheDir(), "speech.mp3");
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", mp3.getPath());
		record(60);
		// Played after the frames and before the end of recording, this tone is the sound the
		// export must mux.
		new TTSDelegate().playSoundFile(mp3.getPath());
		end();

		assertEquals(List.of(DONE + "ok"), Host.unity());
		String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height,duration",
				"-of", "csv=p=0", VideoDelegate.getPrivateVideoFile(true).getPath());
		// 60 frames at 30 per second give a duration of 2.000000.
		assertTrue(probe, probe.contains("video,640,360,2.000000"));
		assertTrue(probe, probe.contains("audio,"));
	}

	@Test
	public void exportWithoutFramesFails() {
		record(0);
		end();

		assertEquals(List.of(DONE + "error"), Host.unity());
		assertEquals(activity.getString(R.string.video_encoding_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void galleryCopyAskedDuringExportWaitsForTheEncoding() throws Exception {
		record(30);
		// Asked before the export ends, the copy waits for the encoding. The second request after
		// the export writes movie_2.mp4 next to movie.mp4 instead of overwriting it.
		VideoDelegate.copyExportedVideoToCameraRoll();
		end();
		VideoDelegate.copyExportedVideoToCameraRoll();
		Host.settle();

		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Ixnovik");
		assertArrayEquals(movie(), Files.readAllBytes(new File(dir, "movie.mp4").toPath()));
		assertArrayEquals(movie(), Files.readAllBytes(new File(dir, "movie_2.mp4").toPath()));
	}

	@Test
	public void galleryCopyWithoutAGalleryFolderIsDropped() throws Exception {
		record(30);
		end();
		// the app's gallery folder is a link to nowhere, so it can't be made
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		Files.createSymbolicLink(new File(movies, "Ixnovik").toPath(), new File(movies, "gone").toPath());
		VideoDelegate.copyExportedVideoToCameraRoll();
		Host.settle();

		// Only the dangling link remains in the Movies folder, so the copy was dropped and not
		// written anywhere else.
		assertArrayEquals(new String[] { "Ixnovik" }, movies.list());
	}

	@Test
	public void videoShareSendsACopyOfTheMovie() throws Exception {
		record(30);
		end();
		assertTrue(ShareDelegate.nativeVideoShare());
		Host.settle();

		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream must be readable through the content resolver and hold the same bytes
		// as the private movie.
		assertArrayEquals(movie(), activity.getContentResolver().openInputStream(stream).readAllBytes());
	}

	@Test
	public void uploadPostsTheMovieAndItsProjectAndCancelDropsTheResult() throws Exception {
		assertFalse(VideoDelegate.canUploadMovie());
		record(30);
		end();
		assertTrue(VideoDelegate.canUploadMovie());
		assertTrue(VideoDelegate.uploadMovie());
		Host.settle();

		List<String> sent = Host.unity();
		assertEquals("UnityGate AndroidVideoUploadProgress 100", sent.get(sent.size() - 2));
		String done = sent.get(sent.size() - 1);
		// The completed message carries a URL under the address that Backend.start() returns, and
		// the rest of the URL is the key of the stored project bytes.
		String prefix = "UnityGate AndroidVideoUploadCompleted " + Backend.start();
		assertTrue(done, done.startsWith(prefix));
		assertArrayEquals(movie(), Backend.PROJECTS.get(done.substring(prefix.length())));

		// Cancelling right after starting keeps the completion message from being sent.
		VideoDelegate.uploadMovie();
		VideoDelegate.cancelMovieUpload();
		Host.settle();
		assertFalse(Host.unity().toString().contains("AndroidVideoUploadCompleted"));
	}

	@Test
	public void uploadToAnUnreachableBackendEndsWithoutAUrl() throws Exception {
		record(30);
		end();
		Host.unity();
		// Binding port 0 and closing the socket yields a port that nothing listens on, so the
		// upload's connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		JavaUtils.URLS.put(JavaUtils.BuildEnvironment.development, "https://localhost:" + closed.getLocalPort());
		VideoDelegate.uploadMovie();
		Host.settle();

		// A failed upload still sends the completed message, with nothing after it.
		assertEquals(List.of("UnityGate AndroidVideoUploadCompleted "), Host.unity());
	}

	@Test
	public void tutorialPlaysFullScreen() {
		VideoDelegate.playFullScreenVideo("tutorial");

		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(R.raw.tutorial, play.getIntExtra("media", 0));

		FullScreenVideoActivity screen = Robolectric.buildActivity(FullScreenVideoActivity.class, play).setup().get();
		VideoView video = screen.findViewById(R.id.video_surface);
		assertEquals("android.resource://com.ixnovik.Ixnovik/" + R.raw.tutorial, shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		// Firing the VideoView's error listener must show a toast and finish the screen.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("The video cannot be played.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
