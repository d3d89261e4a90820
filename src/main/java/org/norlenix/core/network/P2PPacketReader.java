package org.norlenix.core.network;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;

import org.norlenix.core.util.Zlib;

/**
 * This class is used to create a decrypted byte array from an encrypted
 * byteBuffer
 * 
 */
public class P2PPacketReader implements PacketReader
{
    Cipher cipher;
    String headerKey;

    P2PPacketReader(final Cipher cipher, final String hkey) {
        super();
        this.cipher = cipher;
        this.headerKey = hkey;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public byte[] nextPacket(ByteBuffer byteBuffer)
		throws ProtocolViolationException
    {
	// Fewer bytes than one header means the frame is incomplete, and null asks for more input.
	if (byteBuffer.remaining() < Header.SIZE)
	    return null;
	// Marks the header start so the reset below can rewind when the body has not fully arrived.
	byteBuffer.mark();

	// read and decode the header
	final Header header = Header.decodeHeader(byteBuffer, headerKey);

	final int length = header.len;
	if (byteBuffer.remaining() >= length) {
	    // We have the whole packet in the byteBuffer
	    final byte[] packet = new byte[length];
	    byteBuffer.get(packet);

	    // update continues the cipher's running state, so packets must be decrypted in arrival
	    // order.
	    final byte[] decrypted = new byte[this.cipher
		    .getOutputSize(length)];
	    try {
		this.cipher.update(packet, 0, length, decrypted, 0);

	    }
	    catch (final ShortBufferException e) {
		throw new ProtocolViolationException("Short buffer");
	    }
	    // type 186 packets are not compressed
	    if (header.type == 186)
		return decrypted;
	    return Zlib.decompress(decrypted);
	}
	byteBuffer.reset();
	return null;
    }
}
