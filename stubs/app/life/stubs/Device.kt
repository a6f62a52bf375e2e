// Stand-in for the device under Robolectric: what a phone has before the app starts.
package app.life.stubs

import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import java.security.Security

object Device {
    /** Runs inside the sandbox before each test's application is created. */
    @JvmStatic
    fun boot() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(AndroidKeyStoreStub())
            StubServer.trustForNewClients()
            StubServer.start("auth.life.test", IdentityProviderStub::handle)
            StubServer.start("api.life.test", ApiServerStub::handle)
            StubServer.start("storage.life.test", UploadStorageStub::handle)
        }
        // A new process: androidx.startup and WorkManager start again for this test's application.
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
