/*
 * Callbacks for relay connection state, traffic counters and access revocation, which defaults to
 * doing nothing.
 */
package it.telnelix.tunnel.network

interface TunnelClientListener {
    fun onConnectionState(state: RelayConnectionState, detail: String)
    fun onTraffic(activeStreams: Int, bytesFromPc: Long, bytesToPc: Long)
    fun onAccessRevoked() {}
}
