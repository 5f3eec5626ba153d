package com.zenrilio.smartapp.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrilio.smartapp.AppHost;
import com.zenrilio.smartapp.FarEnd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCallControllerTest {
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private AudioCallController controller;

    @Before
    public void setUp() throws Exception {
        AppHost.relay();
        AppHost.device();
        controller = new AudioCallController();
        controller.setDelegate((status, data) -> statuses.add(status));
    }

    private static byte[] packet(String callId, int operation, int length) {
        ByteBuffer packet = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put(callId.getBytes(), 0, 10).putInt(operation);
        packet.position(length - 4);
        packet.put("\r\n\u000b\n".getBytes());
        return packet.array();
    }

    @Test
    public void audioGoesOutInPacketsOf93LittleEndianSamplesAndPlaysOnceMoreThanTenAreBuffered() throws Exception {
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> written.addAndGet(audio.length));
        String callId = controller.requestOutGoingCall("0301", "Gate");
        try (FarEnd far = new FarEnd(callId)) {
            far.send(1, "accepted");
            AppHost.await(() -> far.texts(2).size() > 2);
            byte[] audio = (byte[]) far.received.stream().filter(p -> (int) p[0] == 2).findFirst().get()[1];
            assertEquals(186, audio.length);
            assertEquals(AppHost.SAMPLE & 0xff, audio[0] & 0xff);
            assertEquals(AppHost.SAMPLE >> 8, audio[1]);

            byte[] frame = new byte[186];
            for (int i = 0; i < 10; i++) {
                far.send(2, frame);
            }
            Thread.sleep(300);
            assertEquals(0, written.get());
            far.send(2, frame);
            AppHost.await(() -> written.get() == 11 * 186);
        } finally {
            controller.dispose();
        }
    }

    @Test
    public void packetsFromElsewhereOrTooShortAreIgnored() throws Exception {
        InetAddress server = InetAddress.getByName(System.getProperty("zenrilio.host"));
        controller.requestOutGoingCall("0301", "Gate");
        controller.didReceiveData(packet("abcdefghij", -1, 22), 22, InetAddress.getByName("127.0.0.2"));
        controller.didReceiveData(packet("abcdefghij", -1, 22), 12, server);
        assertEquals(List.of(), statuses);
        controller.didReceiveData(packet("abcdefghij", -1, 22), 22, server);
        assertEquals(List.of("disconnected"), statuses);
        controller.dispose();
    }
}
