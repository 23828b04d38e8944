/*
 * Checks VolumeEmergencyForegroundService under Robolectric against a local AlertBackend whose
 * URL, but no token, is stored before each test. Broadcasts stand in for the system: boot and
 * update intents decide whether the service gets started, VOLUME_CHANGED_ACTION intents carry a
 * stream with its old and new volume, and screen on and off toggle monitoring. Each broadcast is
 * followed by idling the main looper so that receivers have run before the assertions. drainSends
 * waits on sendExecutor before a test asserts that nothing was sent.
 */
package com.dordalor.app.dordalor_appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.emergency.NotificationHelper;
import backend.AlertBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeEmergencyForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AlertBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = AlertBackend.start(0);
        // Only the base URL is stored, so the alerts arrive with token=none.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.api_base_url", backend.baseUrl())
                .commit();
    }

    @After
    public void stopBackend() {
        backend.server.stop(0);
    }

    private VolumeEmergencyForegroundService startService() {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1 after onCreate.
        return Robolectric.buildService(VolumeEmergencyForegroundService.class).create().startCommand(0, 1).get();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric queues broadcast delivery on the main looper, and idle runs it along with
        // anything else due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void volume(int stream, int oldVolume, int newVolume) {
        broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", oldVolume)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", newVolume));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void drainSends(VolumeEmergencyForegroundService service) throws Exception {
        service.sendExecutor.submit(() -> { }).get();
    }

    @Test
    public void bootOrUpdateWithTheMicrophoneStartsTheService() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A boot without RECORD_AUDIO granted starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        // Even with the permission, PACKAGE_ADDED starts nothing; only boot and this app's own
        // replacement do.
        assertNull(shadowOf(app).getNextStartedService());
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            broadcast(new Intent(action));
            // getNextStartedService removes the intent it returns, so each pass sees only the
            // start that its own broadcast caused.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(VolumeEmergencyForegroundService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void startedServiceIsInTheForegroundAndMonitoring() {
        VolumeEmergencyForegroundService service = startService();
        assertEquals(NotificationHelper.WATCH_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(service.monitoring);
    }

    @Test
    public void threeQuickVolumeIncreasesSendOneAlert() throws Exception {
        VolumeEmergencyForegroundService service = startService();

        volume(AudioManager.STREAM_MUSIC, 5, 4);
        volume(AudioManager.STREAM_ALARM, 4, 5);
        volume(AudioManager.STREAM_MUSIC, 4, 5);
        // Increases on the ring stream count too, and a gap of 1200 ms keeps the count while a gap
        // of 1300 ms starts it over. The music step to 6 after 1300 ms begins again, the ring step
        // to 7 makes two, and the music step to 8 after another 1200 ms makes three and sends.
        idle(1300);
        volume(AudioManager.STREAM_MUSIC, 5, 6);
        idle(1200);
        volume(AudioManager.STREAM_RING, 6, 7);
        drainSends(service);
        assertTrue(backend.received.isEmpty());

        idle(1200);
        volume(AudioManager.STREAM_MUSIC, 7, 8);
        String alert = backend.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(alert);
        assertTrue(alert.contains("ALERTA_EMERGENCIA"));
        assertTrue(alert.contains("token=none"));
        // The guard is still active after the alert has gone.
        assertTrue(service.volumeGuardActive);
    }

    @Test
    public void duringAnEmergencyAPressAtTheMaximumSendsAgainAfterTenSeconds() throws Exception {
        VolumeEmergencyForegroundService service = startService();
        // throttledTrigger sends straight away, and the 10 s wait checked below is measured from
        // this send.
        service.throttledTrigger();
        assertNotNull(backend.received.poll(10, TimeUnit.SECONDS));
        // A change event with old and new volume both at the maximum is a press that the volume
        // could not follow.
        int max = service.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        idle(9_999);
        // At 9999 ms after the first alert the press is throttled and nothing is sent.
        volume(AudioManager.STREAM_MUSIC, max, max);
        drainSends(service);
        assertTrue(backend.received.isEmpty());

        idle(1);
        // At 10000 ms the same press sends a second alert.
        volume(AudioManager.STREAM_MUSIC, max, max);
        assertNotNull(backend.received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void screenOffStopsMonitoringAndEndsTheGuardAndScreenOnResumes() {
        VolumeEmergencyForegroundService service = startService();
        // The guard is set directly so that the test can see screen-off clear it.
        service.volumeGuardActive = true;

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(service.monitoring);
        assertFalse(service.volumeGuardActive);

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(service.monitoring);
    }
}
