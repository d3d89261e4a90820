/*
 * Encrypts each outgoing buffer and prepends a header, built with the shared header key, that
 * records the packet type and encrypted length. Each input buffer yields a new buffer holding
 * header then ciphertext, ready to send.
 */
package org.norlenix.core.network;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

import naga.PacketWriter;

import org.norlenix.core.util.Zlib;

public class P2PPacketWriter implements PacketWriter
{
    private Cipher m_cipher;
    private final String headerKey;
    Boolean FCompress = true;

    

    P2PPacketWriter(final Cipher cipher, final String hkey) {
        super();
        this.m_cipher = cipher;
        this.headerKey = hkey;
    }

    void setCipher(Cipher cipher) {
        m_cipher = cipher;
    }
    public void setCompression(Boolean blnValue) {
        this.FCompress = blnValue;
    }
    public ByteBuffer[] write(ByteBuffer[] byteBuffer)
    {
        ByteBuffer[] result;
        ByteBuffer[] compressed;

        result = new ByteBuffer[byteBuffer.length];
        compressed = new ByteBuffer[byteBuffer.length];

	try {
            for (int i = 0; i < byteBuffer.length; i++)
        {
            // packets are currently always sent uncompressed
            Boolean blnSmall = true;
            
            if (blnSmall){
                compressed[i] = byteBuffer[i];
            }else{
                compressed[i] = ByteBuffer.wrap(Zlib.compress(byteBuffer[i].array()));
            }           

            // The size is taken before update so the buffer fits the whole ciphertext; the header
            // records this size, not the plaintext length.
            final int nSize  = m_cipher.getOutputSize(compressed[i].remaining());

            // How big to make the result byteBuffer -- room for stuff & header
            result[i] = ByteBuffer.allocate(nSize + Header.SIZE);
            
            // Type 186 marks an uncompressed body, which the reader returns without decompressing.
            Header header = new Header(blnSmall.booleanValue() ? 186 : 182, nSize ,headerKey);

            // Start the new byteBuffer with the header
            result[i].put(header.data);
            m_cipher.update(compressed[i],result[i]);
            assert (compressed[i].remaining() == 0);
            // Flip makes the written header and ciphertext readable from position zero.
            result[i].flip();
        }
        return result;
    } catch (Exception e) {
         throw new RuntimeException(e);
    }

    }

        

       
}
