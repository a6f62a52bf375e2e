// Stand-in for the device's MediaMuxer with MUXER_OUTPUT_OGG, which Robolectric doesn't have: it
// writes the encoder's packets to the descriptor it was given as an Ogg Opus stream, OpusHead for
// one channel and OpusTags first, one packet a page, each with its granule position and CRC.
package app.life.stubs

import android.media.MediaMuxer
import android.system.Os
import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMuxer::class)
class ShadowOggMuxer {
    companion object {
        private val handles = AtomicLong()
        private val streams = ConcurrentHashMap<Long, Pair<OggOpusWriter, FileDescriptor>>()

        @JvmStatic @Implementation
        fun nativeSetup(fd: FileDescriptor, format: Int): Long {
            require(format == MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)
            val handle = handles.incrementAndGet()
            streams[handle] = OggOpusWriter { bytes ->
                var written = 0
                while (written < bytes.size) written += Os.write(fd, bytes, written, bytes.size - written)
            } to fd
            return handle
        }

        @JvmStatic @Implementation
        fun nativeAddTrack(handle: Long, keys: Array<String>, values: Array<Any>): Int = 0

        @JvmStatic @Implementation
        fun nativeStart(handle: Long) = streams.getValue(handle).first.start()

        @JvmStatic @Implementation
        fun nativeWriteSampleData(handle: Long, track: Int, buffer: ByteBuffer, offset: Int, size: Int, ptsUs: Long, flags: Int) {
            val packet = ByteArray(size)
            buffer.duplicate().apply { position(offset) }.get(packet)
            streams.getValue(handle).first.packet(packet, ptsUs * 48 / 1000)
        }

        @JvmStatic @Implementation
        fun nativeStop(handle: Long) = streams.getValue(handle).first.finish()

        @JvmStatic @Implementation
        fun nativeRelease(handle: Long) {
            streams.remove(handle)
        }
    }
}

/**
 * Writes an Ogg Opus stream (RFC 7845) for one channel: each packet's page carries the granule
 * position at its end, its start in 48 kHz samples plus the duration its TOC byte gives (RFC
 * 6716, 3.1). The last page is held back until finish marks it the end of the stream.
 */
class OggOpusWriter(private val output: (ByteArray) -> Unit) {
    private val serial = (System.nanoTime() and 0x7fffffff).toInt()
    private var sequence = 0
    private var held: Pair<ByteArray, Long>? = null

    fun start() {
        val head = "OpusHead".toByteArray() + byteArrayOf(1, 1) + le(PRE_SKIP.toLong(), 2) + le(48_000, 4) + le(0, 2) + byteArrayOf(0)
        val vendor = "life-stubs".toByteArray()
        page(head, 0, BEGINNING)
        page("OpusTags".toByteArray() + le(vendor.size.toLong(), 4) + vendor + le(0, 4), 0, 0)
    }

    fun packet(packet: ByteArray, startSample: Long) {
        held?.let { (bytes, granule) -> page(bytes, granule, 0) }
        held = packet to PRE_SKIP + startSample + samples(packet)
    }

    fun finish() {
        held?.let { (bytes, granule) -> page(bytes, granule, END) }
        held = null
    }

    private fun page(packet: ByteArray, granule: Long, flags: Int) {
        val lacing = ByteArray(packet.size / 255 + 1) { if (it < packet.size / 255) 255.toByte() else (packet.size % 255).toByte() }
        val page = "OggS".toByteArray() + byteArrayOf(0, flags.toByte()) + le(granule, 8) + le(serial.toLong(), 4) +
            le(sequence++.toLong(), 4) + le(0, 4) + byteArrayOf(lacing.size.toByte()) + lacing + packet
        le(crc(page), 4).copyInto(page, 22)
        output(page)
    }

    companion object {
        const val PRE_SKIP = 312
        private const val BEGINNING = 0x02
        private const val END = 0x04

        /** The 48 kHz samples in an Opus packet, from its TOC byte. */
        fun samples(packet: ByteArray): Int {
            val toc = packet[0].toInt() and 0xff
            val config = toc shr 3
            val frame = when {
                config < 12 -> intArrayOf(480, 960, 1920, 2880)[config % 4]
                config < 16 -> intArrayOf(480, 960)[config % 2]
                else -> intArrayOf(120, 240, 480, 960)[config % 4]
            }
            val frames = when (toc and 3) { 0 -> 1; 1, 2 -> 2; else -> packet[1].toInt() and 0x3f }
            return frame * frames
        }

        private fun le(value: Long, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }

        /** Ogg's CRC-32: polynomial 0x04c11db7, initial value 0, no final xor. */
        fun crc(page: ByteArray): Long {
            var value = 0
            for (byte in page) {
                value = value xor ((byte.toInt() and 0xff) shl 24)
                repeat(8) { value = if (value < 0) value shl 1 xor 0x04c11db7 else value shl 1 }
            }
            return value.toLong() and 0xffffffffL
        }
    }
}
