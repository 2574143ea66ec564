/*
 * Implements the filesystem operations behind CoreSnapshotPolicy using android.system.Os calls.
 * The constructor requires base and work to resolve to core and core/work under the canonical
 * no-backup directory, checks that directory's owner, creates missing roots and confirms each is
 * an owned directory before building the policy. stat, children, emptyReadonly and unlink are then
 * called only by the policy, and prepare and finish delegate to it.
 */
package ru.evrerex.familyvpn

import android.os.Process
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class CoreSnapshotPrivacy(noBackup: File, base: File, work: File) : SnapshotFiles {
    private val uid = Process.myUid().toLong()
    private val anchor = noBackup.canonicalFile
    private val basePath = File(anchor, "core").toPath()
    private val workPath = basePath.resolve("work")
    private val policy: CoreSnapshotPolicy

    init {
        check(base.canonicalFile == File(anchor, "core") && work.canonicalFile == File(anchor, "core/work")) {
            "privacy_root_binding"
        }
        val anchorNode = stat(anchor.toPath())
        check(anchorNode != null && anchorNode.kind == SnapshotKind.DIRECTORY && anchorNode.uid == uid) {
            "privacy_anchor_identity"
        }
        for (directory in listOf(basePath, workPath)) {
            // 0b111000000 is mode 0700; the chmod below also restricts a directory that already
            // existed.
            if (stat(directory) == null) Os.mkdir(directory.toString(), 0b111000000)
            val node = stat(directory)
            check(node != null && node.kind == SnapshotKind.DIRECTORY && node.uid == uid) { "privacy_root_identity" }
            Os.chmod(directory.toString(), 0b111000000)
        }
        policy = CoreSnapshotPolicy(basePath, workPath, uid, this)
    }

    /**
     * lstat does not follow symlinks, so a link is reported as LINK and fails the policy's kind
     * checks; permissions are masked to the low nine bits. A missing path gives null, and any
     * other errno is rethrown.
     */
    override fun stat(path: Path): SnapshotNode? = try {
        val node = Os.lstat(path.toString())
        val kind = when {
            OsConstants.S_ISLNK(node.st_mode) -> SnapshotKind.LINK
            OsConstants.S_ISREG(node.st_mode) -> SnapshotKind.FILE
            OsConstants.S_ISDIR(node.st_mode) -> SnapshotKind.DIRECTORY
            else -> SnapshotKind.OTHER
        }
        SnapshotNode(kind, node.st_uid.toLong(), node.st_nlink, node.st_mode and 511, node.st_size, node.st_dev, node.st_ino)
    } catch (error: ErrnoException) {
        if (error.errno == OsConstants.ENOENT) null else throw error
    }

    override fun children(path: Path, limit: Int): List<Path> {
        check(limit >= 0)
        val result = mutableListOf<Path>()
        Files.newDirectoryStream(path).use { stream ->
            for (child in stream) {
                // Throws as soon as one entry beyond the limit appears, so with limit 0 any entry
                // fails.
                check(result.size < limit) { "privacy_report_bounds" }
                result.add(child)
            }
        }
        return result
    }

    private fun unchanged(path: Path, expected: SnapshotNode?) {
        check(stat(path) == expected) { "privacy_snapshot_changed" }
    }

    override fun emptyReadonly(path: Path, expected: SnapshotNode?) {
        check(path == basePath.resolve(CoreSnapshotPolicy.SNAPSHOT)) { "privacy_main_path" }
        unchanged(path, expected)
        // An empty file is created under a random name with O_EXCL and O_NOFOLLOW, then renamed
        // over the target so the placeholder appears in one step; the target is compared with
        // expected again just before the rename.
        val temp = basePath.resolve(".configuration-privacy-${UUID.randomUUID()}.pending")
        val fd = Os.open(
            temp.toString(),
            OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_NOFOLLOW,
            0b100000000,
        )
        try {
            Os.fchmod(fd, 0b100000000)
            Os.fsync(fd)
        } finally {
            Os.close(fd)
        }
        unchanged(path, expected)
        Os.rename(temp.toString(), path.toString())
    }

    override fun unlink(path: Path, expected: SnapshotNode) {
        check(path.fileName.toString() == CoreSnapshotPolicy.SNAPSHOT && path.startsWith(workPath) && path.normalize() == path) {
            "privacy_unlink_path"
        }
        unchanged(path, expected)
        Os.remove(path.toString())
    }

    fun prepare(): SnapshotNode = policy.prepare()

    fun finish(expected: SnapshotNode) = policy.finish(expected)
}
