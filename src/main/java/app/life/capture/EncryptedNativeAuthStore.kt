package app.life.capture

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * One sign-in record in the no-backup files dir, encrypted under a key from the Android key store
 * and bound to the configuration's fingerprint: under a changed configuration it reads as none.
 */
class EncryptedNativeAuthStore private constructor(
    private val file: File,
    private val fingerprint: ByteArray,
) : NativeAuthStore {
    private val cipher = EnvelopeCipher { AndroidQueueKeys.named("life.auth.record") }

    @Synchronized
    override fun read(): NativeAuthRecord? = try {
        if (!file.exists()) null else {
            val json = JSONObject(String(cipher.open(fingerprint, file.readBytes()), Charsets.UTF_8))
            NativeAuthRecord(
                Principal(UUID.fromString(json.getString("tenant")), UUID.fromString(json.getString("user"))),
                NativeAuthTokens(
                    json.getString("access_token"),
                    json.optString("refresh_token").ifEmpty { null },
                    json.getLong("expires_at"),
                ),
            )
        }
    } catch (_: Exception) { null }

    @Synchronized
    override fun write(record: NativeAuthRecord) {
        val json = JSONObject().put("tenant", record.owner.tenant.toString()).put("user", record.owner.user.toString())
            .put("access_token", record.tokens.accessToken).put("refresh_token", record.tokens.refreshToken)
            .put("expires_at", record.tokens.expiresAtEpochSeconds)
        val next = File(file.parentFile, "${file.name}.next")
        next.writeBytes(cipher.seal(fingerprint, json.toString().toByteArray(Charsets.UTF_8)))
        check(next.renameTo(file))
    }

    @Synchronized
    override fun clear() {
        file.delete()
    }

    companion object {
        fun open(context: Context, config: NativeAuthConfig): NativeAuthStore = EncryptedNativeAuthStore(
            File(context.noBackupFilesDir, "native-auth.record"),
            config.fingerprint.toByteArray(Charsets.UTF_8),
        )
    }
}
