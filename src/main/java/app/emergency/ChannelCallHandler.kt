/*
 * Routes Flutter method-channel calls to Android platform work, with one handler instance per
 * channel and the constructor's kind fixing which method names it answers. The alert channel
 * creates a high-priority notification channel, posts a full-screen call-style notification and
 * plays the alarm through a player kept on the activity. The system channel reports battery level
 * and install times. The permissions channel starts requests or opens settings screens, then
 * replies with the activity's permission states. The QR channel saves PNG bytes, and any other
 * kind opens the dialer; each channel replies notImplemented to method names it does not know.
 */
package app.emergency

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.dordalor.app.dordalor_appmovil.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Atiende las llamadas de los MethodChannel de MainActivity; `kind` elige el canal.
class ChannelCallHandler(
    val activity: MainActivity,
    val kind: Int,
) : MethodChannel.MethodCallHandler {

    /**
     * Kind values the caller passes to pick a channel; any kind outside 0 to 3 falls through to
     * the dialer branch.
     */
    companion object {
        const val KIND_ALERT = 0
        const val KIND_SYSTEM = 1
        const val KIND_PERMISSIONS = 2
        const val KIND_QR = 3
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            KIND_ALERT -> when (call.method) {
                "showIncomingEmergencyCall" -> {
                    // A missing alertaId becomes 0. The same number serves as the PendingIntent
                    // request code and the notification id, so a second alert with the same id
                    // replaces the first notification instead of adding another.
                    val alertaId = call.argument<Int>("alertaId") ?: 0
                    val title = call.argument<String>("title") ?: "Alerta de emergencia"
                    val body = call.argument<String>("body") ?: "Un contacto necesita ayuda"
                    // The activity's channel id is used both to create the channel and, on Android
                    // 8+, to build the notification, so the sound and vibration below apply only
                    // while the two ids match.
                    val channelName = activity.audioChannelName

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val alarmUri = activity.getRawSoundUri()
                        val channelAudioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()

                        // Recreating a channel with an existing id is allowed, but the system
                        // keeps the sound and vibration from the first creation, so edits here
                        // reach only fresh installs or a new channel id.
                        val channel = NotificationChannel(
                            channelName,
                            "Emergencia familia",
                            NotificationManager.IMPORTANCE_HIGH
                        ).apply {
                            setBypassDnd(true)
                            setSound(alarmUri, channelAudioAttributes)
                            enableVibration(true)
                            // Milliseconds alternating wait and vibrate: no initial delay, then
                            // three 700 ms pulses separated by 300 ms pauses.
                            vibrationPattern = longArrayOf(0, 700, 300, 700, 300, 700)
                            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        }
                        (activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .createNotificationChannel(channel)
                    }

                    // With SINGLE_TOP, a MainActivity already at the top receives these extras as
                    // a new intent instead of a second copy being stacked.
                    val openIntent = Intent(activity, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("alertaId", alertaId)
                        putExtra("tipo", "ALERTA_EMERGENCIA")
                    }
                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
                    // the same request code; a mutability flag such as FLAG_IMMUTABLE is required
                    // when targeting Android 12 and later.
                    val pendingIntent = PendingIntent.getActivity(
                        activity,
                        alertaId,
                        openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // Before Android 8 there are no channels, so the builder's priority and
                    // vibrate pattern carry the urgency there; from Android 8 on, the channel's
                    // settings govern.
                    val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Notification.Builder(activity, channelName)
                    } else {
                        Notification.Builder(activity)
                    })
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setFullScreenIntent(pendingIntent, true)
                        .setVibrate(longArrayOf(0, 700, 300, 700, 300, 700))
                        .build()

                    (activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(alertaId, notification)

                    // Además de la notificación, reproduce la alarma directamente.
                    runCatching {
                        // The previous player is released first so this path never leaves two
                        // alarms playing. Any exception in this block, such as a missing sound
                        // resource, is swallowed and the call still reports success.
                        activity.alarmPlayer?.release()
                        activity.alarmPlayer = null

                        val player = MediaPlayer()
                        player.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        // Uses the same sound URI as the channel, so the notification sound and
                        // direct playback match.
                        player.setDataSource(activity, activity.getRawSoundUri())
                        player.setOnCompletionListener {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                it.release()
                                activity.alarmPlayer = null
                            }
                        }
                        // prepare() loads synchronously, so start() can follow at once. The player
                        // is stored on the activity only after it starts, which lets the next
                        // alert release it.
                        player.prepare()
                        player.start()
                        activity.alarmPlayer = player
                    }

                    // Replies with no value whether or not the sound started.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
            KIND_SYSTEM -> when (call.method) {
                "batteryLevel" -> {
                    // Lee el último ACTION_BATTERY_CHANGED fijado; -1 si no hay datos válidos.
                    val batteryIntent = activity.registerReceiver(
                        null,
                        IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                    )
                    var level = -1
                    if (batteryIntent != null) {
                        val raw = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                        // Guards against missing extras (-1) and a zero scale. For example, raw 45
                        // on scale 50 gives 45 * 100 / 50 = 90, and any fraction is truncated
                        // toward zero.
                        if (raw >= 0 && scale > 0) {
                            level = (raw * 100f / scale).toInt()
                        }
                    }
                    result.success(level)
                }
                "appInstallStamp" -> {
                    // Joins the two PackageInfo times in milliseconds, so 1000 and 2000 give
                    // "1000-2000"; the stamp changes whenever the app is reinstalled or updated.
                    val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    result.success(
                        packageInfo.firstInstallTime.toString() +
                            "-" +
                            packageInfo.lastUpdateTime.toString()
                    )
                }
                else -> result.notImplemented()
            }
            KIND_PERMISSIONS -> when (call.method) {
                "openAppSettings" -> {
                    activity.openAppSettings()
                    result.success(null)
                }
                "statuses" -> {
                    // Reports the current states without requesting anything.
                    result.success(activity.getPermissionStates())
                }
                "request" -> {
                    // A missing or unrecognized name falls to the final branch, which opens the
                    // app settings screen.
                    when (call.argument<String>("permission").orEmpty()) {
                        "location" -> activity.requestMissingPermissions(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                        "microphone" -> activity.requestMissingPermissions(
                            arrayOf(Manifest.permission.RECORD_AUDIO)
                        )
                        "camera" -> activity.requestMissingPermissions(
                            arrayOf(Manifest.permission.CAMERA)
                        )
                        "backgroundLocation" -> {
                            // Background location can be granted only after a foreground location
                            // permission, so without one the foreground pair is requested instead.
                            val foregroundReady = activity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                activity.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

                            if (foregroundReady) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    activity.requestMissingPermissions(
                                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                    )
                                } else {
                                    // Before Android 10 there is no separate background
                                    // permission, because foreground location also covers
                                    // background use, so the foreground pair is requested.
                                    activity.requestMissingPermissions(
                                        arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                        )
                                    )
                                }
                            } else {
                                activity.requestMissingPermissions(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    )
                                )
                            }
                        }
                        "notifications" -> {
                            // POST_NOTIFICATIONS solo se pide en tiempo de ejecución desde Android 13.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // Asks only when not yet granted. The request code is taken from
                                // nextPermissionRequestCode.
                                if (activity.checkSelfPermission(
                                        Manifest.permission.POST_NOTIFICATIONS
                                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                                ) {
                                    activity.requestPermissions(
                                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                        activity.nextPermissionRequestCode
                                    )
                                }
                            }
                        }
                        "accessibility" -> {
                            // Opens the system accessibility list only when the activity reports
                            // the volume service as disabled; runCatching ignores devices that
                            // lack that settings screen.
                            if (!activity.isVolumeAccessibilityEnabled()) {
                                runCatching {
                                    activity.startActivity(
                                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                    )
                                }
                            }
                        }
                        "fullScreenIntent" -> {
                            // Solo Android 14+ permite revocar las notificaciones a pantalla completa.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                val notificationManager = activity.getSystemService(
                                    android.content.Context.NOTIFICATION_SERVICE
                                ) as NotificationManager
                                // Opens this app's own entry, through the package URI, only when
                                // full-screen intents are currently denied.
                                if (!notificationManager.canUseFullScreenIntent()) {
                                    runCatching {
                                        activity.startActivity(
                                            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                                                data = Uri.parse("package:${activity.packageName}")
                                            }
                                        )
                                    }
                                }
                            }
                        }
                        "batteryOptimization" -> {
                            val powerManager = activity.getSystemService(
                                android.content.Context.POWER_SERVICE
                            ) as PowerManager
                            // Opens the direct exemption prompt only when the app is not already
                            // exempt from battery optimization.
                            if (!powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                                runCatching {
                                    activity.startActivity(
                                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                            data = Uri.parse("package:${activity.packageName}")
                                        }
                                    )
                                }
                            }
                        }
                        else -> activity.openAppSettings()
                    }
                    // States are read right after the requests start. Runtime permission dialogs
                    // answer asynchronously, so this reply may not yet include the user's choice.
                    result.success(activity.getPermissionStates())
                }
                else -> result.notImplemented()
            }
            KIND_QR -> when (call.method) {
                "savePngToDownloads" -> {
                    val bytes = call.argument<ByteArray>("bytes")
                    val fileName = call.argument<String>("fileName")
                        ?: "demoapp_qr.png"

                    // A null or zero-length payload is rejected before storage is touched, and
                    // return leaves onMethodCall so no second reply is sent.
                    if (bytes == null || bytes.isEmpty()) {
                        result.error("EMPTY_FILE", "No se recibió el archivo", null)
                        return
                    }

                    // Whatever saveQrImage returns is passed to Dart. Any thrown exception becomes
                    // SAVE_ERROR carrying its message, or the fallback text when the message is
                    // null.
                    runCatching {
                        activity.saveQrImage(bytes = bytes, fileName = fileName)
                    }.onSuccess {
                        result.success(it)
                    }.onFailure { error ->
                        result.error(
                            "SAVE_ERROR",
                            error.message ?: "No se pudo guardar el QR",
                            null
                        )
                    }
                }
                else -> result.notImplemented()
            }
            // Cualquier otro tipo: ACTION_DIAL abre el marcador con el número, sin llamar.
            else -> when (call.method) {
                "dial" -> {
                    val number = call.argument<String>("number").orEmpty()
                    // Blank also covers whitespace-only input.
                    if (number.isBlank()) {
                        result.error("EMPTY_NUMBER", "No hay numero telefonico", null)
                    } else {
                        // ACTION_DIAL needs no CALL_PHONE permission. A device without a dialer
                        // throws ActivityNotFoundException, which is reported as DIAL_ERROR.
                        runCatching {
                            activity.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
                            )
                        }.onSuccess {
                            result.success(null)
                        }.onFailure { error ->
                            result.error(
                                "DIAL_ERROR",
                                error.message ?: "No se pudo abrir el telefono",
                                null
                            )
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
