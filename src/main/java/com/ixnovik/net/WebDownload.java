/*
 * Pairs a source URL with a local destination file; the constructor throws MalformedURLException
 * when the URL cannot be parsed.
 */
package com.ixnovik.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class WebDownload {
		
	protected final URL mUrl;
	protected final File mFile;
	
	public WebDownload(final String url, final String fileName) throws MalformedURLException {
		mUrl = new URL(url);
		mFile = new File(fileName);
	}
	
	public File getFile() { return mFile; }
	public URL getUrl() { return mUrl; }
}
