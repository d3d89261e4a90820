/*
 * Both ends build the same cipher from the shared key, so one side's writer and the other side's
 * reader stay in step as long as every packet is read in the order it was written.
 */
package org.norlenix.core.network;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import naga.NIOSocket;

/**
 * One peer's connection, on either side: packets are framed by P2PPacketWriter and
 * P2PPacketReader and encrypted with AES/CTR under a key made from the shared key.
 */
public class P2PConnection
{
    final NIOSocket socket;
    String peerId;

    public P2PConnection(NIOSocket socket, String key)
    {
        this.socket = socket;
        socket.setPacketReader(new P2PPacketReader(cipher(Cipher.DECRYPT_MODE, key), key));
        socket.setPacketWriter(new P2PPacketWriter(cipher(Cipher.ENCRYPT_MODE, key), key));
    }

    /**
     * SHA-256 of the key gives 32 bytes: the first 16 are the AES-128 key and the last 16 the
     * initial counter, so every fresh cipher for a given key starts at the same point of the
     * keystream.
     */
    static Cipher cipher(int mode, String key)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void send(String data)
    {
        send(data.getBytes(StandardCharsets.UTF_8));
    }

    public void send(byte[] data)
    {
        // The bytes go out through the P2PPacketWriter set in the constructor.
        socket.write(data);
    }
}
