package com.zenrilio.smartapp;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheAppWithItsThreeChannels() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof ZenriLioApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(ZenriLioApplication.isInForeground());

        BinaryMessenger dart = activity.getMessenger();
        for (String channel : new String[] {"plugin:oryx:voip_push_notification",
                "plugin:oryx:sound_player", "plugin:oryx:device_settings"}) {
            Answer answer = new Answer();
            dart.call(channel, "noSuchMethod", null, answer);
            assertTrue(channel, answer.notImplemented);
        }
    }
}
