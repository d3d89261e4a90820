/*
 * Serves one protocol number on top of the shared ConnectionManager: the constructor registers a
 * callback that routes authentication, text requests, binary requests and disconnections into
 * overridable methods of this class. Connected clients live in the users map under the key
 * peerId|clientId, which addUser, getUser, disconnect and isPeer all build the same way.
 * Subclasses decide admission in authenticate and handle requests by overriding requestArrived or
 * RequestArrived. Replies go out through the sendResponse overloads, either as a header line plus
 * serialized tags or as a binary packet whose first HEADER_SIZE bytes hold four ints.
 */
package org.norlenix.core.network.server;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.norlenix.core.network.ConnectionManager;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

public abstract class P2PServer
{
    /**
     * Four ints of four bytes each (protocol, 1, client id, request), written big-endian since
     * ByteBuffer.allocate defaults to that order.
     */
    public static  final int HEADER_SIZE = 16;

    int Protocol;
    public class ServerUser
    {
        String peerId;
        int clientId;
        P2PConnection connection;
        public ServerUser(String username, int id, P2PConnection con) { this.peerId = username; this.clientId = id; this.connection = con; }
    }

    // keyed by "peerId|clientId"
    protected ConcurrentHashMap<String, ServerUser> users = new ConcurrentHashMap<String, ServerUser>();

    /**
     * Static, so every server instance registers its protocol with this same manager.
     */
    public static ConnectionManager CM = ConnectionManager.getInstance();

    public P2PServer(int Protocol)
    {
        this.Protocol = Protocol;
        Log.debug("P2PServer registering server protocol: %d",Protocol);
        CM.registerServer (Protocol, new ConnectionManager.ServerCallBack()
        {
            @Override
            public Boolean onAuthenticate(String peerId, int clientId, TagValues tags)
            {
                // The reply goes through sendResponse(peerId, clientId, int), which looks the pair
                // up in users; if authenticate has not added it by now, the reply is only logged
                // as not found and nothing is sent.
                boolean allowConnect = P2PServer.this.authenticate(peerId, clientId, tags);
                if (!allowConnect) {
                    P2PServer.this.sendResponse(peerId, clientId, 403);
                } else {
                    P2PServer.this.sendResponse(peerId, clientId, 104);
                }
                return allowConnect;
            }

            @Override
            public void onDataArrived(String peerId, int clientId, TagValues tags)
            {
                // Text requests from a pair not in users are logged and dropped before reaching
                // requestArrived.
                if (!isPeer(peerId, clientId))
                {
                    Log.error("P2PServer: onDataArrived:  %s (id=%d) is not found in server", peerId, clientId);
                    return;
                }
                P2PServer.this.requestArrived(peerId, clientId, tags);
            }

            @Override
            public void onBinaryDataArrived(String peerId, int clientId, int nRequest, ByteBuffer data)
            {
                // Binary data is passed on without the isPeer check the text path does.
                P2PServer.this.RequestArrived(peerId,clientId,nRequest,data);
            }

            @Override
            public boolean isPeer (String peerId, int clientId)
            {
                // clientId 0 matches any client of the peer
                if ( clientId == 0 )
                {
                    // With clientId 0 this is a linear scan of the keys; the "|" suffix keeps peer
                    // "a" matching "a|3" but not "ab|3".
                    for (String key : users.keySet())
                        if ( key.startsWith(peerId + "|") )
                            return true;
                    return false;
                }
                return  users.keySet().contains(peerId + "|" + clientId);
            }

            @Override
            public void onDisconnection(String peerId)
            {
                // Passing 0 makes disconnect drop every client of the peer, not just one.
                P2PServer.this.disconnect(peerId,0);
            }

        });
    }

    public abstract boolean authenticate(String userName, int clientID, TagValues tags);

    public void requestArrived(String peerId, int clientId, TagValues tags)
    {
        // The "request" tag picks the action; anything other than the two handled codes is only
        // logged.
        int nRequest = tags.getInt("request");
        switch (nRequest)
        {
            case 569:
                disconnect(peerId,clientId);
                break;
            case 159:
                Log.debug("P2PServer:: PING from " + peerId);
                // A ping is answered with the same code 159 back to the same client.
                sendResponse(peerId, clientId, 159);
                break;
            default:
                Log.error("P2PServer::RequestArrived for %s: unrecognized request: %d", peerId, nRequest);
        }
    }

    public void RequestArrived(String peerId, int clientId, int nRequest, ByteBuffer data)
    {
        // The default binary handler only logs, so a subclass that expects binary requests must
        // override this.
        Log.error("(%d)P2PServer::RequestArrived (binary)  data from %s, request = %d  WAS NOT EXPECTED", Protocol, peerId, nRequest);
    }

