package com.zenrilio.smartapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrilio.smartapp.firebase.VoipPushNotificationPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.VoipRelay;
import server.WebService;

/**
 * Plays the app's hosts under Robolectric for the tests and the start example: the launcher, the
 * device, and the servers on loopback that the settings point at.
 */
public final class AppHost {
    private static WebService web;
    private static VoipRelay relay;
    /** The sample that the microphone hears, at about 8000 a second. */
    public static final short SAMPLE = 0x1234;

    /** The web-service stand-in, started once, with zenrilio.endpoint pointing at it. */
    public static synchronized WebService web() throws IOException {
        if (web == null) {
            web = new WebService();
            System.setProperty("zenrilio.endpoint", web.endpoint());
        }
        return web;
    }

    /** The VoIP server stand-in on zenrilio.host (this machine's loopback), started once. */
    public static synchronized void relay() throws IOException {
        if (relay == null) {
            relay = new VoipRelay(System.getProperty("zenrilio.host", "127.0.0.1"), 3478);
        }
    }

    /** The device's ANDROID_ID. */
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /**
     * The device's parts: its id, the ring volume and the default ringtone's media entry, and a
     * microphone that hears SAMPLE.
     */
    public static void device() {
        Context context = RuntimeEnvironment.getApplication();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(samples, offset, offset + size, SAMPLE);
                return size;
            }
        });
    }

    /** Clears the statics that a new process starts without; Robolectric keeps them between tests. */
    public static void freshProcess() throws ReflectiveOperationException {
        setStatic(VoipPushNotificationPlugin.class, "instance", null);
        setStatic(VoipPushNotificationPlugin.class, "_startupBundle", null);
        setStatic(ZenriLioApplication.class, "_isInForeground", false);
        FirebaseInstanceId.getInstance().failNextRequests(null);
    }

    /** Launches MainActivity by the launcher's intent, with notification as its NOTIFICATION bundle. */
    public static ActivityController<MainActivity> launch(Bundle notification) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (notification != null) {
            intent.putExtra("NOTIFICATION", notification);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper, its clock kept with real time, until condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            pass(20);
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
        }
        assertTrue("condition not met within 5 s", condition.getAsBoolean());
    }

    /** Lets milliseconds pass, on the app's main-looper clock as in real time. */
    public static void pass(long milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
