/*
 * Drives a video export from Unity and the upload of its result. notifyStartRecording creates the
 * single static instance, which encodes frames natively into a private "_pre" file.
 * notifyEndRecording finishes that encoding and starts an ffmpeg service that adds the optional
 * recorded audio and writes the final private file. FfmpegStatusReceiver reports the outcome to
 * Unity and performs any gallery copy that was requested before encoding had finished. The upload
 * posts the final file as a resource and then a JSON manifest, with progress and results sent back
 * to Unity. The static flags sVideoFinished, sCopyToGallery and sUploadCancelled carry state
 * between these calls, which arrive at separate times.
 */
package com.ixnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixnovik.Ixnovik.FullScreenVideoActivity;
import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.Ixnovik.R;
import com.ixnovik.media.FfmpegService;
import com.ixnovik.net.WebPost;
import com.ixnovik.net.WebUploader;
import com.ixnovik.util.CopyFileTask;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VideoDelegate extends UnityDelegate {
	private static final String LOG_TAG = "VideoDelegate";
	public static final int VIDEO_WIDTH = 640;
	public static final int VIDEO_HEIGHT = 360;
	/**
	 * Sample rate that encodeSound resamples to and that finishEncoding declares for raw WAV
	 * input; VoiceRecordDelegate records at this same rate.
	 */
	public static final int DEFAULT_FREQUENCY = 22050;

	/**
	 * Set when a gallery copy is requested before ffmpeg has finished; FfmpegStatusReceiver then
	 * repeats the copy request on success.
	 */
	private static boolean sCopyToGallery = false;

	/**
	 * True only after a successful ffmpeg result, and cleared again at each notifyStartRecording.
	 */
	private static boolean sVideoFinished = false;
	private static String currentVideoExport = "";

	private static VideoDelegate videoDelegate;

	/**
	 * Set through encodeSoundFile during an export; it is added to the video only if the file
	 * exists when finishEncoding runs.
	 */
	private File mAudioFile = null;

	private File mVideoFile;
	private int mWidth;
	private int mHeight;
	private int mFrameRate;
	private int mTextureID;

	private int[] soundPool;
	private int encodedSoundFrames;
	private int frameCount;

	/**
	 * With these suffixes the final file is "movie.mp4" and the native encoder's intermediate file
	 * is "movie_pre.mp4".
	 */
	private static final String POST_FILE_SUFFIX = "";
	private static final String PRE_FILE_SUFFIX = "_pre";
	private static final String FILE_NAME = "movie";
	private static final String MEDIA = "media";
	private static final String FILE_EXTENSION = ".mp4";

	private static boolean sUploadCancelled = false;
	/**
	 * Maps resource names to uploaded URLs; its keys become the entries of the project manifest.
	 */
	private static HashMap<String, String> uploadedResources;

	private static final String ENDPOINT_RESOURCE_UPLOAD = "/api/1/project_resource/";
	private static final String ENDPOINT_PROJECT_UPLOAD = "/api/1/gami/";

	private static final String APP_NAME = "Ixnovik";

	private VideoDelegate() {
	}

	static {
		// Loads the native library behind startVideoEncoding, renderFrame and finishVideoEncoding.
		System.loadLibrary("tgencoding");
	}

	/**
	 * The exporting flag set here makes VoiceRecordDelegate.playVoiceRecord hand its recording to
	 * this delegate instead of playing it. Any previous delegate is replaced.
	 */
	public static void notifyStartRecording(int width, int height,
											   int framerate, int textureID) {
		GiraffeNativeActivity.isExporting = true;
		sVideoFinished = false;
		currentVideoExport = "";
		videoDelegate = new VideoDelegate();
		File file = getPrivateVideoFile(false);
		videoDelegate.startEncoding(file.getAbsolutePath(), width, height,
				framerate, textureID);
	}

	/**
	 * finishEncoding only starts the ffmpeg service, so the final file is not ready on return; the
	 * outcome arrives through FfmpegStatusReceiver. After videoDelegate is cleared,
	 * notifyFrameRendered calls do nothing.
	 */
	public static boolean notifyEndRecording() {
		videoDelegate.finishEncoding();
		videoDelegate = null;
		GiraffeNativeActivity.isExporting = false;
		return false;
	}

	public static void notifyFrameRendered() {
		if (videoDelegate != null)
			videoDelegate.renderFrame();
	}

	/**
	 * Must only be called between notifyStartRecording and notifyEndRecording, because
	 * videoDelegate is used without a null check.
	 */
	public static void notifyRecordSound(int currentFrame, int sampleCount,
                                            int channelCount, int frequency, float[] samples) {
		videoDelegate.encodeSound(samples, sampleCount, channelCount, frequency);
	}

	/**
	 * Checks the final "movie.mp4", which may also remain from an earlier export.
	 */
	public static boolean canUploadMovie() {
		final File videoFile = getPrivateVideoFile(true);
		return videoFile.exists();
	}

	/**
	 * Returns true straight away. The result reaches Unity through messages, and errors opening
	 * the file are only logged.
	 */
	public static boolean uploadMovie() {
		sUploadCancelled = false;
		uploadedResources = new HashMap<String, String>();
		// The null placeholder keeps "video" in the manifest and holds back the manifest post
		// until the video URL arrives.
		uploadedResources.put("video", null);
		try {
			final File videoFile = getPrivateVideoFile(true);
			uploadResource("video", "video/mp4", videoFile);
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, null, e);
		} catch (IOException e) {
			Log.e(LOG_TAG, null, e);
		}
		return true;
	}

	public static boolean cancelMovieUpload() {
		// The running upload continues, but resourceUploadFinished drops its result, so neither a
		// manifest nor a completion message is sent.
		sUploadCancelled = true;
		return true;
	}

	public static void copyExportedVideoToCameraRoll() {
		// Clears any earlier request first. If encoding is still running, the else branch sets it
		// again so the receiver can repeat this call.
		sCopyToGallery = false;
		if (sVideoFinished) {
			final File from = getPrivateVideoFile(true);
			final File to = getPublicVideoFile();
			if (to == null) {
				Log.e(LOG_TAG, "cannot create the gallery folder");
				return;
			}
			// Stored statically so the copy callback can scan the same path.
			currentVideoExport = to.getAbsolutePath();
			CopyFileTask task = new CopyFileTask(new CopyFileTask.Delegate() {
				@Override
				public void onPostExecute(Boolean result) {
					if (result) {
						String[] paths = new String[1];
						paths[0] = currentVideoExport;
						// Registers the copy with the media store so the gallery lists it.
						MediaScannerConnection.scanFile(context, paths, null, null);
					}
				}
			});
			task.execute(from, to);
		} else
			sCopyToGallery = true;
	}

	public static void playFullScreenVideo(String filename) {
		final Intent intent = new Intent(context, FullScreenVideoActivity.class);
		// Passes the raw resource id of the tutorial under the "media" extra.
		intent.putExtra(MEDIA, R.raw.tutorial);
		context.startActivity(intent);
	}

	public static VideoDelegate getCurrentDelegate() {
		return videoDelegate;
	}

	/**
	 * true gives "movie.mp4" and false gives "movie_pre.mp4", both in the app's files directory.
	 */
	public static File getPrivateVideoFile(boolean fin) {
		final String filename = FILE_NAME + (fin ? POST_FILE_SUFFIX : PRE_FILE_SUFFIX) + FILE_EXTENSION;
		return new File(context.getFilesDir(), filename);
	}

	/**
	 * Picks the first free name: "movie.mp4", then "movie_2.mp4", "movie_3.mp4" and so on. It
	 * returns null when the folder can neither be created nor found. mkdirs returns false for an
	 * existing folder, hence the exists check.
	 */
	private static File getPublicVideoFile() {
		int fileNum = 2;
		String filename = FILE_NAME + FILE_EXTENSION;
		File file = null;
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), APP_NAME);
		if (dir.mkdirs() || dir.exists()) {
			file = new File(dir, filename);
			while (file.exists()) {
				filename = FILE_NAME + "_" + (fileNum++) + FILE_EXTENSION;
				file = new File(dir, filename);
			}
		}
		return file;
	}

	/**
	 * The project manifest is posted once "video" has a URL, and it includes every uploaded key. A
	 * null URL is logged and ends the upload with an empty completion message.
	 */
	private static void resourceUploadFinished(final String name, String resourceURL) {
		if (sUploadCancelled) {
			Log.i(LOG_TAG, "upload was cancelled");
			return;
		}
		if (resourceURL != null) {
			uploadedResources.put(name, resourceURL);
			if (uploadedResources.get("video") != null) {
				try {
					JSONStringer manifestStringer = new JSONStringer().object();
					for (String key : uploadedResources.keySet()) {
						manifestStringer.key(key).value(uploadedResources.get(key));
					}
					manifestStringer.endObject();
					// The manifest is nested under the key "manifest" in the posted body.
					JSONStringer project = new JSONStringer().object().key("manifest").value(manifestStringer).endObject();
					String postData = project.toString();

					WebPost post = new WebPost(JavaUtils.URLS.get(JavaUtils.getEnvironment()) + ENDPOINT_PROJECT_UPLOAD, new WebPost.Delegate() {
						@Override
						public void onPostExecute(String result) {
							try {
								// A failed post (null) does not parse either.
								JSONObject json = new JSONObject(String.valueOf(result));
								// The relative view_uri is prefixed with the environment's base
								// URL before it is sent to Unity.
								String viewURL = JavaUtils.URLS.get(JavaUtils.getEnvironment()) + json.getString("view_uri");
								UnityPlayer.UnitySendMessage("UnityGate", "AndroidVideoUploadCompleted", viewURL);
							} catch (JSONException e) {
								Log.e(LOG_TAG, null, e);
								UnityPlayer.UnitySendMessage("UnityGate", "AndroidVideoUploadCompleted", "");
							}
						}
					});
					post.setHeader("Content-Type", "application/json");
					post.setHeader("Accept", "application/json");
					post.addString(postData);
					post.execute();
				} catch (JSONException e) {
					Log.e(LOG_TAG, null, e);
				} catch (IOException e) {
					Log.e(LOG_TAG, null, e);
				}
			}
		} else {
			Log.e(LOG_TAG, "failed to upload " + name + " resource");
			UnityPlayer.UnitySendMessage("UnityGate", "AndroidVideoUploadCompleted", "");
		}
	}

	/**
	 * Progress is forwarded to Unity as a decimal string. A null or unparsable result passes a
	 * null URL on, which is reported as a failure.
	 */
	private static WebUploader uploadResource(final String name, String mimetype, File file) throws IOException {
		// The base URL depends on the current environment, and the same base prefixes the returned
		// resource_uri.
		final String url = JavaUtils.URLS.get(JavaUtils.getEnvironment()) + ENDPOINT_RESOURCE_UPLOAD;
		WebUploader uploader = new WebUploader(url, new WebUploader.Delegate() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onProgressUpdate(Integer progress) {
				UnityPlayer.UnitySendMessage("UnityGate", "AndroidVideoUploadProgress", "" + progress);
			}

			@Override
			public void onPostExecute(String result) {
				String resourceURL = null;
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						resourceURL = JavaUtils.URLS.get(JavaUtils.getEnvironment()) + json.getString("resource_uri");
					} catch (JSONException e) {
						Log.e(LOG_TAG, null, e);
					}
				}
				resourceUploadFinished(name, resourceURL);
			}
		});
		uploader.setFile(name, mimetype, file);
		uploader.execute();
		return uploader;
	}

	public void startEncoding(String filename, int width, int height,
			int frameRate, int textureID) {
		// Remembers the intermediate file so that finishEncoding can pass it to ffmpeg as input.
		mVideoFile = new File(filename);
		startVideoEncoding(filename, width, height, frameRate, textureID);
	}

	public void finishEncoding() {
		// The native encoder must finish writing the intermediate file before ffmpeg reads it.
		finishVideoEncoding();

		final File private_file = getPrivateVideoFile(true);
		// -y lets ffmpeg overwrite a final file left from an earlier export.
		StringBuffer cmd = new StringBuffer("ffmpeg -y");
		if (mAudioFile != null && mAudioFile.exists()) {
			final String ext = JavaUtils.getExtension(mAudioFile.getName());

			// A WAV recording is declared as raw signed 16-bit little-endian mono at 22050 Hz,
			// which matches how VoiceRecordDelegate records. Other extensions get no format flags.
			// Example: "ffmpeg -y -f s16le -ar 22050 -ac 1 -i …/gami_recording.wav -i
			// …/movie_pre.mp4 -c:v copy …/movie.mp4".
			if (ext.equals("mp3"))
				cmd.append(" -f mp3");
			else if (ext.equals("wav")) {
				cmd.append(" -f s16le");
				cmd.append(" -ar ");
				cmd.append(DEFAULT_FREQUENCY);
				cmd.append(" -ac 1");
			}

			cmd.append(" -i ");
			cmd.append(mAudioFile.getAbsolutePath());
		}
		cmd.append(" -i ");
		cmd.append(mVideoFile.getAbsolutePath());
		// The video stream is copied without re-encoding.
		cmd.append(" -c:v copy ");

		cmd.append(private_file.getAbsolutePath());
		Intent serviceIntent = new Intent(context, FfmpegService.class);
		// The whole command line travels to the service as the intent's data URI.
		serviceIntent.setData(Uri.parse(cmd.toString()));
		// A new receiver is registered for each export and unregisters itself after its first
		// broadcast.
		LocalBroadcastManager.getInstance(context).registerReceiver(new FfmpegStatusReceiver(), new IntentFilter(FfmpegService.Constants.BROADCAST_ACTION));
		context.startService(serviceIntent);
	}

	// Resamples the buffer to DEFAULT_FREQUENCY; the result is not passed on.
	public void encodeSound(float[] sound, int numSamples, int channels,
			int frequency) {
		if (frequency == DEFAULT_FREQUENCY)
			return;
		// Upsamples by repeating each sample an integer number of times. For example, 11025 Hz
		// gives interp 2, so 1000 samples become 2000. Because the factor is truncated, 16000 Hz
		// gives 1.
		if (frequency < DEFAULT_FREQUENCY) {
			int interp = DEFAULT_FREQUENCY / frequency;
			float[] mySamples = new float[numSamples * interp];
			for (int i = 0; i < numSamples; i++)
				for (int j = 0; j < interp; j++)
					mySamples[i * interp + j] = sound[i];
			numSamples *= interp;
		} else {
			// Downsamples by keeping every divider-th sample. For example, 44100 Hz gives divider
			// 2, so 1000 samples become 500. A frequency of 0 reaches the other branch and throws
			// ArithmeticException.
			int divider = frequency / DEFAULT_FREQUENCY;
			float[] mySamples = new float[numSamples / divider];
			numSamples /= divider;
			for (int i = 0, j = 0; i < mySamples.length; i++, j += divider)
				mySamples[i] = sound[j];
		}
	}

	public void encodeSoundFile(String audioFile) {
		// Only records the path; finishEncoding decides later whether to add it.
		mAudioFile = new File(audioFile);
	}

	public static class FfmpegStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to -999, so it counts as an error.
			final int result = intent.getIntExtra(FfmpegService.Constants.EXTENDED_DATA_RESULT,
					-999);
			if (result != 0) {
				UnityPlayer.UnitySendMessage("UnityGate",
						"AndroidVideoEncodingFinished", "error");
				JavaUtils.alertMessage(R.string.video_encoding_error);
			} else {
				// Set before the copy call, because copyExportedVideoToCameraRoll checks it.
				sVideoFinished = true;
				if (sCopyToGallery)
					copyExportedVideoToCameraRoll();
				UnityPlayer.UnitySendMessage("UnityGate",
						"AndroidVideoEncodingFinished", "ok");
			}
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	}

	public native int startVideoEncoding(String filename, int width,
			int height, int framerate, int textureID);

	public native int renderFrame();

	public native int finishVideoEncoding();
}