    ///
    /// remove a peer from server; clientId 0 removes all clients of the peer
    ///
    public void disconnect(String peerId, int clientId)
    {
        // Any clientId of 0 or below takes the remove-all path. ConcurrentHashMap iterators
        // tolerate removal during the loop, so entries can be removed while scanning values.
        if (clientId > 0)
            users.remove(peerId + "|" + clientId);
        else
            for (ServerUser user : users.values())
                if (user.peerId.equals(peerId))
                    users.remove(peerId + "|" + user.clientId);
    }

    ///
    /// add new peer to server
    ///
    public void addUser(String peerId, int clientId, ServerUser user)
    {
        users.put(peerId + "|" + clientId,user);
    }

    public ServerUser getUser(String peerId, int clientId)
    {
        return users.get(peerId + "|" + clientId);
    }

    public void sendResponse(String peerId, int clientId, String strResponse)
    {
        String strHeader = StringParser.Tokens(Protocol,1,clientId,false);
        ServerUser user = getUser(peerId, clientId);
        // getUser returns null for an unknown pair and this overload does not check it, so
        // user.connection then throws NullPointerException.
        user.connection.send(strHeader+StringParser.CH_LINE+strResponse);
    }

    public void sendResponse(String peerId, int clientId, int nRequest, TagValues tags)
    {
        ServerUser user = getUser(peerId,clientId);
        sendResponse(user,nRequest,tags);
    }

    public void sendResponse(ServerUser user, int nRequest, TagValues tags)
    {
        String strHeader = StringParser.Tokens(Protocol,1,user.clientId,false);
        // The request tag is added to the caller's tags object itself before it is serialized.
        tags.add("request",nRequest);
        user.connection.send(strHeader + StringParser.CH_LINE + tags.toString());
    }


    ///
    /// send a single line response
    ///
    public void sendResponse(String peerId, int clientId, int nRequest)
    {
        ServerUser user = getUser(peerId,clientId);
        // Unlike the String overload, an unknown pair is only logged here.
        if (user != null)
        {
            sendResponse(user, nRequest);
        }
        else
        {
            Log.error("P2PServer::sendResponse   user %s NOT found!", peerId);
        }
    }

    public void sendResponse(ServerUser user, int nRequest)
    {
        String header = StringParser.Tokens(Protocol, 1, user.clientId, false);
        TagValues tags = new TagValues();
        tags.add("request", nRequest);
        user.connection.send(header + StringParser.CH_LINE + tags.toString());
    }

    public void sendResponse(String peerId, int clientId, int nRequest, String data)
    {
        ServerUser user = getUser(peerId,clientId);
        if(user != null)
        {
            sendResponse(user,nRequest,data);
        }
    }

    public void sendResponse(ServerUser user, int nRequest, String data)
    {
        String strHeader = StringParser.Tokens(Protocol,1,user.clientId,false);

        TagValues tags = new TagValues();
        // The payload goes in a "data" tag next to the request code, both serialized into one line
        // after the header.
        tags.add("data", data);
        tags.add("request", nRequest);

        user.connection.send(strHeader + StringParser.CH_LINE + tags.toString());
    }

    public void sendBuffer(ServerUser user, int nRequest, ByteBuffer data,int nSize)
    {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);

        header.rewind();
        header.putInt(Protocol);
        header.putInt(1);
        header.putInt(user.clientId);
        header.putInt(nRequest);

        header.rewind();
        // The caller must leave the first HEADER_SIZE bytes of data free, since they are
        // overwritten here; nSize counts the header, so nSize 100 sends 16 header bytes and 84
        // payload bytes.
        data.position(0);
        data.put(header);

        // array() needs a writable heap buffer; bytes come straight from the backing array, so
        // position and limit do not matter here.
        byte[] packet = Arrays.copyOfRange(data.array(), 0, nSize);
        user.connection.send(packet);
    }

    ///
    /// The header is written over the first HEADER_SIZE bytes of the data buffer,
    /// then the written part of the buffer is sent as a single packet
    ///
    public void sendResponse(ServerUser user, int nRequest, ByteBuffer data)
    {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);

        // Example: after writing 40 bytes, flip gives nSize 40; bytes 0 to 15 receive the header,
        // position is set back to 40, and the second flip leaves position 0 and limit 40, so the
        // caller gets the buffer ready to read.
        data.flip(); // limit = written size, position back to 0
        int nSize = data.remaining();
        header.rewind();
        header.putInt(Protocol);
        header.putInt(1);
        header.putInt(user.clientId);
        header.putInt(nRequest);

        header.rewind();
        data.position(0);
        data.put(header);
        data.position(nSize);
        data.flip();

        byte[] packet = Arrays.copyOfRange(data.array(), 0, nSize);
        user.connection.send(packet);
    }

    public void notifyUser(String peerId, String message)
    {
        // Each client of the peer gets its own copy of the message under code 231.
        for (ServerUser user : users.values())
            if (user.peerId.equals(peerId))
                sendResponse(user, 231, message);
    }
}
