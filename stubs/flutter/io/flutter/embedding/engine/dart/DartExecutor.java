// Stand-in for Flutter's DartExecutor (not rebuilt here): the messenger that keeps each channel's
// handler, and the way for the Dart side's stand-in to send a call on a channel.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Sends a call from the Dart side to the handler registered on the channel. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // The handler runs at once on the caller's thread with no message encoding, whereas
            // Flutter decodes binary messages on its platform thread.
            handler.onMethodCall(call, result);
        }
    }
}
