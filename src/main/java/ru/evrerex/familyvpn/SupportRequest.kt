/*
 * The constructor requires originId to name an AccessOrigin entry, both ids to be canonical
 * lowercase UUID strings, and message to be valid and already normalized.
 */
package ru.evrerex.familyvpn

import java.util.UUID

data class SupportRequest(
    val originId: String,
    val userId: String,
    val requestId: String,
    val message: String,
) {
    init {
        require(AccessOrigin.entries.any { it.id == originId })
        require(UUID.fromString(userId).toString() == userId)
        require(UUID.fromString(requestId).toString() == requestId)
        require(SupportDraft.validMessage(message) && message == SupportDraft.normalizeMessage(message))
    }
}
