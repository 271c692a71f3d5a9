/*
 * Lifecycle stages the tunnel reports through the shared UI state.
 */
package it.telnelix.tunnel.service

enum class TunnelPhase { STOPPED, CONNECTING, CONNECTED, RECONNECTING, PAUSED, ERROR }
