package com.dordalor.app.dordalor_appmovil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: it plays the Flutter side. It launches MainActivity under Robolectric and
 * sends each call of the file named by -Dcalls (a line: channel, method, JSON arguments), then
 * prints what the handler answered.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterSideExample {

    @Test
    public void sendCalls() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) continue;
            Map<String, Object> arguments = parts.length < 3 ? null : arguments(new JSONObject(parts[2]));
            activity.getFlutterEngine().getDartExecutor().invokeMethod(parts[0], new MethodCall(parts[1], arguments),
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            System.out.println(parts[0] + " " + parts[1] + " -> " + result);
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            System.out.println(parts[0] + " " + parts[1] + " -> error " + errorCode + ": " + errorMessage);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println(parts[0] + " " + parts[1] + " -> not implemented");
                        }
                    });
        }
    }

    /** The arguments as Flutter hands them over: a list of numbers becomes the bytes of a Uint8List. */
    private static Map<String, Object> arguments(JSONObject json) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray numbers = (JSONArray) value;
                byte[] bytes = new byte[numbers.length()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) numbers.getInt(i);
                value = bytes;
            }
            arguments.put(key, value);
        }
        return arguments;
    }
}
