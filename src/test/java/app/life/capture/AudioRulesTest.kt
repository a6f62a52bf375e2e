package app.life.capture

import app.life.stubs.OggOpusWriter
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AudioRulesTest {
    private val owner = Principal(UUID.randomUUID(), UUID.randomUUID())
    private val event = UUID.randomUUID()

    /** Ten 20 ms packets of one channel as an Ogg Opus stream: one page each after the two headers. */
    private fun stream(): ByteArray = ByteArrayOutputStream().also { out ->
        OggOpusWriter { out.write(it) }.apply {
            start()
            repeat(10) { packet(byteArrayOf(0x08, 1, 2, 3), it * 960L) }
            finish()
        }
    }.toByteArray()

    @Test
    fun theValidatorRefusesABadChecksumOrAMissingPage() {
        val good = stream()
        assertEquals(9_600L, OggOpusValidator.inspect(good).frames)
        val corrupted = good.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(IllegalArgumentException::class.java) { OggOpusValidator.inspect(corrupted) }
        // Page 3 (the second audio page) starts after the headers and one audio page.
        val pages = generateSequence(0) { start -> (start + 4 until good.size - 3).firstOrNull { good.copyOfRange(it, it + 4).contentEquals("OggS".toByteArray()) } }.toList()
        val gap = good.copyOfRange(0, pages[3]) + good.copyOfRange(pages[4], good.size)
        assertThrows(IllegalArgumentException::class.java) { OggOpusValidator.inspect(gap) }
    }

    @Test
    fun aPackageMovedToAnotherEventIsRefused() {
        val encoded = AudioPayload.freeze(owner, event, Instant.now(), ZoneId.of("UTC"), stream(), 200).encode()
        AudioPayload.decode(encoded, owner, event)
        assertThrows(IllegalArgumentException::class.java) { AudioPayload.decode(encoded, owner, UUID.randomUUID()) }
    }

    @Test
    fun aGrantForAnotherOriginOrKeyIsRefused() {
        val transport = HttpsAudioUploadTransport(DeliveryOrigin("https://api.life.test", setOf("https://api.life.test")), setOf("https://storage.life.test"))
        val key = "staging/${owner.tenant}/$event/0123456789abcdef0123456789abcdef"
        val expires = Instant.now().plusSeconds(600)
        transport.validate(owner, event, AudioGrant("https://storage.life.test/uploads/$key?signature=1", key, expires))
        listOf(
            AudioGrant("https://elsewhere.life.test/uploads/$key?signature=1", key, expires),
            "staging/${owner.tenant}/${UUID.randomUUID()}/0123456789abcdef0123456789abcdef".let {
                AudioGrant("https://storage.life.test/uploads/$it?signature=1", it, expires)
            },
            AudioGrant("https://storage.life.test/uploads/other?signature=1", key, expires),
        ).forEach { grant -> assertThrows(IllegalArgumentException::class.java) { transport.validate(owner, event, grant) } }
    }
}
