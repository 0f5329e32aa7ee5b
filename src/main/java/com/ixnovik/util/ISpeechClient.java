/*
 * Client that sends requests built by ISpeechRequest and handles the response in one of two ways:
 * convert copies it into a file, and getVisemes parses an XML reply into a JSON array string. Each
 * public call builds a request with the key fetched in the constructor, adds parameters and passes
 * it to makeRequest with a handler. The handler instance carries the parsed result back to the
 * caller, so each request gets its own handler.
 */
package com.ixnovik.util;

import android.util.Log;
import android.util.Xml;

import com.ixnovik.JavaUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ISpeechClient {
	private static final String	LOG_TAG = "ISpeechClient";
	
	private static final String KEY_API_KEY = "ispeech_api_key";
	
	/**
	 * Constant order is significant: readViseme turns the numeric mouth value into a name by its
	 * index in this list.
	 */
	public enum Viseme {
		silence,
		ae_ax_ah,
		aa,
		ao,
		ey_eh_uh,
		er,
		y_iy_ih_ix,
		w_uw,
		ow,
		aw,
		oy,
		ay,
		h,
		r,
		l,
		s_z,
		sh_ch_jh_zh,
		th_dh,
		f_v,
		d_t_n,
		k_g_ng,
		p_m_b
	}
	
	/**
	 * The initial value is always replaced in the constructor, by null when no key is found.
	 */
	private String mApiKey = "YOUR_ISPEECH_API_KEY";
	
	public ISpeechClient () {
		mApiKey = JavaUtils.getMetadata(KEY_API_KEY, null);
		if (mApiKey == null) Log.e(LOG_TAG, "Could not initialize iSpeech client: Could not retrieve API key");
	}
	
	public void convert (String text, String voice, File dest) throws IOException {
		ISpeechRequest request = new ISpeechRequest(mApiKey, text);
		request.addStringParam("voice", voice);
		makeRequest(request, dest, new DefaultRequestHandler());
	}
	
	public String getVisemes (String text, String voice) throws IOException {
		// XML Format
		VisemeRequestHandler handler = new VisemeRequestHandler();
		ISpeechRequest request = new ISpeechRequest(mApiKey, ISpeechRequest.Action.viseme, text);
		request.addStringParam("voice", voice);
		request.addStringParam("output", "xml");
		// No destination file is given, so makeRequest opens no output stream and the handler
		// receives null for it.
		makeRequest(request, null, handler);
		// Stays null if parsing failed, since the handler sets its result only after a complete
		// parse.
		return handler.getVisemes();
	}
	
	public void makeRequest (ISpeechRequest request, File dest, RequestHandler handler) throws IOException {
		URL url = request.getURL();
		URLConnection conn = url.openConnection();
		conn.connect();
    	// The output is required by DefaultRequestHandler, which writes to it; an existing file
    	// is overwritten. The handler closes both streams, and so does this block, also when the
    	// file cannot be made or the copy fails.
    	try (InputStream input = new BufferedInputStream(url.openStream());
    			OutputStream output = dest != null ? new FileOutputStream(dest) : null) {
    		handler.handleRequest(input, output);
    	}
	}
	
	private interface RequestHandler {
		public void handleRequest (InputStream in, OutputStream out) throws IOException;
	}
	
	private class DefaultRequestHandler implements RequestHandler {
		public void handleRequest (InputStream in, OutputStream out) throws IOException {
	    	byte data[] = new byte[4096];
	        int count;
	        while ((count = in.read(data)) != -1) {
	        	out.write(data, 0, count);
	        }
	        out.flush();
	        out.close();
	        in.close();
		}
	}
	
	private class VisemeRequestHandler implements RequestHandler {
		private final static String TAG_VISEMES = "visemes";
		private final static String TAG_VISEME = "viseme";
		private final static String TAG_START = "start";
		private final static String TAG_LENGTH = "length";
		private final static String TAG_MOUTH = "mouth";
		
		private final static String KEY_START = "offsetMs";
		private final static String KEY_LENGTH = "durationMs";
		private final static String KEY_MOUTH = "name";
		
		private String mVisemes = null;
		
		/**
		 * XML and JSON errors are printed and swallowed, leaving mVisemes null instead of raising
		 * to the caller; only IOException propagates.
		 */
		public void handleRequest (InputStream in, OutputStream out) throws IOException {
			XmlPullParser xpp = Xml.newPullParser();
			try {
				xpp.setInput(in, null);
				xpp.nextTag();
				JSONArray json = readVisemes(xpp);
				if (json != null) mVisemes = json.toString();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				in.close();
			}
		}
		
		public String getVisemes () {
			return mVisemes;
		}
		
		private JSONArray readVisemes (XmlPullParser xpp) throws XmlPullParserException, IOException, JSONException {
			JSONArray visemes = new JSONArray();
			xpp.require (XmlPullParser.START_TAG, null, TAG_VISEMES);
			// Loops until the end tag closing visemes: each viseme element adds one object, any
			// other element is skipped whole, and text between tags is ignored.
			while (xpp.next () != XmlPullParser.END_TAG) {
				if (xpp.getEventType() != XmlPullParser.START_TAG) continue;
				String name = xpp.getName();
				if (name.equals(TAG_VISEME)) visemes.put(readViseme (xpp));
				else skip (xpp);
			}  
			return visemes;
		}
		
		private JSONObject readViseme (XmlPullParser xpp) throws XmlPullParserException, IOException, JSONException {
			xpp.require(XmlPullParser.START_TAG, null, TAG_VISEME);
			JSONObject viseme = new JSONObject();
			// The mouth number indexes this array by position, e.g. 2 gives aa and 21 gives p_m_b,
			// so the JSON holds names, not numbers.
			Viseme[] visemeNames = Viseme.values();
			while (xpp.next() != XmlPullParser.END_TAG) {
				if (xpp.getEventType() != XmlPullParser.START_TAG) continue;
				String name = xpp.getName();
				// Builds objects with offsetMs, durationMs and name; a tag absent from the XML is
				// simply absent from the object.
				if (name.equals(TAG_START)) viseme.put(KEY_START, readStart(xpp));
				else if (name.equals(TAG_LENGTH)) viseme.put(KEY_LENGTH, readLength(xpp));
				else if (name.equals(TAG_MOUTH)) viseme.put(KEY_MOUTH, visemeNames[readMouth(xpp)].name());
				else skip (xpp);
			}
			return viseme;
		}
		
		private int readStart(XmlPullParser xpp) throws XmlPullParserException, IOException {
			return readInt(xpp, TAG_START);
		}
		
		private int readLength(XmlPullParser xpp) throws XmlPullParserException, IOException {
			return readInt(xpp, TAG_LENGTH);
		}
		
		private int readMouth(XmlPullParser xpp) throws XmlPullParserException, IOException {
			return readInt(xpp, TAG_MOUTH);
		}
		
		private int readInt (XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			xpp.require(XmlPullParser.START_TAG, null, tag);
			// The element must hold only a number: readText yields an empty string for an empty
			// element, which Integer.valueOf rejects with NumberFormatException.
			int value = Integer.valueOf(readText(xpp));
			xpp.require(XmlPullParser.END_TAG, null, tag);
			return value;
		}
		
		private String readText (XmlPullParser xpp) throws XmlPullParserException, IOException {
			String result = "";
			// After the text it advances to the next tag, which for well-formed input is the
			// element's end tag that readInt then requires.
			if (xpp.next() == XmlPullParser.TEXT) {
				result = xpp.getText();
				xpp.nextTag();
			}
			return result;
		}
		
		private void skip (XmlPullParser xpp) throws XmlPullParserException, IOException {
		    if (xpp.getEventType() != XmlPullParser.START_TAG) {
		        throw new IllegalStateException();
		    }
		    // Starts at depth 1 for the current start tag and stops after its matching end tag, so
		    // nested children of unknown elements are skipped too.
		    int depth = 1;
		    while (depth != 0) {
		        switch (xpp.next()) {
		        case XmlPullParser.END_TAG:
		            depth--;
		            break;
		        case XmlPullParser.START_TAG:
		            depth++;
		            break;
		        }
		    }
		}
		
		/**
		 * Reads the whole response into one string, dropping line breaks, logs it, and returns a
		 * new stream over that text so parsing can still follow.
		 */
		@SuppressWarnings("unused")
		private InputStream debugVisemes (InputStream in) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringWriter writer = new StringWriter();
			String line = null, result = "";
			try {
			    while ((line = reader.readLine()) != null) writer.write(line);
			    result = writer.toString();
			    Log.d(LOG_TAG, "**Viseme Result: "+result);
			} catch (IOException e) {
			    e.printStackTrace();
			}
			return new StringBufferInputStream(result);
		}
	}
}
