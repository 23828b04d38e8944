package app.emergency

import android.content.Context
import android.util.Log
import com.dordalor.app.dordalor_appmovil.VolumeEmergencyAccessibilityService
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Tareas de VolumeEmergencyAccessibilityService:
//   - kind 0: la tecla se mantuvo el tiempo configurado (en el handler principal)
//   - cualquier otro: envía la alerta, fuera del hilo principal
class TriggerTask(
    val service: VolumeEmergencyAccessibilityService,
    val kind: Int,
) : Runnable {

    companion object {
        const val KIND_HOLD = 0

        /**
         * POSTs an emergency alert to `<flutter.api_base_url>/alertas`, with the stored token as a
         * bearer token. Without a base URL nothing is sent.
         */
        @JvmStatic
        fun sendEmergencyAlert(context: Context, trigger: String) {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val baseUrl = prefs.getString("flutter.api_base_url", null)
            if (baseUrl.isNullOrBlank()) {
                Log.w("DordalorVolume", "Sin flutter.api_base_url: no se envía la alerta")
                return
            }
            val token = prefs.getString("flutter.auth_token", null)
            val body = JSONObject().put("tipo", "ALERTA_EMERGENCIA").put("origen", trigger).toString()
            var connection: HttpURLConnection? = null
            try {
                connection = URL(baseUrl.trimEnd('/') + "/alertas").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                if (!token.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
                connection.outputStream.use { it.write(body.toByteArray()) }
                Log.d("DordalorVolume", "Alerta enviada: HTTP ${connection.responseCode}")
            } catch (e: IOException) {
                Log.w("DordalorVolume", "No se pudo enviar la alerta", e)
            } finally {
                connection?.disconnect()
            }
        }
    }

    override fun run() {
        when (kind) {
            KIND_HOLD -> {
                // The release that follows does not count as a tap.
                service.fired = true
                if (!service.isSending) {
                    service.isSending = true
                    service.sendExecutor.execute(TriggerTask(service, 1))
                }
            }
            else -> try {
                sendEmergencyAlert(service, "accessibilityService")
            } finally {
                service.isSending = false
            }
        }
    }
}
