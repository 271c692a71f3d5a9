/*
 * Sends JSON requests to the control server over a chosen Android network. enroll exchanges a
 * pairing code for tunnel credentials, and heartbeat reports network state and reads back device
 * settings. Both go through request, which builds a per-call client from httpClientFor with
 * redirects off and a 20-second call timeout, reads at most 64 KiB of the reply, and calls release
 * on the client in finally. A bearer token is sent only when one is passed, so only heartbeat can
 * raise EnrollmentRevoked.
 */
package it.telnelix.tunnel.network

import android.net.Network
import it.telnelix.tunnel.BuildConfig
import it.telnelix.tunnel.config.ServerAddress
import it.telnelix.tunnel.config.TunnelConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONObject

object ControlApi {
    /**
     * Largest body accepted, 65536 bytes; the read loop asks for one byte more so that an oversize
     * body can be detected.
     */
    private const val MAX_RESPONSE_BYTES = 64 * 1024L

    fun enroll(
        network: Network,
        serverUrl: String,
        code: String,
    ): TunnelConfig {
        val server = ServerAddress.normalize(serverUrl)
        val normalizedCode = code.trim()
        // After trimming, the code must be 4 to 128 characters with no control characters;
        // otherwise require throws IllegalArgumentException with the Italian message.
        require(
            normalizedCode.length in 4..128 &&
                normalizedCode.none { it.isISOControl() },
        ) { "Inserisci il codice di associazione mostrato nel pannello" }
        val payload = JSONObject().put("code", normalizedCode)
        // No token is passed here, so a 401 during enrollment ends in a plain IOException ("Server
        // non disponibile (401)" or the server's error) rather than EnrollmentRevoked.
        val response = request(network, server, "/api/enroll", null, payload)
        val config =
            TunnelConfig(
                relayUrl = response.getString("relayUrl"),
                deviceId = response.getString("deviceId"),
                token = response.getString("token"),
                serverUrl = server,
                deviceName = response.getString("deviceName").take(120),
            ).validate().getOrThrow()
        // The relay URL from the response is checked against the normalized server only after
        // validate succeeds, so a config is returned only when both checks pass.
        ServerAddress.validateRelay(server, config.relayUrl)
        return config
    }

    fun heartbeat(
        network: Network,
        config: TunnelConfig,
        active: ActiveNetwork,
        exitIp: String?,
    ): DeviceControl {
        val payload =
            JSONObject()
                .put("networkLabel", active.label)
                .put("vpnActive", active.vpnActive)
                .put("exitIp", exitIp.orEmpty())
                .put("appVersion", BuildConfig.VERSION_NAME)
        val response = request(network, config.serverUrl, "/api/device/heartbeat", config.token, payload)
        // A missing or mistyped field makes getBoolean or getString throw JSONException;
        // deviceName is cut to 120 characters, as in enroll.
        return DeviceControl(
            enabled = response.getBoolean("enabled"),
            requireVpn = response.getBoolean("requireVpn"),
            deviceName = response.getString("deviceName").take(120),
        )
    }

    private fun request(
        network: Network,
        serverUrl: String,
        path: String,
        token: String?,
        payload: JSONObject,
    ): JSONObject {
        // Each call gets its own client with redirects refused, so a 3xx reply is not successful
        // and ends in an IOException.
        val client =
            httpClientFor(network)
                .newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(20, TimeUnit.SECONDS)
                .build()
        try {
            val base = ServerAddress.normalize(serverUrl)
            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val builder =
                Request.Builder()
                    .url("$base$path")
                    .header("Accept", "application/json")
                    .header("User-Agent", "Telnelix-Android/${BuildConfig.VERSION_NAME}")
                    .post(body)
            if (token != null) builder.header("Authorization", "Bearer $token")
            client.newCall(builder.build()).execute().use { response ->
                if (response.code == 401 && token != null) throw EnrollmentRevoked()
                val source = response.body?.source() ?: throw IOException("Risposta vuota dal server")
                val buffer = Buffer()
                // Reads until end of stream or until the buffer passes the limit, each time asking
                // only for what is left up to limit+1; with 65000 bytes buffered it requests 537.
                while (
                    buffer.size <= MAX_RESPONSE_BYTES &&
                    source.read(buffer, MAX_RESPONSE_BYTES + 1 - buffer.size) != -1L
                ) {
                    // Keep the response bounded before parsing.
                }
                if (buffer.size > MAX_RESPONSE_BYTES) throw IOException("Risposta del server troppo grande")
                // Unparseable JSON becomes null instead of throwing, so an error status can still
                // be reported below.
                val json = runCatching { JSONObject(buffer.readUtf8()) }.getOrNull()
                // On an error status, the server's error field (cut to 180 characters) is used if
                // it is not blank; otherwise the status is reported, e.g. "Server non disponibile
                // (503)".
                if (!response.isSuccessful) {
                    throw IOException(
                        json?.optString("error")?.take(180)
                            ?.ifBlank { null }
                            ?: "Server non disponibile (${response.code})",
                    )
                }
                return json ?: throw IOException("Risposta non valida dal server")
            }
        } finally {
            client.release()
        }
    }
}
