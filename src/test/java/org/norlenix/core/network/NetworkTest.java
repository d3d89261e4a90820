/*
 * Tests the packet reader and writer directly, then tests the example server over loopback through
 * real peers. One listener and one server are shared by every test, so each test uses its own peer
 * name. The temp folder holds the log, which one test reads back.
 */
package org.norlenix.core.network;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.norlenix.core.Example;
import org.norlenix.core.Example.Peer;
import org.norlenix.core.model.Status;
import org.norlenix.core.network.server.P2PServer;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.StringParser;
import org.norlenix.core.util.TagValues;
import org.norlenix.core.util.Zlib;

public class NetworkTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static P2PServer server;
    private static int port;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // The log lands in the temp folder, where a test later reads its messages.
        Status.getInstance().home = folder.getRoot().getPath() + File.separator;
        Log.setupLogger("network.log");
        port = P2PServer.CM.listen(0, Example.KEY);
        server = new Example.ExampleServer();
    }

    private static TagValues tags(String reply)
    {
        // Drops the header line of a reply and parses the rest as tags.
        return new TagValues(reply.substring(reply.indexOf(StringParser.CH_LINE) + 1));
    }

    private static Peer loggedIn(String peerId, int... clientIds) throws Exception
    {
        Peer peer = new Peer(port, peerId);
        for (int clientId : clientIds)
        {
            peer.login(clientId, "secret");
            // Each login waits for its 104 answer, so later requests follow a completed login.
            assertEquals(104, tags(peer.reply()).getInt("request"));
        }
        return peer;
    }

    private static void waitUntilGone(String peerId, int clientId) throws Exception
    {
        // Disconnection is handled on the server's select thread, so this polls up to 200 times at
        // 10 ms each, about two seconds.
        for (int i = 0; i < 200 && server.getUser(peerId, clientId) != null; i++)
            Thread.sleep(10);
        assertNull(server.getUser(peerId, clientId));
    }

    @Test
    public void packetsAreFramedEncryptedAndMaySplit() throws Exception
    {
        P2PPacketWriter writer = new P2PPacketWriter(P2PConnection.cipher(Cipher.ENCRYPT_MODE, Example.KEY), Example.KEY);
        P2PPacketReader reader = new P2PPacketReader(P2PConnection.cipher(Cipher.DECRYPT_MODE, Example.KEY), Example.KEY);
        byte[] data = "a packet on the wire".getBytes(StandardCharsets.UTF_8);
        ByteBuffer wire = writer.write(new ByteBuffer[] { ByteBuffer.wrap(data) })[0];
        // CTR adds no padding, so the frame is just the 4-byte header plus the same number of
        // payload bytes.
        assertEquals(Header.SIZE + data.length, wire.remaining());
        assertFalse(new String(wire.array(), StandardCharsets.ISO_8859_1).contains("packet"));

        // Ten bytes hold a header but not the whole body. The reader returns null without
        // consuming anything, and the later full read still decrypts, so its counter did not move.
        ByteBuffer part = ByteBuffer.wrap(Arrays.copyOf(wire.array(), 10));
        assertNull(reader.nextPacket(part));
        assertEquals(0, part.position());
        assertNull(reader.nextPacket(ByteBuffer.wrap(new byte[3])));
        assertArrayEquals(data, reader.nextPacket(wire));

        // a type 182 packet is decompressed
        byte[] compressed = P2PConnection.cipher(Cipher.ENCRYPT_MODE, Example.KEY).update(Zlib.compress(data));
        ByteBuffer packet = ByteBuffer.allocate(Header.SIZE + compressed.length);
        // The header's length is the compressed size, and type 182 tells the reader to decompress
        // the body after decrypting it.
        packet.put(new Header(182, compressed.length, Example.KEY).data).put(compressed).flip();
        P2PPacketReader fresh = new P2PPacketReader(P2PConnection.cipher(Cipher.DECRYPT_MODE, Example.KEY), Example.KEY);
        assertArrayEquals(data, fresh.nextPacket(packet));
    }

    @Test
    public void loginPingUnknownRequestsAndLeave() throws Exception
    {
        Peer peer = loggedIn("peer-a", 1, 2);
        assertNotNull(server.getUser("peer-a", 1));

        peer.request(1, 159);
        assertEquals(159, tags(peer.reply()).getInt("request"));

        // The next three packets draw no reply: an unknown request, a binary packet with request
        // 888, and a text packet for protocol 99, which has no server.
        peer.request(1, 777);
        ByteBuffer binary = ByteBuffer.allocate(P2PServer.HEADER_SIZE);
        // These are the four ints ConnectionManager reads: protocol 7, an int it skips, clientId 1
        // and request 888.
        binary.putInt(Example.PROTOCOL).putInt(1).putInt(1).putInt(888);
        peer.connection.send(binary.array());
        peer.connection.send(StringParser.Tokens(99, 1, 1, false) + StringParser.CH_LINE + "request=159");
        peer.request(2, 569);
        // Packets on one connection are handled in order on one thread. The answer to this ping
        // therefore means that every earlier packet, including client 2's leave, was processed
        // before the checks below.
        peer.request(1, 159);
        assertEquals(159, tags(peer.reply()).getInt("request"));
        assertNull(server.getUser("peer-a", 2));
        assertNotNull(server.getUser("peer-a", 1));
        String log = Files.readString(new File(folder.getRoot(), "network.log").toPath());
        assertTrue(log.contains("unrecognized request: 777"));
        assertTrue(log.contains("request = 888  WAS NOT EXPECTED"));
        assertTrue(log.contains("no server for protocol 99"));
        peer.socket.close();
    }

    @Test
    public void refusedLoginClosesTheConnection() throws Exception
    {
        Peer peer = new Peer(port, "peer-b");
        peer.login(1, "wrong");
        // A refused login makes the server close the connection after writing, which breaks the
        // peer's connection.
        assertTrue(peer.closed.await(2, TimeUnit.SECONDS));
        assertNull(server.getUser("peer-b", 1));
    }

    @Test
    public void brokenConnectionDropsEveryClientOfThePeer() throws Exception
    {
        Peer peer = loggedIn("peer-c", 1, 2);
        // Closing one socket must drop both clients, because the server learns of the break per
        // peer, not per client.
        peer.socket.close();
        waitUntilGone("peer-c", 1);
        waitUntilGone("peer-c", 2);
    }

    @Test
    public void answersArriveAsSent() throws Exception
    {
        Peer peer = loggedIn("peer-d", 1, 2);
        P2PServer.ServerUser user = server.getUser("peer-d", 1);

        server.sendResponse("peer-d", 1, "a raw line");
        assertEquals(StringParser.Tokens(Example.PROTOCOL, 1, 1, false) + StringParser.CH_LINE + "a raw line", peer.reply());

        TagValues list = new TagValues();
        // The '&' and the spaces survive the trip because the tags are URL-encoded.
        list.add("name", "a value & more");
        server.sendResponse("peer-d", 1, 300, list);
        TagValues reply = tags(peer.reply());
        assertEquals(300, reply.getInt("request"));
        assertEquals("a value & more", reply.get("name"));

        server.sendResponse("peer-d", 1, 105);
        assertEquals(105, tags(peer.reply()).getInt("request"));

        server.sendResponse("peer-d", 1, 106, "some data");
        reply = tags(peer.reply());
        assertEquals(106, reply.getInt("request"));
        assertEquals("some data", reply.get("data"));

        ByteBuffer data = ByteBuffer.allocate(64);
        // The payload goes after room for the binary header, and the buffer's position,
        // HEADER_SIZE plus 6, marks the end of what is sent.
        data.position(P2PServer.HEADER_SIZE);
        data.put("binary".getBytes(StandardCharsets.UTF_8));
        server.sendResponse(user, 400, data);
        ByteBuffer binary = ByteBuffer.wrap(peer.replies.poll(1, TimeUnit.SECONDS));
        assertEquals(P2PServer.HEADER_SIZE + 6, binary.remaining());
        assertEquals(Example.PROTOCOL, binary.getInt());
        assertEquals(1, binary.getInt());
        assertEquals(1, binary.getInt());
        assertEquals(400, binary.getInt());
        assertEquals("binary", StandardCharsets.UTF_8.decode(binary).toString());

        // An explicit length of HEADER_SIZE plus 3 sends only the first 3 payload bytes; the
        // request number is the fourth int, at byte 12.
        server.sendBuffer(user, 401, data, P2PServer.HEADER_SIZE + 3);
        binary = ByteBuffer.wrap(peer.replies.poll(1, TimeUnit.SECONDS));
        assertEquals(P2PServer.HEADER_SIZE + 3, binary.remaining());
        assertEquals(401, binary.getInt(12));

        server.notifyUser("peer-d", "hello");
        // One notice arrives for each of the two clients logged in above.
        for (int i = 0; i < 2; i++)
        {
            reply = tags(peer.reply());
            assertEquals(231, reply.getInt("request"));
            assertEquals("hello", reply.get("data"));
        }
        peer.socket.close();
    }
}
