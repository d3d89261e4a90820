/*
 * Tests for Log's output format, level switches, output file changes and size-based rotation. Each
 * test first points Status home at its own temporary folder and then reads back what Log wrote
 * there.
 */
package org.norlenix.core.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.norlenix.core.model.Status;

public class LogTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp()
    {
        Status.getInstance().home = folder.getRoot().getPath() + File.separator;
    }

    private String read(String name) throws Exception
    {
        return Files.readString(new File(folder.getRoot(), name).toPath());
    }

    @Test
    public void linesLandInAFileUnderHome() throws Exception
    {
        Log.setupLogger();
        // The expected text shows arguments are applied format-style, so %d with 1 becomes "1".
        Log.info("an info line %d", 1);
        Log.error("an error line");
        String text = read("Norlenix.log");
        assertTrue(text.contains("[INFO] - an info line 1"));
        assertTrue(text.contains("[ERROR] - an error line"));
    }

    @Test
    public void levels() throws Exception
    {
        Log.setupLogger("levels.log");
        Log.nodebug();
        Log.debug("hidden debug");
        Log.warn("shown warning");
        // disable suppresses even errors, and the later debug line appearing shows enable also
        // lifts the nodebug setting.
        Log.disable();
        Log.error("hidden error");
        Log.enable();
        Log.debug("shown debug");
        String text = read("levels.log");
        assertFalse(text.contains("hidden"));
        assertTrue(text.contains("shown warning"));
        assertTrue(text.contains("shown debug"));
    }

    @Test
    public void newFileNameIsUnderHome() throws Exception
    {
        Log.setupLogger("first.log");
        // After the switch, lines go only to second.log under home, and first.log stays free of
        // them.
        Log.SetMainFilename("second.log");
        Log.info("in the second file");
        assertTrue(read("second.log").contains("in the second file"));
        assertFalse(read("first.log").contains("in the second file"));
    }

    @Test
    public void fileRotatesPast5MB() throws Exception
    {
        Log.setupLogger("big.log");
        // Writing first makes big.log exist so it can be padded.
        Log.info("before rotation");
        try (RandomAccessFile file = new RandomAccessFile(new File(folder.getRoot(), "big.log"), "rw"))
        {
            // Padding to one byte past the limit makes the next write rotate. The old content
            // moves to big.old.log, and big.log starts over holding only the new line.
            file.setLength(MyLog.MAX_LOG_FILE_SIZE + 1);
        }
        Log.info("after rotation");
        assertTrue(read("big.log").contains("after rotation"));
        assertFalse(read("big.log").contains("before rotation"));
        assertTrue(new File(folder.getRoot(), "big.old.log").length() > MyLog.MAX_LOG_FILE_SIZE);
    }
}
