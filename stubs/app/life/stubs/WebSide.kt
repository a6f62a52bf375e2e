// Stand-in for the web side, which is not part of this project: it calls the plugins through
// Capacitor's bridge as Capacitor's JS does, and reads the reply that the bridge evaluates back
// into the web view.
package app.life.stubs

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

class WebSide(private val activity: BridgeActivity) {
    /**
     * Calls plugin.method with options and answers the reply: success with data, or error. While
     * it waits, device plays the device's part (browser, other activities) at each turn.
     */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 30_000, device: () -> Unit = {}): JSONObject {
        val id = UUID.randomUUID().toString()
        val view = activity.bridge.webView
        val handler = shadowOf(view).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString(),
        )
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            device()
            val script = shadowOf(view).lastEvaluatedJavascript.orEmpty()
            if ("\"callbackId\":\"$id\"" in script) {
                return JSONObject(script.substringAfter("fromNative(").substringBeforeLast(")"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("No reply to $plugin.$method")
    }

    companion object {
        /** The device's WebView package, which Capacitor checks before it starts. */
        fun installWebView() = ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" },
        )
    }
}
