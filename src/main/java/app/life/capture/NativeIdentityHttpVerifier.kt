/*
 * Turns an access token into a Principal by calling the API's /api/me endpoint with it as a bearer
 * token. It accepts only the admin or member role and canonical UUIDs for tenant and user. Any
 * other failure becomes an UNAVAILABLE NativeAuthFailure.
 */
package app.life.capture

import java.util.Locale
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request

class NativeIdentityHttpVerifier(
    private val client: OkHttpClient = HttpsCaptureTransport.client()
) : NativeIdentityVerifier {
    override fun verify(config: NativeAuthConfig, accessToken: String): Principal {
        try {
            // Non-empty, at most 16,384 characters, and no spaces, control characters or DEL, so
            // the header value stays well formed.
            require(accessToken.isNotEmpty() && accessToken.length < 16_385 && accessToken.none { it.code < 0x21 || it.code == 0x7f })
            val request = Request.Builder()
                .url(config.apiOrigin + "/api/me")
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .get()
                .build()
            val profile = NativeAuthHttp.json(client, request, 32_768)
            require(profile.opt("role") in setOf("admin", "member"))
            fun id(name: String): UUID {
                val text = profile.opt(name)
                require(text is String)
                val id = UUID.fromString(text)
                // The round-trip rejects loose forms that fromString accepts, such as "1-2-3-4-5",
                // which prints back padded.
                require(id.toString() == text.lowercase(Locale.ROOT))
                return id
            }
            return Principal(id("tenant_id"), id("user_id"))
        } catch (failure: NativeAuthFailure) {
            throw failure
        } catch (_: Exception) {
            throw NativeAuthFailure(NativeAuthStatus.UNAVAILABLE)
        }
    }
}
