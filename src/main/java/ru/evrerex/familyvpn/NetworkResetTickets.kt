/*
 * Issues reset tickets tied to one network id and its name, index and DNS key, with every method
 * synchronized. observe raises the sequence when the key changes and drops any pending ticket.
 * When a reset is needed, it issues a new ticket. take consumes the ticket only while the same
 * network id and key are still current.
 */
package ru.evrerex.familyvpn

class NetworkResetTickets {
    private data class Key(val name: String, val index: Int, val dns: List<String>)

    private var sequence = 0L
    private var pending: Long? = null
    private var networkId: Long? = null
    private var key: Key? = null
    private var closed = false

    private fun key(path: NetworkPath?): Key? =
        path?.let { Key(it.name, it.index, it.dns) }

    @Synchronized
    fun observe(path: NetworkPath?, needsReset: Boolean): Long? {
        if (closed) return null
        val nextKey = key(path)
        if (nextKey != key) {
            sequence += 1
            pending = null
            networkId = null
            key = nextKey
        }
        if (!needsReset || path == null) return null
        sequence += 1
        pending = sequence
        networkId = path.id
        return pending
    }

    @Synchronized
    fun take(ticket: Long, path: NetworkPath?): Boolean {
        if (closed || pending != ticket) return false
        // A ticket replaced by a later observe fails the pending check above. A mismatched path
        // leaves the ticket pending, so it can be retried.
        val ready = path != null && path.id == networkId && key(path) == key
        if (ready) pending = null
        return ready
    }

    @Synchronized
    fun close() {
        closed = true
        sequence += 1
        pending = null
        networkId = null
    }
}
