/*
 * Declares four path operations; stat yields a SnapshotNode or null, and emptyReadonly and unlink
 * take an expected SnapshotNode, which only emptyReadonly accepts as null.
 */
package ru.evrerex.familyvpn

import android.system.ErrnoException
import java.io.IOException
import java.nio.file.Path

interface SnapshotFiles {
    @Throws(IOException::class)
    fun children(path: Path, limit: Int): List<Path>
    @Throws(ErrnoException::class)
    fun emptyReadonly(path: Path, expected: SnapshotNode?)
    @Throws(ErrnoException::class)
    fun stat(path: Path): SnapshotNode?
    @Throws(ErrnoException::class)
    fun unlink(path: Path, expected: SnapshotNode)
}
