/*
 * Finds remote hosts on the local network and talks to the one chosen. startDiscovery sends a UDP
 * probe about once per second through DiscoveryThread, and parseDiscoveryReply adds each new
 * replying host to the devices list and tells the listener. connectTo opens a TCP connection on a
 * worker thread, then starts a ReaderThread and a UdpReceiver. parseStatus decodes status packets
 * into one shared RecordingStatus object. Keys travel as single bytes over the TCP stream. One
 * instance is shared through getInstance.
 */
package com.rennezo.actionrcu;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;

public class DiscoveryClient {

    /**
     * Hosts found since the last clear. Discovery replies append to it on DiscoveryThread, while
     * disconnect, clearDevices and ReaderThread empty it.
     */
    ArrayList<RemoteHost> devices = new ArrayList<RemoteHost>();
    /**
     * Discovery socket bound to local port 4198. It both sends probes and receives replies.
     */
    DatagramSocket udpSocket = null;
    Socket tcpSocket = null;
    DatagramSocket statusSocket = null;
    DataOutputStream tcpOut = null;
    /**
     * The probe reuses the 32-byte header built in startDiscovery. replyPacket wraps recvBuffer,
     * so each received reply overwrites the previous one.
     */
    DatagramPacket probePacket = null;
    DatagramPacket replyPacket = null;
    DiscoveryThread discoveryThread = null;
    ReaderThread readerThread = null;
    UdpReceiver statusReceiver = null;
    /**
     * Set only after a TCP connect succeeds; sendBytes drops data while it is false.
     */
    boolean connected = false;
    byte[] recvBuffer = new byte[1024];
    NetworkListener listener = null;


    /**
     * Time of the last onStatus call, used to limit reports of unchanged status to about one per
     * second.
     */
    private long lastStatusTime = 0;
    /**
     * A single object that parseStatus updates in place and passes to the listener each time, so
     * anyone holding it sees later updates too.
     */
    RecordingStatus status = new RecordingStatus();

    private static DiscoveryClient inst = null;

    private DiscoveryClient() {
    }

    /**
     * Creates the shared instance on first use; the method is synchronized so two first callers
     * cannot each create one.
     */
    public static synchronized DiscoveryClient getInstance() {
        if (inst == null) {
            inst = new DiscoveryClient();
        }
        return inst;
    }

