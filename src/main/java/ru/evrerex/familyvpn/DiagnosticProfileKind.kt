/*
 * Kind of profile fetched, with UNKNOWN before any is recorded.
 */
package ru.evrerex.familyvpn

enum class DiagnosticProfileKind {
    UNKNOWN,
    LEGACY,
    AUTO,
}
