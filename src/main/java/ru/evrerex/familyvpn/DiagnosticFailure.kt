/*
 * Categories for classifying a diagnostic failure, with NONE meaning no failure.
 */
package ru.evrerex.familyvpn

enum class DiagnosticFailure {
    NONE,
    SECURITY,
    ARGUMENT,
    STATE,
    IO,
    RUNTIME,
    OTHER,
}
