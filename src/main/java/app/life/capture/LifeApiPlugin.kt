/*
 * Exposes a single "request" method to the web layer through Capacitor. It finds the native API
 * client via the application context and builds a request from the method, path and body strings.
 * NativeApiPolicy must admit the request before it is queued. The request then runs on a small
 * fixed pool, which resolves with status and body or rejects with a code mapped to a message.
 */
package app.life.capture

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@CapacitorPlugin(name = "LifeApi")
class LifeApiPlugin : Plugin() {
  /**
   * Three threads plus eight queued tasks admit 11 requests at once; the twelfth hits the default
   * abort policy and is refused as "busy".
   */
  private val executor = ThreadPoolExecutor(
    3, 3, 0, TimeUnit.SECONDS, ArrayBlockingQueue(8))
  /**
   * Returns null when the application is not a NativeAuthHost or when it has no host or API.
   */
  private fun api(): NativeApiClient? = (context.applicationContext as? NativeAuthHost)?.nativeAuthHost?.api

  @PluginMethod
  fun request(call: PluginCall) {
    val api = api() ?: return refuse(call, "api_unavailable")
    // A missing method or path becomes an empty string, left for the policy to judge; a missing
    // body stays null.
    val request = NativeApiRequest(call.getString("method").orEmpty(), call.getString("path").orEmpty(), call.getString("body"))
    // Admission happens before queuing, so a refused request never takes a pool slot.
    try { NativeApiPolicy.admit(request) } catch (error: NativeApiRefusal) { return refuse(call, error.code) }
    try { executor.execute {
      // A refusal from the client keeps its own code; any other exception is reported as
      // api_unavailable.
      try {
        val response = api.request(request)
        call.resolve(JSObject().put("status", response.status).put("body", response.body))
      } catch (error: NativeApiRefusal) { refuse(call, error.code) }
      catch (_: Exception) { refuse(call, "api_unavailable") }
    } } catch (_: RejectedExecutionException) { refuse(call, "busy") }
  }

  /**
   * getValue throws for an unknown code; the init check below keeps the map in step with every
   * refusal code.
   */
  private fun refuse(call: PluginCall, code: String) = call.reject(MESSAGES.getValue(code), code)
  /**
   * shutdownNow interrupts the running workers and drops the queued tasks before the plugin's own
   * teardown.
   */
  override fun handleOnDestroy() { executor.shutdownNow(); super.handleOnDestroy() }
  private companion object {
    val MESSAGES = mapOf(
      "login_required" to "Native authentication is required",
      "not_allowed" to "This request is not available in the app",
      "request_too_large" to "The request is too large",
      "response_too_large" to "The response is too large",
      "unsupported_response" to "The response was not understood",
      "network_unavailable" to "A moment could not be reached",
      "api_unavailable" to "The native API bridge is unavailable",
      "busy" to "Too many requests are in progress"
    )
    /**
     * A missing or extra code fails when the companion initializes, not later during a reject.
     */
    init { require(MESSAGES.keys == NativeApiRefusal.CODES) }
  }
}
