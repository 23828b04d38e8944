package com.dordalor.app.dordalor_appmovil;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.emergency.EmergencyEventReceiver;
import app.emergency.NotificationHelper;
import app.emergency.TriggerTask;

/** Servicio en primer plano que vigila la tecla de subir volumen con los avisos de cambio de volumen. */
public final class VolumeEmergencyForegroundService extends Service {

    public final Set<Integer> monitoredStreams = new HashSet<>(Arrays.asList(AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING));
    public final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    public AudioManager audioManager;
    public boolean monitoring;
    public boolean volumeGuardActive;
    public EmergencyEventReceiver screenReceiver;
    public EmergencyEventReceiver volumeReceiver;
    public int pressCount;
    public long lastPressAt;
    public long lastSentAt;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NotificationHelper.WATCH_NOTIFICATION_ID, NotificationHelper.watchNotification(this));
        if (screenReceiver == null) {
            screenReceiver = new EmergencyEventReceiver(this, EmergencyEventReceiver.KIND_SCREEN);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, filter);
        }
        startVolumeMonitoring();
        return START_STICKY;
    }

    public void startVolumeMonitoring() {
        if (monitoring) return;
        // Any kind other than KIND_SCREEN handles volume changes.
        volumeReceiver = new EmergencyEventReceiver(this, 1);
        registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        monitoring = true;
    }

    public void stopVolumeMonitoring() {
        // The guard of an emergency ends with the screen.
        volumeGuardActive = false;
        if (!monitoring) return;
        unregisterReceiver(volumeReceiver);
        monitoring = false;
    }

    /** One volume increase; three, each within 1200 ms of the one before, send the alert. */
    public void handleVolumeKeyPress() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastPressAt > 1200) pressCount = 1; else pressCount++;
        lastPressAt = now;
        if (pressCount >= 3) {
            pressCount = 0;
            throttledTrigger();
        }
    }

    /** Sends the alert off the main thread, at most once every 10 s, and keeps the guard on. */
    public void throttledTrigger() {
        long now = SystemClock.elapsedRealtime();
        if (lastSentAt != 0 && now - lastSentAt < 10000) return;
        lastSentAt = now;
        volumeGuardActive = true;
        sendExecutor.execute(() -> TriggerTask.sendEmergencyAlert(this, "foregroundService"));
    }

    @Override
    public void onDestroy() {
        stopVolumeMonitoring();
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        sendExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
