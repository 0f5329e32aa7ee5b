/*
 * Runs WebDownloader against a loopback HTTP server and checks three downloads at once. It resumes
 * a partly written file with a Range request. It records -1 for a path the server does not serve.
 * When the server answers 200 instead of 206, it ends with exactly the server's bytes. Files sit
 * in the cache of a launched host. The delegate collects progress values and the result array.
 * Host.settle() waits for the background work before the assertions run.
 */
package com.ixnovik.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnovik.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WebDownloaderTest {
	@Test
	public void resumesAPartialFileAndMarksAFailedEntry() throws Exception {
		File cache = Host.launch("googleplay", "production").getCacheDir();
		byte[] content = new byte[5000];
		new Random(1).nextBytes(content);
		List<String> ranges = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/file", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			// A header of "bytes=2000-" loses every non-digit, leaving 2000 as the offset; with no
			// header the body starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// 206 marks a partial body, whose length is what remains: 3000 bytes after a 2000-byte
			// partial file.
			ex.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(content, from, content.length - from);
			}
		});
		server.createContext("/whole", ex -> {
			ex.sendResponseHeaders(200, content.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(content);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		File partial = new File(cache, "partial.bin");
		// The first 2000 bytes are already on disk, so the downloader should ask only for the
		// rest.
		Files.write(partial.toPath(), Arrays.copyOf(content, 2000));
		File rangeIgnored = new File(cache, "whole.bin");
		// Same partial start, but /whole always answers 200 with the full body, so the file must
		// be replaced rather than appended to; appending would leave 7000 bytes.
		Files.write(rangeIgnored.toPath(), Arrays.copyOf(content, 2000));
		final List<Integer> progress = new ArrayList<Integer>();
		// A one-element array lets the anonymous delegate hand its result out.
		final Long[][] result = new Long[1][];

		new WebDownloader(new WebDownloader.Delegate() {
			public void onPreExecute() {
			}

			public void onProgressUpdate(Integer... values) {
				progress.addAll(Arrays.asList(values));
			}

			public void onPostExecute(Long[] r) {
				result[0] = r;
			}
		}).execute(new WebDownload(base + "/file", partial.getPath()),
				new WebDownload(base + "/missing", partial.getPath() + ".none"),
				new WebDownload(base + "/whole", rangeIgnored.getPath()));
		// The download runs off the main thread; settle waits for it and its posted callbacks
		// before the server is stopped.
		Host.settle();
		server.stop(0);

		// One entry per download in order: 5000 for both finished files and -1 for /missing.
		assertArrayEquals(new Long[] { 5000L, -1L, 5000L }, result[0]);
		// Only one request reached /file, and it carried the resume offset.
		assertEquals(Arrays.asList("bytes=2000-"), ranges);
		assertArrayEquals(content, Files.readAllBytes(partial.toPath()));
		assertArrayEquals(content, Files.readAllBytes(rangeIgnored.toPath()));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		// The first progress value already counts the 2000 bytes on disk (40 of 5000), so it is
		// above 40.
		assertTrue(progress.get(0) > 40);
	}
}
