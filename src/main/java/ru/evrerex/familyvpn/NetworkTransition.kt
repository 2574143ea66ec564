/*
 * Published network path, null when none, plus a same-interface reset flag.
 */
package ru.evrerex.familyvpn

data class NetworkTransition(val path: NetworkPath?, val resetSameInterface: Boolean)
