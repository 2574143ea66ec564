/*
 * Records the last fetched profile kind for each of two origin indices in a list shared across
 * threads.
 */
package ru.evrerex.familyvpn

import java.util.concurrent.atomic.AtomicReference

object DiagnosticProfileCache {
    private val kinds = AtomicReference(
        List(2) { DiagnosticProfileKind.UNKNOWN },
    )

    fun fetched(origin: Int, kind: DiagnosticProfileKind) {
        if (origin !in 0 until 2) return
        try {
            // Copy-on-write: a fresh list replaces the old one atomically, so readers never see a
            // partial update.
            kinds.updateAndGet { current ->
                current.toMutableList().apply { this[origin] = kind }.toList()
            }
        } catch (_: Throwable) {
            // Failures while recording are ignored.
        }
    }

    fun lastFetched(origin: Int): DiagnosticProfileKind =
        kinds.get().getOrNull(origin) ?: DiagnosticProfileKind.UNKNOWN
}
