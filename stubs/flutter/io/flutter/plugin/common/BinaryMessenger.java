// Stand-in for Flutter's BinaryMessenger (not rebuilt here): a channel's handler is set on it by name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's version takes a BinaryMessageHandler, not a MethodCallHandler.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
