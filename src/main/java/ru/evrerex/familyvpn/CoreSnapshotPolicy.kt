/*
 * Keeps the main configuration snapshot under a base directory as an empty read-only placeholder
 * and deletes snapshot copies inside draft and archived report directories under work. prepare()
 * checks that both roots belong to this uid and are not group- or other-writable, installs the
 * placeholder, scrubs, and returns the placeholder's node. finish() must later be given that node:
 * it repeats the checks and scrubbing and fails if the placeholder changed meanwhile. All
 * filesystem access goes through SnapshotFiles, so this class decides and SnapshotFiles acts.
 */
package ru.evrerex.familyvpn

import java.nio.file.Path

class CoreSnapshotPolicy(
    private val base: Path,
    private val work: Path,
    private val uid: Long,
    private val files: SnapshotFiles,
) {
    private val main = base.resolve(SNAPSHOT)
    private val archiveNames = listOf("crash_reports", "oom_reports", "power_reports")
    private val draftNames = listOf("oom_draft", "power_draft")
    /**
     * Digits shaped as year-month-dayThour-minute-second, optionally followed by a dash and one to
     * four digits; entries not matching are skipped.
     */
    private val reportName = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}-[0-9]{2}-[0-9]{2}(-[0-9]{1,4})?".toRegex()

    init {
        check(base.isAbsolute && base.normalize() == base && work == base.resolve("work"))
    }

    private fun directory(path: Path): SnapshotNode {
        val node = checkNotNull(files.stat(path)) { "privacy_directory_missing" }
        // 0b010010 is the group- and other-write bits, so a directory writable by anyone but the
        // owner is rejected.
        check(node.kind == SnapshotKind.DIRECTORY && node.uid == uid && (node.mode and 0b010010) == 0) { "privacy_directory_identity" }
        return node
    }

    private fun regular(node: SnapshotNode) {
        check(node.kind == SnapshotKind.FILE && node.uid == uid && node.links == 1L) { "privacy_snapshot_identity" }
    }

    /**
     * Protected means an empty, single-link regular file owned by this uid with mode 0400, owner
     * read only.
     */
    private fun isProtected(node: SnapshotNode?) = node != null &&
            node.kind == SnapshotKind.FILE && node.uid == uid &&
            node.links == 1L && node.mode == 0b100000000 && node.size == 0L

    private fun checkRoots() {
        directory(base)
        directory(work)
    }

    private fun installMain(): SnapshotNode {
        var node = files.stat(main)
        node?.let(::regular)
        if (!isProtected(node)) {
            files.emptyReadonly(main, node)
        }
        node = files.stat(main)
        check(isProtected(node)) { "privacy_placeholder_not_protected" }
        return checkNotNull(node)
    }

    private fun scrub(path: Path): Int {
        val node = files.stat(path) ?: return 0
        regular(node)
        files.unlink(path, node)
        return 1
    }

    private fun scrubReports(): Int {
        var count = 0
        // One budget is shared across all archive directories: 500 entries in the first leave 12
        // for the others.
        var remaining = MAX_REPORT_ENTRIES
        for (name in draftNames + archiveNames) {
            val directory = work.resolve(name)
            if (files.stat(directory) == null) continue
            directory(directory)
            count += scrub(directory.resolve(SNAPSHOT))
            if (name !in archiveNames) continue
            val children = files.children(directory, remaining)
            check(children.size <= remaining) { "privacy_report_bounds" }
            remaining -= children.size
            for (path in children) {
                check(path.parent == directory && path.normalize() == path) { "privacy_report_path" }
                if (!reportName.matches(path.fileName.toString())) continue
                val node = files.stat(path) ?: continue
                if (node.kind == SnapshotKind.FILE) continue
                directory(path)
                count += scrub(path.resolve(SNAPSHOT))
            }
        }
        return count
    }

    fun prepare(): SnapshotNode {
        checkRoots()
        val placeholder = installMain()
        scrubReports()
        return placeholder
    }

    fun finish(expected: SnapshotNode) {
        checkRoots()
        val node = files.stat(main)
        val intact = isProtected(node) && node == expected
        // The placeholder is repaired and reports scrubbed before the check throws, so a changed
        // placeholder is reset even though finish fails.
        if (!intact) installMain()
        scrubReports()
        check(intact) { "privacy_placeholder_changed" }
    }

    companion object {
        const val SNAPSHOT = "configuration.json"
        const val MAX_REPORT_ENTRIES = 512
    }
}
