/*
 * Builds and sends a multipart/form-data POST with one file part made of three pieces. The intro
 * holds the part headers, the content holds the data, and the outro holds the closing boundary.
 * The constructor prepares the boundary, the outro and the connection. Before execute, either
 * setInputStream or setFile writes the intro and sets the content, but not both. doInBackground
 * sums the piece sizes for fixed-length streaming and streams each piece through writeToTransmit,
 * which publishes percent progress. It then returns the response body, or null on failure, to the
 * Delegate on the UI thread.
 */
package com.ixnovik.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

//
// WebUploader allows clients to POST a provided media file to the web.
//
// Sample usage:
//   WebUploader upload = new WebUploader("https://uploads.example/api.php", this);
//   InputStream iStream = new FileInputStream("/sdcard/foo.png");
//   upload.setInputStream("image", "image/png", iStream);
//   upload.execute();
//
public class WebUploader extends AsyncTask<Void, Integer, String> {
	public interface Delegate {
		abstract void onPreExecute();
		abstract void onProgressUpdate(Integer progress);
		abstract void onPostExecute(String result);
	}

	// consts
	private static final String LOG_TAG = "WebUploader";
	/**
	 * Form field name written into the Content-Disposition line of the file part.
	 */
	private static final String RESOURCE_POST_VARIABLE = "resource";
	/**
	 * Initial capacity of the intro and content buffers and chunk size for every stream copy.
	 */
	private static final int DEFAULT_BYTE_STREAM_SIZE = 1024 * 4;
	private static final int DEFAULT_OUTRO_BYTE_STREAM_SIZE = 1024;
	
	// my mimetypes
	public static Hashtable<String, String> MIMETYPE_EXTENSIONS = new Hashtable<String, String>();
	static {					// mimetype      extension
		// Keys must equal the mimeType passed to a setter exactly; the value becomes the uploaded
		// filename's extension.
		MIMETYPE_EXTENSIONS.put("video/mp4", "mp4");
		MIMETYPE_EXTENSIONS.put("image/jpeg", "jpg");
		MIMETYPE_EXTENSIONS.put("image/png", "png");
	}
	
	// privates
	private final String mBoundary;
	/**
	 * The cast in the constructor requires an https URL; a plain http connection cannot be cast to
	 * this type.
	 */
	private HttpsURLConnection mHttpConn;
	private ByteArrayOutputStream mIntro = null;
	/**
	 * At most one of this and mFileContent is non-null; each setter throws IllegalStateException
	 * if the other is set.
	 */
	private ByteArrayOutputStream mInputStreamContent = null;
	private File mFileContent = null;
	private ByteArrayOutputStream mOutro = null;
	private Delegate mDelegate = null;
	
	public WebUploader(String urlToPostTo, Delegate delegate) {
		mDelegate = delegate;
		
		// constants
		mBoundary = "===" + System.currentTimeMillis() + "===";
		
		// intro: pre-defined data for prefix
		mIntro = new ByteArrayOutputStream(DEFAULT_BYTE_STREAM_SIZE);
	
		// outro: pre-defined data for postfix
		mOutro = new ByteArrayOutputStream(DEFAULT_OUTRO_BYTE_STREAM_SIZE);
		// The outro ends the content with CRLF and then writes the final boundary, which carries
		// trailing dashes.
		try {
			writeToStream(mOutro, "\r\n");
			writeToStream(mOutro, "--" + mBoundary + "--\r\n");
			mOutro.flush();
		} catch (IOException e1) {
			Log.e(LOG_TAG, null, e1);
		}
		
		// openConnection does not contact the server; the request is only sent in doInBackground.
		try {
			URL postUrl = new URL(urlToPostTo);
			mHttpConn = (HttpsURLConnection) postUrl.openConnection();
			mHttpConn.setDoOutput(true);
			mHttpConn.setUseCaches(false);
			mHttpConn.setRequestMethod("POST");
			mHttpConn.setRequestProperty("Connection", "Keep-Alive");
			// The boundary here must match the one written into the intro and outro.
			mHttpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
		} catch(MalformedURLException e) {
			Log.e(LOG_TAG, null, e);
		} catch (IOException e) {
			Log.e(LOG_TAG, null, e);
		}
	}