    /**
     * Reply layout: bytes 0-1 are 'A','H'; bytes 2-3 a big-endian protocol value; bytes 4-7 the
     * host IPv4 address; bytes 8-9 the big-endian port; byte 10 must be 0x01; then a four-byte
     * name length, with the UTF-8 name starting at offset 15.
     */
    private void parseDiscoveryReply(byte[] buffer, int size) {
        if ((buffer[0] == 'A') && (buffer[1] == 'H')) {
            // The protocol value needs its top bit set. Bytes 0x80,0x01 give 32769 and are
            // accepted; bytes 0x7F,0xFF give 32767 and are rejected.
            int protVer = ((buffer[2] << 8) & 0xFF00) | (buffer[3] & 0x00FF);
            if (protVer >= 32768) {
                // Byte 4 lands in the lowest eight bits. For example, bytes 4-7 of 10,0,0,5 give
                // addr = 10 | 5<<24 = 0x0500000A.
                long addr = ((long) buffer[4] & 0xFFL) | (((long) buffer[5] << 8) & 0xFF00L) | (((long) buffer[6] << 16) & 0xFF0000L) | (((long) buffer[7] << 24) & 0xFF000000L);
                int port = ((buffer[8] << 8) & 0xFF00) | (buffer[9] & 0x00FF);
                if (buffer[10] == 0x01) {
                    long nameLength = ByteReader.readUnsigned(buffer, 11, 4);
                    // A length that is negative or runs past the received size is replaced by
                    // everything after offset 15, which keeps the copy inside the packet. A
                    // 12-byte reply gives max(0, -3) = 0, so the name is empty.
                    if ((nameLength >= 0) && (11 + 4 + nameLength <= size)) {

                    }
                    else nameLength = Math.max(0, size - 15);
                    // One extra byte holds a zero terminator; the String is built only from the
                    // first nameLength bytes.
                    byte[] nameBuffer = new byte[(int)nameLength+1];
                    nameBuffer[(int)nameLength] = 0;
                    String strName = "";
                    if (nameLength>0) {
                        System.arraycopy(buffer,15,nameBuffer,0,(int)nameLength);
                        try {
                            strName = new String(nameBuffer,0,(int)nameLength,"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    // A host counts as known only when name, address and port all match. The same
                    // machine answering on a new port is added as a second entry.
                    boolean hasDevice = false;
                    for (int i=0;i<devices.size();i++) {
                        RemoteHost dev = devices.get(i);
                        if ((dev.name.equals(strName)) && (dev.address==addr) && (dev.port==port)) {
                            hasDevice = true;
                            break;
                        }
                    }
                    if (!hasDevice) {
                        devices.add(new RemoteHost(strName, addr, port));
                        // Runs on DiscoveryThread, so a listener that updates views has to move
                        // that work to the UI thread itself.
                        this.listener.onHostFound();
                    }
                }
            }
        }
    }

    /**
     * Called on the worker thread from connectTo. An existing connection is torn down first, which
     * also empties the device list. The TCP connect then gets 3000 ms. On success the reader and
     * receiver threads start before the listener hears onConnected. On failure the socket is
     * closed, the stream fields are reset, and onConnectFailed is reported with -1.
     */
    final void connect(RemoteHost remoteHost) {
        boolean hasError = false;
        if (connected) {
            disconnect();
        }
        connected = false;
        tcpSocket = new Socket();
        try {
            tcpSocket.connect(new InetSocketAddress(remoteHost.addressText, remoteHost.port), 3000);
            tcpOut = new DataOutputStream(tcpSocket.getOutputStream());
        } catch (IOException e) {
            hasError = true;
            e.printStackTrace();
        }

        if (!hasError) {
            // connected is set before the reader starts, so sendBytes accepts keys as soon as the
            // link is up.
            connected = true;
            readerThread = new ReaderThread(this);
            readerThread.start();

            statusReceiver = new UdpReceiver(this);
            statusReceiver.start();

            if (this.listener != null) {
                this.listener.onConnected(remoteHost);
            }
        }

        if (hasError) {
            try {
                tcpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tcpSocket = null;
            tcpOut = null;
            if (this.listener != null) {
                this.listener.onConnectFailed(remoteHost, -1);
            }
        }
    }

    // Parses a status packet: a sequence of entries made of a one-byte tag, a four-byte length and the value.
    final void parseStatus(byte[] buffer, int size) {
        // These two flags decide at the end whether the listener is called before the one-second
        // throttle would allow it.
        boolean imageComplete = false;
        boolean changed = false;
        if ((buffer[0] == 'A') && (buffer[1] == 'H')) {
            int protVer = ((buffer[2] << 8) & 0xFF00) | (buffer[3] & 0x00FF);
            // Status packets use the same header as discovery replies but carry type 0x02 at byte
            // 10. The four bytes at offset 11 give the payload length, and entries start at offset
            // 15.
            if ((protVer >= 32768) && (buffer[10] == 0x02)) {
                long dataLength = ByteReader.readUnsigned(buffer, 11, 4);
                if ((dataLength > 0) && (listener != null)) {
                    int pos = 15;
                    // The loop stops four bytes short of the declared payload end. It also stops
                    // at any entry whose header or value would pass the received size, so a
                    // truncated packet keeps the entries already read. For example, dataLength 20
                    // allows entries starting at offsets 15 through 30.
                    while (pos < 15 + dataLength - 4) {
                        if (pos + 5 > size) {
                            break;
                        }
                        byte tag = buffer[pos];
                        // The cast to int turns a length of 0x80000000 or more negative, and the
                        // check below then ends the loop.
                        int length = (int) ByteReader.readUnsigned(buffer, pos + 1, 4);
                        int dataPos = pos + 5;
                        if ((length < 0) || ((long) dataPos + length > size)) {
                            break;
                        }
                        switch (tag) {
                            // A state entry also resets webcamCount. A later tag-24 entry must set
                            // it again before thumbnail chunks are accepted.
                            case 11: {
                                status.webcamCount = 0;
                                int old = status.state;
                                status.state = (int) ByteReader.readUnsigned(buffer, dataPos, length);
                                if (old != status.state) {
                                    changed = true;
                                }
                                break;
                            }
                            case 12: {
                                int old = status.mode;
                                status.mode = (int) ByteReader.readUnsigned(buffer, dataPos, length);
                                if (old != status.mode) {
                                    changed = true;
                                }
                                break;
                            }
                            case 13: {
                                long old = status.durationSeconds;
                                status.durationSeconds = (int) ByteReader.readUnsigned(buffer, dataPos, length);
                                if (old != status.durationSeconds) {
                                    changed = true;
                                }
                                break;
                            }
                            case 14: {
                                long old = status.progressMax;
                                status.progressMax = (int) ByteReader.readUnsigned(buffer, dataPos, length);
                                if (old != status.progressMax) {
                                    changed = true;
                                }
                                break;
                            }
                            case 15: {
                                // Scratch buffer kept across packets. Longer names are cut to 1023
                                // bytes so the terminator fits; a length of 2000 copies 1023
                                // bytes.
                                if (nameBuffer == null) {
                                    nameBuffer = new byte[1024];
                                }
                                int copyLength;
                                if (length >= nameBuffer.length) {
                                    copyLength = nameBuffer.length - 1;
                                } else {
                                    copyLength = length;
                                }
                                System.arraycopy(buffer, dataPos, nameBuffer, 0, copyLength);
                                nameBuffer[copyLength] = 0;
                                try {
                                    status.recordingName = new String(nameBuffer, 0, copyLength, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                }
                                break;
                            }
                            // The engine name is built one byte per char without UTF-8 decoding.
                            case 16:
                                status.engineName = "";
                                for (int k = 0; k < length; k++) {
                                    status.engineName += (char) buffer[dataPos + k];
                                }
                                break;
                            case 17: {
                                long old = status.freeSpaceMb;
                                status.freeSpaceMb = ByteReader.readUnsigned(buffer, dataPos, length);
                                if (old != status.freeSpaceMb) {
                                    changed = true;
                                }
                                break;
                            }
                            case 18: {
                                short old = status.liveTarget;
                                status.liveTarget = (short) ByteReader.readUnsigned(buffer, dataPos, length);
                                if (old != status.liveTarget) {
                                    changed = true;
                                }
                                break;
                            }
                            case 19: {
                                int old = status.displayValue;
                                status.displayValue = (int) ByteReader.readUnsigned(buffer, dataPos, length);
                                if (old != status.displayValue) {
                                    changed = true;
                                }
                                break;
                            }
                            case 20: {
                                boolean old = status.webcamActive;
                                status.webcamActive = ByteReader.readUnsigned(buffer, dataPos, length) != 0;
                                if (old != status.webcamActive) {
                                    changed = true;
                                }
                                break;
                            }
                            case 21: {
                                boolean old = status.micActive;
                                status.micActive = ByteReader.readUnsigned(buffer, dataPos, length) != 0;
                                if (old != status.micActive) {
                                    changed = true;
                                }
                                break;
                            }
                            // Tags 15, 16 and 22 to 24 update the status without setting changed.
                            // On their own they reach the listener only after the throttle
                            // interval has passed.
                            case 22:
                                status.maxValue = (int) ByteReader.readUnsigned(buffer, dataPos, length);
                                break;
                            case 23:
                                status.enabled = ByteReader.readUnsigned(buffer, dataPos, length) != 0;
                                break;
                            case 24:
                                status.webcamCount = (int) ByteReader.readUnsigned(buffer, dataPos, length);
                                break;
                            case 25:
                                // One chunk of a thumbnail image with two bytes per pixel
                                if ((status.webcamCount > 0) && (length >= 28)) {
                                    int frameId = (int) ByteReader.readUnsigned(buffer, dataPos, 4);
                                    int chunkPos = dataPos + 4;
                                    int chunkIndex = (int) ByteReader.readUnsigned(buffer, chunkPos, 4);
                                    chunkPos += 4;
                                    int slot = (int) ByteReader.readUnsigned(buffer, chunkPos, 4);
                                    chunkPos += 4;
                                    int width = (int) ByteReader.readUnsigned(buffer, chunkPos, 4);
                                    chunkPos += 4;
                                    int height = (int) ByteReader.readUnsigned(buffer, chunkPos, 4);
                                    chunkPos += 4;
                                    int chunkPixels = (int) ByteReader.readUnsigned(buffer, chunkPos, 4);
                                    chunkPos += 4;
                                    int chunkLength = (int) ByteReader.readUnsigned(buffer, chunkPos, 4);
                                    chunkPos += 4;
                                    // For example, 160x120 gives imageSize 38400 bytes. With 400
                                    // pixels per chunk, chunk index 3 starts at offset 3*2*400 =
                                    // 2400.
                                    long imageSize = (long) width * height * 2;
                                    long chunkOffset = (long) chunkIndex * 2 * chunkPixels;
                                    // Every header field is range-checked before use. The slot
                                    // must fit both webcamCount and the frames array, and the
                                    // chunk data must lie inside this entry.
                                    if ((slot >= 0) && (slot < status.webcamCount) && (slot < status.frames.length)
                                            && (width > 0) && (height > 0) && (chunkPixels > 0)
                                            && (imageSize <= Integer.MAX_VALUE)
                                            && (chunkIndex >= 0) && (chunkLength >= 0)
                                            && ((long) (chunkPos - dataPos) + chunkLength <= length)) {
                                        // Buffers are reallocated only when they are missing or
                                        // too small, which also adopts the incoming frame id. A
                                        // smaller image reuses the larger buffers.
                                        if ((status.frames[slot].pixels == null) || (status.frames[slot].pixels.length < imageSize)) {
                                            status.frames[slot].pixels = new byte[(int) imageSize];
                                            status.frames[slot].pendingPixels = new byte[(int) imageSize];
                                            status.frames[slot].id = frameId;
                                        }
                                        if (status.frames[slot].id == 0) {
                                            status.frames[slot].id = frameId;
                                        }
                                        // Chunks from an older frame id are dropped. Data collects
                                        // in pendingPixels and is copied to pixels only when the
                                        // frame counts as complete, so readers of pixels never see
                                        // a half-filled image.
                                        if ((status.frames[slot].id <= frameId)
                                                && (chunkOffset + chunkLength <= status.frames[slot].pendingPixels.length)) {
                                            System.arraycopy(buffer, chunkPos, status.frames[slot].pendingPixels, (int) chunkOffset, chunkLength);
                                            status.frames[slot].slot = slot;
                                            status.frames[slot].width = width;
                                            status.frames[slot].height = height;
                                            // A chunk of the same frame raises the count, while a
                                            // newer frame id resets it to zero. For example,
                                            // 160x120 at 400 pixels per chunk is 48 chunks, and
                                            // the copy happens once the count reaches 47.
                                            if (status.frames[slot].id == frameId) {
                                                status.frames[slot].chunkCount++;
                                                if (status.frames[slot].chunkCount >= width * height / chunkPixels - 1) {
                                                    imageComplete = true;
                                                    System.arraycopy(status.frames[slot].pendingPixels, 0, status.frames[slot].pixels, 0, status.frames[slot].pendingPixels.length);
                                                }
                                            } else {
                                                status.frames[slot].chunkCount = 0;
                                            }
                                            status.frames[slot].id = frameId;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Moves past this entry's value; unknown tags are skipped the same way.
                        pos = dataPos + length;
                    }
                    long currentTime = System.currentTimeMillis();
                    // Throttle: unless an image just finished or a tracked field changed, the
                    // listener is called at most once per 1000 ms.
                    if ((currentTime - lastStatusTime < 1000) && !imageComplete && !changed) {
                        return;
                    }
                    // Called on whatever thread invoked parseStatus, with the shared status
                    // object.
                    listener.onStatus(status);
                    lastStatusTime = currentTime;
                }
            }
        }
    }

    /**
     * Writes and flushes on the caller's thread; write errors are printed and otherwise ignored.
     */
    final void sendBytes(byte[] data, int size) {
        if (!connected) return;
        try {
            tcpOut.write(data, 0, size);
            tcpOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send failures are ignored, and DiscoveryThread sends again about a second later.
     */
    final void sendProbe() {
        try {
            udpSocket.send(probePacket);
        } catch (IOException e) {
        }
    }

    /**
     * Waits at most the 100 ms socket timeout set in startDiscovery, so DiscoveryThread regains
     * control often enough to send probes and notice stopRunning. Replies shorter than 10 bytes
     * are ignored.
     */
    final void receiveReply() {
        try {
            udpSocket.receive(replyPacket);
            if (replyPacket.getLength() >= 10) {
                parseDiscoveryReply(replyPacket.getData(), replyPacket.getLength());
            }
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. It returns null
     * when there is none or the interfaces cannot be listed.
     */
    private InetAddress getLocalAddress(){
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while( ifaces.hasMoreElements() ) {
                NetworkInterface iface = ifaces.nextElement();
                Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
                while( iaddresses.hasMoreElements() ) {
                    InetAddress iaddress = iaddresses.nextElement();
                    if( iaddress.isLoopbackAddress() ) continue;
                    if( iaddress instanceof Inet4Address ) {
                        return iaddress;
                    }
                }
            }
        } catch (SocketException e) {
            AppLog.error(e.toString());
        }
        return null;
    }

    /**
     * Stops and joins the reader and the receiver before closing the socket, so neither thread is
     * left using it, and then forgets the known hosts.
     */
    private synchronized void disconnect() {
        if (readerThread != null) {
            readerThread.stopReading();
            try {
                readerThread.join();
            } catch (InterruptedException e) {
            }
        }
        if (statusReceiver != null) {
            statusReceiver.cancel();
            try {
                statusReceiver.join();
            } catch (InterruptedException e) {
            }
        }

        devices.clear();
        connected = false;
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tcpSocket = null;
            tcpOut = null;
        }
    }

    /**
     * Buffer used by tag-15 entries in parseStatus, allocated on first use.
     */
    private byte[] nameBuffer = null;

    /**
     * Builds a four-byte identifier for this phone. It uses the telephony device id if present,
     * otherwise the secure Android id, and falls back to Build.SERIAL when that id is missing or
     * equals one specific value. The chosen string is hashed with SHA-256 and the first four bytes
     * are kept. Returns null if SHA-256 or UTF-8 is unavailable.
     */
    private byte[] getDeviceHash() {
        TelephonyManager telephonyManager = (TelephonyManager)AppContextHolder.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId==null) {
            deviceId = Settings.Secure.getString(AppContextHolder.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if ((deviceId==null) || ("9774d56d682e549c".equals(deviceId))) {
                deviceId = Build.SERIAL;
            }
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(deviceId.getBytes("UTF-8"));
            byte[] result = digest.digest();
            if (result.length>=4) {
                byte[] shortHash = new byte[4];
                System.arraycopy(result,0,shortHash,0,4);
                return shortHash;
            }
            else {
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            return  null;
        } catch (UnsupportedEncodingException e) {
            return  null;
        }
    }

    /**
     * Each key goes out as one byte on a new thread, so the caller never waits on the socket. The
     * cast keeps only the low eight bits; 300 becomes 44.
     */
    public void sendKey(int key) {
        byte[] data = new byte[]{ (byte)key };
        new Thread(new SendKeyRunnable(this,data)).start();
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    public void connectTo(RemoteHost remoteHost) {
        new Thread(new ConnectRunnable(this,remoteHost)).start();
    }

    /**
     * Builds the 32-byte probe: 'A','H', a random value from 0 to 32766 in bytes 2-3, the local
     * IPv4 address in bytes 4-7, two fixed bytes, then the device hash when one exists. Unused
     * bytes stay zero, but all 32 are sent.
     */
    public void startDiscovery() {
        try {
            udpSocket = new DatagramSocket(4198, InetAddress.getByName("0.0.0.0"));
            byte[] header = new byte[32];
            byte[] localAddress = getLocalAddress().getAddress();
            int rndV = (int) (Math.random() * ((double) 0x7FFF));
            header[0] = 'A';
            header[1] = 'H';
            header[2] = (byte) ((rndV >> 8) & 0xFF);
            header[3] = (byte) (rndV & 0xFF);
            if (localAddress.length == 4) {
                System.arraycopy(localAddress, 0, header, 4, localAddress.length);
                // size tracks the next free header index: the address ends at 8, the fixed bytes
                // bring it to 10, and the hash brings it to 14.
                int size = 4 + localAddress.length;
                header[size] = 0x10;
                header[size + 1] = 0x66;
                size += 2;
                byte[] deviceHash = getDeviceHash();
                if (deviceHash != null) {
                    for (int i = 0; i < 4; i++) {
                        header[size] = deviceHash[i];
                        size++;
                    }
                }
                udpSocket.setSoTimeout(100);
                replyPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
                // Probes go to port 4199 at the address in the system property discovery.address,
                // which defaults to the broadcast address 255.255.255.255.
                probePacket = new DatagramPacket(header, header.length, InetAddress.getByName(System.getProperty("discovery.address", "255.255.255.255")), 4199);
                devices.clear();
                discoveryThread = new DiscoveryThread(this);
                discoveryThread.start();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            if (udpSocket != null) {
                udpSocket.close();
            }
        }

    }

    /**
     * Stops the probe loop and waits for it before closing the socket it uses, then drops any TCP
     * connection.
     */
    public void stopDiscovery() {
        if (discoveryThread != null) {
            discoveryThread.stopRunning();
            try {
                discoveryThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (udpSocket != null) {
            udpSocket.close();
        }
        disconnect();
    }

    public void clearDevices() {
        devices.clear();
    }

    /**
     * Returns the live list itself, which other threads add to and clear.
     */
    public ArrayList getDevices() {
        return devices;
    }

    /**
     * Formats the four hash bytes as eight lowercase hex digits, or returns an empty string when
     * there is no hash.
     */
    public String getDeviceIdHex() {
        byte[] hash = getDeviceHash();
        String result = "";
        if (hash!=null) {
            result =  String.format("%02x%02x%02x%02x", hash[0], hash[1], hash[2], hash[3] );
        }
        return result;
    }

}
