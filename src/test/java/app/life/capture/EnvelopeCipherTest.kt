package app.life.capture

import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.KeyGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EnvelopeCipherTest {
    private val cipher = EnvelopeCipher(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().let { key -> { key } })
    private val owner = Principal(UUID.randomUUID(), UUID.randomUUID())
    private val event = UUID.randomUUID()

    @Test
    fun aRowDecryptsOnlyForItsOwnerEventAndSchema() {
        val sealed = cipher.encrypt(CipherContext(owner, event), "note".toByteArray())
        assertArrayEquals("note".toByteArray(), cipher.decrypt(CipherContext(owner, event), sealed))
        listOf(
            CipherContext(owner.copy(user = UUID.randomUUID()), event),
            CipherContext(owner.copy(tenant = UUID.randomUUID()), event),
            CipherContext(owner, UUID.randomUUID()),
            CipherContext(owner, event, 2),
        ).forEach { other -> assertThrows(AEADBadTagException::class.java) { cipher.decrypt(other, sealed) } }
    }
}
