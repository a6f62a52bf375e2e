package app.life.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import app.life.capture.NativeAuthRedirectActivity
import app.life.capture.NativeLoginActivity
import app.life.stubs.StubServer
import net.openid.appauth.AuthorizationManagementActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the device's part in sign-in: a browser that follows the authorization URL to the
 * provider, and the system that starts activities and hands results back.
 */
class Browser(private val app: Application) {
    /** Rewrites the redirect that the browser gets before it reaches the app. */
    var redirect: (Uri) -> Uri = { it }
    private var login: ActivityController<NativeLoginActivity>? = null
    private var loginRequest: Intent? = null
    private var management: ActivityController<AuthorizationManagementActivity>? = null
    private val client = OkHttpClient.Builder().followRedirects(false)
        .sslSocketFactory(StubServer.trust.sslSocketFactory(), StubServer.trust.trustManager).build()

    init {
        val info = PackageInfo().apply { packageName = BROWSER; signatures = arrayOf(Signature("0102")) }
        val activity = ComponentName(BROWSER, "$BROWSER.Browse")
        shadowOf(app.packageManager).apply {
            installPackage(info)
            addActivityIfNotPresent(activity)
            addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http"); addDataScheme("https")
            })
        }
    }

    fun step() {
        val intent = shadowOf(app).nextStartedActivity ?: return
        when {
            intent.component?.className == NativeLoginActivity::class.java.name ->
                login = Robolectric.buildActivity(NativeLoginActivity::class.java, intent).setup()
            intent.component?.className == AuthorizationManagementActivity::class.java.name && intent.data == null -> {
                loginRequest = intent
                management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, intent).setup()
            }
            intent.component?.className == AuthorizationManagementActivity::class.java.name -> {
                val finished = management!!.pause().newIntent(intent).resume().get()
                shadowOf(login!!.get()).receiveResult(loginRequest, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
            }
            intent.`package` == BROWSER -> open(intent.data!!)
        }
    }

    /** The browser: follows the URL to the provider and hands its redirect to the app. */
    private fun open(url: Uri) {
        val location = client.newCall(Request.Builder().url(url.toString()).build()).execute().use { it.header("Location") }
        Robolectric.buildActivity(
            NativeAuthRedirectActivity::class.java,
            Intent(Intent.ACTION_VIEW, redirect(Uri.parse(location))),
        ).setup()
    }

    private companion object { const val BROWSER = "org.example.browser" }
}
