/*
 * Paces repeated readiness lookups under a generation ticket, so results from lookups started
 * before an invalidate are dropped. invalidate starts a new generation and resets the attempt
 * count. afterLookup then decides whether to publish and how long to wait before retrying.
 */
package ru.evrerex.familyvpn

class NetworkReadinessSchedule {
    private var generation = 0L
    private var attempts = 0
    private var closed = false

    fun invalidate() {
        generation += 1
        attempts = 0
    }

    fun ticket(): Long? = if (closed) null else generation

    fun isCurrent(ticket: Long): Boolean = !closed && ticket == generation

    fun afterLookup(ticket: Long, waiting: Boolean): NetworkReadinessDecision? {
        if (!isCurrent(ticket)) return null
        if (!waiting) {
            attempts = 0
            return NetworkReadinessDecision(true, null)
        }
        val used = attempts
        // With attempts capped at 13, the first ten waits retry every 100 ms without publishing.
        // After that each wait publishes, with retries at 1 s, 2 s, 4 s, then 5 s repeatedly.
        attempts = (used + 1).coerceAtMost(13)
        // Short polling first, then publish anyway and back off
        if (used < 10) return NetworkReadinessDecision(false, 100)
        return NetworkReadinessDecision(
            true,
            when (used) {
                10 -> 1_000
                11 -> 2_000
                12 -> 4_000
                else -> 5_000
            }.toLong()
        )
    }

    fun close() {
        closed = true
        invalidate()
    }
}
