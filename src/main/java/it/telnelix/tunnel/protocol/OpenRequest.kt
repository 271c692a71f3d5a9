package it.telnelix.tunnel.protocol

/** TCP target carried by an OPEN frame. */
data class OpenRequest(val host: String, val port: Int)
