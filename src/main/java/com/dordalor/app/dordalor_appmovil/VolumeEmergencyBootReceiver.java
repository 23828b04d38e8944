/*
 * Restarts VolumeEmergencyForegroundService after the device finishes booting or the app is
 * replaced by an update. Other broadcasts are ignored, as are a null intent or a null action.
 * Nothing starts unless RECORD_AUDIO has been granted.
 */
package com.dordalor.app.dordalor_appmovil;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.emergency.NotificationHelper;

/** Reinicia la vigilancia de volumen al encender el telefono o actualizar la app. */
public final class VolumeEmergencyBootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        boolean boot = action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED);
        if (!boot) return;
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        Intent service = new Intent(context, VolumeEmergencyForegroundService.class);
        try {
            // From Android O, background apps cannot start services freely, so the start goes
            // through the foreground route; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startForegroundService(context, service);
            } else {
                context.startService(service);
            }
        } catch (Throwable t) {
            // The failure is dropped: the service is not started.
        }
    }
}
