package com.ixnovik;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.ixnovik.Ixnovik.GiraffeNativeActivity;
import com.ixnovik.Ixnovik.R;
import com.ixnovik.util.ISpeechClient;
import com.ixnovik.util.ISpeechTTSDownloadTask;
import com.ixnovik.util.ISpeechVisemeInfoTask;
import com.ixnovik.util.WriteFileTask;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.ispeech.SpeechSynthesis;
import org.ispeech.error.InvalidApiKeyException;

/*
 * This class acts as an intermediary to perform TTS processing.
 * Can also be used to retrieve a previously synthesized file based on its
 * id and to play or encode a sound file.
 */
public class TTSDelegate extends UnityDelegate implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	private static final String LOG_TAG = "TTSDelegate";
	/**
	 * These static fields are shared by every instance; a second fetch before the first ends
	 * overwrites soundId, so both callbacks report under the newer id.
	 */
	private static String soundId = null;
	private static String visemeJson = null;
	private static SpeechSynthesis synthesis = null;
	private static ISpeechClient iSpeech = null;
	private static MediaPlayer mMediaPlayer = null;

	/*
	 * Prepares the speech synthesis engine and client
	 */
	public static void prepareTTSEngine()
	{
		try
		{
			TTSDelegate.synthesis = SpeechSynthesis.getInstance((GiraffeNativeActivity)TTSDelegate.context);
			TTSDelegate.iSpeech = new ISpeechClient();
		} catch (InvalidApiKeyException e)
		{
			// On failure synthesis stays null, so fetchTTS requires a successful call here first.
			Log.e(LOG_TAG, "Invalid API key\n" + e.getStackTrace());
		}
	}

	/*
	 * Check if the TTS cache contains the sound and json files
	 */
	public void checkIfSoundPresent(String soundId)
	{
		File soundFile = getSoundFile(soundId);
		File jsonFile = getJSONFile(soundId);
		String soundFilePath = null;
		// If either cached file is missing, nothing is sent to Unity, not even an error.
		if(soundFile.exists() && jsonFile.exists())
		{
			// Attempt to read the json file into memory
			int len = (int) jsonFile.length();
			char[] jsonArr = new char[len];
			int numRead = 0;
			try
			{
				soundFilePath = soundFile.getCanonicalPath();
				BufferedReader reader = new BufferedReader(new FileReader(jsonFile));
				numRead = reader.read(jsonArr, 0, len);
				reader.close();
			} catch (IOException e)
			{
				Log.e(LOG_TAG, null, e);
			} catch (IndexOutOfBoundsException e)
			{
				Log.e(LOG_TAG, null, e);
			}
			
			// Successfully read the json file back into memory
			if(numRead == len)
			{
				UnityPlayer.UnitySendMessage("UnityGate", "InvokeMethod",
						"TTSCache:FetchCompleted " + soundId 
						+ "|" + String.valueOf(jsonArr) + "|" + soundFilePath);
			}
		}
	}
	/*
	 * Fetches the text-to-speech sound file with given id from the network
	 */
	public void fetchTTS(String sId, String voiceId, String text)
	{
		TTSDelegate.soundId = sId;
		// visemes from a previous fetch must not be paired with this sound
		TTSDelegate.visemeJson = null;
		// The audio and viseme requests run in parallel; whichever callback finishes second sends
		// the result.
		TTSDelegate.synthesis.setVoiceType(voiceId);
		File soundFile = getSoundFile(sId);
		
		if(soundFile.exists())
		{
			// The old sound file is deleted so the viseme callback's exists check only sees the
			// new download.
			soundFile.delete();
			soundFile = getSoundFile(sId);
		}
		
		//ISpeech TTS call
		ISpeechTTSDownloadTask task = new ISpeechTTSDownloadTask(new ISpeechTTSDownloadTask.Delegate() 
		{
			@Override
			public void onPostExecute(File result)
			{
				if(result != null)
				{
					if(TTSDelegate.visemeJson != null)
					{
						returnTTSResult();
					}
				}
				else
				{
					Log.d(LOG_TAG, "Result from ISpeechTTSDownloadTask was null! :(");
					// Errors go straight to the TTSCache object, not through UnityGate.
					returnTTSError(TTSDelegate.context.getString(R.string.no_tts_result));
				}
			}
			
			@Override
			public Context getContext() 
			{
				return TTSDelegate.context;
			}
		});
		task.setFile(soundFile);
		task.setClient(TTSDelegate.iSpeech);
		task.execute(text, voiceId);
		
		//ISpeech viseme call
		ISpeechVisemeInfoTask visemeTask = new ISpeechVisemeInfoTask(new ISpeechVisemeInfoTask.Delegate() 
		{
			@Override
			public void onPostExecute(String vJson) 
			{
				if(vJson == null)
				{
					returnTTSError(TTSDelegate.context.getString(R.string.no_visemes));
				}
				else
				{
					try
					{
						File soundFile;
						TTSDelegate.visemeJson = vJson;
						soundFile = getSoundFile(TTSDelegate.soundId);
						
						if(soundFile.exists())
						{
							returnTTSResult();
						}
					} catch(Exception e)
					{
						Log.e(LOG_TAG, "Error: " + e.getStackTrace());
						returnTTSError(e.getLocalizedMessage());
					}
				}
			}
			
			@Override
			public Context getContext() 
			{
				return TTSDelegate.context;
			}
		});
		visemeTask.setClient(TTSDelegate.iSpeech);
		visemeTask.execute(text, voiceId);
	}
	
	/*
	 * Plays the sound file, or encodes it into the video while exporting
	 */
	public void playSoundFile(String soundFile)
	{
		// While a video is exporting, the sound is encoded into it instead of played.
		if(GiraffeNativeActivity.isExporting)
		{
			VideoDelegate.getCurrentDelegate().encodeSoundFile(soundFile);
		}
		else
		{	
			try
	        {
				// a sound still playing or preparing is stopped and released first
				stopPlayingSound();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(soundFile);
				// onPrepared starts playback once the asynchronous prepare finishes.
				mMediaPlayer.prepareAsync();
	        } 
	        catch (Exception e) 
	        {
	            Log.e(LOG_TAG, null, e);
	        }
		}
	}
	
	/*
	 * This stops the sound from playing
	 */
	public void stopPlayingSound()
	{
		try
		{
			if(mMediaPlayer != null)
			{
			    // A player still preparing is released too, so it cannot start once prepared.
			    if(mMediaPlayer.isPlaying())
			        mMediaPlayer.stop();
			    mMediaPlayer.release();
			    mMediaPlayer = null;
			}
		}
		catch(IllegalStateException e)
		{
			// A player already released in onCompletion throws here on isPlaying, and that counts
			// as already stopped.
			Log.i(LOG_TAG, "Media Player already stopped");
		}
	}

	/*
	 * This is called to return a result from the 
	 * TTS provider
	 */
	private void returnTTSResult()
	{
		File fixedLocationFile = getSoundFile(TTSDelegate.soundId);
		String filePath = fixedLocationFile.getAbsolutePath();
		// The visemes are cached beside the sound so checkIfSoundPresent can answer later.
		WriteFileTask task = new WriteFileTask(null);
		task.setInputStream(new ByteArrayInputStream(TTSDelegate.visemeJson.getBytes()));
		task.execute(getJSONFile(TTSDelegate.soundId));
		UnityPlayer.UnitySendMessage("UnityGate", "InvokeMethod",
				"TTSCache:FetchCompleted " + TTSDelegate.soundId 
				+ "|" + TTSDelegate.visemeJson + "|" + filePath);
	}
	
	/*
	 * Send the error result from invalid API calls
	 * to TTS provider
	 */
	private void returnTTSError(String errorMessage)
	{
		UnityPlayer.UnitySendMessage("TTSCache", "FetchError", errorMessage);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		mp.release();
	}
	
	/*
	 * Looks up the TTS caching directory
	 */
	private File getTTSCacheDir()
	{
		return TTSDelegate.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
	}

	/*
	 * Fetch the TTS sound file
	 */
	private File getSoundFile(String sId)
	{
		// The cache is keyed by id, so id "42" maps to 42.mp3 and 42.json in the app's external
		// music folder.
		return new File(getTTSCacheDir(), sId + ".mp3");
	}

	/*
	 * Fetch the TTS json file
	 */
	private File getJSONFile(String sId)
	{
		return new File(getTTSCacheDir(), sId + ".json");
	}
}
