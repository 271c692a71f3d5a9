/*
 * Relay link phases reported through TunnelClientListener.onConnectionState.
 */
package it.telnelix.tunnel.network

enum class RelayConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
