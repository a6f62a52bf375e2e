// The app's host here: Robolectric as the device. Before each test's application starts it
// installs the device parts Robolectric lacks (stubs/ in this folder) and, as a device does, the
// manifest's content providers, so androidx.startup initialises WorkManager before
// LifeApplication.onCreate.
package app.life.stubs

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

class LifeHost(test: Class<*>) : RobolectricTestRunner(test) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        sandbox.bootstrappedClass<Any>(Device::class.java).getMethod("boot").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
