/*
 * Builds the GET URL for an iSpeech API request. A constructor seeds the action, the text and a
 * json output value, and the chained add and set methods adjust the parameters and the request
 * format. getURL joins the base address, the format name, the api key and every stored parameter
 * into a URL, or returns null if the string is malformed.
 */
package com.ixnovik.util;

import android.util.Log;

import com.ixnovik.JavaUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

public class ISpeechRequest {
	private static final String LOG_TAG = "ISpeechRequest";

	public enum RequestFormat {
		rest, xml, json
	}

	public enum Action {
		convert, ssml, information, viseme, markers
	}

	public enum Format {
		aiff, mp3, ogg, wma, flac, wav, alaw, ulaw, vox, mp4
	}

	private static final String BASE_URL = "https://api.ispeech.org/api/";

	private static final String PARAM_APIKEY = "apikey";
	private static final String PARAM_ACTION = "action";

	public static final String PARAM_TEXT = "text";
	public static final String PARAM_VOICE = "voice";
	public static final String PARAM_OUTPUT = "output";
	public static final String PARAM_FILENAME = "filename";

	public static final String PARAM_FREQUENCY = "frequency";
	public static final String PARAM_PITCH = "pitch";
	public static final String PARAM_SPEED = "speed";
	public static final String PARAM_BITRATE = "bitrate";
	public static final String PARAM_BITDEPTH = "bitdepth";
	public static final String PARAM_FORMAT = "format";
	public static final String PARAM_ENDPADDING = "endpadding";
	public static final String PARAM_STARTPADDING = "startpadding";
	public static final String PARAM_LIBRARY = "library";
	public static final String PARAM_SSML = "ssml";

	private static final RequestFormat DEFAULT_REQUEST_FORMAT = RequestFormat.rest;
	private static final Action DEFAULT_ACTION = Action.convert;

	/**
	 * Sent as the output parameter, separate from the request format that picks the URL path.
	 */
	private static final RequestFormat DEFAULT_OUTPUT = RequestFormat.json;

	/**
	 * String values are URL-encoded in getURL, while int values are written as plain digits.
	 * Hashtable rejects null, so null text or a null value throws NullPointerException.
	 */
	private Hashtable<String, String> mStringParams;
	private Hashtable<String, Integer> mIntParams;
	private RequestFormat mRequestFormat = DEFAULT_REQUEST_FORMAT;
	private String mApiKey = null;

	public ISpeechRequest(String apiKey, Action action, String text) {
		initialize(apiKey, action, text);
	}

	public ISpeechRequest(String apiKey, String text) {
		initialize(apiKey, DEFAULT_ACTION, text);
	}

	/**
	 * Both tables are created here, so each constructor must call this before any add method can
	 * work. A later addStringParam with PARAM_OUTPUT replaces the json default.
	 */
	private void initialize(String apiKey, Action action, String text) {
		this.mStringParams = new Hashtable<String, String>();
		this.mIntParams = new Hashtable<String, Integer>();
		this.mApiKey = apiKey;
		this.mStringParams.put(PARAM_ACTION, action.name());
		this.mStringParams.put(PARAM_TEXT, text);
		this.mStringParams.put(PARAM_OUTPUT, DEFAULT_OUTPUT.name());
	}

	public ISpeechRequest setRequestFormat(RequestFormat format) {
		this.mRequestFormat = format;
		return this;
	}

	/**
	 * Returns this for chaining, and overwrites any existing value under the same key.
	 */
	public ISpeechRequest addStringParam(String param, String value) {
		this.mStringParams.put(param, value);
		return this;
	}

	public ISpeechRequest addIntParam(String param, int value) {
		this.mIntParams.put(param, value);
		return this;
	}

	public URL getURL() {
		StringBuffer sb = new StringBuffer();
		sb.append(JavaUtils.getMetadata("ispeech_base_url", BASE_URL));
		// The enum name becomes the last path segment, so rest gives .../api/rest.
		sb.append(this.mRequestFormat.name());
		sb.append("?");
		sb.append(PARAM_APIKEY);
		sb.append("=");
		sb.append(this.mApiKey);
		URL url = null;

		// Keys come out in Hashtable order, not insertion order. Only the value is encoded, so
		// text "hi there" becomes text=hi+there.
		for (String key : this.mStringParams.keySet()) {
			sb.append("&");
			sb.append(key);
			sb.append("=");
			try {
				sb.append(URLEncoder.encode(this.mStringParams.get(key), "UTF-8"));
			} catch (Exception ex) {
				// won't hit this
			}

		}

		for (String key : this.mIntParams.keySet()) {
			sb.append("&");
			sb.append(key);
			sb.append("=");
			sb.append(this.mIntParams.get(key));
		}

		// On MalformedURLException the error is logged and null is returned, so callers must check
		// for null.
		try {
			url = new URL(sb.toString());
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Could not get URL", e);
		}

		return url;
	}
}
