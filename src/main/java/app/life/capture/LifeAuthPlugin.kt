/*
 * Exposes native session status, login and logout to the web layer and answers each call with a
 * flat string map. Each method first looks up the host runtime from the application context and
 * answers "disabled" when there is none. Otherwise admit registers the call and gives the runtime
 * a one-shot reply callback. Destroy clears the shared alive flag, so any later replies are
 * dropped.
 */
package app.life.capture

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@CapacitorPlugin(name = "LifeAuth")
@Suppress("unused")
internal class LifeAuthPlugin : Plugin() {
    private val alive = AtomicBoolean(true)
    /**
     * Holds calls that are waiting for a native reply, keyed by a random id. Because the callback
     * removes the entry before replying, each call is answered at most once.
     */
    private val pending = ConcurrentHashMap<UUID, PluginCall>()

    private val host: NativeHostRuntime?
        get() = (context.applicationContext as? NativeAuthHost)?.nativeAuthHost

    @PluginMethod
    fun getSessionStatus(call: PluginCall) {
        val runtime = host
        if (runtime == null) {
            reply(call, mapOf("status" to "disabled"))
            return
        }
        admit(call)?.let(runtime::getStatus)
    }

    @PluginMethod
    fun login(call: PluginCall) {
        val runtime = host
        if (runtime == null) {
            reply(call, mapOf("status" to "disabled"))
            return
        }
        admit(call)?.let(runtime::login)
    }

    @PluginMethod
    fun logout(call: PluginCall) {
        val runtime = host
        if (runtime == null) {
            reply(call, mapOf("status" to "disabled"))
            return
        }
        // Logout still runs when admit refuses the call. In that case the runtime gets a no-op
        // callback, and the call has already been answered "unavailable".
        runtime.logout(admit(call) ?: {})
    }


    // At most four calls may wait for a native reply at once; the reply callback only holds the plugin weakly.
    private fun admit(call: PluginCall): ((Map<String, String>) -> Unit)? = synchronized(pending) {
        if (!alive.get() || pending.size >= 4) {
            reply(call, mapOf("status" to "unavailable"))
            return null
        }
        val id = UUID.randomUUID()
        pending[id] = call
        val reference = WeakReference(this)
        return { fields ->
            val plugin = reference.get()
            if (plugin != null) {
                // The reply is dropped if the plugin has been collected or destroy has already
                // cleared the id.
                plugin.pending.remove(id)?.let { plugin.reply(it, fields) }
            }
        }
    }

    private fun reply(call: PluginCall, fields: Map<String, String>) {
        if (!alive.get()) return
        val response = JSObject()
        fields.forEach { (name, value) -> response.put(name, value) }
        call.resolve(response)
    }

    override fun handleOnDestroy() {
        alive.set(false)
        pending.clear()
        host?.cancelInteractive()
        super.handleOnDestroy()
    }

}
