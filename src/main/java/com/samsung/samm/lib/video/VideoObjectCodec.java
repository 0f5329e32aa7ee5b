/*
 * Serializes and parses the body of a video object: a 4-byte size field, a 2-byte character count,
 * then one 2-byte value per character of either the local video path (style 0) or the video URL
 * (style 1). toBytes first validates the object through prepareVideo, which also stores the
 * content ID, then writes the shared header through the base codec and then the body. readFrom
 * reverses this and copies the header's content ID into the object's temp data so a later toBytes
 * can find it. getDataSize and getVideoPathLength drive both the buffer size and the consistency
 * checks in each direction.
 */
package com.samsung.samm.lib.video;

import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import com.samsung.samm.common.SObject;
import com.samsung.samm.common.SObjectVideo;

import java.io.IOException;

public class VideoObjectCodec extends SObjectCodec {

    /*
     * VideoObjectCodec
     * byte[2:length] video path char array
     */

    @Override
    protected void prepareEncode() {
        super.prepareEncode();
    }

    @Override
    public int getDataSize() {
        int size = 0;
        // data size (4) + path length (2) + two bytes per path char
        size += 6 + getVideoPathLength() * 2;
        // A 5-character path such as "a.mp4" gives 6 + 10 = 16 bytes; the size field written by
        // toBytes holds 12 because it excludes its own 4 bytes.
        return size;
    }

    @Override
    public int readFrom(byte[] in, int offset) {
        // Returns -1 on any failure, otherwise the total number of bytes consumed, header
        // included.
        if (in == null || offset < 0) {
            return -1;
        }
        if (this.sObject == null) {
            return -1;
        }
        int headerLength = readHeader(in, offset);
        if (headerLength < 0) {
            return -1;
        }
        offset += headerLength;

        int[] out = new int[1];
        SObjectVideo videoObject = (SObjectVideo) this.sObject;
        // style 0 is a local file, style 1 a URL
        if (videoObject.getStyle() == 0 || videoObject.getStyle() == 1) {
            // Stores the content ID under the same temp key toBytes reads, so a parsed style 0 or
            // 1 object can be encoded again.
            videoObject.putTempData("SAMM___LIBRARY___CONTENT___ID___KEY", this.contentId);
        }
        int startOfVideoObjectData = ByteCodec.readInt(in, offset, out);
        int videoObjectDataSize = out[0];

        // An empty body consumes only the header and the 4-byte size field.
        if (videoObjectDataSize == 0) {
            return startOfVideoObjectData - offset + headerLength;
        } else if (videoObjectDataSize < 0) {
            Log.e("SAMMLibraryCore", "SAMM Object Data is Invalid");
            return -1;
        }

        int endOfVideoObjectData = startOfVideoObjectData + videoObjectDataSize;

        int offsetVideoPath = ByteCodec.readShort(in, startOfVideoObjectData, out);
        int nVideoPathLength = out[0];
        if (nVideoPathLength > 0) {
            char videoPath[] = new char[nVideoPathLength];
            int cntVideoPathChar = 0;
            // Stopping at the body's end keeps a count larger than the stored characters from
            // reading past it; such a short read then fails at the next check.
            while (cntVideoPathChar < nVideoPathLength && offsetVideoPath < endOfVideoObjectData) {
                offsetVideoPath = ByteCodec.readShort(in, offsetVideoPath, out);
                videoPath[cntVideoPathChar++] = (char) out[0];
            }

            if (cntVideoPathChar < nVideoPathLength) {
                return -1;
            }
            if (videoObject.getStyle() == 0) {
                videoObject.setVideoPath(String.copyValueOf(videoPath));
            } else if (videoObject.getStyle() == 1) {
                videoObject.setVideoURL(String.copyValueOf(videoPath));
            }
        }

        // Cross-checks the bytes read against what getDataSize computes from the path just stored;
        // a 5-character path spans 4 + 2 + 10 = 16 bytes.
        if ((offsetVideoPath - offset) != getDataSize()) {
            return -1;
        }
        // Header plus size field plus body: header length H and a stored size of 12 give H + 16.
        return endOfVideoObjectData - offset + headerLength;
    }

