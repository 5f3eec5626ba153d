// Stand-in for the registrant that Flutter's tool generates from pubspec.yaml. This app lists no
// Flutter plugins of its own there, so it registers none.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
