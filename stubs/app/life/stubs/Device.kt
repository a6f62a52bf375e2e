// Stand-in for the device under Robolectric: what a phone has before the app starts.
package app.life.stubs

import androidx.work.impl.WorkManagerImpl
import java.security.Security

object Device {
    /** Runs inside the sandbox before each test's application is created. */
    @JvmStatic
    fun boot() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        // A new process: WorkManager is initialised again for this test's application.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
