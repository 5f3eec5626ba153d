/*
 * Tests the native side of the push and VoIP plugin on one method channel, each in a process reset
 * by AppHost.freshProcess. Each test launches MainActivity through AppHost and plays Dart with
 * that activity's BinaryMessenger: call runs the handler registered on the channel, and sent(n)
 * returns the calls native code sent to Dart from index n on. Because the token Task completes as
 * soon as a listener is added, register's results can be read straight after the call returns.
 */
package com.zenrilio.smartapp.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrilio.smartapp.Answer;
import com.zenrilio.smartapp.AppHost;
import com.zenrilio.smartapp.FarEnd;
import com.zenrilio.smartapp.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoipPushNotificationPluginTest {
    private static final String CHANNEL = "plugin:oryx:voip_push_notification";

    @Before
    public void newProcess() throws ReflectiveOperationException {
        AppHost.freshProcess();
    }

    private static Bundle notification(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("b", id);
        bundle.putString("title", "Front door");
        return bundle;
    }

    @Test
    public void registerSendsTheTokenThenTheHeldStartupNotification() {
        BinaryMessenger dart = AppHost.launch(notification("17")).get().getMessenger();
        // The notification passed at launch is not sent yet: it is held until Dart calls register.
        assertEquals(List.of(), dart.sent(0));

        Answer answer = new Answer();
        dart.call(CHANNEL, "register", null, answer);
        assertTrue(answer.answered);
        List<MethodCall> sent = dart.sent(0);
        assertEquals("onSuccess", sent.get(0).method);
        // The token is read back from the same FirebaseInstanceId singleton, because it is made at
        // random once per process.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), sent.get(0).arguments);
        assertEquals("onMessage", sent.get(1).method);
        // The held Bundle arrives as a map of its string extras, after the token.
        assertEquals(Map.of("b", "17", "title", "Front door"), sent.get(1).arguments);
        assertEquals(2, sent.size());
    }

    @Test
    public void aFailedTokenRequestGoesToDartAsOnFailure() {
        BinaryMessenger dart = AppHost.launch(null).get().getMessenger();
        // Set before register, so that register's token request fails, and the exception's message
        // becomes onFailure's argument.
        FirebaseInstanceId.getInstance().failNextRequests(new IOException("SERVICE_NOT_AVAILABLE"));
        dart.call(CHANNEL, "register", null, new Answer());
        List<MethodCall> sent = dart.sent(0);
        assertEquals(1, sent.size());
        assertEquals("onFailure", sent.get(0).method);
        assertEquals("SERVICE_NOT_AVAILABLE", sent.get(0).arguments);
    }

    @Test
    public void aTapWhileTheAppRunsGoesToDartAtOnce() {
        ActivityController<MainActivity> app = AppHost.launch(null);
        BinaryMessenger dart = app.get().getMessenger();
        dart.call(CHANNEL, "register", null, new Answer());
        // Counts what register already sent, so that only calls caused by the new intent are read
        // below.
        int before = dart.sent(0).size();

        // A notification arriving while the activity runs goes out as one onMessage without
        // another register.
        app.newIntent(new Intent().putExtra("NOTIFICATION", notification("18")));
        List<MethodCall> sent = dart.sent(before);
        assertEquals(1, sent.size());
        assertEquals("onMessage", sent.get(0).method);
        assertEquals("18", ((Map<?, ?>) sent.get(0).arguments).get("b"));
    }

    @Test
    public void anOutgoingCallConnectsCarriesAudioAndEnds() throws Exception {
        AppHost.relay();
        AppHost.device();
        BinaryMessenger dart = AppHost.launch(null).get().getMessenger();
        Answer answer = new Answer();
        dart.call(CHANNEL, "startVoipCall", Map.of("handle", "0301", "name", "Gate"), answer);
        Map<?, ?> call = (Map<?, ?>) answer.value;
        // The call map is answered at once, with an empty address and port 0 and a generated uuid.
        assertEquals(Map.of("ipAddress", "", "port", 0, "mobileNumber", "0301", "uuid", call.get("uuid")), call);
        // Ten characters: the length of the call key by which VoipRelay groups packets.
        assertEquals(10, call.get("uuid").toString().length());
        // Status "connecting" is sent before any packet from the far end.
        assertEquals("onStatusChanged", dart.sent(0).get(0).method);
        assertEquals("connecting", ((Map<?, ?>) dart.sent(0).get(0).arguments).get("status"));

        try (FarEnd far = new FarEnd(call.get("uuid").toString())) {
            far.send(1, "accepted");
            // Waits for the app's "connect" under operation 0 and for audio under operation 2.
            AppHost.await(() -> far.texts(0).equals(List.of("connect")) && !far.texts(2).isEmpty());
            assertEquals("connected", ((Map<?, ?>) dart.sent(1).get(0).arguments).get("status"));
            far.send(-1, "bye");
            // Status calls are counted by index: 0 connecting, 1 connected, 2 disconnected.
            AppHost.await(() -> dart.sent(2).size() == 1);
            assertEquals("disconnected", ((Map<?, ?>) dart.sent(2).get(0).arguments).get("status"));

            Answer ended = new Answer();
            dart.call(CHANNEL, "endVoipCall", null, ended);
            assertEquals(true, ended.value);
            // Even after the far end hung up, ending the call still sends "rejected" under
            // operation -1.
            AppHost.await(() -> far.texts(-1).equals(List.of("rejected")));
        }
        Answer again = new Answer();
        dart.call(CHANNEL, "endVoipCall", null, again);
        // A second endVoipCall with no call left still answers true.
        assertEquals(true, again.value);
    }
}
