/*
 * Provides a key-driven byte cipher in several forms: copying, in-place, and one that skips the
 * first byte. Also provides string and file wrappers around the cipher, and SHA-1 helpers that
 * return Base64 text. Every cipher variant seeds a state array from the key characters. For each
 * byte it then changes one state slot, XORs the data with it, and mixes the previous ciphertext
 * byte into that slot. Decryption must therefore run over the same bytes, in the same order, with
 * the same key. The string methods Base64-encode the cipher bytes, while the file methods store
 * them raw, so each needs its matching reverse method.
 */
package org.norlenix.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import net.iharder.Base64;

public class FastCrypt {
    
    /**
     * Shared by every generateKey call.
     */
    private static final SecureRandom rnd = new SecureRandom();

    
    /**
     * Returns a new array holding the first tl bytes of cadena enciphered; key must be non-empty
     * and tl at most cadena.length, or array indexing throws. Key characters keep only their low 8
     * bits. Example with key "ab": num = {97,98} and ch = 97-2 = 95; at x=0, num[0] becomes
     * 1+97*13 = 1262, which wraps to 238 as a byte, so the output is cadena[0]^238. num[0] is then
     * 95^238 = 177 (unsigned) for its next use at x=2.
     */
    public static byte[] Encrypt(byte[] cadena,String key,int tl){
        byte ch;
        int kl,x,y;
        kl=key.length();
        byte num[]=new byte[kl];
        byte dest[]=new byte[tl];
        
        for(x=0;x<kl;x++) num[x]=(byte) key.charAt(x);
        
        // The first value mixed into a slot comes from the key's first character and its length;
        // after that, ch always holds the previous ciphertext byte.
        ch=(byte) (num[0]-kl);
        for(x=0,y=0;x<tl;x++,y++){
            // The slot index wraps around the key, but each slot keeps evolving across rounds
            // because it is rewritten in place.
            if (y==kl) y=0;
            num[y]=(byte) (1+(num[y]*13) );
            dest[x]=(byte) (cadena[x] ^ num[y]);
            num[y]=(byte) (ch ^ num[y]);
            ch=dest[x];
        }
        
        return dest;
    }

    /**
     * Inverts Encrypt: the slot updates are identical, and because XOR undoes itself, each
     * plaintext byte comes back from the same slot value.
     */
    public static byte[] Decrypt(byte[] inbuf,String key,int tl){        
        byte ch;
        int kl,x,y;
        kl=key.length();
        byte num[]=new byte[kl];
        byte dest[]=new byte[tl];
        
        for(x=0;x<kl;x++) num[x]=(byte) key.charAt(x);
        
        ch=(byte) (num[0]-kl);
        for(x=0,y=0;x<tl;x++,y++){
            if (y==kl) y=0;
            num[y]=(byte) (1+(num[y]*13) );
            dest[x]=(byte) (inbuf[x] ^ num[y]);
            num[y]=(byte) (ch ^ num[y]);
            // Feedback must be the incoming ciphertext byte, not the decrypted output, to stay in
            // step with Encrypt.
            ch=inbuf[x];
        }                
        
        return dest;
    }
    
    /**
     * Same cipher as Encrypt, but byte 0 passes through unchanged and key slot 0 lines up with
     * byte 1, so all later bytes differ from Encrypt's output too. tl must be at least 1, because
     * dest[0] is always written.
     */
    public static byte[] Encrypt1(byte[] cadena,String key,int tl){
        byte ch;
        int kl,x,y;
        kl=key.length();
        byte num[]=new byte[kl];
        byte dest[]=new byte[tl];
        
        for(x=0;x<kl;x++) num[x]=(byte) key.charAt(x);
        
        ch=(byte) (num[0]-kl);
        for(x=1,y=0;x<tl;x++,y++){
            if (y==kl) y=0;
            num[y]=(byte) (1+(num[y]*13) );
            dest[x]=(byte) (cadena[x] ^ num[y]);
            num[y]=(byte) (ch ^ num[y]);
            ch=dest[x];
        }
        // With tl of 1 the loop does nothing and only this copy happens.
        dest[0]=cadena[0];
        
        return dest;
    }

