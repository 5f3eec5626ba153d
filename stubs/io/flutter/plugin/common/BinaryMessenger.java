// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger. In place of the Dart side it
// lets a caller call a channel's method with a Result, and keeps each call that native code sent.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> sent = new ArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    synchronized void receive(MethodCall call) {
        sent.add(call);
    }

    /** Dart calls method on channel; the answer goes to result. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.error("MissingPluginException", "No handler on channel " + channel, null);
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The calls that native code sent to Dart from index from on, oldest first. */
    public synchronized List<MethodCall> sent(int from) {
        return new ArrayList<>(sent.subList(Math.min(from, sent.size()), sent.size()));
    }
}
