/*
 * Holds one shared pair of values, hwid1 and Serial, and save writes them as two name=value lines
 * to FriendsList.dat under Status home, which must end with a separator.
 */
package org.norlenix.core.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.norlenix.core.util.Log;

public class FriendsList {

    private static final FriendsList instance = new FriendsList();

    public String hwid1 = "";
    public int Serial;

    public static FriendsList getInstance() {
        return instance;
    }

    public void save() {
        try {
            Files.writeString(Paths.get(Status.getInstance().home + "FriendsList.dat"),
                    "hwid1=" + hwid1 + "\nSerial=" + Serial + "\n");
        } catch (IOException ex) {
            // A write failure is only logged, so the caller is never told.
            Log.error(ex);
        }
    }
}
