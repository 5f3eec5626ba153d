// Stand-in for Flutter's io.flutter.app.FlutterActivity: an Activity that is the plugin registry.
// Each activity has its own messenger, which plays the Dart side (see BinaryMessenger).
package io.flutter.app;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashSet;
import java.util.Set;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final Set<String> plugins = new HashSet<>();

    /** The Dart side of this activity's channels. */
    public BinaryMessenger getMessenger() {
        return messenger;
    }

    @Override
    public boolean hasPlugin(String key) {
        return plugins.contains(key);
    }

    @Override
    public Registrar registrarFor(String key) {
        if (!plugins.add(key)) {
            throw new IllegalStateException("Plugin key " + key + " is already in use");
        }
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context activeContext() {
                return FlutterActivity.this;
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }
        };
    }
}
