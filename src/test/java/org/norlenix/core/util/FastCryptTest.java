/*
 * Checks FastCrypt's round trips over arrays, in-place buffer ranges, strings, files and streams,
 * along with its key and hash helpers. The temp folder holds both the log and the written files,
 * and JUnit deletes it after the class runs.
 */
package org.norlenix.core.util;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.norlenix.core.model.Status;

public class FastCryptTest
{
    private static final String KEY = "a shared key";
    private static final byte[] DATA = "some data to hide".getBytes();

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void setUp()
    {
        // Status home ends with a separator, so the log file lands inside the folder.
        Status.getInstance().home = folder.getRoot().getPath() + File.separator;
        Log.setupLogger("fastcrypt.log");
    }

    @Test
    public void arraysRoundTripAndEncrypt1KeepsTheFirstByte()
    {
        byte[] enc = FastCrypt.Encrypt(DATA, KEY, DATA.length);
        assertFalse(Arrays.equals(DATA, enc));
        assertArrayEquals(DATA, FastCrypt.Decrypt(enc, KEY, enc.length));

        byte[] enc1 = FastCrypt.Encrypt1(DATA, KEY, DATA.length);
        // Encrypt1 leaves the first byte as it was but still changes the rest.
        assertEquals(DATA[0], enc1[0]);
        assertFalse(Arrays.equals(DATA, enc1));
        assertArrayEquals(DATA, FastCrypt.Decrypt1(enc1, KEY, enc1.length));
    }

    @Test
    public void bufferInPlaceFromAnOffset()
    {
        byte[] buffer = DATA.clone();
        // Offset 5 with length 4 must touch only bytes 5 to 8, and the two checks below confirm
        // that the bytes on either side are unchanged.
        FastCrypt.EncryptBuf(buffer, KEY, 5, 4);
        assertArrayEquals(Arrays.copyOfRange(DATA, 0, 5), Arrays.copyOfRange(buffer, 0, 5));
        assertArrayEquals(Arrays.copyOfRange(DATA, 9, DATA.length), Arrays.copyOfRange(buffer, 9, DATA.length));
        assertFalse(Arrays.equals(DATA, buffer));
        FastCrypt.DecryptBuf(buffer, KEY, 5, 4);
        assertArrayEquals(DATA, buffer);
    }

    @Test
    public void stringsToBase64AndBack()
    {
        String enc = FastCrypt.Encrypt("hello world", KEY);
        assertNotEquals("hello world", enc);
        assertEquals("hello world", FastCrypt.Decrypt(enc, KEY));
        // Input that cannot be decoded gives an empty string rather than an exception.
        assertEquals("", FastCrypt.Decrypt("not base64 !!", KEY));
    }

    @Test
    public void filesByNameAndByStream() throws Exception
    {
        String name = folder.newFile().getPath();
        FastCrypt.EncryptStringToFile("a line of text", name, KEY);
        assertEquals("a line of text", FastCrypt.DecryptFileToString(name, KEY));
        FastCrypt.EncryptBufToFile(DATA, name, KEY);
        assertArrayEquals(DATA, FastCrypt.DecryptFileToBuf(name, KEY));

        File file = folder.newFile();
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
        {
            // Two encrypted pieces share one stream. Reading back 4 bytes, the length of "text",
            // yields just the first piece.
            FastCrypt.EncryptStringToFile("text", out, KEY);
            FastCrypt.EncryptBufToFile(DATA, out, KEY);
        }
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            assertArrayEquals("text".getBytes(), FastCrypt.DecryptFileToBuf(in, 4, KEY));
        }

        String missing = folder.getRoot().getPath() + File.separator + "missing";
        // A missing file gives an empty string when read as a string, but null when read as a
        // buffer.
        assertEquals("", FastCrypt.DecryptFileToString(missing, KEY));
        assertNull(FastCrypt.DecryptFileToBuf(missing, KEY));
    }

    @Test
    public void keysAndHashes()
    {
        // generateKey gives a different key on each call.
        assertNotEquals(FastCrypt.generateKey(), FastCrypt.generateKey());

        String hash = FastCrypt.calcHashValue("user", "pass", "uid");
        // The hash is 24 characters long, stable for equal inputs, and changed by a different
        // password.
        assertEquals(24, hash.length());
        assertEquals(hash, FastCrypt.calcHashValue("user", "pass", "uid"));
        assertNotEquals(hash, FastCrypt.calcHashValue("user", "other", "uid"));

        assertEquals(FastCrypt.HashStr("value"), FastCrypt.HashStr("value"));
        assertNotEquals(FastCrypt.HashStr("value"), FastCrypt.HashStr("other"));
        // HashStr and HashStrOld give different results for the same input, while each stays
        // stable across calls.
        assertNotEquals(FastCrypt.HashStr("value"), FastCrypt.HashStrOld("value"));
        assertEquals(FastCrypt.HashStrOld("value"), FastCrypt.HashStrOld("value"));
    }
}
