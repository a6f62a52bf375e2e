// Stand-in for the device's memfd calls, which Robolectric's android.system.Os doesn't keep:
// memfd_create makes a real temporary file, and ftruncate, fcntl seals, fstat, lseek, pread,
// write and close act on it, keeping its size, offset and seals. Other descriptors and calls go
// on as before.
package app.life.stubs

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowOs
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(Os::class)
class ShadowMemfdOs {
    private class Memfd(val file: File, val data: RandomAccessFile, var seals: Int)

    @ForType(Os::class)
    private interface Original {
        @Static @Direct fun ftruncate(fd: FileDescriptor, length: Long)
        @Static @Direct fun fcntlInt(fd: FileDescriptor, cmd: Int, arg: Int): Int
        @Static @Direct fun fstat(fd: FileDescriptor): StructStat
        @Static @Direct fun pread(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int, offset: Long): Int
        @Static @Direct fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int
        @Static @Direct fun close(fd: FileDescriptor)
    }

    companion object {
        private const val SEAL = 1
        private const val SHRINK = 2
        private const val GROW = 4
        private const val WRITE = 8
        private val memfds = ConcurrentHashMap<FileDescriptor, Memfd>()
        private val original get() = reflector(Original::class.java)

        private fun fail(call: String, errno: Int): Nothing = throw ErrnoException(call, errno)
        private fun shadowOs(name: String, vararg args: Any): Long = ShadowOs::class.java.declaredMethods
            .first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(null, *args) as Long

        @JvmStatic @Implementation
        fun memfd_create(name: String, flags: Int): FileDescriptor {
            // File.createTempFile throws IllegalArgumentException for a name shorter than three
            // characters, which memfd_create accepts; flags other than the allow-sealing bit, such
            // as close-on-exec, are ignored.
            val file = File.createTempFile(name, ".memfd").apply { deleteOnExit() }
            val data = RandomAccessFile(file, "rw")
            // Without MFD_ALLOW_SEALING (2) the file is sealed against new seals.
            memfds[data.fd] = Memfd(file, data, if (flags and 2 != 0) 0 else SEAL)
            return data.fd
        }

        @JvmStatic @Implementation
        fun ftruncate(fd: FileDescriptor, length: Long) {
            val memfd = memfds[fd] ?: return original.ftruncate(fd, length)
            val size = memfd.data.length()
            if (length < size && memfd.seals and SHRINK != 0 || length > size && memfd.seals and GROW != 0) fail("ftruncate", OsConstants.EPERM)
            memfd.data.setLength(length)
        }

        @JvmStatic @Implementation
        fun fcntlInt(fd: FileDescriptor, cmd: Int, arg: Int): Int {
            val memfd = memfds[fd] ?: return original.fcntlInt(fd, cmd, arg)
            // Any other command on a memfd gives EINVAL here, where fcntl on the device would
            // carry it out.
            return when (cmd) {
                OsConstants.F_DUPFD_CLOEXEC + 3 -> {
                    if (memfd.seals and SEAL != 0) fail("fcntl", OsConstants.EPERM)
                    memfd.seals = memfd.seals or arg
                    0
                }
                OsConstants.F_DUPFD_CLOEXEC + 4 -> memfd.seals
                else -> fail("fcntl", OsConstants.EINVAL)
            }
        }

        @JvmStatic @Implementation
        fun fstat(fd: FileDescriptor): StructStat {
            val memfd = memfds[fd] ?: return original.fstat(fd)
            val size = memfd.data.length()
            // Owner, ids and all three timestamps are fixed at zero, unlike a device fstat, which
            // reports the file's real ones.
            return StructStat(0, 0, OsConstants.S_IFREG or 384, 1, 0, 0, 0, size, 0, 0, 0, 4096, (size + 511) / 512)
        }

        @JvmStatic @Implementation
        fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long {
            val data = memfds[fd]?.data ?: return shadowOs("lseek", fd, offset, whence)
            val position = when (whence) {
                OsConstants.SEEK_SET -> offset
                OsConstants.SEEK_CUR -> data.filePointer + offset
                OsConstants.SEEK_END -> data.length() + offset
                else -> fail("lseek", OsConstants.EINVAL)
            }
            if (position < 0) fail("lseek", OsConstants.EINVAL)
            data.seek(position)
            return position
        }

        @JvmStatic @Implementation
        fun pread(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int, offset: Long): Int {
            val data = memfds[fd]?.data ?: return original.pread(fd, bytes, byteOffset, byteCount, offset)
            return data.channel.read(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset).coerceAtLeast(0)
        }

        @JvmStatic @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int {
            val memfd = memfds[fd] ?: return original.write(fd, bytes, byteOffset, byteCount)
            if (memfd.seals and WRITE != 0) fail("write", OsConstants.EPERM)
            if (memfd.data.filePointer + byteCount > memfd.data.length() && memfd.seals and GROW != 0) fail("write", OsConstants.EPERM)
            memfd.data.write(bytes, byteOffset, byteCount)
            return byteCount
        }

        @JvmStatic @Implementation
        fun close(fd: FileDescriptor) {
            val memfd = memfds.remove(fd) ?: return original.close(fd)
            memfd.data.close()
            memfd.file.delete()
        }

        @JvmStatic @Implementation
        fun sysconf(name: Int): Long = shadowOs("sysconf", name)
    }
}
