package org.norlenix.core.model;

public class Status {

    /**
     * The single shared instance; file paths are made by appending a file name to home.
     */
    private static final Status instance = new Status();

    /** the folder of the program's files, ending in a separator; a program sets it */
    public String home = "";

    public static Status getInstance() {
        return instance;
    }
}
