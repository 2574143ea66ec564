/*
 * Immutable snapshot of one network's interface, addresses, DNS, gateways, MTU and metering.
 */
package ru.evrerex.familyvpn

data class NetworkPath(
    val id: Long,
    val name: String,
    val index: Int,
    val addresses: List<String>,
    val dns: List<String>,
    val gateways: List<String>,
    val mtu: Int,
    val kind: Int,
    val metered: Boolean
)
