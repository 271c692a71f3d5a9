package it.telnelix.tunnel.config

/** A panel's normalized HTTPS origin and a pairing code, read from a code or a pairing link. */
data class PairingDetails(val serverUrl: String, val code: String)
