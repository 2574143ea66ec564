/*
 * Tracks one selected network from callback-style events and turns them into published
 * transitions. A call to available picks a new network and clears its flags. Capabilities,
 * properties, blocked and lost apply only to the selected id. dispatch publishes a complete path,
 * or null, only when the result differs from the last publication, and it flags a reset on the
 * same interface. After close, the event methods and dispatch ignore input.
 */
package ru.evrerex.familyvpn

class NetworkPathState {
    private var selected: Long? = null
    private var capabilitiesSeen = false
    private var usable = false
    private var blocked = false
    private var metered = false
    private var link: NetworkPath? = null
    private var published: NetworkPath? = null
    private var publishedOnce = false
    private var closed = false

    fun available(id: Long) {
        if (closed) return
        // A repeated available call for the same id keeps the flags already gathered. metered is
        // not reset here, so it carries over until new capabilities arrive.
        if (selected == id) return
        selected = id
        capabilitiesSeen = false
        usable = false
        blocked = false
        link = null
    }

    fun capabilities(id: Long, internetAndNotVpn: Boolean, expensive: Boolean) {
        if (closed || selected != id) return
        capabilitiesSeen = true
        usable = internetAndNotVpn
        metered = expensive
    }

    fun properties(path: NetworkPath) {
        if (!closed && selected == path.id) {
            link = path
        }
    }

    fun blocked(id: Long, value: Boolean) {
        if (!closed && selected == id) blocked = value
    }

    fun lost(id: Long) {
        if (!closed && selected == id) {
            selected = null
            capabilitiesSeen = false
            link = null
        }
    }

    fun isSelected(id: Long): Boolean = !closed && selected == id

    fun waitingForProperties(): Boolean {
        if (closed || selected == null || blocked) return false
        if (!capabilitiesSeen) return true
        if (!usable) return false
        // A usable network still waits while properties are missing or carry a negative index or
        // an empty interface name.
        return link == null || link!!.index < 0 || link!!.name.isEmpty()
    }

    fun listenerChanged() {
        // Forces the next dispatch to publish again, even when the result is an unchanged path or
        // null.
        publishedOnce = false
        published = null
    }

    fun dispatch(expired: Boolean = false): NetworkTransition? {
        // With expired set, dispatch publishes even while still waiting. The path is then null,
        // because an incomplete link fails the check below.
        if (closed || (waitingForProperties() && !expired)) return null
        var complete = link?.takeIf {
            selected == it.id && capabilitiesSeen && usable && !blocked &&
                it.index >= 0 && it.name.isNotEmpty()
        }
        // metered comes from capabilities rather than from the properties snapshot, so it
        // overrides the link's own value.
        complete = complete?.copy(metered = metered)
        // publishedOnce separates a first null publication from no publication at all.
        if (publishedOnce && complete == published) return null
        val before = published
        // Same interface and DNS, but a different network or lost addresses: the session must be reset
        val selectedNetworkChanged = before != null &&
            complete != null &&
            before.name == complete.name &&
            before.index == complete.index &&
            before.dns == complete.dns &&
            (before.id != complete.id || !complete.addresses.containsAll(before.addresses))
        // Example: published wlan0, index 3, addresses [a, b]; the next complete path on wlan0,
        // index 3, same DNS, with only [a] sets resetSameInterface.
        published = complete
        publishedOnce = true
        return NetworkTransition(complete, selectedNetworkChanged)
    }

    fun close() {
        closed = true
        selected = null
        link = null
        published = null
    }
}
