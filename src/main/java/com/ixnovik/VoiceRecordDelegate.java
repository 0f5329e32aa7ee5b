/*
 * Records microphone audio to a private WAV file and either plays it back or, during a video
 * export, hands its path to the current VideoDelegate. When recording stops, a lipsync task runs
 * on the file with two raw resource blobs. The resulting tags become a JSON array that is written
 * to a private file and sent to Unity, and reloadRecordingVisemeFile resends that saved file. The
 * recorder and player are static single instances that are released and cleared after use.
 */
package com.ixnovik;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.Ixnovik.R;
import com.ixnovik.media.ComputeLipsyncTask;
import com.ixnovik.media.ExtAudioRecorder;
import com.ixnovik.media.TgaTag;
import com.ixnovik.util.ResourceReader;
import com.ixnovik.util.WriteFileTask;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecordDelegate extends UnityDelegate {

	private static final String LOG_TAG = "VoiceRecordDelegate";

	private static ExtAudioRecorder sRecorder = null;
	private static MediaPlayer sPlayer = null;

	/**
	 * Both files live in the app-private "voice" directory.
	 */
	private static final String FILENAME = "/gami_recording.wav";
	private static final String JSON_FILENAME = "/sound_visemes.json";

	private static byte[] sHmmData = null;
	private static byte[] sTrigData = null;

	private static File getFile() {
		return new File(context.getDir("voice", Context.MODE_PRIVATE), FILENAME);
	}

	static File getJSONFile() {
		return new File(context.getDir("voice", Context.MODE_PRIVATE), JSON_FILENAME);
	}

	public static void startVoiceRecord() {
		// Records mono 16-bit PCM at 22050 Hz, the format that VideoDelegate.finishEncoding
		// declares for WAV input.
		if (sRecorder == null)
			sRecorder = new ExtAudioRecorder(true, MediaRecorder.AudioSource.MIC, VideoDelegate.DEFAULT_FREQUENCY, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		else
			sRecorder.reset();
		File file = getFile();
		// Removes the previous recording so each take starts from an empty file.
		if (file.exists()) {
			file.delete();
			file = getFile();
		}
		sRecorder.setOutputFile(file.getAbsolutePath());
		sRecorder.prepare();
		// On a prepare error the recorder is released and no recording starts.
		if (sRecorder.getRecorderState() != ExtAudioRecorder.State.ERROR)
			sRecorder.startRecording();
		else
			sRecorder.release();
	}

	public static void stopVoiceRecord() {
		// Does nothing unless a recording is running.
		if (sRecorder != null && sRecorder.getRecorderState() == ExtAudioRecorder.State.RECORDING) {
			sRecorder.setOnRecordingFinishedListener(new ExtAudioRecorder.OnRecordingFinishedListener() {
				@Override
				public void recordingFinished(final ExtAudioRecorder recorder) {
					// Lipsync starts only once the recorder has finished writing. The recorder is
					// then cleared, so the next start builds a new one.
					final ComputeLipsyncTask lipsyncTask = getLipsyncTask();
					lipsyncTask.execute(getFile().getAbsolutePath());
					sRecorder.release();
					sRecorder = null;
				}
			});
			sRecorder.stopRecording();
		}
	}

	public static void playVoiceRecord() {
		// VideoDelegate sets this flag in notifyStartRecording, so a delegate exists here; the
		// recording is queued for the export instead of being played.
		if (GiraffeNativeActivity.isExporting) {
			final VideoDelegate delegate = VideoDelegate.getCurrentDelegate();
			delegate.encodeSoundFile(getFile().getAbsolutePath());
		} else {
			if (sPlayer == null)
				sPlayer = new MediaPlayer();
			else
				sPlayer.reset();
			// Releasing and clearing the player on completion makes the next call build a fresh
			// one.
			sPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					sPlayer.release();
					sPlayer = null;
				}
			});
			sPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(LOG_TAG, "MediaPlayer error: " + what + " " + extra);
					// Returning true marks the error as handled, so MediaPlayer does not call the
					// completion listener.
					return true;
				}
			});
			try (FileInputStream is = new FileInputStream(getFile())) {
				sPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				sPlayer.setDataSource(is.getFD());
				sPlayer.prepare();
				// The player does not need the stream after setDataSource; it is closed when this
				// block ends, also on an error.
				sPlayer.start();
			} catch (Exception e) {
				// Releases a player that failed part-way through setup.
				if (sPlayer != null)
					sPlayer.release();
				sPlayer = null;
				Log.e(LOG_TAG, null, e);
			}
		}
	}

	public static void stopPlayingVoiceRecord() {
		// A player that is not currently playing is left as it is.
		if (sPlayer != null && sPlayer.isPlaying()) {
			sPlayer.stop();
			sPlayer.release();
			sPlayer = null;
		}
	}

	private static ComputeLipsyncTask getLipsyncTask() {
		final ComputeLipsyncTask task = new ComputeLipsyncTask(getHmmData(), getTrigData(), new ComputeLipsyncTask.Delegate() {
			@Override
			public void onPostExecute(TgaTag[] result) {
				// The file is written asynchronously while Unity receives the same string
				// immediately.
				final String jsonString = makeLipsyncString(result);
				final WriteFileTask task = new WriteFileTask(new WriteFileTask.Delegate() {
					@Override
					public void onPostExecute(Boolean result) {
					}
				});
				task.setInputStream(new ByteArrayInputStream(jsonString.getBytes()));
				task.execute(VoiceRecordDelegate.getJSONFile());
				UnityPlayer.UnitySendMessage("UnityGate", "AndroidLipsyncCallback", jsonString);
			}
		});
		return task;
	}

	/**
	 * The resource is read on first use and cached afterwards.
	 */
	private static byte[] getHmmData() {
		if (sHmmData == null)
			sHmmData = ResourceReader.getByteArray(context, R.raw.hiq40_20_38generic);
		return sHmmData;
	}

	private static byte[] getTrigData() {
		if (sTrigData == null)
			sTrigData = ResourceReader.getByteArray(context, R.raw.anno);
		return sTrigData;
	}

	/**
	 * For example, one tag with desc "A", start 0 and duration 120 gives
	 * [{"name":"A","offsetMs":0,"durationMs":120}]. Null tags or a JSONException give "[]".
	 */
	static String makeLipsyncString(TgaTag[] tags) {
		String result = "[]";
		try {
			if (tags != null) {
				JSONObject[] jsontags = new JSONObject[tags.length];

				for (int i = 0; i < tags.length; i++) {
					jsontags[i] = new JSONObject().put("name", tags[i].desc()).put("offsetMs", tags[i].start()).put("durationMs", tags[i].duration());
				}

				JSONArray json = new JSONArray(Arrays.asList(jsontags));
				result = json.toString();
			}
		} catch (final JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		return result;
	}

	public static void reloadRecordingVisemeFile() {
		String json = null;
		final File file = getJSONFile();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = null;
			StringBuffer buffer = new StringBuffer();
			// readLine drops line breaks, which JSON content can do without.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();
			json = buffer.toString();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, null, e);
		} catch (IOException e) {
			Log.e(LOG_TAG, null, e);
		}
		// If the file is missing or unreadable, nothing is sent to Unity.
		if (json != null)
			UnityPlayer.UnitySendMessage("UnityGate", "AndroidAssignLipsync", json);
	}
}
