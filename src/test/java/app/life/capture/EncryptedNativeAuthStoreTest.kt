package app.life.capture

import app.life.stubs.LifeHost
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(LifeHost::class)
class EncryptedNativeAuthStoreTest {
    private fun config(client: String) = NativeAuthConfig(
        "https://auth.life.test", client, "urn:zitadel:iam:org:project:id:life:aud", "app.life.host:/oauth2redirect",
        "https://api.life.test", RedirectContract.CUSTOM_SCHEME, true, true,
    )

    @Test
    fun aRecordStoredUnderAnotherConfigurationReadsAsNone() {
        val context = RuntimeEnvironment.getApplication()
        val record = NativeAuthRecord(Principal(UUID.randomUUID(), UUID.randomUUID()), NativeAuthTokens("access", "refresh", 4_000_000_000))
        EncryptedNativeAuthStore.open(context, config("life-android")).write(record)
        assertNull(EncryptedNativeAuthStore.open(context, config("another-client")).read())
        assertEquals(record, EncryptedNativeAuthStore.open(context, config("life-android")).read())
    }
}
