/*
 * Round-trips video objects through VideoObjectCodec in both URL style (1) and file style (0), and
 * checks that bad input is refused. It also checks the format codes derived from a file name and
 * its reported MIME type. The mime helper registers metadata with Robolectric's media retriever
 * shadow, so the codec sees the given type for that path.
 */
package com.samsung.samm.lib.video;

import static android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;

import com.samsung.samm.common.SObjectVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoObjectCodecTest {

    /**
     * Temp-data key that carries the object id; without it toBytes returns null, as
     * badInputIsRefused shows.
     */
    private static final String ID_KEY = "SAMM___LIBRARY___CONTENT___ID___KEY";

    private static SObjectVideo video(int style, String text) {
        SObjectVideo v = new SObjectVideo();
        v.setStyle(style);
        v.setRect(new RectF(10, 20, 110, 80));
        // Only one of path and URL is set, chosen by style.
        v.setVideoPath(style == 0 ? text : null);
        v.setVideoURL(style == 1 ? text : null);
        return v;
    }

    private static void mime(String path, String mime) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), METADATA_KEY_MIMETYPE, mime);
    }

    @Test
    public void urlAndVideoFileRoundTrip() {
        mime("/sdcard/Movies/clip.mp4", "video/mp4");
        for (SObjectVideo v : new SObjectVideo[] { video(1, "https://video.example/clip"), video(0, "/sdcard/Movies/clip.mp4") }) {
            v.putTempData(ID_KEY, 7);
            byte[] bytes = new VideoObjectCodec(null, v).toBytes(null, 0, 0);
            SObjectVideo back = new SObjectVideo();
            // readFrom must report consuming exactly the encoded length, and the id must survive
            // the trip.
            assertEquals(bytes.length, new VideoObjectCodec(null, back).readFrom(bytes, 0));
            assertEquals(v.getStyle(), back.getStyle());
            assertEquals(v.getVideoURL(), back.getVideoURL());
            assertEquals(v.getVideoPath(), back.getVideoPath());
            assertEquals(7, back.getTempIntData(ID_KEY, -1));
        }
    }

    @Test
    public void badInputIsRefused() {
        SObjectVideo v = video(1, "https://video.example/clip");
        // No id under ID_KEY yet, so encoding is refused.
        assertNull(new VideoObjectCodec(null, v).toBytes(null, 0, 0));
        v.putTempData(ID_KEY, 7);
        byte[] bytes = new VideoObjectCodec(null, v).toBytes(null, 0, 0);
        byte[] negative = bytes.clone();
        // The int right after the header is overwritten with -1 in a copy; readFrom must then
        // return -1.
        ByteCodec.writeInt(negative, SObjectCodec.HEADER_SIZE, -1);
        assertEquals(-1, new VideoObjectCodec(null, new SObjectVideo()).readFrom(negative, 0));
        // The short four bytes further on is set one above the URL's length; readFrom must then
        // return -1 as well.
        ByteCodec.writeShort(bytes, SObjectCodec.HEADER_SIZE + 4, v.getVideoURL().length() + 1);
        assertEquals(-1, new VideoObjectCodec(null, new SObjectVideo()).readFrom(bytes, 0));
    }

    @Test
    public void formatCodes() {
        String[] names = { "a.3gp", "b.MP4", "c.ts", "d.WebM", "e.mkv", "f.avi" };
        // Expected code per name; case does not matter (b.MP4, d.WebM), and an unlisted extension
        // gives 0.
        int[] codes = { 3, 4, 5, 6, 7, 0 };
        for (int i = 0; i < names.length; i++) {
            mime("/sdcard/" + names[i], "video/x");
            assertEquals(names[i], codes[i], VideoObjectCodec.getFormatCode("/sdcard/" + names[i]));
        }
        // An .mp4 reported as audio gets 0, so the MIME type counts as well as the extension.
        mime("/sdcard/song.mp4", "audio/mp4");
        assertEquals(0, VideoObjectCodec.getFormatCode("/sdcard/song.mp4"));
    }
}
