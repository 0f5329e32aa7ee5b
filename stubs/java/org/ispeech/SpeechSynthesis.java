// Stand-in for the iSpeech Android SDK's org.ispeech.SpeechSynthesis (only the members the app calls).
package org.ispeech;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.ispeech.error.InvalidApiKeyException;

public class SpeechSynthesis {
	private String mVoiceType = null;

	private SpeechSynthesis() {
	}

	/** The API key comes from the application meta-data "ispeech_api_key". */
	public static SpeechSynthesis getInstance(Activity activity) throws InvalidApiKeyException {
		Bundle metaData = null;
		try {
			metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String key = metaData == null ? null : metaData.getString("ispeech_api_key");
		if (key == null || key.isEmpty())
			throw new InvalidApiKeyException("No ispeech_api_key in the application meta-data");
		// Each call returns a new object that only stores its settings, and nothing is sent
		// anywhere.
		return new SpeechSynthesis();
	}

	public void setVoiceType(String voiceType) {
		mVoiceType = voiceType;
	}
}
