/*
 * Hosts the Flutter UI and attaches three native channel handlers on top of the generated plugin
 * registrations, adding each one only when the registry does not already hold it. A notification
 * payload arrives as a "NOTIFICATION" bundle extra, either in the launching intent or in a later
 * intent sent to the running activity. Both paths pass that bundle to
 * VoipPushNotificationPlugin.setStartupBundle.
 */
package com.zenrilio.smartapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrilio.smartapp.device_settings.DeviceSettings;
import com.zenrilio.smartapp.firebase.VoipPushNotificationPlugin;
import com.zenrilio.smartapp.sound.SoundPlayerPlugin;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);


        // The launch intent is read only in this branch, and the startup bundle is stored before
        // VoipPushNotificationPlugin.registerWith is called.
        if (!hasPlugin("VoipPushNotificationPlugin")) {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    // Logs every extra at error level, with null values printed as NULL.
                    for (String key : bundle.keySet()) {
                        Log.e("Push", key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                    }

                }
                bundle = intent.getBundleExtra("NOTIFICATION");
                if(bundle != null) {
                    VoipPushNotificationPlugin.setStartupBundle(bundle);
                }

            }
            VoipPushNotificationPlugin.registerWith(registrarFor("VoipPushNotificationPlugin"));
        }
        if (!hasPlugin("SoundPlayerPlugin")) {
            SoundPlayerPlugin.registerWith(registrarFor("SoundPlayerPlugin"));
        }
        if (!hasPlugin("DeviceSettings")) {
            DeviceSettings.registerWith(registrarFor("DeviceSettings"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when a notification tap reaches the already running activity, because the tap
        // intent carries CLEAR_TOP and SINGLE_TOP; the new bundle goes to setStartupBundle as in
        // onCreate.
        Bundle bundle = intent.getBundleExtra("NOTIFICATION");
        Log.i("onNewIntent","Start bundle is null " + (bundle == null));
        if(bundle != null) {
            VoipPushNotificationPlugin.setStartupBundle(bundle);
        }
    }
}
