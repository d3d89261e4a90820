/*
 * Accepts encrypted peer connections, takes each peer's name from its first packet and routes
 * later packets to the ServerCallBack registered for the packet's protocol number. listen starts
 * one select thread per port, and packetReceived and connectionBroken run on that thread in the
 * order packets arrive. A packet whose protocol has no registered server is logged and dropped.
 * The two maps are shared between that thread and the callers, so they are concurrent maps.
 */
package org.norlenix.core.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import naga.NIOServerSocket;
import naga.NIOService;
import naga.NIOSocket;
import naga.ServerSocketObserverAdapter;
import naga.SocketObserverAdapter;

import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

/**
 * Accepts peers and hands what they send to the server registered for its protocol.
 */
public class ConnectionManager
{
    /**
     * Implemented by a protocol server: isPeer decides whether a text packet is data from a known
     * client or a login for onAuthenticate, and a false login answer closes the connection.
     */
    public interface ServerCallBack
    {
        Boolean onAuthenticate(String peerId, int clientId, TagValues tags);
        void onDataArrived(String peerId, int clientId, TagValues tags);
        void onBinaryDataArrived(String peerId, int clientId, int nRequest, ByteBuffer data);
        boolean isPeer(String peerId, int clientId);
        void onDisconnection(String peerId);
    }

    private static final ConnectionManager instance = new ConnectionManager();

    /**
     * Maps a protocol number to its server; registering the same number again replaces the earlier
     * server.
     */
    private final ConcurrentHashMap<Integer, ServerCallBack> servers = new ConcurrentHashMap<Integer, ServerCallBack>();
    /**
     * Maps a peer name to its connection; a later connection under the same name replaces the
     * entry.
     */
    private final ConcurrentHashMap<String, P2PConnection> connections = new ConcurrentHashMap<String, P2PConnection>();

    public static ConnectionManager getInstance()
    {
        return instance;
    }

    public void registerServer(int protocol, ServerCallBack callback)
    {
        servers.put(protocol, callback);
    }

    public P2PConnection getConnection(String peerId)
    {
        return connections.get(peerId);
    }

    ///
    /// accept peers on the port; the select loop runs on a daemon thread. Returns the bound port.
    ///
    public int listen(int port, final String key) throws IOException
    {
        final NIOService service = new NIOService();
        NIOServerSocket server = service.openServerSocket(port);
        server.listen(new ServerSocketObserverAdapter()
        {
            @Override
            public void newConnection(NIOSocket socket)
            {
                // The connection installs its framing and decryption before the socket is listened
                // to, so even the first packet arrives decrypted.
                final P2PConnection connection = new P2PConnection(socket, key);
                socket.listen(new SocketObserverAdapter()
                {
                    @Override
                    public void packetReceived(NIOSocket socket, byte[] packet)
                    {
                        ConnectionManager.this.packetReceived(connection, packet);
                    }

                    @Override
                    public void connectionBroken(NIOSocket socket, Exception exception)
                    {
                        ConnectionManager.this.connectionBroken(connection);
                    }
                });
            }
        });
        Thread loop = new Thread(() -> {
            try
            {
                // Loops until selectBlocking throws; the daemon flag keeps this thread from
                // holding the JVM open.
                while (true)
                    service.selectBlocking();
            }
            catch (IOException e)
            {
                Log.error(e);
            }
        }, "ConnectionManager:" + port);
        loop.setDaemon(true);
        loop.start();
        // With port 0 the system picks a free port, and this reports the one actually bound.
        return server.socket().getLocalPort();
    }

    void packetReceived(P2PConnection connection, byte[] packet)
    {
        // the first packet names the peer
        if (connection.peerId == null)
        {
            connection.peerId = new String(packet, StandardCharsets.UTF_8);
            connections.put(connection.peerId, connection);
            return;
        }
        String peerId = connection.peerId;
        // A text packet starts with an ASCII digit of its protocol, while a binary one starts with
        // a big-endian int. Protocol 7 therefore gives a first byte of 0, which takes the binary
        // branch.
        if (packet.length > 0 && Character.isDigit(packet[0]))
        {
            String text = new String(packet, StandardCharsets.UTF_8);
            int p = text.indexOf(StringParser.CH_LINE);
            // The header tokens are protocol, version and clientId, and the version is not used.
            // For "7 1 2", a line break and password=secret, protocol is 7 and clientId is 2.
            String[] header = text.substring(0, p).split(StringParser.CH_SEP);
            int clientId = Integer.parseInt(header[2]);
            ServerCallBack server = getServer(Integer.parseInt(header[0]), peerId);
            if (server == null)
                return;
            TagValues tags = new TagValues(text.substring(p + StringParser.CH_LINE.length()));
            if (server.isPeer(peerId, clientId))
                server.onDataArrived(peerId, clientId, tags);
            else if (!server.onAuthenticate(peerId, clientId, tags))
                connection.socket.closeAfterWrite();
        }
        else
        {
            ByteBuffer data = ByteBuffer.wrap(packet);
            // Four ints lead a binary packet: the protocol, one that is skipped here, the clientId
            // and the request number. The buffer is passed on positioned just past them, at byte
            // 16.
            int protocol = data.getInt();
            data.getInt();
            int clientId = data.getInt();
            int nRequest = data.getInt();
            ServerCallBack server = getServer(protocol, peerId);
            if (server != null)
                server.onBinaryDataArrived(peerId, clientId, nRequest, data);
        }
    }

    private ServerCallBack getServer(int protocol, String peerId)
    {
        ServerCallBack server = servers.get(protocol);
        if (server == null)
            Log.error("ConnectionManager: no server for protocol %d, packet from %s dropped", protocol, peerId);
        return server;
    }

    void connectionBroken(P2PConnection connection)
    {
        // A connection that closes before naming itself was never put in connections, so there is
        // nothing to clean up.
        if (connection.peerId == null)
            return;
        // Each server is asked with clientId 0 whether it knows this peer, and only the servers
        // that do are told of the disconnection.
        for (ServerCallBack server : servers.values())
            if (server.isPeer(connection.peerId, 0))
                server.onDisconnection(connection.peerId);
        // The two-argument remove drops the entry only while it still maps to this connection, so
        // a newer connection under the same name is kept.
        connections.remove(connection.peerId, connection);
    }
}
