package com.ixnovik.net;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

//
// WebDownloader
//
// This class allows clients to fetch multiple web media files and stash
// them on the client side for local use.  Allows tracking of download
// status via the Delegate interface.
//
// Usage:
//	WebDownload[] dl = new WebDownload[1];
//	dl[0] = new WebDownload("http://media.example/foo.mp4", "/sdcard/foo.mp4");
//	WebDownloader d = (WebDownloader) new WebDownloader(this).execute(dl);			
public class WebDownloader extends AsyncTask<WebDownload, Integer, Long[]> {
	public interface Delegate {
		abstract void onPreExecute();
		abstract void onProgressUpdate(Integer... values);
		abstract void onPostExecute(Long[] result);
	}
	
	private Delegate mDelegate = null;
	
	public WebDownloader(Delegate delegate) {
		mDelegate = delegate;
	}

	// download a set of URLs
    protected Long[] doInBackground(WebDownload... dl) {
    	// Results line up with the inputs: dlnums[i] belongs to dl[i].
    	final int count = dl.length;
    	
        int bufferSize = 1024; // buffer for data
        byte data[] = new byte[bufferSize];
        
        Long[] dlnums = new Long[count];
        
        for (int i = 0; i < count; i++) {
        	long resumePoint = 0;
        	
        	File localfile = dl[i].getFile();
        	// An existing local file is treated as a partial download and resumed from its current
        	// length.
        	if(localfile.exists()) {
        		resumePoint = localfile.length();
        	}
        	
        	InputStream input = null;
        	OutputStream output = null;
        	try {        		
        		URL url = dl[i].getUrl();
        		
        		URLConnection conn = url.openConnection();
        		// Asks only for the missing tail, e.g. a 5000-byte local file sends "bytes=5000-".
        		if(resumePoint > 0) {
        			String byteRange = new StringBuilder("bytes=").append(resumePoint).append("-").toString();
        			conn.setRequestProperty("Range", byteRange);
        		}        		
        		conn.connect();
        		// A server that ignores the Range header sends the whole file, which then starts
        		// the file over.
        		if(resumePoint > 0 && conn instanceof HttpURLConnection
        				&& ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
        			resumePoint = 0;
        		}
        		
        		// With a range request the reported length is the remaining part, e.g. 5000 local
        		// + 3000 remaining = 8000. With an unknown length no progress is published.
        		long contentLength = conn.getContentLength();
        		long fileLength = resumePoint + contentLength; 
     
        		// download the file, reading from the connection that carries the Range header
        		input = new BufferedInputStream(conn.getInputStream());
        		// Appends when resuming, otherwise starts the file over.
        		output = new FileOutputStream(localfile, (resumePoint > 0));
     
        		long total = resumePoint;
        		int readCount;
        		// Progress is the share of the whole file, e.g. 6000 of 8000 bytes publishes 75.
        		while ((readCount = input.read(data)) != -1) {
        			total += readCount;
     
        			// publish the progress
        			if(contentLength > 0) publishProgress((int) (total * 100 / fileLength));

        			output.write(data, 0, readCount);
        			output.flush();
        		}
        		
        		// close streams
        		output.close();
        		input.close();        		
        		// On success the entry holds the total bytes in the local file, resumed part
        		// included.
        		dlnums[i] = total;
        	} catch (IOException e) {
        		// A failed entry is marked -1, its streams are closed, and the loop moves on to the
        		// next URL.
        		dlnums[i] = -1L;
        		try {
        			if(output != null) output.close();
        			if(input != null) input.close();
        		} catch (IOException closeError) {
        		}
        	}
        }
     
        return dlnums;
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
    		mDelegate.onProgressUpdate(progress);
    	}
    }
    
    @Override
    protected void onPostExecute(Long[] result) {
    	if(mDelegate != null) {
    		mDelegate.onPostExecute(result);
    	}
    }
}
