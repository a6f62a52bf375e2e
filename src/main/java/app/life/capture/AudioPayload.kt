/*
 * Builds, serializes and parses a voice-note package made of a JSON identity envelope, an optional
 * JSON grant and an Ogg clip. freeze creates a payload from a fresh capture, with an envelope that
 * records the clip's size, duration and SHA-256 hex. encode writes a magic int and then three
 * length-prefixed fields. decode reads those fields back in the same order and rejects the package
 * unless the envelope matches the expected event, owner, clip size and hash. withGrant returns a
 * copy with a grant attached, and clear zeroes the byte arrays in place.
 */
package app.life.capture

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

class AudioPayload private constructor(
    val envelope: ByteArray,
    val clip: ByteArray,
    val grant: AudioGrant?
) {
    /**
     * Both arrays are copied, so the new payload and this one share no buffers, and clear on one
     * leaves the other intact.
     */
    fun withGrant(grant: AudioGrant?): AudioPayload = AudioPayload(envelope.copyOf(), clip.copyOf(), grant)

    fun encode(): ByteArray {
        // The grant becomes JSON with expiresAt as an ISO instant string; no grant gives a
        // zero-length field, which decode turns back into null.
        val grantBytes = grant?.let {
            JSONObject().put("url", it.url).put("key", it.key)
                .put("expires_at", it.expiresAt.toString())
                .toString().toByteArray()
        } ?: ByteArray(0)
        require(envelope.size <= MAX_ENVELOPE_BYTES)
        // An empty clip is refused here as well as in freeze, so a cleared or hand-built payload
        // still needs at least one byte.
        require(clip.size in 1..MAX_CLIP_BYTES)
        require(grantBytes.size <= MAX_GRANT_BYTES)
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use {
            it.writeInt(MAGIC)
            // The order envelope, grant, clip must match the three field reads in decode; each
            // field is a 4-byte big-endian length followed by its bytes.
            listOf(envelope, grantBytes, clip).forEach { bytes ->
                it.writeInt(bytes.size)
                it.write(bytes)
            }
        }
        val encoded = out.toByteArray()
        // With the field limits above, the largest package is 4 + 3×4 + 16,384 + 16,384 + 262,144
        // = 294,928 bytes, below MAX_PACKAGE_BYTES of 393,216.
        require(encoded.size <= MAX_PACKAGE_BYTES)
        return encoded
    }

    /**
     * Only the two byte arrays are zeroed; the grant object keeps its url and key.
     */
    fun clear() {
        envelope.fill(0)
        clip.fill(0)
    }

    /**
     * Keeps envelope, clip and grant contents out of string output such as logs.
     */
    override fun toString(): String = "AudioPayload(redacted)"

    companion object {
        private const val MAGIC = 0x4c414632 // LAF2
        const val SCHEMA = 2
        private const val MAX_ENVELOPE_BYTES = 16 * 1024
        const val MAX_GRANT_BYTES = 16 * 1024
        const val MAX_CLIP_BYTES = 256 * 1024
        const val MAX_PACKAGE_BYTES = 384 * 1024

        /**
         * The clip must be 1 to MAX_CLIP_BYTES long, last 1 to 30,000 ms and start with the ASCII
         * bytes "OggS"; the clip is copied, so later changes by the caller do not alter the
         * payload.
         */
        fun freeze(owner: Principal, event: UUID, at: Instant, zone: ZoneId, clip: ByteArray, durationMs: Int): AudioPayload {
            require(clip.size in 1..MAX_CLIP_BYTES) { "Audio exceeds local capture limits" }
            require(durationMs in 1..30_000) { "Audio exceeds local capture limits" }
            // The size of at least 4 guards copyOfRange, which would throw for the 1 to 3 byte
            // clips that passed the earlier size check.
            require(clip.size >= 4 && clip.copyOfRange(0, 4).contentEquals("OggS".toByteArray())) { "Expected Ogg framing" }
            val envelope = JSONObject()
                .put("envelope_version", 1).put("event_id", event.toString())
                .put("user_id", owner.user.toString()).put("domain", "life")
                .put("source", "android.voice_note").put("modality", "audio")
                .put("captured_at", at.toString()).put("captured_tz", zone.id)
                .put("blob", JSONObject().put("content_type", "audio/ogg").put("bytes", clip.size)
                    .put("duration_ms", durationMs).put("sha256", sha256(clip)))
                .toString().toByteArray()
            return AudioPayload(envelope, clip.copyOf(), null)
        }

        fun decode(bytes: ByteArray, owner: Principal, event: UUID): AudioPayload {
            require(bytes.size in 1..MAX_PACKAGE_BYTES) { "Invalid audio package size" }
            val input = DataInputStream(bytes.inputStream())
            require(input.readInt() == MAGIC) { "Unsupported audio package" }
            // Rejects negative lengths, lengths over the field limit and lengths longer than the
            // remaining input, so a truncated package fails before the array is allocated.
            fun field(max: Int): ByteArray {
                val size = input.readInt()
                require(size in 0..max && size <= input.available()) { "Invalid audio field length" }
                return ByteArray(size).also(input::readFully)
            }
            val envelope = field(MAX_ENVELOPE_BYTES)
            val grantBytes = field(MAX_GRANT_BYTES)
            val clip = field(MAX_CLIP_BYTES)
            // Trailing bytes after the clip are refused, so only an exact three-field package
            // decodes.
            require(input.available() == 0) { "Unexpected audio package suffix" }
            // This is checked again because field allows zero-length data, so the clip may have
            // fewer than the 4 framing bytes.
            require(clip.size in 4..MAX_CLIP_BYTES && clip.copyOfRange(0, 4).contentEquals("OggS".toByteArray())) { "Invalid audio framing" }
            val envelopeJson = JSONObject(String(envelope))
            val blob = envelopeJson.getJSONObject("blob")
            // Missing keys make org.json throw JSONException rather than fail this require;
            // captured_at and captured_tz only need to parse, and their values are not compared.
            require(envelopeJson.getInt("envelope_version") == 1 &&
                envelopeJson.getString("event_id") == event.toString() &&
                envelopeJson.getString("user_id") == owner.user.toString() &&
                envelopeJson.getString("modality") == "audio" &&
                envelopeJson.getString("source") == "android.voice_note" &&
                envelopeJson.getString("domain") == "life" &&
                runCatching { Instant.parse(envelopeJson.getString("captured_at")) }.isSuccess &&
                runCatching { ZoneId.of(envelopeJson.getString("captured_tz")) }.isSuccess &&
                blob.getString("content_type") == "audio/ogg" &&
                blob.getInt("bytes") == clip.size &&
                blob.getInt("duration_ms") in 1..30_000 &&
                blob.getString("sha256") == sha256(clip)) { "Audio identity mismatch" }
            // A non-empty grant needs all three keys, with expires_at as an ISO instant, mirroring
            // what encode writes.
            val grant = if (grantBytes.isEmpty()) null else {
                val json = JSONObject(String(grantBytes))
                AudioGrant(json.getString("url"), json.getString("key"), Instant.parse(json.getString("expires_at")))
            }
            // No copies are made here because field allocated each array freshly.
            return AudioPayload(envelope, clip, grant)
        }

        /**
         * Returns lowercase hex, two characters per byte, so 64 characters for any input.
         */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }
}
