/*
 * Defines storage for one NativeAuthRecord that can be read back, replaced, or cleared.
 */
package app.life.capture

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

interface NativeAuthStore {
    fun read(): NativeAuthRecord?

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    fun write(record: NativeAuthRecord)

    fun clear()
}