	/**
	 * Reads the whole stream into memory now, on the calling thread, after writing the part
	 * headers; the stream is not closed here.
	 */
	public void setInputStream(String filename, String mimeType, InputStream istream) throws IOException, IllegalStateException {
		if(mFileContent != null) {
			throw new IllegalStateException("InputStream cannot be set when File is already set");
		}
		
		writeIntro(filename, mimeType);
		
		// copy the stream
		mInputStreamContent = new ByteArrayOutputStream(DEFAULT_BYTE_STREAM_SIZE);
		BufferedInputStream bstream = new BufferedInputStream(istream);
		
		// buffer to hold bits
		byte[] byteBuffer = new byte[DEFAULT_BYTE_STREAM_SIZE]; 
		int bytesRead = 0; 
		while((bytesRead = bstream.read(byteBuffer)) != -1 ) { 
			mInputStreamContent.write(byteBuffer, 0, bytesRead); 
		}
	}
	
	/**
	 * Only the File reference is kept; its bytes are read at send time, so its length then must
	 * still equal the size used for the fixed-length header.
	 */
	public void setFile(String filename, String mimeType, File file) throws IOException {
		if(mInputStreamContent != null) {
			throw new IllegalStateException("File cannot be set when InputStream is already set");
		}
		
		writeIntro(filename, mimeType);

		mFileContent = file;
	}
	
	protected String doInBackground(Void... params) {
		// With no content set, nothing is sent and the delegate receives null.
		if(mFileContent == null && mInputStreamContent == null) {
			return null;
		}
		
		// determine request size
		int requestSize = getRequestSize();
		// Fixed-length mode requires the bytes written to equal requestSize exactly.
		mHttpConn.setFixedLengthStreamingMode(requestSize);
		mHttpConn.setRequestProperty("Content-Length", "" + requestSize);
		
		try {
			// open the request output stream
			BufferedOutputStream requestTransmit = new BufferedOutputStream(mHttpConn.getOutputStream());
			// The running count carries across all three pieces, so progress is measured against
			// the whole body.
			int bytesSoFar = 0;

			// write intro
			byte[] introData = mIntro.toByteArray();
			mIntro.close();
			bytesSoFar = writeToTransmit(new ByteArrayInputStream(introData), requestTransmit, bytesSoFar, requestSize);
			
			// write content
			if(mFileContent != null) {
				// try-with-resources closes the file stream even if a write fails.
				try (FileInputStream fileStream = new FileInputStream(mFileContent)) {
					bytesSoFar = writeToTransmit(fileStream, requestTransmit, bytesSoFar, requestSize);
				}
			} else if(mInputStreamContent != null) {
				byte[] contentData = mInputStreamContent.toByteArray();
				mInputStreamContent.close();
				bytesSoFar = writeToTransmit(new ByteArrayInputStream(contentData), requestTransmit, bytesSoFar, requestSize);
			}
			
			// write outro
			byte[] outroData = mOutro.toByteArray();
			mOutro.close();
			writeToTransmit(new ByteArrayInputStream(outroData), requestTransmit, bytesSoFar, requestSize);
			
			// request response
			String responseToReturn = "";
			// Reading the status completes the request; 200 and 201 read the normal body, and any
			// other code reads the error stream.
			int respCode = mHttpConn.getResponseCode();
			if((respCode == HttpURLConnection.HTTP_OK) || (respCode == HttpURLConnection.HTTP_CREATED)) {
				responseToReturn = getResponseFromStream(mHttpConn.getInputStream());	
			} else {
				responseToReturn = getResponseFromStream(mHttpConn.getErrorStream());
			}
			
			// clean up
			mHttpConn.disconnect();
			
			// return response from server
			return responseToReturn;
		} catch (Exception e) {
			// Any failure is logged, and the delegate receives null, as when no content is set.
			Log.e(LOG_TAG, null, e);
			mHttpConn.disconnect();
			return null;
		}
	}
	
