package com.zenrilio.smartapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrilio.smartapp.firebase.VoipPushNotificationPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.WebService;

/**
 * Plays the app's hosts under Robolectric for the tests and the start example: the launcher, the
 * device, and the servers on loopback that the settings point at.
 */
public final class AppHost {
    private static WebService web;

    /** The web-service stand-in, started once, with zenrilio.endpoint pointing at it. */
    public static synchronized WebService web() throws IOException {
        if (web == null) {
            web = new WebService();
            System.setProperty("zenrilio.endpoint", web.endpoint());
        }
        return web;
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

    /** Runs the main looper until condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met within 5 s", condition.getAsBoolean());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
