// Stand-in for the iSpeech web API (GET rest?apikey=..&action=convert|viseme&text=..&voice=..):
// speech by Debian's espeak-ng, MP3 by Debian's ffmpeg, visemes from espeak-ng's IPA phonemes.
package com.ixnovik.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Each request to /api/rest makes a WAV with espeak-ng, a voice starting "uk" using en-gb and one
 * ending "female" adding +f3; convert returns it as MP3, and viseme with output=xml returns timed
 * mouths. A missing or empty apikey, the key "null", or blank text gives 400 with the exception's
 * message. Visemes scan the IPA greedily in table order, skip unknown marks, merge equal
 * neighbours and split the WAV's length evenly: a 1000 ms WAV with mouths 1, 1, 15 gives 0–666 and
 * 666–1000.
 */
public class SpeechServer {
	private static String baseUrl = null;

	/** IPA (two letters before one) to the index of ISpeechClient.Viseme; other marks are skipped. */
	private static final String[][] VISEMES = {
			{"aɪ", "11"}, {"aʊ", "9"}, {"ɔɪ", "10"}, {"oʊ", "8"}, {"eɪ", "4"}, {"tʃ", "16"}, {"dʒ", "16"},
			{"æ", "1"}, {"ə", "1"}, {"ʌ", "1"}, {"ɐ", "1"}, {"ɑ", "2"}, {"a", "2"}, {"ɒ", "3"}, {"ɔ", "3"},
			{"e", "4"}, {"ɛ", "4"}, {"ʊ", "4"}, {"ɜ", "5"}, {"ɚ", "5"}, {"ɝ", "5"}, {"j", "6"}, {"i", "6"},
			{"ɪ", "6"}, {"ᵻ", "6"}, {"w", "7"}, {"u", "7"}, {"o", "8"}, {"h", "12"}, {"ɹ", "13"}, {"r", "13"},
			{"l", "14"}, {"s", "15"}, {"z", "15"}, {"ʃ", "16"}, {"ʒ", "16"}, {"θ", "17"}, {"ð", "17"},
			{"f", "18"}, {"v", "18"}, {"d", "19"}, {"t", "19"}, {"n", "19"}, {"ɾ", "19"}, {"k", "20"},
			{"g", "20"}, {"ɡ", "20"}, {"ŋ", "20"}, {"p", "21"}, {"m", "21"}, {"b", "21"}};

	/** Starts the server once, on loopback with an ephemeral port; returns the API's base URL. */
	public static synchronized String start() {
		if (baseUrl == null) {
			HttpServer server;
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server.createContext("/api/rest", SpeechServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "SpeechServer");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			baseUrl = "http://localhost:" + server.getAddress().getPort() + "/api/";
		}
		return baseUrl;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String key = query.get("apikey"), text = query.get("text"), action = query.get("action");
		byte[] body;
		String type;
		int status = 200;
		try {
			if (key == null || key.isEmpty() || key.equals("null") || text == null || text.trim().isEmpty())
				throw new IllegalArgumentException("apikey and text are required");
			String voice = query.getOrDefault("voice", "");
			byte[] wav = speak(text, voice);
			if ("convert".equals(action)) {
				body = run(wav, ".wav", ".mp3", "ffmpeg", "-v", "error", "-y", "-i", "IN", "OUT");
				type = "audio/mpeg";
			} else if ("viseme".equals(action) && "xml".equals(query.get("output"))) {
				body = visemes(phonemes(text, voice), wav).getBytes(StandardCharsets.UTF_8);
				type = "text/xml";
			} else
				throw new IllegalArgumentException("unsupported action");
		} catch (Exception e) {
			status = 400;
			type = "text/plain";
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String espeakVoice(String voice) {
		return (voice.startsWith("uk") ? "en-gb" : "en-us") + (voice.endsWith("female") ? "+f3" : "");
	}

	private static byte[] speak(String text, String voice) throws IOException, InterruptedException {
		return run(text.getBytes(StandardCharsets.UTF_8), ".txt", ".wav", "espeak-ng", "-v", espeakVoice(voice), "-w", "OUT", "-f", "IN");
	}

	private static String phonemes(String text, String voice) throws IOException, InterruptedException {
		return new String(run(text.getBytes(StandardCharsets.UTF_8), ".txt", null, "espeak-ng", "-q", "--ipa", "-v", espeakVoice(voice), "-f", "IN"), StandardCharsets.UTF_8);
	}

	/** Spreads the phonemes' visemes evenly over the WAV's length, merging repeats. */
	private static String visemes(String ipa, byte[] wav) {
		long ms = (wav.length - 44) * 1000L / Math.max(1, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28));
		List<Integer> mouths = new ArrayList<>();
		for (int i = 0; i < ipa.length(); ) {
			int step = 1;
			for (String[] v : VISEMES)
				if (ipa.startsWith(v[0], i)) {
					mouths.add(Integer.parseInt(v[1]));
					step = v[0].length();
					break;
				}
			i += step;
		}
		StringBuilder xml = new StringBuilder("<visemes>");
		for (int i = 0, n = mouths.size(); i < n; ) {
			int j = i;
			while (j < n && mouths.get(j).equals(mouths.get(i)))
				j++;
			long start = ms * i / n, end = ms * j / n;
			xml.append("<viseme><start>").append(start).append("</start><length>").append(end - start)
					.append("</length><mouth>").append(mouths.get(i)).append("</mouth></viseme>");
			i = j;
		}
		return xml.append("</visemes>").toString();
	}

	/** Runs a tool with IN/OUT as temporary files; the result is OUT, or stdout when out is null. */
	private static byte[] run(byte[] input, String in, String out, String... command) throws IOException, InterruptedException {
		File dir = Files.createTempDirectory("speech").toFile();
		File inFile = new File(dir, "in" + in), outFile = new File(dir, "out" + (out == null ? ".txt" : out));
		try {
			Files.write(inFile.toPath(), input);
			List<String> args = new ArrayList<>();
			for (String arg : command)
				args.add(arg.equals("IN") ? inFile.getPath() : arg.equals("OUT") ? outFile.getPath() : arg);
			ProcessBuilder pb = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD)
					.redirectOutput(out == null ? ProcessBuilder.Redirect.to(outFile) : ProcessBuilder.Redirect.DISCARD);
			if (pb.start().waitFor() != 0)
				throw new IOException(command[0] + " failed");
			return Files.readAllBytes(outFile.toPath());
		} finally {
			inFile.delete();
			outFile.delete();
			dir.delete();
		}
	}
}
