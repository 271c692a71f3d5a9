/*
 * Immutable snapshot of everything the UI shows about the tunnel; the defaults describe a stopped
 * tunnel with no known network, exit IP or traffic.
 */
package it.telnelix.tunnel.service

data class TunnelUiState(
    val phase: TunnelPhase = TunnelPhase.STOPPED,
    val detail: String = "Tunnel fermo",
    val busy: Boolean = false,
    val networkLabel: String = "—",
    val vpnActive: Boolean = false,
    val networkValidated: Boolean = false,
    val metered: Boolean = false,
    val exitIp: String? = null,
    val activeStreams: Int = 0,
    val bytesFromPc: Long = 0,
    val bytesToPc: Long = 0,
    val controlDetail: String? = null
)
