/*
 * Launches MainActivity under Robolectric through AppHost and drives its three method channels as
 * Dart would. Each test calls the activity's messenger with an Answer, then checks the reply and
 * the side effects that the shadows record. One test checks that each channel answers an unknown
 * method with notImplemented. One checks which media players play creates and starts. One checks
 * the settings screens that the app asks to start. Each test launches its own activity and reads
 * the application context held in a field.
 */
package com.zenrilio.smartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsTheAppWithItsThreeChannels() {
        assertTrue(context instanceof ZenriLioApplication);
        // With null, no NOTIFICATION extra is added; the returned messenger is the one Dart calls
        // into.
        BinaryMessenger dart = AppHost.launch(null).get().getMessenger();
        assertTrue(ZenriLioApplication.isInForeground());
        // The three channel names are each called with a method name that no handler takes, so
        // each is expected to reply notImplemented.
        for (String channel : new String[] {"plugin:oryx:voip_push_notification",
                "plugin:oryx:sound_player", "plugin:oryx:device_settings"}) {
            Answer answer = new Answer();
            dart.call(channel, "noSuchMethod", null, answer);
            assertTrue(channel, answer.notImplemented);
        }
    }

    @Test
    public void playStartsAPlayerOnTheRawResourceOfTheSound() {
        BinaryMessenger dart = AppHost.launch(null).get().getMessenger();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is set after launch, so only players created by the play calls below are
        // collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // ShadowMediaPlayer rejects a data source it has no media info for, so each raw resource
        // URI the app may open is registered first, with a 500 ms duration.
        String raw = "android.resource://" + context.getPackageName() + "/raw/";
        for (String sound : new String[] {"door_bell", "chime"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(raw + sound)),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }

        Answer answer = new Answer();
        // "none" creates no player but still answers success, which the two asserts below check.
        dart.call("plugin:oryx:sound_player", "play", Map.of("soundName", "none"), answer);
        assertTrue(players.isEmpty());
        assertTrue(answer.answered);
        // "default" maps to the door_bell resource, and "chime.mp3" loses its extension to become
        // raw/chime, so the two players are checked in call order.
        dart.call("plugin:oryx:sound_player", "play", Map.of("soundName", "default"), new Answer());
        dart.call("plugin:oryx:sound_player", "play", Map.of("soundName", "chime.mp3"), new Answer());
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(context, Uri.parse(raw + "door_bell")), players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource(context, Uri.parse(raw + "chime")), players.get(1).getDataSource());
        // STARTED shows that play also starts playback rather than only preparing the player.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void settingsMethodsOpenTheirScreens() {
        BinaryMessenger dart = AppHost.launch(null).get().getMessenger();
        Answer answer = new Answer();
        // The channel id sent from Dart becomes EXTRA_CHANNEL_ID of the channel-settings intent,
        // and the app's own package becomes EXTRA_APP_PACKAGE.
        dart.call("plugin:oryx:sound_player", "openAndroidSettingsSounds", Map.of("channelId", "AlarmTest"), answer);
        assertTrue(answer.answered);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(context.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("AlarmTest", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        answer = new Answer();
        // openGpsSettings takes no arguments, so null is passed.
        dart.call("plugin:oryx:device_settings", "openGpsSettings", null, answer);
        assertTrue(answer.answered);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
        // The queue is now empty, so each settings call started exactly one activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
