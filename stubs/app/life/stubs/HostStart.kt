// The README's start command runs this: the app in its host, Robolectric, starting LifeApplication
// from the manifest and then MainActivity, and printing what the bridge answers the web side.
package app.life.stubs

import app.life.host.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(LifeHost::class)
class HostStart {
    @Test
    fun start() {
        WebSide.installWebView()
        val web = WebSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        println("LifeAuth.getSessionStatus: ${web.call("LifeAuth", "getSessionStatus")}")
        println("LifeCapture.getRecordingStatus: ${web.call("LifeCapture", "getRecordingStatus")}")
    }
}
