// Stand-in for the company's VoIP server behind ZenriLioApplication.getHost(), on loopback UDP. It
// relays every packet to the other ends of the same call (the same first 10 bytes): the addresses
// that have sent packets of that call. A packet that finds no other end yet is held and handed to
// the next end that joins the call.
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoipRelay {
    private final DatagramSocket socket;
    private final Map<String, Set<SocketAddress>> ends = new HashMap<>();
    private final Map<String, List<byte[]>> held = new HashMap<>();

    public VoipRelay(String host, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(host, port));
        Thread thread = new Thread(this::run, "voip-relay");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() >= 10) {
                    relay(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
                }
            } catch (IOException e) {
                // closed, or a send that failed: the next packet goes on
            }
        }
    }

    private void relay(byte[] data, SocketAddress from) throws IOException {
        String call = new String(data, 0, 10, StandardCharsets.ISO_8859_1);
        Set<SocketAddress> callEnds = ends.computeIfAbsent(call, key -> new LinkedHashSet<>());
        List<byte[]> waiting = held.computeIfAbsent(call, key -> new ArrayList<>());
        if (callEnds.add(from)) {
            for (byte[] packet : waiting) {
                socket.send(new DatagramPacket(packet, packet.length, from));
            }
            waiting.clear();
        }
        boolean sent = false;
        for (SocketAddress to : callEnds) {
            if (!to.equals(from)) {
                socket.send(new DatagramPacket(data, data.length, to));
                sent = true;
            }
        }
        if (!sent) {
            waiting.add(data);
        }
    }

    public void close() {
        socket.close();
    }
}
