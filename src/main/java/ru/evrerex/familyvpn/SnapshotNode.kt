/*
 * Compared by value across all seven fields, including device and inode.
 */
package ru.evrerex.familyvpn

data class SnapshotNode(
    val kind: SnapshotKind,
    val uid: Long,
    val links: Long,
    val mode: Int,
    val size: Long,
    val device: Long,
    val inode: Long,
)
