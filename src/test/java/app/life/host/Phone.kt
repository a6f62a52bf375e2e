package app.life.host

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.life.stubs.WebSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app started on a connected device, with a browser, as the tests drive it. */
class Phone {
    val app = RuntimeEnvironment.getApplication() as LifeApplication
    val browser = Browser(app)
    val main: MainActivity
    val web: WebSide

    init {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        WebSide.installWebView()
        // The foreground activity has the window's focus, as on a device.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        web = WebSide(main)
    }

    fun call(plugin: String, method: String, options: JSONObject = JSONObject(), device: () -> Unit = browser::step): JSONObject =
        web.call(plugin, method, options, device = device)

    /** The data of a call that must succeed. */
    fun data(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        call(plugin, method, options).also { check(it.getBoolean("success")) { it.toString() } }.getJSONObject("data")

    /** The error code of a call that must fail. */
    fun error(plugin: String, method: String, options: JSONObject = JSONObject()): String =
        call(plugin, method, options).getJSONObject("error").getString("code")

    /** The signed-in user's queue rows by event id, as listQueueStatus answers them. */
    fun rows(): Map<String, JSONObject> = data("LifeCapture", "listQueueStatus").getJSONArray("items")
        .let { items -> (0 until items.length()).map(items::getJSONObject).associateBy { it.getString("event_id") } }

    fun signIn() = assertEquals("active", data("LifeAuth", "login").getString("status"))

    /** Lets the device run (main looper, WorkManager's threads) until condition holds. */
    fun waitFor(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
