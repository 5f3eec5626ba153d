/*
 * Answers one call on the "plugin:oryx:device_settings" Flutter channel by opening the system
 * location source settings screen. registerWith keeps the channel and the registrar's active
 * context in static fields. The handler later starts the settings activity from that stored
 * context, so registerWith must run before any call arrives.
 */
package com.zenrilio.smartapp.device_settings;

import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class DeviceSettings implements MethodChannel.MethodCallHandler {
    private static Context _context = null;
    private static MethodChannel _channel = null;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        _channel = new MethodChannel(registrar.messenger(), "plugin:oryx:device_settings");
        _context = registrar.activeContext();
        _channel.setMethodCallHandler(new DeviceSettings());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        // Any other method name gets notImplemented; success(null) is sent only after
        // startActivity returns.
        if (call.method.equals("openGpsSettings")) {
            openGPSSettings();
            result.success(null);
        }
        else
            result.notImplemented();

    }

    private void openGPSSettings() {

        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        openAndroidSettings(gpsOptionsIntent);
    }

    private void openAndroidSettings(Intent intentSetting) {
        _context.startActivity(intentSetting);
    }
}
