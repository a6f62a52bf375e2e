/*
 * Fetches an issuer's OpenID discovery document over the given OkHttp client, checks its issuer
 * and endpoints against the NativeAuthConfig, and builds an AppAuth configuration from it.
 */
package app.life.capture

import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthorizationServiceDiscovery
import okhttp3.OkHttpClient
import okhttp3.Request

class NativeOidcDiscovery internal constructor(private val client: OkHttpClient = HttpsCaptureTransport.client()) {
    fun fetch(config: NativeAuthConfig): AuthorizationServiceConfiguration = try {
        val request = Request.Builder()
            .url("${config.issuer}/.well-known/openid-configuration")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .get()
            .build()
        val json = NativeAuthHttp.json(client, request, 64 * 1024)
        val issuer = json.getString("issuer")
        val authorization = json.getString("authorization_endpoint")
        val token = json.getString("token_endpoint")
        config.validateDiscovery(issuer, authorization, token)
        AuthorizationServiceConfiguration(AuthorizationServiceDiscovery(json))
    } catch (_: Exception) {
        // Any failure, including a missing key or a rejected validation, surfaces only as
        // NativeAuthFailure with status UNAVAILABLE.
        throw NativeAuthFailure(NativeAuthStatus.UNAVAILABLE)
    }
}