    /**
     * Counterpart of Encrypt1 only: it passes byte 0 through and uses the same shifted key
     * alignment.
     */
    public static byte[] Decrypt1(byte[] inbuf,String key,int tl){        
        byte ch;
        int kl,x,y;
        kl=key.length();
        byte num[]=new byte[kl];
        byte dest[]=new byte[tl];
        
        for(x=0;x<kl;x++) num[x]=(byte) key.charAt(x);
        
        ch=(byte) (num[0]-kl);
        for(x=1,y=0;x<tl;x++,y++){
            if (y==kl) y=0;
            num[y]=(byte) (1+(num[y]*13) );
            dest[x]=(byte) (inbuf[x] ^ num[y]);
            num[y]=(byte) (ch ^ num[y]);
            ch=inbuf[x];
        }
        dest[0]=inbuf[0];
        
        return dest;
    }
            
    /**
     * Enciphers buffer[pos] through buffer[pos+tl-1] in place and leaves the rest untouched. The
     * key schedule starts fresh at pos, so the range is reversed by DecryptBuf with the same pos
     * and tl.
     */
    public static void EncryptBuf(byte[] buffer,String key,int pos,int tl){
        byte ch;
        int kl,x,y;
        kl=key.length();
        byte[] num = new byte[kl];
        
        for(x=0;x<kl;x++) num[x]=(byte) key.charAt(x);
        
        ch=(byte) (num[0]-kl);
        for(x=pos,y=0;x<tl+pos;x++,y++){
            if (y==kl) y=0;
            num[y]=(byte) (1+(num[y]*13) );
            buffer[x]=(byte) (buffer[x] ^ num[y] );
            num[y]=(byte) (ch ^ num[y]);
            // buffer[x] now holds ciphertext, which is the feedback value needed.
            ch=buffer[x];
        }                      
    }
     
    public static void DecryptBuf(byte[] buffer,String key,int pos,int tl){
        byte ch,chold;
        int kl,x,y;
        kl=key.length();
        byte[] num = new byte[kl];
        
        for(x=0;x<kl;x++) num[x]=(byte) key.charAt(x);
        
        ch=(byte) (num[0]-kl);
        for(x=pos,y=0;x<tl+pos;x++,y++){
            if (y==kl) y=0;
            num[y]=(byte) (1+(num[y]*13) );
            // The ciphertext byte is saved before it is overwritten, since the feedback must use
            // ciphertext.
            chold=buffer[x];
            buffer[x]=(byte)(buffer[x] ^ num[y] );
            num[y]=(byte) (ch ^ num[y]);
            ch=chold;
        }                      
    }    
    
    /**
     * Encodes with the platform default charset, enciphers every byte and returns Base64 text, the
     * form Decrypt(String,String) expects.
     */
    public static String Encrypt(String cadena,String key){                
        return Base64.encodeBytes(EncryptString2bytes(cadena,key));
    }
        
    private static byte[] EncryptString2bytes(String cadena,String key){                
        byte[] buf = cadena.getBytes();
        return Encrypt(buf,key,buf.length);
    }
    
    public static String Decrypt(String cadena,String key){       
        byte[] buf;        
        int tl;
        // A Base64 decode failure is logged and yields "", so an empty result can also mean bad
        // input.
        try {       
            buf = Base64.decode(cadena);
                        
            tl=buf.length;
            byte dest[]=Decrypt(buf,key,tl);
                       
            // Uses the platform default charset, as EncryptString2bytes does. trim removes leading
            // and trailing characters up to U+0020, so whitespace at the ends of the original
            // string is lost.
            return new String(dest).trim();
        } catch (IOException ex) {
            Log.error("Decrypt: exception: "+ex.getMessage());            
        }                         
        return "";
    }
    
    /**
     * Writes raw cipher bytes without Base64, creating or overwriting the file; errors are only
     * logged. DecryptFileToString reads it back.
     */
    public static void EncryptStringToFile(String strData,String filename,String key){          
        byte[] enc = EncryptString2bytes(strData,key);                               
        File file=new File(filename);
        try (BufferedOutputStream encFile = new BufferedOutputStream(new FileOutputStream(file))) {
            encFile.write(enc,0,enc.length);
        } catch (Exception ex) {
            Log.error("EncryptStringToFile: exception: "+ex.getMessage());
        }                                    
    }
    
    /**
     * The stream belongs to the caller and is neither flushed nor closed here, so several entries
     * can be written in a row.
     */
    public static void EncryptStringToFile(String strData,BufferedOutputStream encFile,String key){          
        byte[] enc = EncryptString2bytes(strData,key);                                       
        try {                                   
            encFile.write(enc,0,enc.length);            
        } catch (Exception ex) {
            Log.error("EncryptStringToFile: exception: "+ex.getMessage());
        }                                    
    }
    
