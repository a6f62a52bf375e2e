/*
 * Stages encoded audio in a fixed-size anonymous memory file and copies it out once sealed. create
 * sizes the file to CAPACITY, seals its size and rewinds it, and bytes are then written through
 * descriptor. sealAndRead takes the current file position as the audio length, blocks further
 * writes and reads that many bytes.
 */
package app.life.capture

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor
import java.io.InterruptedIOException

class SealedAudioBuffer private constructor(val descriptor: FileDescriptor) : AutoCloseable {
    private var closed = false
    /**
     * Set as soon as sealing succeeds, so a second sealAndRead fails its first check even if the
     * read that follows throws.
     */
    private var sealedLength: Int? = null

    @Throws(ErrnoException::class, InterruptedIOException::class)
    fun sealAndRead(): ByteArray {
        check(!closed && sealedLength == null)
        // The write position marks the encoded length: after 1000 bytes are written from the
        // start, length is 1000.
        val length = Os.lseek(descriptor, 0, OsConstants.SEEK_CUR)
        // Empty audio and a completely full buffer are both rejected.
        check(length in 1L until CAPACITY) { "Invalid encoded audio length" }
        check(Os.fstat(descriptor).st_size == CAPACITY.toLong())
        // Shrink and grow are already sealed at creation; add write and seal here.
        Os.fcntlInt(descriptor, ADD_SEALS, WRITE or SEAL)
        check((Os.fcntlInt(descriptor, GET_SEALS, 0) and (SHRINK or GROW or WRITE or SEAL)) ==
            (SHRINK or GROW or WRITE or SEAL))
        sealedLength = length.toInt()
        val bytes = ByteArray(length.toInt())
        return try {
            var offset = 0
            while (offset < bytes.size) {
                val read = Os.pread(
                    descriptor,
                    bytes,
                    offset,
                    bytes.size - offset,
                    offset.toLong(),
                )
                // A zero result means end of file before the expected length, which fails the
                // check.
                check(read > 0)
                offset += read
            }
            bytes
        } catch (exception: Exception) {
            // Clears partially read audio from memory before rethrowing.
            bytes.fill(0)
            throw exception
        }
    }

    override fun close() {
        // Makes repeated close calls do nothing.
        if (!closed) {
            closed = true
            Os.close(descriptor)
        }
    }

    companion object {
        const val CAPACITY = 256 * 1024
        private const val ALLOW_SEALING = 0x0002
        private val ADD_SEALS = OsConstants.F_DUPFD_CLOEXEC + 3
        private val GET_SEALS = OsConstants.F_DUPFD_CLOEXEC + 4
        private const val SHRINK = 2
        private const val GROW = 4
        private const val WRITE = 8
        private const val SEAL = 1

        @Throws(ErrnoException::class)
        fun create(): SealedAudioBuffer {
            val descriptor = Os.memfd_create(
                "life-audio",
                OsConstants.MFD_CLOEXEC or ALLOW_SEALING,
            )
            return try {
                Os.ftruncate(descriptor, CAPACITY.toLong())
                Os.fcntlInt(descriptor, ADD_SEALS, SHRINK or GROW)
                check((Os.fcntlInt(descriptor, GET_SEALS, 0) and (SHRINK or GROW)) ==
                    (SHRINK or GROW))
                // Puts the position at offset zero so that the later position equals the number of
                // bytes written.
                Os.lseek(descriptor, 0, OsConstants.SEEK_SET)
                SealedAudioBuffer(descriptor)
            } catch (exception: Exception) {
                // Releases the descriptor if sizing or sealing fails, since no instance will own
                // it.
                Os.close(descriptor)
                throw exception
            }
        }
    }
}
