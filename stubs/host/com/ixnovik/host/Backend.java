/*
 * Stand-in for the project's web backend (the API that VideoDelegate uploads movies to): an HTTPS
 * server on loopback with a certificate made at its start (keytool) that this JVM trusts.
 * POST /api/1/project_resource/ stores the multipart "resource" part; POST /api/1/gami/ stores a
 * project whose manifest's "video" names a stored resource.
 */
package com.ixnovik.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generated key is both the server's key and the trust material of the SSL context made
 * HttpsURLConnection's default. The Nth upload answers resource_uri /api/1/project_resource/N/, a
 * path without the base; a project is accepted only when its video is base plus such a path for a
 * stored N, and the Kth accepted project is kept under /g/K.
 */
public class Backend {
	private static final String RESOURCES = "/api/1/project_resource/";
	private static final List<byte[]> resources = new CopyOnWriteArrayList<byte[]>();
	/** Stored projects: view path ("/g/N") -> the bytes of the project's video. */
	public static final Map<String, byte[]> PROJECTS = new ConcurrentHashMap<String, byte[]>();
	private static String base;

	/** Starts the server once; returns its base URL, https://localhost:PORT. */
	public static synchronized String start() {
		if (base == null) {
			try {
				base = serve();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return base;
	}

	private static String serve() throws Exception {
		char[] pass = "backend".toCharArray();
		File store = File.createTempFile("backend", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "backend", "-keypass", "backend").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(RESOURCES, Backend::resource);
		server.createContext("/api/1/gami/", Backend::project);
		server.start();
		return "https://localhost:" + server.getAddress().getPort();
	}

	private static void resource(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int at = type.indexOf("boundary=");
		if ("POST".equals(ex.getRequestMethod()) && at >= 0) {
			for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
				int head = part.indexOf("\r\n\r\n");
				if (head > 0 && part.substring(0, head).contains("name=\"resource\"") && part.endsWith("\r\n")) {
					resources.add(part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
					answer(ex, 201, "{\"resource_uri\": \"" + RESOURCES + resources.size() + "/\"}");
					return;
				}
			}
		}
		answer(ex, 400, "{\"error\": \"no resource\"}");
	}

	private static void project(HttpExchange ex) throws IOException {
		int id = 0;
		try {
			// The manifest comes as an object or as a string holding one.
			Object m = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("manifest");
			String video = (m instanceof JSONObject ? (JSONObject) m : new JSONObject(m.toString())).getString("video");
			if (video.matches(Pattern.quote(base + RESOURCES) + "\\d+/"))
				id = Integer.parseInt(video.substring(base.length() + RESOURCES.length(), video.length() - 1));
		} catch (JSONException e) {
		}
		if (!"POST".equals(ex.getRequestMethod()) || id < 1 || id > resources.size()) {
			answer(ex, 400, "{\"error\": \"no video\"}");
			return;
		}
		String view = "/g/" + (PROJECTS.size() + 1);
		PROJECTS.put(view, resources.get(id - 1));
		answer(ex, 201, "{\"view_uri\": \"" + view + "\"}");
	}

	private static void answer(HttpExchange ex, int code, String json) throws IOException {
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
