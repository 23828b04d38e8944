/*
 * Drives the volume-up emergency trigger of VolumeEmergencyAccessibilityService under Robolectric
 * and checks what reaches a local AlertBackend. Each test starts a fresh backend, writes its URL
 * and a token into the preferences the service reads, and only then creates the service. Key
 * events go straight to onKeyEvent, and holds are timed by advancing the main looper's clock.
 * drainSends waits out the service's executors before a test asserts that nothing more was sent.
 */
package com.dordalor.app.dordalor_appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import backend.AlertBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeEmergencyAccessibilityServiceTest {
    private AlertBackend backend;
    private SharedPreferences prefs;
    private VolumeEmergencyAccessibilityService service;

    @Before
    public void startBackendAndService() throws Exception {
        backend = AlertBackend.start(0);
        // The file name and the flutter. key prefix are where Flutter's shared_preferences plugin
        // keeps values, so the service sees what the Dart side would have saved.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are in place before the service is created.
        prefs.edit()
                .putString("flutter.api_base_url", backend.baseUrl())
                .putString("flutter.auth_token", "t0k")
                .commit();
        service = Robolectric.buildService(VolumeEmergencyAccessibilityService.class).create().get();
    }

    @After
    public void stopBackend() {
        backend.server.stop(0);
    }

    private void key(int action) {
        service.onKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP));
    }

    /**
     * Robolectric's paused main looper runs delayed messages only as its clock is advanced, so a
     * hold timer fires exactly when the advanced time reaches it, with no real waiting.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until both executors have run what was queued, so every send is over. */
    private void drainSends() throws Exception {
        // If work on executor hands a send over to sendExecutor, draining executor first means
        // that send is already queued ahead of the second empty task.
        service.executor.submit(() -> { }).get();
        service.sendExecutor.submit(() -> { }).get();
    }

    @Test
    public void holdingVolumeUpForTheHoldTimeSendsOneAlert() throws Exception {
        prefs.edit().putLong("flutter.emergency_hold_seconds", 3).commit();

        key(KeyEvent.ACTION_DOWN);
        // This is one millisecond short of the 3 s hold, so the release must cancel it and send
        // nothing.
        idle(2999);
        key(KeyEvent.ACTION_UP);
        drainSends();
        assertTrue(backend.received.isEmpty());

        key(KeyEvent.ACTION_DOWN);
        // A second down, as key auto-repeat delivers, must not start another timer: exactly one
        // alert is expected after 3000 ms.
        key(KeyEvent.ACTION_DOWN);
        idle(3000);
        key(KeyEvent.ACTION_UP);
        // The send runs off the main thread over real HTTP, so the test waits up to 10 s for it.
        String alert = backend.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(alert);
        assertTrue(alert.contains("token=t0k"));
        assertTrue(alert.contains("ALERTA_EMERGENCIA"));
        drainSends();
        assertTrue(backend.received.isEmpty());
        assertFalse(service.isSending);
    }

    @Test
    public void storedHoldTimeIsReadAsNumberOrTextAndHeldToTwoToTenSeconds() {
        prefs.edit().remove("flutter.api_base_url").commit();
        // Each case pairs a stored value with the hold it must give: 30 is cut to 10 s, "1" is
        // raised to 2 s, unparsable text falls back to 4 s, and "6" stays 6 s.
        Object[][] cases = {{30L, 10_000}, {"1", 2_000}, {"abc", 4_000}, {"6", 6_000}};
        for (Object[] held : cases) {
            SharedPreferences.Editor editor = prefs.edit();
            if (held[0] instanceof Long) {
                editor.putLong("flutter.emergency_hold_seconds", (Long) held[0]);
            } else {
                editor.putString("flutter.emergency_hold_seconds", (String) held[0]);
            }
            editor.commit();
            int millis = (Integer) held[1];

            key(KeyEvent.ACTION_DOWN);
            // For 30, 9999 ms must leave fired false, and the next millisecond must set it.
            idle(millis - 1);
            assertFalse("fired early for " + held[0], service.fired);
            idle(1);
            assertTrue("not fired for " + held[0], service.fired);
            // Each case starts by expecting fired false, so this release or the next down must
            // clear it.
            key(KeyEvent.ACTION_UP);
        }
    }

    @Test
    public void threeQuickReleasesInTripleModeSendOneAlertAndASlowThirdNone() throws Exception {
        prefs.edit().putString("flutter.emergency_trigger_mode", "tripleVolumeUp").commit();
        // The service times taps with the wall clock, so the slow tap waits for real.
        for (long gap : new long[]{0, 0, 0, 0, 0, 1300}) {
            Thread.sleep(gap);
            key(KeyEvent.ACTION_DOWN);
            key(KeyEvent.ACTION_UP);
        }
        // The first three quick taps send the one alert, and taps four and five start a new count.
        // The sixth comes 1.3 s later, too late to complete that count.
        assertNotNull(backend.received.poll(10, TimeUnit.SECONDS));
        drainSends();
        assertNull(backend.received.poll());
    }

    @Test
    public void withoutABaseUrlNothingIsSentAndSendingIsCleared() throws Exception {
        prefs.edit()
                .remove("flutter.api_base_url")
                .putString("flutter.emergency_trigger_mode", "tripleVolumeUp")
                .commit();

        for (int press = 0; press < 3; press++) {
            idle(100);
            key(KeyEvent.ACTION_DOWN);
            key(KeyEvent.ACTION_UP);
        }
        // Three taps without a URL leave no partial count behind for a later tap.
        assertEquals(0, service.tapCount);
        drainSends();
        assertFalse(service.isSending);
        assertTrue(backend.received.isEmpty());
    }
}