    /**
     * Byte-array counterpart of EncryptStringToFile; DecryptFileToBuf reverses it.
     */
    public static void EncryptBufToFile(byte[] input,String filename,String key){          
        byte[] enc = Encrypt(input,key,input.length);                               
        File file=new File(filename);
        try (BufferedOutputStream encFile = new BufferedOutputStream(new FileOutputStream(file))) {
            encFile.write(enc,0,enc.length);
        } catch (Exception ex) {
            Log.error("EncryptBufToFile: exception: "+ex.getMessage());
        }                                    
    }
    
    public static void EncryptBufToFile(byte[] input,BufferedOutputStream encFile,String key){          
        byte[] enc = Encrypt(input,key,input.length);                                       
        try {                       
            encFile.write(enc,0,enc.length);
        } catch (Exception ex) {
            Log.error("EncryptBufToFile: exception: "+ex.getMessage());
        }                                    
    }
    
    /**
     * Sizes the buffer from file.length() and fills it with a single read before decrypting. A
     * missing file or any exception gives "". The text is decoded as UTF-8 and, unlike
     * Decrypt(String,String), not trimmed.
     */
    public static String DecryptFileToString(String filename,String key){  
        File file=new File(filename);       
        if (!file.exists()) return ""; 
        try (BufferedInputStream encFile = new BufferedInputStream(new FileInputStream(file))) {
            byte[] enc = new byte[(int) file.length()];
            encFile.read(enc,0,enc.length);
            byte dest[] = Decrypt(enc, key, enc.length);
            return new String(dest, Charset.forName("UTF-8"));
        } catch (Exception ex) {
            Log.error(ex);
        }            
        return "";
    }
    
    /**
     * Same as DecryptFileToString but returns the bytes, with null for a missing file or a
     * failure.
     */
    public static byte[] DecryptFileToBuf(String filename,String key){  
        File file=new File(filename);       
        if (!file.exists()) return null; 
        try (BufferedInputStream encFile = new BufferedInputStream(new FileInputStream(file))) {
            byte[] enc = new byte[(int) file.length()];
            encFile.read(enc,0,enc.length);            
            return Decrypt(enc, key, enc.length);
        } catch (Exception ex) {
            Log.error(ex);
        }            
        return null;
    }

    /**
     * Reads len bytes from the stream's current position and leaves the stream open. Nothing in
     * the stream marks record boundaries, so the caller must know each length.
     */
    public static byte[] DecryptFileToBuf(BufferedInputStream encFile,int len,String key){  
        try {                        
            byte[] enc = new byte[len];
            encFile.read(enc,0,enc.length);            
            return Decrypt(enc, key, enc.length);
        } catch (Exception ex) {
            Log.error(ex);
        }            
        return null;
    }    

    /**
     * 130 random bits in base 32 give at most 26 characters (130/5); leading zero digits are
     * dropped, so a key can be shorter.
     */
    public static String generateKey()
    {
        return new BigInteger(130, rnd).toString(32);
    }           
    
    /**
     * SHA-1 over the bytes of user, pass and uid in that order, then a fixed constant, with no
     * separators. The 20-byte digest is 28 Base64 characters, of which only the first 24 are kept.
     * Failure returns "Error!", which cannot clash with a real hash because '!' is not a Base64
     * character.
     */
    public static String calcHashValue(String user,String pass,String uid)
    {
        try{
            MessageDigest md = MessageDigest.getInstance("SHA1" );            
            md.update( user.getBytes() );        
            md.update( pass.getBytes() );        
            md.update( uid.getBytes() );        
            md.update( "some data".getBytes() );        
            byte raw[] = md.digest();
            return (Base64.encodeBytes(raw)).substring(0,24);
        }catch (Exception ex) {
            Log.error(ex);
            return "Error!";            
        }                 
    }

    /**
     * SHA-1 of value followed by a fixed suffix, returned as all 28 Base64 characters.
     */
    public static String HashStr(String value)
    {
        try{
            MessageDigest md = MessageDigest.getInstance("SHA1" );                    
            md.update( value.getBytes() );        
            md.update( "++salt data--".getBytes() );        
            byte raw[] = md.digest();
            return Base64.encodeBytes(raw);   
        }catch (Exception ex) {
            Log.error(ex);
            return "Error!";            
        }                 
    }

    /**
     * Leaves out HashStr's suffix, so a stored value must be checked with whichever of the two
     * produced it.
     */
    public static String HashStrOld(String value)
    {
        try{
            MessageDigest md = MessageDigest.getInstance("SHA1" );                    
            md.update( value.getBytes() );        
            byte raw[] = md.digest();
            return Base64.encodeBytes(raw);   
        }catch (Exception ex) {
            Log.error(ex);
            return "Error!";            
        }                 
    }        
}
