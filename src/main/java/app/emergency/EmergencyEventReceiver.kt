/*
 * Reacts to broadcasts for a volume-key emergency trigger, and each instance's kind decides
 * whether it handles screen events or volume changes. Screen instances pause volume monitoring
 * when the screen turns off and resume it on screen-on or unlock. Volume instances filter
 * broadcasts by stream, then call either a throttled alert trigger or a plain key-press handler,
 * depending on the service's monitoring and guard flags.
 */
package app.emergency

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.dordalor.app.dordalor_appmovil.VolumeEmergencyForegroundService

// Receptor de eventos de VolumeEmergencyForegroundService:
//   - kind 0: pantalla apagada (SCREEN_OFF) o encendida / desbloqueada (SCREEN_ON, USER_PRESENT)
//   - cualquier otro: cambios de volumen (android.media.VOLUME_CHANGED_ACTION)
class EmergencyEventReceiver(
    val service: VolumeEmergencyForegroundService,
    val kind: Int,
) : BroadcastReceiver() {

    companion object {
        const val KIND_SCREEN = 0
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            KIND_SCREEN -> {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> service.stopVolumeMonitoring()
                    Intent.ACTION_SCREEN_ON,
                    Intent.ACTION_USER_PRESENT -> service.startVolumeMonitoring()
                }
            }
            else -> {
                if (intent == null || intent.action != "android.media.VOLUME_CHANGED_ACTION") return

                // Absent extras read as -1, so a missing value or a stream outside
                // monitoredStreams ends handling.
                val streamType = intent.getIntExtra(
                    "android.media.EXTRA_VOLUME_STREAM_TYPE", -1
                )
                if (streamType !in service.monitoredStreams) return

                val newVolume = intent.getIntExtra(
                    "android.media.EXTRA_VOLUME_STREAM_VALUE", -1
                )
                val oldVolume = intent.getIntExtra(
                    "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1
                )
                if (newVolume < 0 || oldVolume < 0) return

                // Con la vigilancia activa, una subida (o pulsar estando ya en el máximo)
                // dispara la alerta.
                if (service.monitoring && service.volumeGuardActive) {
                    // Uses the service's AudioManager and falls back to the system service; if
                    // both fail, the maximum stays null and only a real rise can trigger.
                    val maxVolume = runCatching { service.audioManager?.getStreamMaxVolume(streamType) }.getOrNull()
                        ?: runCatching {
                            (service.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                                .getStreamMaxVolume(streamType)
                        }.getOrNull()
                    val volumeUp = newVolume > oldVolume
                    // Example: old 15, new 15, max 15 triggers, because pressing up at the top
                    // leaves the value unchanged.
                    val atCapCeilings = newVolume == oldVolume && maxVolume != null && newVolume >= maxVolume
                    if (volumeUp || atCapCeilings) {
                        service.throttledTrigger()
                    }
                } else if (newVolume > oldVolume) {
                    service.handleVolumeKeyPress()
                }
            }
        }
    }
}
