/*
 * Builds avatar image markup and URLs from the MD5 hex hash of a lowercased email address, and
 * fetches a hash's public profile JSON.
 */
package org.norlenix.core.util;

import org.norlenix.core.others.MD5Util;

public class Gravatar {    

    public static String Image(String email, int size)
    { 
        // The address is lowercased but not trimmed, so surrounding spaces change the hash.
        String hash = MD5Util.md5Hex(email.toLowerCase());
        // d=identicon asks the service for a generated pattern when no avatar exists; s is the
        // size in pixels.
        return  "<div class=\"avatar\"><img src=\"http://www.gravatar.com/avatar/" + hash + "?d=identicon&s=" + size+"\"/></div>";
    }      

    public static String ImageFromHash(String hash,int size)
    { 
        return "<img src=\"http://www.gravatar.com/avatar/" + hash + "?d=identicon&s=" + size+"\" />";
    }      

    public static String ProfileFromHash(String hash)
    { 
        return Utils.webRequest("http://www.gravatar.com/"+hash+".json", "");
    }
    
    public static String ProfileURLFromHash(String hash)
    { 
        String json = Utils.webRequest("http://www.gravatar.com/"+hash + ".json", "");        
        // Uses a text search rather than a JSON parser. p+14 skips the 12-character quoted key
        // plus the colon and opening quote, so whitespace after the colon breaks it. The value
        // ends at the next quote-comma, and backslashes are dropped to undo escaped slashes, so
        // a\/b becomes a/b.
        int p=json.indexOf("\"profileUrl\"");
        if (p>0){
            String data=json.substring(p+14);
            int p2=data.indexOf("\",");
            if(p2>0){
                return data.substring(0, p2).replace("\\", "");
            }else return "";
        }
        else return "";
    }        

    public static String URLFromHash(String hash,int size)
    { 
        return "http://www.gravatar.com/avatar/" + hash + "?d=identicon&s=" + size;
    }     
    
    public static String Hash(String email)
    {
        return MD5Util.md5Hex(email.toLowerCase());
    }        
}
