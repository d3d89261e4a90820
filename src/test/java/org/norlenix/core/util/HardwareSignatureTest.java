/*
 * Checks that HardwareSignature.hwid1() returns a non-empty value and stores it in
 * FriendsList.hwid1. The list is written to FriendsList.dat under the home folder only when Serial
 * is above one. A MAC address search is also expected to return something.
 */
package org.norlenix.core.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.norlenix.core.model.FriendsList;
import org.norlenix.core.model.Status;

public class HardwareSignatureTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hwid1IsKeptAndSavedOnlyWhenSerialIsAboveOne() throws Exception
    {
        // The trailing separator makes home plus a file name land directly in the temporary
        // folder, where the test looks for FriendsList.dat.
        Status.getInstance().home = folder.getRoot().getPath() + File.separator;
        Log.setupLogger("hardware.log");
        File saved = new File(folder.getRoot(), "FriendsList.dat");
        FriendsList friends = FriendsList.getInstance();

        friends.hwid1 = "";
        friends.Serial = 1;
        String hwid = HardwareSignature.hwid1();
        assertFalse(hwid.isEmpty());
        assertEquals(hwid, friends.hwid1);
        assertFalse(saved.exists());

        // Clearing hwid1 again means the equality check shows the same value is produced anew, not
        // just read back from the field.
        friends.hwid1 = "";
        friends.Serial = 2;
        assertEquals(hwid, HardwareSignature.hwid1());
        assertTrue(Files.readString(saved.toPath()).contains("hwid1=" + hwid));

        assertFalse(HardwareSignature.searchForMac().isEmpty());
    }
}