    @Override
    public byte[] toBytes(int[] pfileIDList, int objectOffset, int fileOffset) {

        byte[] retVal = null;

        if (this.sObject == null) {
            return null;
        }

        SObjectVideo videoObject = (SObjectVideo) this.sObject;
        if (videoObject.getStyle() == 0 || videoObject.getStyle() == 1) {

            // A missing key yields -1, which aborts encoding before anything is allocated.
            int videoID = videoObject.getTempIntData("SAMM___LIBRARY___CONTENT___ID___KEY", -1);

            if (videoID < 0) {
                Log.e("SAMMLibraryCore", "Image ID < 0");
                return null;
            }

            // Validation runs first so the content ID it sets is already stored when prepareEncode
            // and writeHeader run.
            if (!prepareVideo(videoID)) {
                return null;
            }
        }

        prepareEncode();

        retVal = new byte[getEncodedSize()];

        int offset = 0;
        offset = writeHeader(retVal, offset, objectOffset, fileOffset);
        if (offset < 0) {
            return null;
        }
        // video object data size
        offset = ByteCodec.writeInt(retVal, offset, getDataSize() - 4);
        // video path char array size
        int fileSize = getVideoPathLength();
        offset = ByteCodec.writeShort(retVal, offset, fileSize);
        // video path char array
        if (fileSize > 0) {
            char pChars[] = getVideoPathChars();
            if (pChars == null) {
                return null;
            }

            for (int i = 0; i < fileSize; i++) {
                offset = ByteCodec.writeShort(retVal, offset, pChars[i]);
            }
        }

        // A mismatch between the bytes written and the size reserved at allocation returns null
        // rather than a partly filled buffer.
        if (offset != getEncodedSize()) {
            return null;
        }
        return retVal;
    }

    private int getVideoPathLength() {
        if (sObject == null) {
            return 0;
        }

        String videoPath = null;
        if (sObject.getStyle() == 0) {
            // For a local file, a positive temp content-size value makes the path count as empty,
            // so no path characters are written and readFrom expects none.
            if (((SObjectVideo) sObject).getTempIntData("SAMM___LIBRARY___CONTENT___SIZE___KEY", 0) <= 0) {
                videoPath = ((SObjectVideo) sObject).getVideoPath();
            }
        } else if (sObject.getStyle() == 1) {
            videoPath = ((SObjectVideo) sObject).getVideoURL();
        }

        return videoPath != null ? videoPath.length() : 0;
    }

    /**
     * toBytes only calls this when the length is positive, after it has checked sObject.
     */
    private char[] getVideoPathChars() {
        String videoPath = null;
        if (sObject.getStyle() == 0) {
            videoPath = ((SObjectVideo) sObject).getVideoPath();
        } else if (sObject.getStyle() == 1) {
            videoPath = ((SObjectVideo) sObject).getVideoURL();
        }
        return videoPath != null ? videoPath.toCharArray() : null;
    }

    public VideoObjectCodec() {
        init((SObjectCodec) null);
        this.type = 6;
    }

    public VideoObjectCodec(SObjectCodec baseCodec, SObject obj) {
        init(baseCodec);
        this.type = 6;
        this.sObject = obj;
    }

    /**
     * Succeeds only if the object has a rect that applyRect accepts and, for style 0, a path
     * getFormatCode recognizes or, for style 1, a non-null URL; other styles skip the source
     * check. Only on success is id stored as the content ID.
     */
    public boolean prepareVideo(int id) {

        SObjectVideo videoObject = (SObjectVideo) sObject;
        RectF videoRect = videoObject.getRect();
        if (videoRect == null) {
            Log.e("SAMMLibraryCore", "Video rect is null");
            return false;
        }

        if (applyRect(videoRect) == false) {
            return false;
        }

        if (videoObject.getStyle() == 0) {
            int formatCode = getFormatCode(videoObject.getVideoPath());
            if (formatCode == 0) {
                return false;
            }
        } else if (videoObject.getStyle() == 1) {
            String videoURL = videoObject.getVideoURL();
            if (videoURL == null) {
                return false;
            }
        }

        setContentId(id);
        return true;
    }

    /**
     * Returns 0 for an unreadable or unsupported file, otherwise 3 to 7 by extension; the match
     * ignores case, so "clip.MP4" gives 4. A path without a dot is compared whole, because
     * lastIndexOf yields -1.
     */
    public static int getFormatCode(String path) {
        int codecType = 0;
        if (!isValidVideoFile(path)) {
            Log.e("SAMMLibraryCore", "Invalid Video File");
            return codecType;
        }

        String s = path.substring(path.lastIndexOf(".") + 1);
        if (s.compareToIgnoreCase("3gp") == 0) {
            codecType = 3;
        } else if (s.compareToIgnoreCase("mp4") == 0) {
            codecType = 4;
        } else if (s.compareToIgnoreCase("ts") == 0) {
            codecType = 5;
        } else if (s.compareToIgnoreCase("webm") == 0) {
            codecType = 6;
        } else if (s.compareToIgnoreCase("mkv") == 0) {
            codecType = 7;
        } else {
            Log.e("SAMMLibraryCore", "Unsupported video file format");
        }
        return codecType;
    }

    public static boolean isValidVideoFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(filePath);
            // On API level 10 and below, any path the retriever accepts counts as valid without a
            // MIME check.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                return true;
            }
            String mimeType = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String video = "video/";
            int videoLen = video.length();
            // The MIME type must start with "video/" and have a subtype after it: "video/mp4"
            // passes, while "audio/mp4" or a bare "video/" does not.
            if (mimeType != null && mimeType.indexOf(video) == 0 && mimeType.length() > videoLen) {
                return true;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            // The retriever is released on every path, including when setDataSource throws.
            try {
                metaRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
