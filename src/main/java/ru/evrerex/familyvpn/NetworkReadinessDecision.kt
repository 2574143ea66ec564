/*
 * Result of a readiness check: whether to publish, and when to retry.
 */
package ru.evrerex.familyvpn

data class NetworkReadinessDecision(val publish: Boolean, val retryDelayMs: Long?)
