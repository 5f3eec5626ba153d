/*
 * Tests IncomingCallActivity against a FarEnd on the loopback relay. Each setUp opens the far end
 * for a new call id and sends "ring" before the screen exists. VoipRelay holds that packet while
 * the call has no other end and hands it to the app when the app first sends. Tests open the
 * screen through call(), press its buttons or drive its lifecycle, and check what the far end
 * receives under each operation number. tearDown closes the far end and destroys any screen that
 * call() built.
 */
package com.zenrilio.smartapp.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.zenrilio.smartapp.AppHost;
import com.zenrilio.smartapp.FarEnd;
import com.zenrilio.smartapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private FarEnd far;
    private String callId;
    private ActivityController<IncomingCallActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.relay();
        AppHost.device();
        // Ten characters, the length of the call key by which the relay groups packets.
        callId = String.valueOf(System.nanoTime()).substring(0, 10);
        far = new FarEnd(callId);
        far.send(0, "ring");
    }

    /** As the system does, destroys the screen, which ends the call's audio. */
    @After
    public void tearDown() {
        far.close();
        // Stays null in a test that builds its activity without call(), as the last test does.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private ActivityController<IncomingCallActivity> call() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("type", "incoming").putExtra("uuid", callId).putExtra("mobileNumber", "0301")
                .putExtra("name", "Gate 2").putExtra("ipAddress", "").putExtra("port", 0);
        // setup() takes the screen through create, start and resume, so it is ringing when
        // returned.
        controller = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        return controller;
    }

    private static String text(IncomingCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptWithTheMicrophoneConnectsAndCarriesAudioThenEndHangsUp() throws Exception {
        IncomingCallActivity activity = call().get();
        assertEquals("Gate 2", text(activity, R.id.txtName));
        assertEquals("Connecting...", text(activity, R.id.txtStatus));
        assertTrue(activity._ringtone.isPlaying());
        // The app tells the far end "connecting" once it has joined the call.
        AppHost.await(() -> far.received.stream().anyMatch(p -> new String((byte[]) p[1]).equals("connecting")));
        // Stopping and restarting the screen while it rings must not end the call.
        controller.pause().stop().restart().start().resume();

        // Granted before the click, so Accept connects without asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.btnAccept).performClick();
        assertEquals("Connected", text(activity, R.id.txtStatus));
        controller.pause().stop().restart().start().resume();
        assertFalse(activity._ringtone.isPlaying());
        AppHost.await(() -> far.texts(2).size() > 3);
        // Accepting sends "accepted" under operation 1 exactly once.
        assertEquals(List.of("accepted"), far.texts(1));

        activity.findViewById(R.id.btnEnd).performClick();
        AppHost.await(activity::isFinishing);
        AppHost.await(() -> far.texts(-1).equals(List.of("rejected")));
    }

    @Test
    public void acceptWithoutTheMicrophoneAsksForItAndARefusalEndsTheCall() throws Exception {
        IncomingCallActivity activity = call().get();
        activity.findViewById(R.id.btnAccept).performClick();
        // Without the permission, Accept asks for the microphone instead of connecting.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request as refused, which must end the call without accepting it.
        activity.onRequestPermissionsResult(198, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        AppHost.await(activity::isFinishing);
        AppHost.await(() -> far.texts(-1).equals(List.of("rejected")));
        // The refusal sent nothing under operation 1, so the far end never saw "accepted".
        assertEquals(List.of(), far.texts(1));
    }

    @Test
    public void rejectSendsRejectedAndCloses() throws Exception {
        IncomingCallActivity activity = call().get();
        activity.findViewById(R.id.btnReject).performClick();
        assertEquals("Disconnecting...", text(activity, R.id.txtStatus));
        // Advances the main looper's clock: after 1 s the status reads "Disconnected" but the
        // screen stays open; after 2 s it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Disconnected", text(activity, R.id.txtStatus));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        AppHost.await(() -> far.texts(-1).equals(List.of("rejected")));
    }

    @Test
    public void aHangUpFromTheFarEndClosesTheScreenWithoutSending() throws Exception {
        IncomingCallActivity activity = call().get();
        // The app's first packet makes it an end of the call at the relay, so "bye" is relayed to
        // it at once instead of being held.
        AppHost.await(() -> !far.received.isEmpty());
        far.send(-1, "bye");
        AppHost.await(activity::isFinishing);
        Thread.sleep(200);
        // The app answers a far-end hang-up with nothing under operation -1.
        assertEquals(List.of(), far.texts(-1));
    }

    @Test
    public void anotherCallInProgressClosesTheScreenAtOnce() {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setMode(AudioManager.MODE_IN_CALL);
        // With the audio mode already in a call, create alone finishes the screen, so this intent
        // needs no other extras.
        Intent intent = new Intent().putExtra("uuid", callId);
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, intent).create().get().isFinishing());
    }
}
