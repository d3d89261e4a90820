package org.norlenix.core.util;

public class StringParser {

    /** the line break that follows the header line of a text packet */
    public static final String CH_LINE = "\n";
    /** the separator between the tokens of a header line */
    public static final String CH_SEP = " ";

    /** the header line of a text packet: protocol, version and clientId */
    public static String Tokens(int protocol, int version, int clientId, boolean endLine) {
        // E.g. protocol 7, version 1 and clientId 2 give "7 1 2", plus "\n" when endLine is set.
        String line = protocol + CH_SEP + version + CH_SEP + clientId;
        return endLine ? line + CH_LINE : line;
    }
}
