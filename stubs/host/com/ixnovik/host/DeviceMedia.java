// Stand-in for the device's media decoders: Robolectric's MediaPlayer learns each file's duration,
// its media retriever the mime type of a described file.
package com.ixnovik.host;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Durations come from the bytes behind each source: a RIFF/WAVE file lasts (length − 44) × 1000 /
 * byte rate ms, so 88,244 bytes at 44,100 bytes per second give 2,000 ms; other data goes through
 * ffprobe, and unreadable data or a failed probe gives 1,000 ms. Descriptor sources are keyed as
 * descriptor@offset and read from that offset.
 */
public class DeviceMedia {
	private static final int DEFAULT_MS = 1000;

	/**
	 * Files given by path or descriptor play for their real length (WAV header, else ffprobe); the
	 * microphone hears silence at real-time pace (16-bit mono, 22050 Hz).
	 */
	public static void install() {
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = fd + "@" + offset;
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(durationMs(read(fd, offset)), 0));
			return key;
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs(read(source)), 0));
		Microphone.play(new byte[0], 2 * 22050);
	}

	/**
	 * The retriever gives the file's mime type, video/FORMAT (ffprobe's first name for the format),
	 * when ffprobe finds a timed video stream in it; none for other files, such as an image.
	 */
	public static void describe(String path) {
		try {
			String out = ffprobe(new File(path), "-select_streams", "v", "-show_entries", "stream=codec_type:format=format_name,duration");
			String[] lines = out == null ? new String[0] : out.split("\n");
			if (lines.length > 1 && !lines[lines.length - 1].endsWith("N/A"))
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
						"video/" + lines[lines.length - 1].replaceAll("^\"?([^,\"]*).*", "$1"));
		} catch (IOException | InterruptedException e) {
			// no decoder: the retriever knows nothing of the file
		}
	}

	private static byte[] read(FileDescriptor fd, long offset) {
		try {
			// The descriptor stays open: it belongs to the caller's stream.
			FileChannel channel = new FileInputStream(fd).getChannel();
			ByteBuffer data = ByteBuffer.allocate((int) Math.max(0, channel.size() - offset));
			while (data.hasRemaining() && channel.read(data, offset + data.position()) > 0)
				;
			return data.array();
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] read(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			File file = new File(((String) field.get(source)).replaceFirst("^file://", ""));
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static int durationMs(byte[] data) {
		if (data == null || data.length < 44)
			return DEFAULT_MS;
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157 && b.getInt(28) > 0) // RIFF, WAVE
			return (int) ((data.length - 44) * 1000L / b.getInt(28));
		File temp = null;
		try {
			temp = File.createTempFile("media", null);
			Files.write(temp.toPath(), data);
			String out = ffprobe(temp, "-show_entries", "format=duration");
			return out != null ? (int) (Double.parseDouble(out) * 1000) : DEFAULT_MS;
		} catch (Exception e) {
			return DEFAULT_MS;
		} finally {
			if (temp != null)
				temp.delete();
		}
	}

	/** What ffprobe prints (csv, no section names) of the entries it is asked for, or null if it fails. */
	private static String ffprobe(File file, String... entries) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
		command.addAll(Arrays.asList(entries));
		command.addAll(Arrays.asList("-of", "csv=p=0", file.getPath()));
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		return p.waitFor() == 0 ? out : null;
	}
}
