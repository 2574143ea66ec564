/*
 * Stand-in for the file calls of android.system.Os that Robolectric does not carry out (libcore.io.Linux):
 * lstat reports the real owner (this process's user reads as the app's uid), links, mode, device and inode;
 * open, chmod, fchmod, fsync, close, rename and remove act on the real files.
 */
package ru.evrerex.familyvpn.host

import android.os.Process
import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.ConcurrentHashMap
import libcore.io.Linux
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Carries out the Linux file calls of android.system.Os with java.nio on the host's real files,
 * turning missing or already existing paths into ENOENT or EEXIST and remembering opened
 * descriptors so fchmod and close can find them.
 */
@Implements(value = Linux::class, isInAndroidSdk = false)
class ShadowDeviceFiles : ShadowLinux() {
    private class Opened(val path: Path, val file: RandomAccessFile)

    companion object {
        private val opened = ConcurrentHashMap<FileDescriptor, Opened>()
        private val processUser = Files.getAttribute(Paths.get("/proc/self"), "unix:uid") as Int
    }

    private fun <T> errno(call: String, action: () -> T): T = try { action() } catch (_: NoSuchFileException) {
        throw ErrnoException(call, OsConstants.ENOENT)
    } catch (_: FileNotFoundException) {
        throw ErrnoException(call, OsConstants.ENOENT)
    } catch (_: FileAlreadyExistsException) {
        throw ErrnoException(call, OsConstants.EEXIST)
    }

    private fun permissions(mode: Int) = PosixFilePermission.entries.filterIndexed { index, _ -> mode and (0b100000000 shr index) != 0 }.toSet()

    @Implementation
    override fun lstat(path: String): StructStat = errno("lstat") {
        val a = Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
        val uid = a["uid"] as Int
        fun seconds(name: String) = (a[name] as FileTime).toMillis() / 1000
        // Block size is fixed at 4096 and the block count is derived from the size, unlike real
        // lstat, which reports the filesystem's values.
        StructStat(a["dev"] as Long, a["ino"] as Long, a["mode"] as Int, (a["nlink"] as Int).toLong(),
            if (uid == processUser) Process.myUid() else uid, a["gid"] as Int, a["rdev"] as Long, a["size"] as Long,
            seconds("lastAccessTime"), seconds("lastModifiedTime"), seconds("ctime"), 4096L, ((a["size"] as Long) + 511) / 512)
    }

    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor = errno("open") {
        val file = Paths.get(path)
        if (flags and OsConstants.O_CREAT != 0 && (flags and OsConstants.O_EXCL != 0 || !Files.exists(file))) {
            Files.createFile(file)
            Files.setPosixFilePermissions(file, permissions(mode))
        }
        val handle = RandomAccessFile(path, if (flags and OsConstants.O_ACCMODE == OsConstants.O_RDONLY) "r" else "rw")
        if (flags and OsConstants.O_TRUNC != 0) handle.setLength(0)
        handle.fd.also { opened[it] = Opened(file, handle) }
    }

    @Implementation
    fun chmod(path: String, mode: Int) = errno("chmod") { Files.setPosixFilePermissions(Paths.get(path), permissions(mode)); Unit }

    @Implementation
    fun fchmod(fd: FileDescriptor, mode: Int) {
        Files.setPosixFilePermissions(opened[fd]?.path ?: throw ErrnoException("fchmod", OsConstants.EBADF), permissions(mode))
    }

    @Implementation
    fun fsync(fd: FileDescriptor) = fd.sync()

    @Implementation
    fun close(fd: FileDescriptor) {
        opened.remove(fd)?.file?.close()
    }

    @Implementation
    fun rename(oldPath: String, newPath: String) = errno("rename") {
        Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE); Unit
    }

    @Implementation
    fun remove(path: String) = errno("remove") { Files.delete(Paths.get(path)) }
}
