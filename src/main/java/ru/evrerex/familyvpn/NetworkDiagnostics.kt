/*
 * Keeps a running, bounded log of network events and renders it as key=value text. Each record
 * call swaps in a new immutable State through one atomic update. That update bumps the sequence
 * and the counter for the event, carries the selection fields forward unless new values are given,
 * and appends an entry to a window of the last 32. The failed, coreStarted and closed methods are
 * wrappers that feed record. The render method reads a single snapshot. The diagnosticKind
 * function sorts a list of outbound type names into a profile kind.
 */
@file:JvmName("NetworkDiagnosticsKt")

package ru.evrerex.familyvpn

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

internal class NetworkDiagnostics(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // This is the time origin for every entry's elapsed value; the default clock gives
    // milliseconds from the monotonic nanoTime.
    private val born = clock()
    private val state = AtomicReference(State())

    // A value of -2 keeps the previously recorded selection field.
    fun record(
        code: DiagnosticEvent,
        kind: Int = -2,
        index: Int = -2,
        eligible: Int = -2,
        blocked: Int = -2,
        nic: Int = -2,
        failure: DiagnosticFailure = DiagnosticFailure.NONE,
        retain: Boolean = true,
    ) {
        // Any failure while recording is swallowed, so diagnostics never throw into the caller.
        runCatching {
            // Clamped so a clock reading below the origin yields 0, not a negative age.
            val elapsed = (clock() - born).coerceAtLeast(0)
            // updateAndGet may rerun this lambda when calls race, so it builds everything only
            // from previous and has no side effects.
            state.updateAndGet { previous ->
                val sequence = if (previous.sequence == Long.MAX_VALUE) previous.sequence else previous.sequence + 1
                val counts = previous.counts.toMutableList().also {
                    // Capped at Long.MAX_VALUE - 1, so the increment can never overflow past the
                    // maximum.
                    it[code.ordinal] = (it[code.ordinal] + 1).coerceAtMost(Long.MAX_VALUE - 1)
                }
                // With a previous kind of 1 and index 2, record(code, index = 5) gives kind 1 and
                // index 5; an index of -7 becomes -1 and a kind of 9 becomes 3; failure is never
                // carried forward.
                val event = Entry(
                    sequence = sequence,
                    elapsed = elapsed,
                    code = code,
                    kind = kind.takeIf { it != -2 }?.coerceIn(0, 3) ?: previous.kind,
                    index = index.takeIf { it != -2 }?.coerceAtLeast(-1) ?: previous.index,
                    eligible = eligible.takeIf { it != -2 }?.coerceIn(0, 1) ?: previous.eligible,
                    blocked = blocked.takeIf { it != -2 }?.coerceIn(0, 1) ?: previous.blocked,
                    nic = nic.takeIf { it != -2 }?.coerceIn(0, 1) ?: previous.nic,
                    failure = failure,
                )
                // The state copies the entry's fields so the next call inherits them; with retain
                // false the counts and fields still change but no entry is kept.
                previous.copy(
                    sequence = sequence,
                    kind = event.kind,
                    index = event.index,
                    eligible = event.eligible,
                    blocked = event.blocked,
                    nic = event.nic,
                    counts = counts.toList(),
                    entries = if (retain) (previous.entries + event).takeLast(32) else previous.entries,
                )
            }
        }
    }

    // RuntimeException is checked after its subclasses so they keep their own category; the
    // selection fields stay unchanged.
    fun failed(code: DiagnosticEvent, error: Throwable) {
        record(code, failure = when (error) {
            is SecurityException -> DiagnosticFailure.SECURITY
            is IllegalArgumentException -> DiagnosticFailure.ARGUMENT
            is IllegalStateException -> DiagnosticFailure.STATE
            is IOException -> DiagnosticFailure.IO
            is RuntimeException -> DiagnosticFailure.RUNTIME
            else -> DiagnosticFailure.OTHER
        })
    }

    // Setting active and recording are two separate atomic steps, so a concurrent render can see
    // one without the other.
    fun coreStarted(kind: DiagnosticProfileKind) {
        runCatching {
            state.updateAndGet {
                it.copy(active = kind)
            }
        }
        record(DiagnosticEvent.CORE_STARTED)
    }

    fun closed() {
        runCatching {
            state.updateAndGet {
                it.copy(active = DiagnosticProfileKind.UNKNOWN)
            }
        }
        record(DiagnosticEvent.CLOSED)
    }

    // Reading one snapshot keeps every line consistent; counts follow enum declaration order and
    // event fields follow Entry order.
    fun render(lastSuccessfulFetch: DiagnosticProfileKind): String {
        val current = state.get()
        return buildString {
            appendLine("nyrvo_network_diagnostics=1")
            appendLine("active_kind=${current.active.name}")
            appendLine("last_successful_fetch_kind=${lastSuccessfulFetch.name}")
            appendLine(
                "sequence=${current.sequence} selected_kind=${current.kind} selected_index=${current.index} " +
                    "eligible=${current.eligible} blocked=${current.blocked} nic_ready=${current.nic}",
            )
            DiagnosticEvent.entries.forEach { code ->
                appendLine("count_${code.name}=${current.counts[code.ordinal]}")
            }
            current.entries.forEach { event ->
                appendLine(
                    "event=${event.sequence},${event.elapsed},${event.code.name},${event.kind}," +
                        "${event.index},${event.eligible},${event.blocked},${event.nic}," +
                        event.failure.name,
                )
            }
        }
    }

    // An index of -1 means nothing is selected yet.
    private data class State(
        val sequence: Long = 0,
        val active: DiagnosticProfileKind = DiagnosticProfileKind.UNKNOWN,
        val kind: Int = 0,
        val index: Int = -1,
        val eligible: Int = 0,
        val blocked: Int = 0,
        val nic: Int = 0,
        val counts: List<Long> = List(DiagnosticEvent.entries.size) { 0L },
        val entries: List<Entry> = emptyList(),
    )

    private data class Entry(
        val sequence: Long,
        val elapsed: Long,
        val code: DiagnosticEvent,
        val kind: Int,
        val index: Int,
        val eligible: Int,
        val blocked: Int,
        val nic: Int,
        val failure: DiagnosticFailure,
    )
}

/**
 * Counts type names without regard to order: ["direct","hysteria2"] is LEGACY, and any extra or
 * duplicate type gives UNKNOWN.
 */
internal fun diagnosticKind(types: List<String>): DiagnosticProfileKind = when {
    types.size == 2 && types.count { it == "hysteria2" } == 1 && types.count { it == "direct" } == 1 ->
        DiagnosticProfileKind.LEGACY

    types.size == 5 && types.count { it == "hysteria2" } == 2 &&
        types.count { it == "direct" } == 1 && types.count { it == "urltest" } == 1 &&
        types.count { it == "trojan" } == 1 -> DiagnosticProfileKind.AUTO

    else -> DiagnosticProfileKind.UNKNOWN
}
