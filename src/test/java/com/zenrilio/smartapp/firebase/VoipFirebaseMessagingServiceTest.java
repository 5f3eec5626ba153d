/*
 * Drives the Firebase messaging service directly, with the web service on loopback and the device
 * set up by AppHost before each test. The tests check what each push leads to: token registration,
 * a call to Dart or a notification with its channel and sound, delivery reports, and the alarm
 * that opens the call screen. setUp clears the process statics first, so each test starts as a new
 * process would. Tone choices are stored in the form Flutter's shared preferences use. Results are
 * read back from the shadow notification and alarm managers.
 */
package com.zenrilio.smartapp.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrilio.smartapp.AppHost;
import com.zenrilio.smartapp.MainActivity;
import com.zenrilio.smartapp.voip.IncomingCallActivity;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.WebService;

@RunWith(RobolectricTestRunner.class)
public class VoipFirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WebService web;
    private VoipFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        web = AppHost.web();
        AppHost.device();
        service = Robolectric.setupService(VoipFirebaseMessagingService.class);
    }

    /**
     * Arguments alternate key then value; an odd count makes the loop read past the end of the
     * array.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /** A list stored as Flutter's shared preferences store it: a prefix, then Base64 of the list. */
    private void storeTonePreference(String key, String... list) throws IOException {
        // The list is Java-serialized as an ArrayList, and its Base64 text is appended after the
        // fixed prefix.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(List.of(list)));
        }
        // commit writes the preference before the next push reads it.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
                        + Base64.getEncoder().encodeToString(bytes.toByteArray())).commit();
    }

    /**
     * Notifications are looked up under the tag ZenriLio with the message's b field as the numeric
     * id, so b must parse as an int.
     */
    private Notification posted(String id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("ZenriLio", Integer.parseInt(id));
    }

    /**
     * The sound is read from the notification channel, not from the notification itself.
     */
    private Uri channelSound(String channelId) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(channelId).getSound();
    }

    @Test
    public void aNewTokenIsRegisteredWithTheWebService() throws Exception {
        // Registration happens asynchronously, so await polls until the web service holds the
        // device under ANDROID_ID, with the token as PushID and the package name as Make.
        service.onNewToken("token-42");
        AppHost.await(() -> web.devices().containsKey(AppHost.ANDROID_ID));
        JSONObject device = web.devices().get(AppHost.ANDROID_ID);
        assertEquals("token-42", device.getString("PushID"));
        assertEquals(context.getPackageName(), device.getString("Make"));
    }

    @Test
    public void inTheForegroundAMessageGoesToDartAndIsReportedDelivered() throws Exception {
        // With MainActivity resumed, a type 2 message is passed to Dart as onMessage with the
        // payload, no notification is posted, and delivery is still reported to the web service.
        MainActivity activity = AppHost.launch(null).get();
        service.onMessageReceived(message("f", "2", "b", "101", "title", "Panel", "sound", "default"));
        List<MethodCall> sent = activity.getMessenger().sent(0);
        assertEquals("onMessage", sent.get(0).method);
        assertEquals("101", ((Map<?, ?>) sent.get(0).arguments).get("b"));
        assertNull(posted("101"));
        AppHost.await(() -> web.delivered().contains("101"));
    }

    @Test
    public void inTheBackgroundAMessageBecomesANotificationOnTheChannelOfItsType() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch(null);
        // Pausing and stopping the activity puts the app in the background, so the next message is
        // shown as a notification.
        app.pause().stop();
        service.onMessageReceived(message("f", "2", "b", "102", "title", "Panel 3", "subtitle", "Zone 1",
                "message", "Door open", "sound", "default"));
        // Type 2 uses the AlarmInfoMessages channel. Title and subtitle are joined with " - ", so
        // Panel 3 and Zone 1 give "Panel 3 - Zone 1". Sound "default" gives the system default
        // notification sound.
        Notification notification = posted("102");
        assertEquals("AlarmInfoMessages", notification.getChannelId());
        assertEquals("Panel 3 - Zone 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door open", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channelSound("AlarmInfoMessages"));
        // A tap opens MainActivity with the payload as the NOTIFICATION bundle, and dismissing the
        // notification sends an intent with DISMISSED set to true.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Bundle bundle = tap.getBundleExtra("NOTIFICATION");
        assertEquals("102", bundle.getString("b"));
        assertTrue(shadowOf(notification.deleteIntent).getSavedIntent().getBooleanExtra("DISMISSED", false));
        AppHost.await(() -> web.delivered().contains("102"));

        // Type 9, with sound "none", is posted on the ALL_MESSAGES channel.
        service.onMessageReceived(message("f", "9", "b", "103", "sound", "none"));
        assertEquals("ALL_MESSAGES", posted("103").getChannelId());
    }

    @Test
    public void theToneComesFromTheFlutterPreferenceOfTheTypeOrElseThePayload() throws Exception {
        String raw = "android.resource://" + context.getPackageName() + "/raw/";
        // Each stored list holds a display name, then a file name whose name without its extension
        // picks the raw resource; for example, siren.mp3 gives raw/siren. flutter.Alarm decides
        // for type 1 and flutter.Message for type 3, even though the payload says default.
        storeTonePreference("flutter.Alarm", "Siren", "siren.mp3");
        storeTonePreference("flutter.Message", "Chime", "chime.wav");
        service.onMessageReceived(message("f", "1", "b", "201", "sound", "default"));
        assertEquals(Uri.parse(raw + "siren"), channelSound("AlarmActivationMessage"));
        service.onMessageReceived(message("f", "3", "b", "202", "sound", "default"));
        assertEquals(Uri.parse(raw + "chime"), channelSound("ProfileUpdates"));

        // With the preferences cleared, the payload decides: bell.wav gives raw/bell on type 4's
        // AlarmTest channel, and a message with no sound field gets the default notification
        // sound.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        service.onMessageReceived(message("f", "4", "b", "203", "sound", "bell.wav"));
        assertEquals(Uri.parse(raw + "bell"), channelSound("AlarmTest"));
        service.onMessageReceived(message("f", "0", "b", "204"));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channelSound(posted("204").getChannelId()));

        // A flutter.Message value stored as a plain string, not an encoded list, yields no tone,
        // so the payload's bell.wav is used instead.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.Message", "Chime").commit();
        service.onMessageReceived(message("f", "2", "b", "205", "sound", "bell.wav"));
        assertEquals(Uri.parse(raw + "bell"), channelSound(posted("205").getChannelId()));
    }

    @Test
    public void aCallMessageFiresIncomingCallActivityThroughAnExactAlarm() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A non-numeric port makes onMessageReceived throw NumberFormatException, and no alarm is
        // left scheduled.
        assertThrows(NumberFormatException.class, () -> service.onMessageReceived(
                message("f", "5", "uuid", "abcdefghij", "port", "x")));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        long now = System.currentTimeMillis();
        // A valid call push sets an RTC_WAKEUP alarm about one second ahead; the 500 ms tolerance
        // absorbs the time the call itself takes.
        service.onMessageReceived(message("f", "5", "uuid", "abcdefghij", "number", "0301",
                "name", "Gate", "ipAddress", "10.0.0.9", "port", "5060"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 1000) < 500);

        // Firing the alarm and idling the main looper lets the alarm's work run and start
        // IncomingCallActivity.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        // The payload fields carry over as extras: number becomes mobileNumber, and port arrives
        // as the int 5060.
        assertEquals("incoming", started.getStringExtra("type"));
        assertEquals("abcdefghij", started.getStringExtra("uuid"));
        assertEquals("0301", started.getStringExtra("mobileNumber"));
        assertEquals("Gate", started.getStringExtra("name"));
        assertEquals("10.0.0.9", started.getStringExtra("ipAddress"));
        assertEquals(5060, started.getIntExtra("port", 0));
    }
}
