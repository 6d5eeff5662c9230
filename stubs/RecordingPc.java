/*
 * Stand-in for the recording program on a PC, which can't be had here. It plays that PC on loopback
 * so that the app's discovery, connection, status and keys run for real:
 * - discovery: answers the app's probes on UDP 4199 (the loopback broadcast 127.255.255.255);
 * - connection: accepts the app on its TCP port, takes key bytes (1 starts or resumes, 2 pauses,
 *   3 stops) and writes a byte every second so that the app keeps the link;
 * - status: while connected, sends datagrams to the app on UDP 4197, with webcam previews that it
 *   renders itself.
 *
 * Run: java stubs/RecordingPc.java name=PC1 port=4200 [engine=x264] [record=clip.mp4] [mode=1]
 *      [live=12] [mic=1] [webcams=1] [fps=30] [progress=0] [enabled=1]
 * Each option may also be changed while it runs by typing option=value on its standard input, and
 * key=N there presses key N on the PC itself.
 */

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class RecordingPc {
    static final int WIDTH = 64, HEIGHT = 48, CHUNK_PIXELS = 1024;
    static final String DEFAULTS = "name=PC port=4200 engine=x264 record=clip.mp4 mode=1 live=0 mic=1 webcams=1 fps=30 progress=0 enabled=1";
    static final Map<String, String> options = new ConcurrentHashMap<>();

    static volatile int state = 0; // 0 idle, 1 recording, 2 paused
    static long recordedMs = 0, recordingSince = 0;
    static volatile Socket client = null;

    public static void main(String[] args) throws Exception {
        for (String arg : DEFAULTS.split(" ")) setOption(arg);
        for (String arg : args) setOption(arg);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port = option("port");
        ServerSocket server = new ServerSocket(port, 1, loopback);
        DatagramSocket discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress("127.255.255.255", 4199));
        DatagramSocket out = new DatagramSocket(0, loopback);
        daemon(() -> answerProbes(discovery, out, port));
        daemon(() -> sendStatus(out));
        daemon(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                String line = in.nextLine().trim();
                if (line.startsWith("key=")) pressKey(Integer.parseInt(line.substring(4)));
                else setOption(line);
            }
        });
        System.out.println("ready " + options.get("name") + " on port " + port);
        while (true) {
            Socket socket = server.accept();
            System.out.println("connected " + socket.getRemoteSocketAddress());
            client = socket;
            daemon(() -> heartbeat(socket));
            try (InputStream keys = socket.getInputStream()) {
                for (int key; (key = keys.read()) >= 0; ) pressKey(key);
            } catch (Exception e) {
            }
            client = null;
            socket.close();
            System.out.println("disconnected");
        }
    }

    static void setOption(String arg) {
        int eq = arg.indexOf('=');
        if (eq > 0) options.put(arg.substring(0, eq), arg.substring(eq + 1));
    }

    static int option(String name) {
        return Integer.parseInt(options.get(name));
    }

    static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized void pressKey(int key) {
        long now = System.currentTimeMillis();
        if (key == 1 && state != 1) {
            if (state == 0) recordedMs = 0;
            recordingSince = now;
            state = 1;
        } else if (key == 2 && state == 1) {
            recordedMs += now - recordingSince;
            state = 2;
        } else if (key == 3) {
            state = 0;
        }
        System.out.println("key " + key + " -> state " + state);
    }

    static synchronized long durationSeconds() {
        return (recordedMs + (state == 1 ? System.currentTimeMillis() - recordingSince : 0)) / 1000;
    }

    static void answerProbes(DatagramSocket discovery, DatagramSocket out, int port) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                discovery.receive(probe);
                if (probe.getLength() < 2 || buffer[0] != 'A' || buffer[1] != 'H') continue;
                byte[] name = options.get("name").getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream reply = header(port);
                reply.write(0x01);
                writeInt(reply, name.length, 4);
                reply.write(name, 0, name.length);
                out.send(new DatagramPacket(reply.toByteArray(), reply.size(), probe.getSocketAddress()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 'A', 'H', the protocol version, then the IPv4 address last octet first and the TCP port.
    static ByteArrayOutputStream header(int port) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write('A');
        packet.write('H');
        writeInt(packet, 0x8002, 2);
        packet.writeBytes(new byte[] { 1, 0, 0, 127 });
        writeInt(packet, port, 2);
        return packet;
    }

    static void writeInt(ByteArrayOutputStream out, long value, int size) {
        for (int i = size - 1; i >= 0; i--) out.write((int) (value >> (8 * i)));
    }

    static void entry(ByteArrayOutputStream out, int tag, long value, int size) {
        out.write(tag);
        writeInt(out, size, 4);
        writeInt(out, value, size);
    }

    static void entry(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        writeInt(out, value.length, 4);
        out.write(value, 0, value.length);
    }

    static void heartbeat(Socket socket) {
        try {
            OutputStream stream = socket.getOutputStream();
            while (client == socket) {
                stream.write(0);
                stream.flush();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
        }
    }

    // Renders previews at the target rate and sends the status about five times a second.
    static void sendStatus(DatagramSocket out) {
        ArrayDeque<Long> rendered = new ArrayDeque<>();
        byte[][] frames = new byte[2][WIDTH * HEIGHT * 2];
        int frameId = 0;
        long lastSent = 0;
        File disk = new File(".");
        try {
            while (true) {
                int fps = Math.max(1, option("fps"));
                Thread.sleep(1000 / fps);
                long now = System.currentTimeMillis();
                frameId++;
                for (int slot = 0; slot < frames.length; slot++) render(frames[slot], slot, now);
                rendered.addLast(now);
                while (rendered.peekFirst() <= now - 1000) rendered.removeFirst();
                Socket socket = client;
                if (socket == null || now - lastSent < 200) continue;
                lastSent = now;
                int webcams = Math.min(option("webcams"), frames.length);
                ByteArrayOutputStream entries = new ByteArrayOutputStream();
                entry(entries, 11, state, 4);
                entry(entries, 12, option("mode"), 4);
                entry(entries, 13, durationSeconds(), 4);
                entry(entries, 14, option("progress"), 4);
                entry(entries, 15, options.get("record").getBytes(StandardCharsets.UTF_8));
                entry(entries, 16, options.get("engine").getBytes(StandardCharsets.US_ASCII));
                entry(entries, 17, disk.getUsableSpace() / (1024 * 1024), 4);
                entry(entries, 18, option("live"), 2);
                entry(entries, 19, rendered.size(), 4);
                entry(entries, 20, webcams > 0 ? 1 : 0, 1);
                entry(entries, 21, option("mic"), 1);
                entry(entries, 22, fps, 4);
                entry(entries, 23, option("enabled"), 1);
                entry(entries, 24, webcams, 4);
                for (int slot = 0; slot < webcams; slot++) {
                    for (int chunk = 0; chunk * CHUNK_PIXELS < WIDTH * HEIGHT; chunk++) {
                        int length = Math.min(CHUNK_PIXELS, WIDTH * HEIGHT - chunk * CHUNK_PIXELS) * 2;
                        ByteArrayOutputStream value = new ByteArrayOutputStream();
                        for (int field : new int[] { frameId, chunk, slot, WIDTH, HEIGHT, CHUNK_PIXELS, length })
                            writeInt(value, field, 4);
                        value.write(frames[slot], chunk * CHUNK_PIXELS * 2, length);
                        entry(entries, 25, value.toByteArray());
                    }
                }
                ByteArrayOutputStream packet = header(option("port"));
                packet.write(0x02);
                writeInt(packet, 4 + entries.size(), 4);
                entries.writeTo(packet);
                out.send(new DatagramPacket(packet.toByteArray(), packet.size(), socket.getInetAddress(), 4197));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // RGB_565 pixels, little-endian as Android's Bitmap reads them: a colour band that moves with time.
    static void render(byte[] frame, int slot, long now) {
        int shift = (int) (now / 50);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int band = (x + y + shift) % WIDTH;
                int red = slot == 0 ? band * 31 / WIDTH : y * 31 / HEIGHT;
                int green = (x * 63) / WIDTH;
                int blue = slot == 0 ? y * 31 / HEIGHT : band * 31 / WIDTH;
                int pixel = (red << 11) | (green << 5) | blue;
                int index = (y * WIDTH + x) * 2;
                frame[index] = (byte) pixel;
                frame[index + 1] = (byte) (pixel >> 8);
            }
        }
    }
}
