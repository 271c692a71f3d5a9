package it.telnelix.tunnel.config

import it.telnelix.tunnel.BuildConfig
import java.net.URI
import java.util.Locale

/** Normalizza l'indirizzo incollato dall'utente e rifiuta input ambigui. */
object ServerAddress {
  fun normalize(value: String, allowInsecure: Boolean = BuildConfig.DEBUG): String {
    val raw = value.trim()
    val uri = URI(raw)
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    // Plain http is accepted only when allowInsecure is set, which defaults to debug builds.
    require(scheme == "https" || (allowInsecure && scheme == "http")) {
      "Inserisci l’indirizzo https:// del tuo pannello"
    }
    require(!uri.host.isNullOrBlank() && (uri.port == -1 || uri.port in 1..65535)) {
      "Indirizzo del server non valido"
    }
    require(
      uri.userInfo == null && uri.fragment == null && uri.query == null
    ) { "Usa solo l’indirizzo del server, senza credenziali o parametri" }
    val port = if ((scheme == "https" && uri.port == 443) || (scheme == "http" && uri.port == 80)) {
      -1
    } else uri.port
    return URI(scheme, null, uri.host.lowercase(Locale.ROOT), port, null, null, null)
      .toASCIIString()
  }

  fun validateRelay(server: String, relay: String, allowInsecure: Boolean = BuildConfig.DEBUG) {
    val uri = URI(relay)
    val scheme = when (uri.scheme?.lowercase(Locale.ROOT)) {
      "wss" -> "https"
      "ws" -> "http"
      else -> error("Indirizzo di collegamento non valido")
    }
    val origin = URI(scheme, null, uri.host, uri.port, null, null, null).toASCIIString()
    require(normalize(origin, allowInsecure) == normalize(server, allowInsecure)) {
      "Il collegamento deve appartenere allo stesso server del pannello"
    }
    require(
      uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        uri.path in setOf("", "/", "/v1/connect")
    ) { "Indirizzo di collegamento non valido" }
  }
}
