/*
 * Holds one process-wide tunnel status that services write and observers read as a StateFlow. Each
 * setter does an atomic update that changes only its own fields, so concurrent writers don't undo
 * each other's unrelated changes.
 */
package it.telnelix.tunnel.service

import it.telnelix.tunnel.network.ActiveNetwork

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object TunnelState {
    private val mutable = MutableStateFlow(TunnelUiState())
    val value: StateFlow<TunnelUiState> = mutable.asStateFlow()

    fun phase(phase: TunnelPhase, detail: String, clearIp: Boolean = false, busy: Boolean = false) {
        // The exit IP is kept unless clearIp is set, and the network, control and traffic fields
        // are left as they were.
        mutable.update { it.copy(phase = phase, detail = detail, busy = busy, exitIp = if (clearIp) null else it.exitIp) }
    }

    fun network(active: ActiveNetwork) {
        mutable.update {
            it.copy(networkLabel = active.label, vpnActive = active.vpnActive, networkValidated = active.validated, metered = active.metered)
        }
    }

    fun exitIp(ip: String?) = mutable.update { it.copy(exitIp = ip) }

    fun control(detail: String?) = mutable.update { it.copy(controlDetail = detail) }

    fun traffic(activeStreams: Int, fromPc: Long, toPc: Long) {
        mutable.update { it.copy(activeStreams = activeStreams, bytesFromPc = fromPc, bytesToPc = toPc) }
    }

    fun stopped(detail: String = "Tunnel fermo") {
        // Unlike phase(STOPPED, ...), this also zeroes the traffic counters and clears the exit IP
        // and busy flag.
        mutable.update { it.copy(phase = TunnelPhase.STOPPED, detail = detail, busy = false, exitIp = null, activeStreams = 0, bytesFromPc = 0, bytesToPc = 0) }
    }
}
