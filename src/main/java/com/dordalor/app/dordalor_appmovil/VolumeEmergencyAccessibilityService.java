/*
 * Watches hardware key events through the accessibility service and raises an emergency trigger
 * from the volume-up key. Each press reads the trigger mode from the Flutter shared preferences.
 * In hold mode, ACTION_DOWN posts a hold TriggerTask on the main-thread handler, and releasing the
 * key before it runs cancels the task. In triple mode, releases less than 1200 ms apart are
 * counted, and the third one hands a TriggerTask to the single-thread executor. Volume-up events
 * are never consumed, so the volume still changes.
 */
package com.dordalor.app.dordalor_appmovil;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.emergency.TriggerTask;

import kotlin.text.StringsKt;

/** AccessibilityService que detecta la tecla de subir volumen. */
public final class VolumeEmergencyAccessibilityService extends AccessibilityService {

    public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    public final java.util.concurrent.ExecutorService sendExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean pressed;
    public int tapCount;
    public long lastTriggerAt;
    public boolean fired;
    public TriggerTask task;
    public boolean isSending;

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onDestroy() {
        // A pending hold countdown would hand its send to a stopped executor; queued sends still run.
        if (task != null) handler.removeCallbacks(task);
        executor.shutdown();
        sendExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        Log.d("DordalorVolume", "Accessibility detectó tecla: " + event.getKeyCode() + " action=" + event.getAction());
        // Other keys go to the default handling unchanged.
        if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) {
            return super.onKeyEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A held key repeats ACTION_DOWN, so pressed lets only the first down of a press
            // schedule work; ACTION_UP clears it.
            if (!pressed) {
                pressed = true;
                SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
                String mode = prefs.getString("flutter.emergency_trigger_mode", "holdVolumeUp");
                // Triple mode acts only on release, but pressed is already set here, so repeated
                // downs are ignored as well.
                if ("tripleVolumeUp".equals(mode)) {
                    // No action on ACTION_DOWN for triple tapping
                    return false;
                }
                fired = false;
                // Any countdown left from an earlier press is removed, so only one hold task is
                // pending.
                if (task != null) handler.removeCallbacks(task);
                task = new TriggerTask(this, TriggerTask.KIND_HOLD);
                int sec = 4;
                // Reading through getAll accepts the seconds whether they are stored as a number
                // or as a string; a missing value or an unparsable string keeps 4.
                Object secondsValue = prefs.getAll().get("flutter.emergency_hold_seconds");
                if (secondsValue instanceof Number) {
                    sec = ((Number) secondsValue).intValue();
                } else if (secondsValue instanceof String) {
                    Integer parsed = StringsKt.toIntOrNull((String) secondsValue);
                    if (parsed != null) sec = parsed;
                }
                // The delay is held to 2 to 10 seconds: 15 becomes 10 and 1 becomes 2.
                sec = Math.max(2, Math.min(10, sec));
                handler.postDelayed(task, sec * 1000L);
            }
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            pressed = false;
            if (task != null) handler.removeCallbacks(task);
            // When fired is already set, the press ends here and any partial tap count is dropped.
            if (fired) { tapCount = 0; return false; }
            SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            String mode = prefs.getString("flutter.emergency_trigger_mode", "holdVolumeUp");
            if ("tripleVolumeUp".equals(mode)) {
                long now = System.currentTimeMillis();
                // Example: releases at 0, 800 and 1500 ms count 1, 2 and 3 and trigger; a gap over
                // 1200 ms starts the count again at 1.
                if (now - lastTriggerAt > 1200) tapCount = 1; else tapCount++;
                lastTriggerAt = now;
                if (tapCount >= 3) {
                    tapCount = 0;
                    Log.d("DordalorVolume", "Intentando mandar alerta desde AccessibilityService");
                    // isSending stops another triple tap from queuing a second send while it is
                    // set.
                    if (!isSending) {
                        isSending = true;
                        executor.execute(new TriggerTask(this, 1));
                    }
                }
            }
        }
        return false;
    }
}
