package org.norlenix.core.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.norlenix.core.model.FriendsList;
import net.iharder.Base64;

public class HardwareSignature {
    public static String hwid1(){        
        if (!FriendsList.getInstance().hwid1.isEmpty()) return FriendsList.getInstance().hwid1;

        InetAddress ip;
        try {
            ip = InetAddress.getLocalHost();                
            NetworkInterface network;
            String srdhwid="";
            network = NetworkInterface.getByInetAddress(ip);
            if(network==null || network.getHardwareAddress()==null) 
            {
                try{                    
                    srdhwid=searchForMac();
                }catch (Exception E){
                    return "";
                }
            }else{
                byte[] ni = network.getHardwareAddress();
                srdhwid=Base64.encodeBytes(ni);
            }                                
            if (srdhwid == null) srdhwid="";  
            FriendsList.getInstance().hwid1=srdhwid;            
            if (FriendsList.getInstance().Serial>1) FriendsList.getInstance().save();
            return srdhwid;
        } catch (Exception ex) {
            Log.error(ex);
            return "";
        }                  
    }
    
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
