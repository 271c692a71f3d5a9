/*
 * Walks ConnectionPolicyGate through one sequence that fixes its rules: only the newest refresh
 * begun since the last invalidate can be accepted, an accepted refresh with enabled grants one
 * connection permit, and disabling or rejecting that refresh withdraws it.
 */
package it.telnelix.tunnel.service

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionPolicyGateTest {
    @Test
    fun onlyTheNewestRefreshSinceTheLastInvalidationGrantsOneConnection() {
        val gate = ConnectionPolicyGate()
        val stale = gate.beginRefresh()
        gate.invalidate()
        assertFalse(gate.acceptRefresh(stale, enabled = true))
        val older = gate.beginRefresh()
        val newer = gate.beginRefresh()
        assertFalse(gate.acceptRefresh(older, enabled = true))
        assertTrue(gate.acceptRefresh(newer, enabled = true))
        // Rejecting a refresh already superseded leaves the newer one's permit in place.
        gate.rejectRefresh(older)
        assertTrue(gate.consumeConnectionPermit())
        assertFalse(gate.consumeConnectionPermit())
        val disabled = gate.beginRefresh()
        // Accepted, but with enabled false it grants no permit.
        assertTrue(gate.acceptRefresh(disabled, enabled = false))
        assertFalse(gate.consumeConnectionPermit())
        val failed = gate.beginRefresh()
        assertTrue(gate.acceptRefresh(failed, enabled = true))
        // Rejecting the accepted refresh withdraws its permit.
        gate.rejectRefresh(failed)
        assertFalse(gate.consumeConnectionPermit())
    }
}
