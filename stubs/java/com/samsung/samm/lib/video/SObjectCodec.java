// Stand-in for the SAMM SDK's SObjectCodec, the base of the object codecs. The header it writes
// and reads is: type, object style, content id (ints) and the rect (four floats), little-endian.
package com.samsung.samm.lib.video;

import android.graphics.RectF;

import com.samsung.samm.common.SObject;

public abstract class SObjectCodec {

    static final int HEADER_SIZE = 3 * 4 + 4 * 4;

    protected SObject sObject;
    protected int contentId;
    protected int type;
    private RectF rect;

    public abstract int readFrom(byte[] in, int offset);

    public abstract byte[] toBytes(int[] fileIdList, int objectOffset, int fileOffset);

    public abstract int getDataSize();

    protected void prepareEncode() {
        // nothing shared to prepare
    }

    /** Copies the object, content id and rect of a base codec; null gives an empty codec. */
    protected void init(SObjectCodec base) {
        sObject = base != null ? base.sObject : null;
        contentId = base != null ? base.contentId : -1;
        rect = base != null && base.rect != null ? new RectF(base.rect) : null;
    }

    public int getEncodedSize() {
        return HEADER_SIZE + getDataSize();
    }

    public void setContentId(int id) {
        contentId = id;
    }

    protected boolean applyRect(RectF r) {
        if (r == null || r.isEmpty()) {
            return false;
        }
        rect = new RectF(r);
        return true;
    }

    /** Returns the offset after the header, or -1 with no rect applied or no room. */
    protected int writeHeader(byte[] out, int offset, int objectOffset, int fileOffset) {
        if (out == null || offset < 0 || out.length - offset < HEADER_SIZE || rect == null || sObject == null) {
            return -1;
        }
        offset = ByteCodec.writeInt(out, offset, type);
        offset = ByteCodec.writeInt(out, offset, sObject.getStyle());
        offset = ByteCodec.writeInt(out, offset, contentId);
        float[] edges = { rect.left, rect.top, rect.right, rect.bottom };
        for (float edge : edges) {
            offset = ByteCodec.writeInt(out, offset, Float.floatToIntBits(edge));
        }
        return offset;
    }

    /** Sets the object's style and rect and this codec's content id; -1 on bad input. */
    protected int readHeader(byte[] in, int offset) {
        if (in == null || offset < 0 || in.length - offset < HEADER_SIZE || sObject == null) {
            return -1;
        }
        int[] out = new int[1];
        int pos = ByteCodec.readInt(in, offset, out);
        if (out[0] != type) {
            return -1;
        }
        pos = ByteCodec.readInt(in, pos, out);
        int style = out[0];
        pos = ByteCodec.readInt(in, pos, out);
        int id = out[0];
        float[] edges = new float[4];
        for (int i = 0; i < 4; i++) {
            pos = ByteCodec.readInt(in, pos, out);
            edges[i] = Float.intBitsToFloat(out[0]);
        }
        if (!applyRect(new RectF(edges[0], edges[1], edges[2], edges[3]))) {
            return -1;
        }
        sObject.setStyle(style);
        sObject.setRect(new RectF(rect));
        contentId = id;
        return HEADER_SIZE;
    }
}
