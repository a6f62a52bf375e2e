package app.life.capture

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM under the supplied key. The fresh IV leads the ciphertext, and the associated data binds
 * it to its owner, event and schema, so a moved row fails to decrypt.
 */
class EnvelopeCipher(private val key: () -> SecretKey) {
    fun encrypt(context: CipherContext, plaintext: ByteArray): ByteArray = seal(context.aad(), plaintext)

    fun decrypt(context: CipherContext, sealed: ByteArray): ByteArray = open(context.aad(), sealed)

    internal fun seal(aad: ByteArray, plaintext: ByteArray): ByteArray {
        // The key store picks the IV, so it is read back after init.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()); updateAAD(aad) }
        return cipher.iv + cipher.doFinal(plaintext)
    }

    internal fun open(aad: ByteArray, sealed: ByteArray): ByteArray {
        require(sealed.size > IV_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, IV_BYTES)); updateAAD(aad)
        }
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
    }
}