	@Override
	protected void onPreExecute() {
		if(mDelegate != null) {
			mDelegate.onPreExecute();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if(mDelegate != null) {
			// Only the first value is forwarded, to match the Delegate's single-Integer method;
			// writeToTransmit publishes one value per call.
			mDelegate.onProgressUpdate(progress[0]);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(mDelegate != null) {
			mDelegate.onPostExecute(result);
		}
	}
	
	// stream from our inputs to the outputs
	private int writeToTransmit(InputStream is, OutputStream os, int bytesSoFar, int totalSize) throws IOException {
		// buffer to hold bits
		byte[] byteBuffer = new byte[DEFAULT_BYTE_STREAM_SIZE]; 
		int bytesRead = 0; 
		// Progress is published after each chunk as a percent of the whole body; for example, 4096
		// of 16384 bytes gives 25.
		while((bytesRead = is.read(byteBuffer)) != -1 ) {
			bytesSoFar += bytesRead;

			os.write(byteBuffer, 0, bytesRead);
			
			// progress update (not perfect, but..whatever)
			float ratio = (float)bytesSoFar / totalSize;
			Integer progress = (int)(ratio * 100);

			publishProgress(progress);
		}
		
		// Flushing at the end of each piece pushes buffered bytes on to the connection.
		os.flush();
		
		return bytesSoFar;
	}
	
	/**
	 * Gives the same sum doInBackground writes: intro, then file length or buffered size, then
	 * outro; the file length is cast to int.
	 */
	private int getRequestSize() {
		int requestSize = mIntro.size() + mOutro.size();
		
		if(mFileContent != null) {	
			requestSize += (int)mFileContent.length();
		} else if(mInputStreamContent != null) {
			requestSize += mInputStreamContent.size();
		}

		return requestSize;
	}
	
	// write out the intro (headers) for our request
	private void writeIntro(String filename, String mimeType) throws IOException {
		// Builds the filename as the name, a dash, a random UUID, a dot and the mapped extension,
		// e.g. photo-<uuid>.png for image/png; an unmapped type appends the text null.
		String finalFilename = new StringBuilder(String.valueOf(filename)).append("-").append(getDynamicUUID()).append(".").append(getExtensionForMimeType(mimeType)).toString();
		
		// write beginning boundary
		writeToStream(mIntro, "--" + mBoundary + "\r\n");
		
		// report that this is a file field and specify name of field
		writeToStream(mIntro, "Content-Disposition: form-data; name=\"" + RESOURCE_POST_VARIABLE + "\"; " +
			   "filename=\"" + finalFilename + "\"\r\n");
		
		// report the mime type
		writeToStream(mIntro, "Content-Type: " + mimeType + "\r\n");
		// A blank line ends the part headers, and the content bytes follow directly.
		writeToStream(mIntro, "\r\n");
	}
	
	private String getDynamicUUID() {
		return UUID.randomUUID().toString();
	}
	
	private String getExtensionForMimeType(String mimeType) {
		return MIMETYPE_EXTENSIONS.get(mimeType);
	}
	
	// write a string to a stream, return the number of bytes
	private long writeToStream(ByteArrayOutputStream stream, String str) throws IOException {
		// getBytes uses the platform default charset.
		byte[] bytes = str.getBytes();
		stream.write(bytes);
		
		// return the number bytes written
		return bytes.length;
	}
	
	// pull a server response from an input stream
	private String getResponseFromStream(InputStream is) throws IOException {
		StringBuffer respBuf = new StringBuffer();
		BufferedReader in = new BufferedReader(new InputStreamReader(is));

		String respStr = "";
		// readLine drops line breaks, so response lines are joined with nothing between them.
		while((respStr = in.readLine()) != null) {
			respBuf.append(respStr);	
		}
		
		return respBuf.toString();
	}
}
