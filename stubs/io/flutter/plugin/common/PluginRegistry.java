// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (members this app calls).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    boolean hasPlugin(String key);

    Registrar registrarFor(String key);

    interface Registrar {
        Activity activity();

        Context activeContext();

        BinaryMessenger messenger();
    }
}
