package it.telnelix.tunnel.config

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/** Parses and normalizes pairing codes and pairing links. */
internal object PairingLink {
  const val DEFAULT_SERVER = "https://panel.example"
  /**
   * Accepts exactly 11 characters: two groups of five split by one hyphen, from an alphabet
   * without I, L, O, 0 and 1.
   */
  private val codePattern = Regex("^(?=(?:[A-HJKMNP-Z2-9-]{11})$)[A-HJKMNP-Z2-9]{5}-[A-HJKMNP-Z2-9]{5}$")

  fun normalizeCode(value: String): String {
    val code = value.trim()
    require(codePattern.matches(code)) { INVALID_CODE }
    val raw = code.replace("-", "").uppercase(Locale.ROOT)
    return "${raw.take(5)}-${raw.drop(5)}"
  }

  fun parseInput(value: String, serverUrl: String = DEFAULT_SERVER): PairingDetails {
    val input = value.trim()
    // Any colon or slash marks a link, so a link never uses serverUrl.
    return if (input.contains(":") || input.contains("/")) {
      parseLink(input)
    } else {
      PairingDetails(normalizeServer(serverUrl), normalizeCode(input))
    }
  }

  fun parseLink(value: String): PairingDetails = validLink {
    val uri = linkUri(value)
    when (uri.scheme?.lowercase()) {
      "https" -> parseShared(uri)
      "telnelix" -> parseDeep(uri)
      else -> throw IllegalArgumentException(INVALID_LINK)
    }
  }

  fun parseDeepLink(value: String): PairingDetails = validLink { parseDeep(linkUri(value)) }

  fun normalizeServer(value: String): String = try {
    origin(URI(value.trim()))
  } catch (e: Exception) {
    throw IllegalArgumentException("Inserisci solo l\u2019indirizzo HTTPS del pannello, ad esempio https://panel.example.")
  }

  private fun parseShared(uri: URI): PairingDetails {
    require(uri.rawQuery == null && uri.rawFragment != null)
    val parameters = parameters(uri.rawFragment, setOf("pair"))
    val server = URI(uri.scheme, uri.rawAuthority, uri.rawPath, null, null)
    return PairingDetails(origin(server), normalizeCode(parameters.getValue("pair")))
  }

  private fun parseDeep(uri: URI): PairingDetails {
    require(uri.scheme.equals("telnelix", true) && uri.rawAuthority == "pair")
    require((uri.rawPath == null || uri.rawPath.isEmpty()) && uri.rawFragment == null && uri.rawQuery != null)
    val parameters = parameters(uri.rawQuery, setOf("server", "code"))
    val server = parameters.getValue("server")
    require(server == server.trim())
    return PairingDetails(origin(URI(server)), normalizeCode(parameters.getValue("code")))
  }

  private fun origin(uri: URI): String {
    require(!uri.isOpaque && uri.scheme.equals("https", true))
    require(!uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawPath in setOf("", "/"))
    require(uri.rawQuery == null && uri.rawFragment == null && (uri.port == -1 || uri.port in 1..65535))
    val authority = uri.host + if (uri.port == -1) "" else ":${uri.port}"
    // The raw authority must be exactly host or host:port, ignoring case.
    require(uri.rawAuthority.equals(authority, true))
    val port = if (uri.port == 443) -1 else uri.port
    return URI("https", null, uri.host.lowercase(), port, null, null, null).toASCIIString()
  }

  private fun linkUri(value: String): URI {
    val input = value.trim()
    require(input.length in 1..2048 && !input.any(Char::isISOControl))
    return URI(input)
  }

  private fun parameters(raw: String, expected: Set<String>): Map<String, String> {
    val parts = raw.split('&')
    // Each expected key must appear once: the part count must match, a repeated key fails the put
    // check, and a missing key fails the final comparison.
    require(parts.size == expected.size)
    val values = linkedMapOf<String, String>()
    for (part in parts) {
      val pair = part.split('=', limit = 2)
      require(pair.size == 2 && pair[0] in expected && pair[1].isNotEmpty())
      require('+' !in pair[1])
      val decoded = URLDecoder.decode(pair[1], "UTF-8")
      require(!decoded.any(Char::isISOControl) && values.put(pair[0], decoded) == null)
    }
    require(values.keys == expected)
    return values
  }

  /**
   * Any exception, including URI syntax errors and failed checks, becomes INVALID_LINK.
   */
  private inline fun <T> validLink(parse: () -> T): T = try {
    parse()
  } catch (e: Exception) {
    throw IllegalArgumentException(INVALID_LINK)
  }

  private const val INVALID_CODE =
    "Inserisci il codice di 10 caratteri mostrato nel pannello, ad esempio ABCDE-FG234."
  private const val INVALID_LINK =
    "Link non valido. Copia il link di associazione dal pannello."
}
