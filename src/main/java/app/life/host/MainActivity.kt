/*
 * Capacitor activity that registers the auth, capture and API plugins.
 */
package app.life.host

import android.os.Bundle

import app.life.capture.LifeApiPlugin
import app.life.capture.LifeAuthPlugin
import app.life.capture.LifeCapturePlugin

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(LifeAuthPlugin::class.java)
        registerPlugin(LifeCapturePlugin::class.java)
        registerPlugin(LifeApiPlugin::class.java)
        // Registration comes before super.onCreate because the bridge is built there from the
        // plugins already registered.
        super.onCreate(savedInstanceState)
    }
}
