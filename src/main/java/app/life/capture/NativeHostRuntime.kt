/*
 * Loads a bundled auth configuration and builds the capture runtime, the API client and, when
 * audio delivery exists, a recorder around it. When auth is configured, the auth controller is
 * created and its session restored on a single background worker. Status callers that arrive
 * before that finishes wait in a small bounded list with a timeout. An epoch UUID is replaced on
 * every logout, and background login or restore work checks it before its result counts, so work
 * begun before a logout cannot revive the session.
 */
package app.life.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class NativeHostRuntime(
    private val context: Context,
    configuration: NativeAuthConfig?,
    audioConfiguration: NativeAudioConfig? = null,
    controllerFactory: ((NativeCaptureRuntime) -> NativeAuthController?)? = null
) {
    companion object {
        fun open(context: Context): NativeHostRuntime {
            val application = context.applicationContext
            return NativeHostRuntime(
                application,
                loadConfiguration(context),
                NativeAudioConfig.load(context)
            )
        }

        /**
         * Reading up to 8,193 bytes lets an oversized file be caught by the size check. Any
         * failure, whether a missing asset, bad JSON or a bad key, returns null, which leaves auth
         * disabled.
         */
        internal fun loadConfiguration(context: Context): NativeAuthConfig? = try {
            val text = context.assets.open("native-auth-config.json")
                .use { it.readNBytes(8_193) }
            require(text.size <= 8_192)
            parseConfiguration(JSONObject(String(text, Charsets.UTF_8)))
        } catch (_: Exception) { null }

        internal fun parseConfiguration(json: JSONObject): NativeAuthConfig? {
            // Only the boolean true enables auth. The key set must match exactly, so an extra or
            // missing key throws, and so does an unknown redirect_contract name in valueOf.
            if (json.opt("enabled") != true) return null
            require(json.keys().asSequence().toSet() == setOf(
                "enabled", "issuer", "client_id", "audience_scope", "redirect_uri", "api_origin",
                "redirect_contract", "qualified_native_client", "offline_access"
            ))
            require(json.opt("qualified_native_client") == true && json.opt("offline_access") is Boolean)
            return NativeAuthConfig(
                issuer = json.getString("issuer"), clientId = json.getString("client_id"),
                audienceScope = json.getString("audience_scope"), redirectUri = json.getString("redirect_uri"),
                apiOrigin = json.getString("api_origin"),
                redirectContract = RedirectContract.valueOf(json.getString("redirect_contract")),
                qualifiedNativeClient = true, requestOfflineAccess = json.getBoolean("offline_access")
            )
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker and one queue slot: a submission that arrives while one task runs and another
     * waits is rejected with RejectedExecutionException, which login turns into "unavailable".
     */
    private val operation = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, ArrayBlockingQueue(1))
    /**
     * Logout work runs here rather than on the operation executor, so it does not queue behind a
     * long login; up to four logouts can wait.
     */
    private val controls = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, ArrayBlockingQueue(4))
    private val loginPending = AtomicBoolean()
    private val startupLock = Any()
    /**
     * Each waiter keeps its timeout runnable, so completing startup can cancel the pending
     * timeout.
     */
    private val startupWaiters = LinkedHashMap<UUID, Pair<(Map<String, String>) -> Unit, Runnable>>()
    private var startupDone = false
    private val enabled = configuration != null
    /**
     * Background work captures this value and later compares it through isCurrent; logout replaces
     * it.
     */
    private var epoch = UUID.randomUUID()
    private val epochLock = Any()
    val capture: NativeCaptureRuntime
    /**
     * Both callbacks hop to the main thread: the first starts the login activity only if the
     * attempt id is still current, and the second finishes the visible activity only if it belongs
     * to that id.
     */
    internal val browser: NativeBrowserCoordinator = NativeBrowserCoordinator({ id ->
        main.post {
            browser.launchIfCurrent(id) { context.startActivity(
                Intent(context, NativeLoginActivity::class.java)
                    .putExtra("attempt", id.toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ) }
        }
    }, { id ->
        main.post {
            visibleActivity?.takeIf { it.first == id }?.second?.get()?.finish()
        }
    })
    private val protocol = AppAuthNativeProtocol(context, browser)
    /**
     * Held weakly so the runtime does not keep a destroyed activity alive.
     */
    private var visibleActivity: Pair<UUID, WeakReference<Activity>>? = null
    @Volatile
    private var controller: NativeAuthController? = null
    internal val api: NativeApiClient?

    init {
        // Delegates to whichever controller is set at call time; without one there is no
        // credential, and reject reports true.
        val provider = object : VerifiedCredentialProvider {
            override fun credentialFor(owner: Principal) = controller?.credentialFor(owner)
            override fun reject(credential: VerifiedCredential) = controller?.reject(credential) ?: true
        }
        val origin = configuration?.let { DeliveryOrigin(it.apiOrigin, setOf(it.apiOrigin)) }
        capture = if (origin == null) NativeCaptureRuntime.open(context) else NativeCaptureRuntime.openDelivery(
            context,
            origin,
            provider,
            audioConfiguration?.storageOrigins.orEmpty()
        )
        api = origin?.let {
            NativeApiClient(it,
                capture.queue.sessions,
                provider)
        }
        // Recording needs all three: auth, audio configuration and an audio delivery path.
        if (configuration != null && audioConfiguration != null && capture.audioDelivery != null) {
            capture.recording = AudioRecordingController(capture.queue, AndroidAudioRecorder(context))
        }
        // Without configuration, startup is marked done at once, so status reports "disabled"
        // right away.
        configuration?.let { currentConfiguration ->
            val expected = synchronized(epochLock) { epoch }
            operation.execute {
                try {
                    val created = controllerFactory?.invoke(capture) ?: NativeAuthController(
                        currentConfiguration, protocol, NativeIdentityHttpVerifier(),
                        EncryptedNativeAuthStore.open(context, currentConfiguration),
                        CaptureNativeAuthSession(capture)
                    )
                    // If a logout changed the epoch while the controller was being built, it is
                    // logged out instead of restored; restore also checks the epoch as it goes.
                    val stale = synchronized(epochLock) {
                        if (epoch == expected) { controller = created; false } else true
                    }
                    if (stale) { created.logout(); controller = created }
                    else {
                        created.restore { isCurrent(expected) }
                    }
                } catch (_: Exception) {
                    // A failed startup leaves the runtime without a restored session.
                } finally { completeStartup() }
            }
        } ?: completeStartup()
    }

    internal fun browserRequest(id: UUID) = browser.request(id)

    internal fun attach(id: UUID, activity: Activity) {
        visibleActivity = id to WeakReference(activity)
    }

    internal fun detach(id: UUID, activity: Activity) {
        if (visibleActivity?.first == id && visibleActivity?.second?.get() === activity) {
            visibleActivity = null
        }
    }

    /**
     * Reports "unavailable" until startup finishes, even when auth is disabled.
     */
    internal fun status(): Map<String, String> = if (!synchronized(startupLock) { startupDone }) mapOf("status" to "unavailable")
        else controller?.publicStatus()
        ?: mapOf("status" to if (enabled) "unavailable" else "disabled")

    internal fun pendingStatusCount(): Int = synchronized(startupLock) { startupWaiters.size }

    /**
     * Returns at once after startup. Otherwise up to four callers wait, each for up to 90,000 ms,
     * and a fifth gets "unavailable" immediately. Whichever of the timeout or completeStartup
     * removes the entry first runs the callback, so it runs once.
     */
    internal fun getStatus(callback: (Map<String, String>) -> Unit) {
        val id = UUID.randomUUID()
        val timeout = Runnable {
            synchronized(startupLock) { startupWaiters.remove(id) }?.first?.invoke(mapOf("status" to "unavailable"))
        }
        val immediate = synchronized(startupLock) {
            if (startupDone) true
            else {
                if (startupWaiters.size >= 4) false
                else { startupWaiters[id] = callback to timeout; main.postDelayed(timeout, 90_000); null }
            }
        }
        // The callback runs outside the lock; null means it was queued.
        immediate?.let { callback(if (it) status() else mapOf("status" to "unavailable")) }
    }

    /**
     * Snapshots and clears waiters under the lock, then calls them outside it. Logout calls this
     * again, and it then finds an empty map.
     */
    private fun completeStartup() {
        val pending = synchronized(startupLock) {
            startupDone = true
            startupWaiters.values.toList().also { startupWaiters.clear() }
        }
        pending.forEach { (callback, scheduled) ->
            main.removeCallbacks(scheduled)
            callback(status())
        }
    }

    /**
     * The flag allows one login at a time, and the captured epoch lets a concurrent logout make
     * the login stop counting.
     */
    internal fun login(callback: (Map<String, String>) -> Unit) {
        if (controller == null) return callback(status())
        if (!loginPending.compareAndSet(false, true)) {
            callback(mapOf("status" to "unavailable")); return
        }
        val expected = synchronized(epochLock) { epoch }
        try { operation.execute {
            try {
                controller?.login { isCurrent(expected) }
                callback(status())
            } catch (_: Exception) { callback(mapOf("status" to "unavailable")) }
            finally { loginPending.set(false) }
        }
        } catch (_: Exception) {
            loginPending.set(false)
            callback(mapOf("status" to "unavailable"))
        }
    }

    /**
     * Recording is cancelled and the epoch rotated first, so in-flight restore or login sees a
     * stale epoch. The protocol is cancelled both before and after the controller logout.
     */
    internal fun logout(callback: (Map<String, String>) -> Unit) {
        capture.recording?.cancelActive()
        val target = synchronized(epochLock) { epoch = UUID.randomUUID(); controller }
        protocol.cancel()
        try { controls.execute {
            try {
                target ?: return@execute callback(mapOf("status" to if (enabled) "unavailable" else "disabled"))
                target.logout()
                protocol.cancel()
                completeStartup()
                callback(target.publicStatus())
            } catch (_: Exception) { callback(mapOf("status" to "unavailable")) }
        }
        } catch (_: Exception) { callback(mapOf("status" to "unavailable")) }
    }

    internal fun cancelInteractive() {
        // Acts only while an interactive login is in progress.
        if (loginPending.get()) logout { }
    }

    private fun isCurrent(expected: UUID) = synchronized(epochLock) { epoch == expected }

}
