// Stand-in for the SAMM SDK's ByteCodec: little-endian int and unsigned short fields in a byte
// array. Each call returns the offset after the field; reads put the value in out[0].
package com.samsung.samm.lib.video;

public class ByteCodec {

    public static int writeInt(byte[] out, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            out[offset + i] = (byte) (value >>> (8 * i));
        }
        return offset + 4;
    }

    public static int writeShort(byte[] out, int offset, int value) {
        out[offset] = (byte) value;
        out[offset + 1] = (byte) (value >>> 8);
        return offset + 2;
    }

    public static int readInt(byte[] in, int offset, int[] out) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (in[offset + i] & 0xff) << (8 * i);
        }
        out[0] = value;
        return offset + 4;
    }

    public static int readShort(byte[] in, int offset, int[] out) {
        out[0] = (in[offset] & 0xff) | (in[offset + 1] & 0xff) << 8;
        return offset + 2;
    }
}
