package com.dordalor.app.dordalor_appmovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;


import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** What a handler answered, as the Dart side receives it. */
    static final class Answer implements MethodChannel.Result {
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Answer call(MainActivity activity, String channel, String method, Map<String, ?> args) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, new MethodCall(method, args), answer);
        return answer;
    }

    @Test
    public void startRegistersChannelsAndStartsTheWatchOnlyWithTheMicrophone() {
        MainActivity activity = start();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(call(activity, "emergency/system", "unknown", null).notImplemented);
        assertTrue(call(activity, "emergency/alert", "dial", Map.of("number", "1")).notImplemented);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VolumeEmergencyForegroundService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void incomingAlertPostsTheFullScreenNotificationAndPlaysTheAlarm() {
        MainActivity activity = start();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, activity.getRawSoundUri()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));

        Answer answer = call(activity, "emergency/alert", "showIncomingEmergencyCall",
                Map.of("alertaId", 7, "title", "Ayuda", "body", "Ana necesita ayuda"));

        assertNull(answer.code);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Ayuda", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana necesita ayuda", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getAudioChannelName(), notification.getChannelId());
        Intent opened = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(7, opened.getIntExtra("alertaId", 0));
        assertEquals("ALERTA_EMERGENCIA", opened.getStringExtra("tipo"));
        assertTrue(activity.getAlarmPlayer().isPlaying());
    }

    @Test
    public void batteryLevelComesFromTheStickyBroadcast() {
        MainActivity activity = start();
        assertEquals(-1, call(activity, "emergency/system", "batteryLevel", null).value);

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(74, call(activity, "emergency/system", "batteryLevel", null).value);
    }

    @Test
    public void appInstallStampJoinsInstallAndUpdateTimes() throws Exception {
        MainActivity activity = start();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(info.firstInstallTime + "-" + info.lastUpdateTime,
                call(activity, "emergency/system", "appInstallStamp", null).value);
    }

    @Test
    public void statusesReportEachPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:" + app.getPackageName() + "/.VolumeEmergencyAccessibilityService");
        MainActivity activity = start();

        Map<?, ?> states = (Map<?, ?>) call(activity, "emergency/permissions", "statuses", null).value;

        assertEquals(8, states.size());
        assertEquals(true, states.get("camera"));
        assertEquals(true, states.get("location"));
        assertEquals(false, states.get("backgroundLocation"));
        assertEquals(false, states.get("microphone"));
        assertEquals(false, states.get("notifications"));
        assertEquals(true, states.get("accessibility"));
    }

    @Test
    public void requestAsksOnlyForMissingPermissionsAndOpensSettingsForUnknownNames() {
        MainActivity activity = start();

        call(activity, "emergency/permissions", "request", Map.of("permission", "location"));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call(activity, "emergency/permissions", "request", Map.of("permission", "backgroundLocation"));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Answer answer = call(activity, "emergency/permissions", "request", Map.of("permission", "camera"));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(true, ((Map<?, ?>) answer.value).get("camera"));

        call(activity, "emergency/permissions", "request", Map.of("permission", "bluetooth"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        call(activity, "emergency/permissions", "openAppSettings", null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void savePngToDownloadsWritesTheFileOrAnswersTheError() throws Exception {
        MainActivity activity = start();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

        Answer saved = call(activity, "emergency/qr", "savePngToDownloads", Map.of("bytes", png, "fileName", "qr.png"));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qr.png");
        assertEquals(file.getAbsolutePath(), saved.value);
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));

        assertEquals("EMPTY_FILE", call(activity, "emergency/qr", "savePngToDownloads", Map.of("bytes", new byte[0])).code);
        Answer failed = call(activity, "emergency/qr", "savePngToDownloads", Map.of("bytes", png, "fileName", "no/such/dir.png"));
        assertEquals("SAVE_ERROR", failed.code);
        assertTrue(failed.message.contains("dir.png"));
    }

    @Test
    public void dialOpensTheDialerOrRejectsABlankNumber() {
        MainActivity activity = start();

        assertNull(call(activity, "emergency/phone", "dial", Map.of("number", "911")).code);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());

        assertEquals("EMPTY_NUMBER", call(activity, "emergency/phone", "dial", Map.of("number", " ")).code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
