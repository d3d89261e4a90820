/*
 * Runs a protocol 7 server and one client peer over loopback, both using KEY, and prints each
 * exchange. The peer first names itself and then sends text packets whose header line carries the
 * protocol, version 1 and the clientId. Its select thread queues the replies, and main takes each
 * one with a one-second wait.
 */
package org.norlenix.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserverAdapter;

import org.norlenix.core.model.Status;
import org.norlenix.core.network.P2PConnection;
import org.norlenix.core.network.server.P2PServer;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;

/**
 * The library's example (not a test): a P2PServer on a loopback port, and a remote peer that
 * logs in, pings, sends a request the server does not know, leaves with 569 and last logs in
 * with a wrong password. Run it with: mvn -q test-compile exec:java
 */
public class Example
{
    public static final int PROTOCOL = 7;
    public static final String KEY = "example shared key";

    /** a server whose clients log in with the password "secret" */
    public static class ExampleServer extends P2PServer
    {
        public ExampleServer()
        {
            super(PROTOCOL);
        }

        @Override
        public boolean authenticate(String peerId, int clientId, TagValues tags)
        {
            // A false result makes ConnectionManager close the connection once pending writes are
            // done.
            if (!"secret".equals(tags.get("password")))
                return false;
            // The connection is found by peerId, which ConnectionManager stored when the peer's
            // first packet arrived.
            addUser(peerId, clientId, new ServerUser(peerId, clientId, CM.getConnection(peerId)));
            return true;
        }
    }

    /** the remote side: a naga socket with a P2PConnection that names itself first */
    public static class Peer extends SocketObserverAdapter
    {
        /**
         * Filled on the select thread and drained by reply() on the caller's thread, so it has to
         * be a thread-safe blocking queue.
         */
        public final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
        /**
         * Counted down once, when the server drops the connection.
         */
        public final CountDownLatch closed = new CountDownLatch(1);
        public final NIOSocket socket;
        public final P2PConnection connection;

        public Peer(int port, String peerId) throws IOException
        {
            final NIOService service = new NIOService();
            socket = service.openSocket("127.0.0.1", port);
            // The connection sets the packet reader and writer before listen, so no packet
            // bypasses the framing.
            connection = new P2PConnection(socket, KEY);
            socket.listen(this);
            Thread loop = new Thread(() -> {
                try
                {
                    // Stops once the service is closed; the daemon flag means an idle loop never
                    // keeps the JVM running.
                    while (service.isOpen())
                        service.selectBlocking();
                }
                catch (IOException e)
                {
                    Log.error(e);
                }
            }, "Peer:" + peerId);
            loop.setDaemon(true);
            loop.start();
            // This must be the first packet, because ConnectionManager takes the first packet as
            // the peer's name.
            connection.send(peerId);
        }

        public void send(int clientId, TagValues tags)
        {
            // For clientId 1 and the tag password=secret, this sends "7 1 1", a line break, then
            // password=secret.
            connection.send(StringParser.Tokens(PROTOCOL, 1, clientId, false) + StringParser.CH_LINE + tags);
        }

        public void login(int clientId, String password)
        {
            TagValues tags = new TagValues();
            tags.add("password", password);
            send(clientId, tags);
        }

        public void request(int clientId, int nRequest)
        {
            TagValues tags = new TagValues();
            tags.add("request", nRequest);
            send(clientId, tags);
        }

        /** the next reply as text, or null when none comes within a second */
        public String reply() throws InterruptedException
        {
            byte[] packet = replies.poll(1, TimeUnit.SECONDS);
            return packet == null ? null : new String(packet, StandardCharsets.UTF_8);
        }

        @Override
        public void packetReceived(NIOSocket socket, byte[] packet)
        {
            replies.add(packet);
        }

        @Override
        public void connectionBroken(NIOSocket socket, Exception exception)
        {
            closed.countDown();
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Status home must end with a separator, and the log then lands in target.
        Status.getInstance().home = "target/";
        Log.setupLogger();
        // Port 0 lets the system choose the port, and the actual port is returned.
        int port = P2PServer.CM.listen(0, KEY);
        new ExampleServer();
        System.out.println("server: protocol " + PROTOCOL + " on port " + port + ", log in target/Norlenix.log");

        Peer peer = new Peer(port, "peer-1");
        peer.login(1, "secret");
        print("login, right password", peer);
        peer.request(1, 159);
        print("ping (159)", peer);
        peer.request(1, 777);
        print("request 777, unknown to the server", peer);
        peer.request(1, 569);
        print("569, leave", peer);
        // A new clientId with a wrong password is a failed login, after which the server closes
        // the whole connection.
        peer.login(2, "wrong");
        print("login, wrong password", peer);
        System.out.println("connection closed by the server: " + peer.closed.await(1, TimeUnit.SECONDS));
    }

    private static void print(String what, Peer peer) throws InterruptedException
    {
        String reply = peer.reply();
        // Line breaks print as " | ", so a header and its tags share one output line.
        System.out.println(what + " -> " + (reply == null ? "no reply" : reply.replace(StringParser.CH_LINE, " | ")));
    }
}
