package app.life.host

import app.life.stubs.LifeHost
import app.life.stubs.WebSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(LifeHost::class)
class AppStartTest {
    @Test
    fun startsWithThePluginsAnsweringTheWebSide() {
        WebSide.installWebView()
        val web = WebSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("login_required", web.call("LifeAuth", "getSessionStatus").getJSONObject("data").getString("status"))
        assertEquals("qualification", web.call("LifeCapture", "getRecordingStatus").getJSONObject("data").getString("mode"))
    }
}
