package org.norlenix.core.network;

import java.nio.ByteBuffer;

import org.norlenix.core.util.FastCrypt;

/**
 * The 4 bytes before each packet: the type's byte (186 plain, 182 compressed) and a 24-bit
 * big-endian length, scrambled under the header key.
 */
public class Header
{
    public static final int SIZE = 4;

    final byte[] data = new byte[SIZE];
    final int type;
    final int len;

    /**
     * len must fit in 24 bits; higher bits are dropped.
     */
    public Header(int type, int len, String key)
    {
        this.type = type;
        this.len = len;
        data[0] = (byte) type;
        data[1] = (byte) (len >> 16);
        data[2] = (byte) (len >> 8);
        data[3] = (byte) len;
        FastCrypt.EncryptBuf(data, key, 0, SIZE);
    }

    public static Header decodeHeader(ByteBuffer buffer, String key)
    {
        byte[] raw = new byte[SIZE];
        buffer.get(raw);
        FastCrypt.DecryptBuf(raw, key, 0, SIZE);
        // E.g. bytes 00 01 02 give a length of 258.
        int len = (raw[1] & 0xFF) << 16 | (raw[2] & 0xFF) << 8 | (raw[3] & 0xFF);
        return new Header(raw[0] & 0xFF, len, key);
    }
}
