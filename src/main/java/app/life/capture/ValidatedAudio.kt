/*
 * Holds audio clip bytes with a frame count that is range-checked on construction; close zeroes
 * the bytes and toString hides them.
 */
package app.life.capture

class ValidatedAudio internal constructor(val bytes: ByteArray, val frames: Long) : AutoCloseable {
    init { require(bytes.size in 1..AudioPayload.MAX_CLIP_BYTES && frames in 1L..1_440_000L) }
    /**
     * Rounds up to whole milliseconds at 48 frames each: 48 frames give 1, 49 give 2, and
     * 1,440,000 give 30000.
     */
    val durationMs: Int get() = ((frames + 47) / 48).toInt()
    override fun close() = bytes.fill(0)
    override fun toString(): String = "ValidatedAudio(redacted)"
}
