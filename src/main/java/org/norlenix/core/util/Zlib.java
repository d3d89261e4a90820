/*
 * Compresses and decompresses whole byte arrays in the zlib format with Deflater and Inflater, and
 * turns corrupt or cut-short input into the naga protocol error.
 */
package org.norlenix.core.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import naga.exception.ProtocolViolationException;

public class Zlib {

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[4096];
        // Each deflate call fills at most 4096 bytes, so the loop drains output until the stream
        // is finished.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws ProtocolViolationException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output while more input or a dictionary is wanted means the data ended early,
                // and throwing keeps the loop from spinning forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("truncated data");
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException ex) {
            throw new ProtocolViolationException("Zlib: " + ex.getMessage());
        } finally {
            // end frees the native memory on both success and failure.
            inflater.end();
        }
        return out.toByteArray();
    }
}
