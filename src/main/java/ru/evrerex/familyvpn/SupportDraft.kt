/*
 * Holds an editable support message for one origin and user and turns it into a SupportRequest.
 * submission normalizes the text and assigns a request id once. While the id is set the draft is
 * uncertain: edits cannot change the text, and repeated submissions reuse the id until delivered,
 * given a matching request, clears both.
 */
package ru.evrerex.familyvpn

import java.util.UUID

class SupportDraft(
    val originId: String,
    val userId: String,
    message: String = "",
    requestId: String? = null,
) {
    var message = message
        private set

    var requestId = requestId
        private set

    init {
        // A pending request id must form a valid request.
        requestId?.let { SupportRequest(originId, userId, it, message) }
    }

    val uncertain: Boolean get() = requestId != null

    fun edit(value: String) {
        if (uncertain) check(value == message)
        message = value
    }

    fun submission(): SupportRequest {
        // Example: "  hi\n" validates, is stored as "hi" and gets a fresh UUID; later calls skip
        // this block.
        if (requestId == null) {
            require(validMessage(normalizeMessage(message)))
            message = normalizeMessage(message)
            requestId = UUID.randomUUID().toString()
        }
        return SupportRequest(originId, userId, requestId!!, message)
    }

    fun delivered(request: SupportRequest) {
        check(matches(request.originId, request.userId) && requestId == request.requestId && message == request.message)
        message = ""
        requestId = null
    }

    fun matches(origin: String, user: String) = originId == origin && userId == user

    companion object {
        const val MAX_CHARS = 4000

        fun normalizeMessage(value: String): String {
            val whitespace = setOf(
                0x85, 0xA0, 0x1680, 0x2028, 0x2029, 0x202F, 0x205F, 0x3000,
            )
            // Trims code points 9 to 13, 28 to 32, those in the set and U+2000 to U+200A from both
            // ends only, so an all-whitespace string becomes empty.
            fun ws(c: Char) = c.code in 9..13 || c.code in 28..32 || c.code in whitespace || c in '\u2000'..'\u200A'
            var start = 0
            var end = value.lastIndex
            while (start <= end && ws(value[start])) start += 1
            while (end >= start && ws(value[end])) end -= 1
            return value.substring(start, end + 1)
        }

        fun validMessage(value: String): Boolean {
            val normalized = normalizeMessage(value)
            // Length is counted on the raw value, so leading and trailing whitespace counts toward
            // the 4000 limit.
            if (normalized.isEmpty() || value.codePointCount(0, value.length) > MAX_CHARS) return false
            return value.codePoints().toArray().all {
                (
                    it >= 32 ||
                        it in setOf('\n'.code, '\r'.code, '\t'.code)
                    ) && it !in Char.MIN_SURROGATE.code..Char.MAX_SURROGATE.code
            }
        }

        /**
         * The saved text and id are kept only when origin and user both match; otherwise the draft
         * starts empty.
         */
        fun restore(
            origin: String,
            user: String,
            savedOrigin: String?,
            savedUser: String?,
            message: String,
            requestId: String?,
        ) = if (origin == savedOrigin && user == savedUser) {
            SupportDraft(origin, user, message, requestId)
        } else {
            SupportDraft(origin, user)
        }
    }
}
