package app.life.capture

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

/** Capture ids and the plaintext envelope of a typed capture. */
object Envelope {
    private val random = SecureRandom()

    /**
     * A version 7 UUID: the leading 48 bits are the Unix milliseconds of at, so ids compared as
     * text sort by capture time.
     */
    fun uuidV7(at: Instant = Instant.now()): UUID {
        val bits = ByteBuffer.wrap(ByteArray(10).also(random::nextBytes))
        val high = (at.toEpochMilli() shl 16) or 0x7000L or (bits.short.toLong() and 0x0fff)
        // The two top bits of the low half are the RFC 4122 variant, 10.
        return UUID(high, bits.long and 0x3fffffffffffffffL or Long.MIN_VALUE)
    }

    /** The UTF-8 JSON envelope of a typed capture, with the fields of AudioPayload's envelope. */
    fun typed(id: UUID, owner: Principal, text: String, at: Instant, zone: ZoneId): ByteArray =
        JSONObject()
            .put("envelope_version", 1).put("event_id", id.toString())
            .put("user_id", owner.user.toString()).put("domain", "life")
            .put("source", "android.typed_note").put("modality", "text")
            .put("captured_at", at.toString()).put("captured_tz", zone.id)
            .put("text", text)
            .toString().toByteArray(Charsets.UTF_8)
}
