/*
 * Holds the relay address, device identity and enrollment flags for the tunnel. It also works out
 * whether the device is enrolled and whether it may restart by itself. validate runs inside
 * runCatching, so the first failing require becomes a failed Result that carries its Italian
 * message.
 */
package it.telnelix.tunnel.config

import it.telnelix.tunnel.BuildConfig
import java.net.URI

data class TunnelConfig(
    val relayUrl: String,
    val deviceId: String,
    val token: String,
    val requireVpn: Boolean = false,
    val serverUrl: String = "",
    val deviceName: String = "",
    val enabled: Boolean = false,
    val unattended: Boolean = false,
    val activeRequested: Boolean = false,
) {
    /**
     * Enrollment needs all three of server URL, token and device ID to be non-blank.
     */
    val enrolled: Boolean
        get() = serverUrl.isNotBlank() && token.isNotBlank() && deviceId.isNotBlank()
    /**
     * Unattended restart is allowed only when enrolled, unattended and activeRequested are all
     * true.
     */
    val mayRestart: Boolean
        get() = enrolled && unattended && activeRequested

    fun validate(allowInsecureRelay: Boolean = BuildConfig.DEBUG): Result<TunnelConfig> = runCatching {
        val relay = relayUrl.trim().trimEnd('/')
        val uri = URI(relay)
        // A relative address has a null scheme, so both checks are false and the require fails.
        val secure = uri.scheme.equals("wss", ignoreCase = true)
        val allowedInDebug = allowInsecureRelay && uri.scheme.equals("ws", ignoreCase = true)
        require(secure || allowedInDebug) {
            "Il relay deve usare wss:// (ws:// è disponibile solo nelle build debug)"
        }
        val host = uri.host
        require(!host.isNullOrBlank()) { "Indirizzo relay non valido" }
        // -1 indica che l'URI non specifica una porta
        val port = uri.port
        require(port == -1 || port in 1..65535) { "Porta relay non valida" }
        require(uri.userInfo == null && uri.fragment == null) {
            "L'indirizzo relay non può contenere credenziali o frammenti"
        }

        // The device ID and token are checked as given, not trimmed.
        require(deviceId.matches(DEVICE_ID)) { "ID dispositivo: 1–64 caratteri (lettere, numeri, punto, _ o -)" }
        require(token.matches(TOKEN)) { "Token: 32–512 caratteri ASCII stampabili, senza spazi" }
        // Only relayUrl actually changes; the other fields are passed back unchanged.
        copy(relayUrl = relay, deviceId = deviceId, token = token)
    }

    companion object {
        private val DEVICE_ID = Regex("[A-Za-z0-9._-]{1,64}")
        /**
         * [!-~] covers printable ASCII from 0x21 to 0x7E, which excludes the space character.
         */
        private val TOKEN = Regex("[!-~]{32,512}")
    }
}
