/*
 * Wraps one semaphore permit taken without blocking. release hands it back at most once, even when
 * called repeatedly or from several threads. tryAcquire returns null when no permit is free.
 */
package it.telnelix.tunnel.network

import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

internal class StreamPermit private constructor(
    private val semaphore: Semaphore
) {
    private val released = AtomicBoolean(false)

    fun release() {
        if (released.compareAndSet(false, true)) {
            semaphore.release()
        }
    }

    companion object {
        fun tryAcquire(semaphore: Semaphore): StreamPermit? =
            if (semaphore.tryAcquire()) StreamPermit(semaphore) else null
    }
}
