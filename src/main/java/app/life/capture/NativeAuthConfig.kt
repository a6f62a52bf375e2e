/*
 * Validates fixed OIDC client settings at construction and checks discovery results against them.
 * Construction throws on any rule break, so an existing instance has passed every check;
 * fingerprint hashes the fields for comparison, and toString hides them.
 */
package app.life.capture

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/** OIDC client facts; holds no client secret or bearer material. */
class NativeAuthConfig(
    val issuer: String,
    val clientId: String,
    val audienceScope: String,
    val redirectUri: String,
    val apiOrigin: String,
    val redirectContract: RedirectContract,
    qualifiedNativeClient: Boolean,
    val requestOfflineAccess: Boolean = false,
) {
    init {
        require(qualifiedNativeClient)
        origin(issuer)
        origin(apiOrigin)
        require(clientId.length in 1..256 && clientId.all { it > ' ' && it != '\u007f' })
        require(audienceScope.matches(Regex("urn:zitadel:iam:org:project:id:[A-Za-z0-9_-]+:aud")))
        val redirect = URI.create(redirectUri)
        require(
            redirectUri.length <= 2048 && redirect.rawQuery == null && redirect.rawFragment == null &&
                redirect.rawUserInfo == null && redirect.rawPath?.startsWith("/") == true &&
                redirect.rawPath != "/" && redirect.normalize() == redirect &&
                '%' !in redirect.rawPath
        )
        // A custom scheme needs at least three dot-separated lowercase labels and no authority, so
        // "com.example.app" passes and "app.login" fails; an app link must be an https origin.
        when (redirectContract) {
            RedirectContract.CUSTOM_SCHEME -> {
                require(redirect.scheme.matches(Regex("[a-z][a-z0-9]*(?:\\.[a-z][a-z0-9]*){2,}")))
                require(redirect.rawAuthority == null)
            }
            RedirectContract.HTTPS_APP_LINK -> {
                origin("${redirect.scheme}://${redirect.rawAuthority}")
                require(redirect.scheme == "https")
            }
        }
    }

    /**
     * Joins a leading "1" and every field with NUL separators, hashes the result with SHA-256 and
     * renders 64 lowercase hex characters, so changing any field changes the value.
     */
    val fingerprint: String
        get() = MessageDigest.getInstance("SHA-256").digest(
            listOf("1", issuer, clientId, audienceScope, redirectUri, apiOrigin, redirectContract.name, requestOfflineAccess.toString())
                .joinToString("\u0000").toByteArray(Charsets.UTF_8),
        ).joinToString("") { "%02x".format(it) }

    fun validateDiscovery(discoveredIssuer: String, authorizationEndpoint: String, tokenEndpoint: String) {
        require(discoveredIssuer == issuer)
        listOf(authorizationEndpoint, tokenEndpoint).forEach { raw ->
            val uri = URI.create(raw)
            require(
                uri.scheme == "https" && uri.rawUserInfo == null && uri.rawQuery == null &&
                    uri.rawFragment == null && "${uri.scheme}://${uri.rawAuthority}" == issuer &&
                    uri.rawPath.startsWith("/")
            )
        }
    }

    override fun toString(): String = "NativeAuthConfig(redacted)"

    /**
     * The DeliveryOrigin result is discarded; it is built only so that any exception it throws
     * rejects the value.
     */
    private fun origin(value: String) {
        DeliveryOrigin(value, setOf(value))
        val host = URI.create(value).host.lowercase(Locale.ROOT)
        require(host != "localhost" && !host.endsWith(".localhost"))
    }
}
