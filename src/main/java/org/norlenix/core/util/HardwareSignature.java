/*
 * Derives a machine identifier from a network adapter's hardware address, Base64-encoded, and
 * caches it in the FriendsList singleton so later calls skip the lookup.
 */
package org.norlenix.core.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.norlenix.core.model.FriendsList;
import net.iharder.Base64;

public class HardwareSignature {
    public static String hwid1(){        
        // An empty cached value does not count, so a lookup that found nothing is retried on every
        // call.
        if (!FriendsList.getInstance().hwid1.isEmpty()) return FriendsList.getInstance().hwid1;

        InetAddress ip;
        try {
            ip = InetAddress.getLocalHost();                
            NetworkInterface network;
            String hwid="";
            network = NetworkInterface.getByInetAddress(ip);
            // Prefers the adapter bound to the local host address. If there is none, or it has no
            // hardware address, it scans all adapters.
            if(network==null || network.getHardwareAddress()==null) 
            {
                try{                    
                    hwid=searchForMac();
                }catch (Exception E){
                    // A failed scan returns "" and leaves the cache untouched.
                    return "";
                }
            }else{
                hwid=Base64.encodeBytes(network.getHardwareAddress());
            }                                
            if (hwid == null) hwid="";  
            FriendsList.getInstance().hwid1=hwid;            
            // The value is saved only when Serial is above 1; otherwise it stays in memory only.
            if (FriendsList.getInstance().Serial>1) FriendsList.getInstance().save();
            return hwid;
        } catch (Exception ex) {
            Log.error(ex);
            return "";
        }                  
    }
    
    /**
     * Returns the first hardware address found, in the platform's enumeration order, as Base64, or
     * "" when no adapter has one.
     */
    public static String searchForMac() throws SocketException
    {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();        
        while(networkInterfaces.hasMoreElements())
        {
            NetworkInterface network = networkInterfaces.nextElement();
            byte[] bmac=network.getHardwareAddress();
            if(bmac!=null){
                return Base64.encodeBytes(bmac);
            }
        }
        return "";
    }
    
}
