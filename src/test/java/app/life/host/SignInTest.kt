package app.life.host

import app.life.capture.AppAuthNativeProtocol
import app.life.capture.EncryptedNativeAuthStore
import app.life.capture.NativeAuthFailure
import app.life.capture.NativeAuthStatus
import app.life.capture.NativeBrowserCoordinator
import app.life.capture.NativeHostRuntime
import app.life.stubs.IdentityProviderStub
import app.life.stubs.LifeHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture

@RunWith(LifeHost::class)
class SignInTest {
    private lateinit var phone: Phone

    @Before
    fun start() {
        phone = Phone()
    }

    @After
    fun resetProvider() {
        // IdentityProviderStub is a JVM-wide object, so a denial or a foreign audience set by one
        // test would otherwise carry into the next.
        IdentityProviderStub.userConsents = true
        IdentityProviderStub.idTokenAudience = null
    }

    private fun auth(method: String) = phone.data("LifeAuth", method)

    @Test
    fun signsInThroughTheBrowserAndOut() {
        assertEquals("login_required", auth("getSessionStatus").getString("status"))
        val login = auth("login")
        assertEquals("active", login.getString("status"))
        val status = auth("getSessionStatus")
        assertEquals("active", status.getString("status"))
        // Equal generations show that the status call reports the session that login made, not a
        // new one.
        assertEquals(login.getString("session_generation"), status.getString("session_generation"))
        assertEquals("login_required", auth("logout").getString("status"))
        assertEquals("login_required", auth("getSessionStatus").getString("status"))
    }

    @Test
    fun aNewStartRestoresTheSessionAndRefreshesATokenNearExpiry() {
        assertEquals("active", auth("login").getString("status"))
        val app = phone.app
        app.onCreate()
        assertEquals("active", phone.web.call("LifeAuth", "getSessionStatus").getJSONObject("data").getString("status"))
        // refreshes counts for the whole run, so the test compares against this baseline rather
        // than zero.
        val refreshes = IdentityProviderStub.refreshes
        // Time passes: the stored token now has ten seconds left.
        val store = EncryptedNativeAuthStore.open(app, NativeHostRuntime.loadConfiguration(app)!!)
        val record = store.read()!!
        // Only the expiry changes: with now at T seconds, the record ends at T+10, so the next
        // onCreate must refresh exactly once, giving refreshes + 1.
        store.write(record.copy(tokens = record.tokens.copy(expiresAtEpochSeconds = System.currentTimeMillis() / 1000 + 10)))
        app.onCreate()
        assertEquals("active", phone.web.call("LifeAuth", "getSessionStatus").getJSONObject("data").getString("status"))
        assertEquals(refreshes + 1, IdentityProviderStub.refreshes)
        assertNull("no browser", shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anIdTokenForAnotherAudienceFailsTheExchange() {
        IdentityProviderStub.idTokenAudience = "another-client"
        assertEquals("unavailable", auth("login").getString("status"))
    }

    @Test
    fun aDeniedSignInIsNotActive() {
        IdentityProviderStub.userConsents = false
        assertEquals("login_required", auth("login").getString("status"))
    }

    @Test
    fun aRefreshSupersededJustBeforeItsTokenRequestIsLoginRequired() {
        val protocol = AppAuthNativeProtocol(phone.app, NativeBrowserCoordinator({}, {}))
        val config = NativeHostRuntime.loadConfiguration(phone.app)!!
        // Current through discovery and the exchange's registration, superseded by the time the
        // main thread is to send the token request.
        var checks = 0
        val refresh = CompletableFuture.supplyAsync {
            try {
                // The check passes on calls 1 to 3 and fails from call 4 on, because ++checks has
                // then reached 4.
                protocol.refresh(config, "refresh-token") { ++checks <= 3 }
            } catch (failure: NativeAuthFailure) {
                // A failure is turned into its status so the future holds a NativeAuthStatus
                // either way.
                failure.status
            }
        }
        phone.waitFor { refresh.isDone }
        assertEquals(NativeAuthStatus.LOGIN_REQUIRED, refresh.get())
    }
}
