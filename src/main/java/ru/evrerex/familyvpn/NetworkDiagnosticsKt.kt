@file:JvmName("NetworkDiagnosticsKt")

package ru.evrerex.familyvpn

/**
 * Matches on how many times each type occurs, not their order; any other mix is UNKNOWN.
 */
internal fun diagnosticKind(types: List<String>): DiagnosticProfileKind = when {
    types.size == 2 && types.count { it == "hysteria2" } == 1 && types.count { it == "direct" } == 1 ->
        DiagnosticProfileKind.LEGACY

    types.size == 5 && types.count { it == "hysteria2" } == 2 &&
        types.count { it == "direct" } == 1 && types.count { it == "urltest" } == 1 &&
        types.count { it == "trojan" } == 1 -> DiagnosticProfileKind.AUTO

    else -> DiagnosticProfileKind.UNKNOWN
}
