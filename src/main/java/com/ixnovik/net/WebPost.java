package com.ixnovik.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

//
// WebPost
//
// Allows clients to make a form POST request, returning the result as a String
//
// usage:
//  String url = "...";
//  WebPost poster = new WebPost(url, this);
//  poster.addString("key1=value1");
//  poster.addInputStream(iStream);
//  poster.addString("key2=value2");
//  poster.setHeader("key", "value");
//  poster.execute();
public class WebPost extends AsyncTask<Void, Void, String> {
	public interface Delegate {
		abstract void onPostExecute(String result);
	}
	
	// fields
	private static final String LOG_TAG = "WebPost";
	
	// private
	private Delegate mDelegate = null;	
	private HttpURLConnection mConn;
	private ByteArrayOutputStream mData;
	
	/**
	 * If the URL is malformed or the connection cannot be opened, mConn and mData stay null, and
	 * any later call on this object throws NullPointerException.
	 */
	public WebPost(String url, Delegate delegate) {
		mDelegate = delegate;
		try {
			URL postUrl = new URL(url);
			mConn = (HttpURLConnection) postUrl.openConnection();
			mConn.setDoOutput(true);
			mConn.setUseCaches(false);
			mConn.setRequestMethod("POST");
			// The whole body is buffered in memory because its exact length must be known before
			// sending.
			mData = new ByteArrayOutputStream();
		} catch(MalformedURLException e) {
			Log.e(LOG_TAG, null, e);
		} catch (IOException e) {
			Log.e(LOG_TAG, null, e);
		}
	}
	
	// add the data from the input stream to the request
	public WebPost addInputStream(InputStream istream) throws IOException {
		// copy the stream
		BufferedInputStream bstream = new BufferedInputStream(istream);
		
		// buffer to hold bits
		byte[] byteBuffer = new byte[1024 * 4]; 
		int bytesRead = 0; 
		while((bytesRead = bstream.read(byteBuffer)) != -1 ) { 
			mData.write(byteBuffer, 0, bytesRead); 
		}
		
		// The caller keeps the stream: it is read to the end but not closed here.
		mData.flush();
		return this;
	}
	
	// add the bytes for the string 's' to the request body
	public WebPost addString(String s) throws IOException { 
		// Pieces are joined exactly as given, in the platform default charset; no separator or
		// encoding is added.
		mData.write(s.getBytes()); 
		return this; 
	}
	
	// set an http header
	public WebPost setHeader(String key, String value) {
		// Headers must be set before execute(), since they go out with the request.
		mConn.setRequestProperty(key, value);
		return this;
	}
	
	protected String doInBackground(Void... params) {
		// calculate request size
		int requestSize = mData.size();
		// Fixed-length mode needs the exact byte count of the body written below.
		mConn.setFixedLengthStreamingMode(requestSize);
		mConn.setRequestProperty("Content-Length", "" + requestSize);
		
		// send the request
		try {
			OutputStream os = mConn.getOutputStream();
			mData.writeTo(os);
			mData.close();
			
			// request response
			String responseToReturn;
			int respCode = mConn.getResponseCode();
			// Only 200 and 201 read the normal body; other codes read the error stream. If there
			// is no error body, the exception is caught below.
			if((respCode == HttpURLConnection.HTTP_OK) || (respCode == HttpURLConnection.HTTP_CREATED)) {
				responseToReturn = getResponseFromStream(mConn.getInputStream());	
			} else {
				responseToReturn = getResponseFromStream(mConn.getErrorStream());
			}
			
			// clean up
			mConn.disconnect();
			
			// return response from server
			return responseToReturn;
		} catch (Exception e) {
			Log.e(LOG_TAG, null, e);
			mConn.disconnect();
			// Any failure reaches the delegate as a null result.
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(mDelegate != null) {
			mDelegate.onPostExecute(result);
		}
	}
	
	// pull a server response from an input stream
	private String getResponseFromStream(InputStream is) throws IOException {
		StringBuffer respBuf = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(is));

		String respStr = "";
		// readLine drops line terminators, so a multi-line response comes back joined without
		// newlines.
		while((respStr = in.readLine()) != null) {
			respBuf.append(respStr);	
		}
		
		return respBuf.toString();
	}
}
