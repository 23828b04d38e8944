package app.emergency

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

// Arranque de VolumeEmergencyForegroundService y su notificación permanente.
object NotificationHelper {
    const val WATCH_CHANNEL_ID = "volume_emergency_watch"
    const val WATCH_NOTIFICATION_ID = 1001

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    @JvmStatic
    fun watchNotification(context: Context): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(
                    NotificationChannel(WATCH_CHANNEL_ID, "Vigilancia de volumen", NotificationManager.IMPORTANCE_LOW)
                )
            Notification.Builder(context, WATCH_CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Vigilancia de emergencia activa")
            .setContentText("Pulsa tres veces subir volumen para enviar una alerta")
            .setOngoing(true)
            .build()
    }
}
