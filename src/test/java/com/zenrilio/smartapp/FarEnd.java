package com.zenrilio.smartapp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The far end of a call (the intercom): a plain UDP socket that sends and reads packets in the
 * app's format through the relay. Packets of another call or without the terminator are not kept.
 */
public class FarEnd implements AutoCloseable {
    private static final byte[] TERMINATOR = "\r\n\u000b\n".getBytes(StandardCharsets.ISO_8859_1);
    private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final byte[] callId;
    /** Each packet received: its operation, then its content. */
    public final List<Object[]> received = new CopyOnWriteArrayList<>();

    public FarEnd(String callId) throws IOException {
        this.callId = Arrays.copyOf(callId.getBytes(StandardCharsets.ISO_8859_1), 10);
        Thread thread = new Thread(this::receive, "far-end");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                int end = data.length - TERMINATOR.length;
                if (end >= 14 && Arrays.equals(Arrays.copyOf(data, 10), callId)
                        && Arrays.equals(Arrays.copyOfRange(data, end, data.length), TERMINATOR)) {
                    int operation = ByteBuffer.wrap(data, 10, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    received.add(new Object[] {operation, Arrays.copyOfRange(data, 14, end)});
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Sends a packet of this call to the VoIP server that zenrilio.host names. */
    public void send(int operation, byte[] content) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(14 + content.length + TERMINATOR.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put(callId).putInt(operation).put(content).put(TERMINATOR);
        socket.send(new DatagramPacket(packet.array(), packet.capacity(),
                InetAddress.getByName(System.getProperty("zenrilio.host")), 3478));
    }

    public void send(int operation, String text) throws IOException {
        send(operation, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The texts of the packets received with operation, oldest first. */
    public List<String> texts(int operation) {
        List<String> texts = new ArrayList<>();
        for (Object[] packet : received) {
            if ((int) packet[0] == operation) {
                texts.add(new String((byte[]) packet[1], StandardCharsets.UTF_8));
            }
        }
        return texts;
    }

    @Override
    public void close() {
        socket.close();
    }
}
