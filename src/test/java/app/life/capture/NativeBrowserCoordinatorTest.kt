package app.life.capture

import android.net.Uri
import java.util.concurrent.CompletableFuture
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import app.life.stubs.LifeHost

@RunWith(LifeHost::class)
class NativeBrowserCoordinatorTest {
    private val request = AuthorizationRequest.Builder(
        AuthorizationServiceConfiguration(Uri.parse("https://auth.life.test/authorize"), Uri.parse("https://auth.life.test/token")),
        "life-android", ResponseTypeValues.CODE, Uri.parse("app.life.host:/oauth2redirect"),
    ).build()

    @Test
    fun onlyOneRedirectWithTheRequestsStateAndOneCodeIsAccepted() {
        val launched = CompletableFuture<Unit>()
        val browser = NativeBrowserCoordinator({ launched.complete(Unit) }, {})
        Thread { runCatching { browser.authorize(request) } }.start()
        launched.get()
        val redirect = "app.life.host:/oauth2redirect?state=${request.state}&code=first"
        assertNull(browser.acceptRedirect(Uri.parse("app.life.host:/oauth2redirect?state=forged&code=first")))
        assertNull(browser.acceptRedirect(Uri.parse("$redirect&code=second")))
        assertEquals("first", browser.acceptRedirect(Uri.parse(redirect))?.getQueryParameter("code"))
        assertNull(browser.acceptRedirect(Uri.parse(redirect)))
        browser.cancel()
    }
}
