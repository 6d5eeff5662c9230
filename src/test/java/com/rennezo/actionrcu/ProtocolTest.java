/*
 * Drives the DiscoveryClient singleton with no activity: each test swaps in a loopback UDP socket
 * on a free port, sends hand-built packets to that same socket and has the client receive or parse
 * them. A listener counts host-found and status callbacks, and devices and status are reset before
 * each test since the singleton outlives it.
 */
package com.rennezo.actionrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    final DiscoveryClient client = DiscoveryClient.getInstance();
    int hostsFound = 0;
    int statusUpdates = 0;

    @Before
    public void listen() throws Exception {
        client.setListener(new NetworkListener() {
            public void onConnectionLost() {
            }

            public void onHostFound() {
                hostsFound++;
            }

            public void onStatus(RecordingStatus status) {
                statusUpdates++;
            }

            public void onConnected(RemoteHost host) {
            }

            public void onConnectFailed(RemoteHost host, int port) {
            }
        });
        // Port 0 takes a free port, and packets sent to the socket's own address come back to it;
        // the timeout keeps a receive with nothing queued from blocking.
        client.udpSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        client.udpSocket.setSoTimeout(1000);
        client.replyPacket = new DatagramPacket(client.recvBuffer, client.recvBuffer.length);
        client.clearDevices();
        client.status.reset();
    }

    @After
    public void close() {
        client.udpSocket.close();
        client.clearDevices();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    void reply(byte[] header, int nameLength, String name) throws Exception {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(header);
        // Type 1, then the name length as four big-endian bytes, given apart from the name so that
        // a wrong length can be sent.
        packet.write(bytes(0x01, nameLength >> 24, nameLength >> 16, nameLength >> 8, nameLength));
        packet.write(name.getBytes(StandardCharsets.UTF_8));
        client.udpSocket.send(new DatagramPacket(packet.toByteArray(), packet.size(), client.udpSocket.getLocalSocketAddress()));
        client.receiveReply();
    }

    @Test
    public void discoveryReplyAddsEachHostOnceUnderItsOwnName() throws Exception {
        byte[] header = bytes('A', 'H', 0x80, 0x02, 1, 0, 0, 127, 0x10, 0x68);
        reply(header, 6, "Studio");
        // A repeated host adds no device and fires no callback.
        reply(header, 6, "Studio");
        // A name length of 100 with only six name bytes is still accepted.
        reply(bytes('A', 'H', 0x80, 0x02, 1, 10, 168, 192, 0x10, 0x68), 100, "Office");
        // Wrong magic ('A', 'X') and a version byte of 0x00 in place of 0x80 are both dropped.
        reply(bytes('A', 'X', 0x80, 0x02, 2, 0, 0, 127, 0x10, 0x68), 6, "Bad");
        reply(bytes('A', 'H', 0x00, 0x02, 3, 0, 0, 127, 0x10, 0x68), 6, "Old");
        assertEquals(2, client.getDevices().size());
        assertEquals(2, hostsFound);
        RemoteHost studio = (RemoteHost) client.getDevices().get(0);
        assertEquals("Studio", studio.name);
        assertEquals("127.0.0.1", studio.addressText);
        assertEquals(4200, studio.port);
        RemoteHost office = (RemoteHost) client.getDevices().get(1);
        assertEquals("Office", office.name);
        assertEquals(0xC0A80A01L, office.address);
    }

    static byte[] status(byte[]... entries) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] entry : entries) body.write(entry);
        // The length counts its own four bytes plus the entries: the idle packet below has entries
        // of 6, 9 and 9 bytes, so 28.
        int length = 4 + body.size();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(bytes('A', 'H', 0x80, 0x02, 1, 0, 0, 127, 0x10, 0x68, 0x02, length >> 24, length >> 16, length >> 8, length));
        body.writeTo(packet);
        return packet.toByteArray();
    }

    static byte[] entry(int tag, int length, byte[] value) throws Exception {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        entry.write(bytes(tag, length >> 24, length >> 16, length >> 8, length));
        entry.write(value);
        return entry.toByteArray();
    }

    @Test
    public void statusStopsAtAnEntryPastThePacketAndIsThrottledUnlessItChanges() throws Exception {
        // Tags 11, 15, 16 and 19 carry state, recording name, engine name and display value.
        byte[] idle = status(entry(11, 1, bytes(0)), entry(15, 4, "a.ts".getBytes()), entry(16, 4, "x264".getBytes()));
        client.parseStatus(idle, idle.length);
        assertEquals("a.ts", client.status.recordingName);
        assertEquals("x264", client.status.engineName);
        int updates = statusUpdates;
        // The same packet parsed again at once fires no callback.
        client.parseStatus(idle, idle.length);
        assertEquals(updates, statusUpdates);
        // Tag 19 claims 4000 bytes in a far shorter packet, so parsing stops there: the earlier
        // state still applies and fires one callback, while the display value stays -1.
        byte[] cut = status(entry(11, 1, bytes(1)), entry(19, 4000, bytes(0, 0, 0, 25)));
        client.parseStatus(cut, cut.length);
        assertEquals(updates + 1, statusUpdates);
        assertEquals(1, client.status.state);
        assertEquals(-1, client.status.displayValue);
        // A length of -1 is sent as 0xFFFFFFFF and rejected too.
        byte[] negative = status(entry(19, -1, bytes(0, 0, 0, 25)));
        client.parseStatus(negative, negative.length);
        assertEquals(-1, client.status.displayValue);
    }

    @Test
    public void byteReaderReadsBigEndianValuesOfOneTwoOrFourBytes() {
        byte[] buffer = bytes(0xFF, 0x12, 0x34, 0x80, 0, 0, 1);
        assertEquals(255, ByteReader.readUnsigned(buffer, 0, 1));
        assertEquals(0x1234, ByteReader.readUnsigned(buffer, 1, 2));
        assertEquals(0x80000001L, ByteReader.readUnsigned(buffer, 3, 4));
        // Four bytes come back unsigned as a long; a width of 3 gives 0.
        assertEquals(0, ByteReader.readUnsigned(buffer, 0, 3));
    }

    @Test
    public void discoveryThreadStoppedBeforeItRunsEnds() throws Exception {
        // A probe aimed at the test's own socket keeps anything the thread sends on loopback.
        client.probePacket = new DatagramPacket(new byte[1], 1, client.udpSocket.getLocalSocketAddress());
        DiscoveryThread thread = new DiscoveryThread(client);
        thread.stopRunning();
        thread.start();
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aFailedStartCanBeStoppedAndFreesItsPort() throws Exception {
        client.udpSocket.close();
        client.discoveryThread = null;
        AppContextHolder.appContext = null; // the device hash then fails after the port is bound
        client.startDiscovery();
        // Stopping after the failed start must release the port, so the next start can bind it.
        client.stopDiscovery();
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        client.startDiscovery();
        assertTrue(client.discoveryThread.isAlive());
        client.stopDiscovery();
    }

    @Test
    public void remoteHostWritesTheTopByteFirst() {
        assertEquals("192.168.10.1", new RemoteHost("PC", 0xC0A80A01L, 1).addressText);
    }
}
