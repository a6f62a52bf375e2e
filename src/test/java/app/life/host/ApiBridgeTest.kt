package app.life.host

import app.life.capture.NativeApiPolicy
import app.life.stubs.ApiServerStub
import app.life.stubs.IdentityProviderStub
import app.life.stubs.LifeHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(LifeHost::class)
class ApiBridgeTest {
    private lateinit var phone: Phone

    @Before
    fun start() {
        phone = Phone()
    }

    @After
    fun resetServer() {
        ApiServerStub.relayType = "application/json"
        ApiServerStub.relayPadding = 0
    }

    private fun request(method: String, path: String, body: String? = null) =
        JSONObject().put("method", method).put("path", path).put("body", body)

    /** The error code of a refused request. */
    private fun refusal(method: String, path: String, body: String? = null) =
        phone.error("LifeApi", "request", request(method, path, body))

    @Test
    fun admittedRequestsReachTheServerWithTheUsersCredential() {
        phone.signIn()
        val search = phone.data("LifeApi", "request", request("GET", "/v1/memory/search?q=coffee&limit=5"))
        assertEquals(200, search.getInt("status"))
        val searched = JSONObject(search.getString("body"))
        assertEquals("/v1/memory/search", searched.getString("path"))
        assertEquals("coffee", searched.getJSONObject("query").getString("q"))
        assertEquals(IdentityProviderStub.user.toString(), searched.getString("user_id"))
        val ask = phone.data("LifeApi", "request", request("POST", "/v1/ask", """{"question":"What did I drink?"}"""))
        assertEquals(200, ask.getInt("status"))
        val asked = JSONObject(ask.getString("body"))
        assertEquals("POST", asked.getString("method"))
        assertEquals("What did I drink?", asked.getJSONObject("body").getString("question"))
    }

    @Test
    fun requestsOutsideThePolicyAreRefusedBeforeTheServer() {
        assertEquals("login_required", refusal("GET", "/v1/consent"))
        phone.signIn()
        val relayed = ApiServerStub.relayed
        assertEquals("not_allowed", refusal("GET", "/v1/admin/users"))
        assertEquals("not_allowed", refusal("GET", "/v1/memory/search?user=someone"))
        assertEquals("not_allowed", refusal("GET", "/v1/consent", "{}"))
        assertEquals("not_allowed", refusal("POST", "/v1/ask", "\"a bare string\""))
        val large = JSONObject().put("question", "x".repeat(NativeApiPolicy.REQUEST_BYTES)).toString()
        assertEquals("request_too_large", refusal("POST", "/v1/ask", large))
        assertEquals(relayed, ApiServerStub.relayed)
    }

    @Test
    fun aCredentialTheServerRefusesEndsTheSession() {
        phone.signIn()
        IdentityProviderStub.revokeAccess()
        assertEquals("login_required", refusal("GET", "/v1/consent"))
        assertEquals("login_required", phone.data("LifeAuth", "getSessionStatus").getString("status"))
    }

    @Test
    fun repliesThatAreNotJsonOrTooLargeAreRefused() {
        phone.signIn()
        ApiServerStub.relayType = "text/html"
        assertEquals("unsupported_response", refusal("GET", "/v1/consent"))
        ApiServerStub.relayType = "application/json"
        ApiServerStub.relayPadding = NativeApiPolicy.RESPONSE_BYTES
        assertEquals("response_too_large", refusal("GET", "/v1/consent"))
    }
}
