/*
 * Grants a one-shot connection permit that only the newest refresh can set, and only if no
 * invalidate call has come after it. Callers take a Refresh ticket, run their check, then accept
 * or reject that ticket.
 */
package it.telnelix.tunnel.service

class ConnectionPolicyGate {
    private var generation = 0L
    private var sequence = 0L
    private var permit = false

    @Synchronized
    fun invalidate() {
        generation += 1L
        permit = false
    }

    @Synchronized
    fun beginRefresh(): Refresh {
        return Refresh(generation = generation, sequence = ++sequence)
    }

    @Synchronized
    fun acceptRefresh(refresh: Refresh, enabled: Boolean): Boolean {
        // A ticket is stale if invalidate ran since it was issued or a later ticket exists: with
        // tickets 1 and 2 issued, only 2 counts.
        if (refresh.generation != generation || refresh.sequence != sequence) return false
        permit = enabled
        return true
    }

    @Synchronized
    fun rejectRefresh(refresh: Refresh) {
        if (refresh.generation == generation && refresh.sequence == sequence) permit = false
    }

    /** Lets a single authorized connection proceed; the permit is used up. */
    @Synchronized
    fun consumeConnectionPermit(): Boolean {
        if (!permit) return false
        permit = false
        return true
    }

    class Refresh(
        internal val generation: Long,
        internal val sequence: Long
    )
}
