// Stand-in for the sign-in provider, an OpenID Connect issuer that can't be had here: discovery,
// an authorization endpoint that signs in one test user, and a token endpoint for the
// authorization_code (with PKCE) and refresh_token grants. Codes and tokens are made per request
// and checked when they come back.
package app.life.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object IdentityProviderStub {
    const val ISSUER = "https://auth.life.test"
    /** The one test user: the tenant and user that the API server names for its tokens. */
    val tenant: UUID = UUID.randomUUID()
    val user: UUID = UUID.randomUUID()

    /** The user's answer in the browser: false denies the sign-in. */
    @Volatile var userConsents = true
    /** Seconds that each access token lives. */
    @Volatile var tokenLifetime = 3_600L
    /** The audience that id_tokens name; null names the client that asked. */
    @Volatile var idTokenAudience: String? = null

    private class Grant(val client: String, val redirect: String, val challenge: String, val nonce: String?, val offline: Boolean)
    private class Refresh(val client: String)

    private val random = SecureRandom()
    private val signing = ByteArray(32).also(random::nextBytes)
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Refresh>()
    /** Access tokens issued and still alive, with their expiry in epoch seconds. */
    private val accessTokens = ConcurrentHashMap<String, Long>()
    /** How many refresh_token grants were answered. */
    @Volatile var refreshes = 0
        private set

    /** Revokes every access token issued so far. */
    fun revokeAccess() = accessTokens.clear()

    /** True for an access token that this provider issued and that has not expired. */
    fun issued(token: String?): Boolean = token != null && (accessTokens[token] ?: 0) > now()

    fun handle(exchange: StubServer.Exchange) = when (exchange.path) {
        "/.well-known/openid-configuration" -> exchange.json(200, JSONObject()
            .put("issuer", ISSUER).put("authorization_endpoint", "$ISSUER/authorize")
            .put("token_endpoint", "$ISSUER/token").put("jwks_uri", "$ISSUER/jwks")
            .put("response_types_supported", JSONArray(listOf("code"))).put("subject_types_supported", JSONArray(listOf("public")))
            .put("id_token_signing_alg_values_supported", JSONArray(listOf("HS256")))
            .put("code_challenge_methods_supported", JSONArray(listOf("S256"))))
        "/authorize" -> authorize(exchange)
        "/token" -> token(exchange)
        else -> exchange.send(404)
    }

    private fun authorize(exchange: StubServer.Exchange) {
        val query = exchange.query
        val redirect = query["redirect_uri"]
        if (query["response_type"] != "code" || query["code_challenge_method"] != "S256" ||
            query["client_id"].isNullOrEmpty() || redirect.isNullOrEmpty() || query["code_challenge"].isNullOrEmpty()
        ) return exchange.send(400)
        val state = "state=" + java.net.URLEncoder.encode(query["state"].orEmpty(), Charsets.UTF_8)
        if (!userConsents) return exchange.send(302, location = "$redirect?error=access_denied&$state")
        val code = secret()
        codes[code] = Grant(query.getValue("client_id"), redirect, query.getValue("code_challenge"), query["nonce"],
            query["scope"].orEmpty().split(' ').contains("offline_access"))
        exchange.send(302, location = "$redirect?code=$code&$state&iss=" + java.net.URLEncoder.encode(ISSUER, Charsets.UTF_8))
    }

    private fun token(exchange: StubServer.Exchange) {
        val form = StubServer.form(String(exchange.body))
        val client = form["client_id"]
        when (form["grant_type"]) {
            "authorization_code" -> {
                val grant = form["code"]?.let(codes::remove)
                val verifier = form["code_verifier"].orEmpty()
                if (grant == null || grant.client != client || grant.redirect != form["redirect_uri"] ||
                    Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
                    ) != grant.challenge
                ) return exchange.json(400, JSONObject().put("error", "invalid_grant"))
                val refresh = if (grant.offline) secret().also { refreshTokens[it] = Refresh(grant.client) } else null
                exchange.json(200, tokens(grant.client, grant.nonce, refresh))
            }
            "refresh_token" -> {
                val refresh = form["refresh_token"]
                if (refresh == null || refreshTokens[refresh]?.client != client) {
                    return exchange.json(400, JSONObject().put("error", "invalid_grant"))
                }
                refreshes++
                exchange.json(200, tokens(client!!, null, refresh))
            }
            else -> exchange.json(400, JSONObject().put("error", "unsupported_grant_type"))
        }
    }

    private fun tokens(client: String, nonce: String?, refresh: String?): JSONObject {
        val access = secret()
        accessTokens[access] = now() + tokenLifetime
        return JSONObject().put("access_token", access).put("token_type", "Bearer")
            .put("expires_in", tokenLifetime).put("refresh_token", refresh)
            .put("id_token", idToken(client, nonce))
    }

    private fun idToken(client: String, nonce: String?): String {
        val claims = JSONObject().put("iss", ISSUER).put("sub", user.toString())
            .put("aud", idTokenAudience ?: client).put("iat", now()).put("exp", now() + tokenLifetime).put("nonce", nonce)
        val body = listOf(JSONObject().put("alg", "HS256").put("typ", "JWT"), claims)
            .joinToString(".") { encode(it.toString().toByteArray()) }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signing, "HmacSHA256")) }
        return body + "." + encode(mac.doFinal(body.toByteArray()))
    }

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun secret() = encode(ByteArray(32).also(random::nextBytes))
    private fun now() = System.currentTimeMillis() / 1000
}
