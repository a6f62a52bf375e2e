/*
 * Sends one JavaScript-requested API call to the configured origin after NativeApiPolicy admits
 * it, attaching a bearer credential fetched for the current session's owner. request resolves the
 * session and credential, then calls exchange, checking the session again on both sides of the
 * network call. On a 401 it asks the provider to reject the credential and may try once more.
 * Every failure it maps reaches the caller as a NativeApiRefusal carrying a short code. exchange
 * builds a per-call client with the route's deadline, checks the built URL against the origin, and
 * caps and type-checks the response body.
 */
package app.life.capture

import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Shared privileged exchange for requests admitted by [NativeApiPolicy].
 */
class NativeApiClient(
    private val origin: DeliveryOrigin,
    private val sessions: SessionGate,
    private val credentials: VerifiedCredentialProvider,
    private val client: OkHttpClient = HttpsCaptureTransport.client(),
    private val deadlineMillis: (NativeApiRoute) -> Long = { it.timeoutSeconds * 1_000L },
) {
    // Parsed once and used only to compare the scheme, host and port of each outgoing URL.
    private val base = URI(origin.value)

    fun request(request: NativeApiRequest): NativeApiReply {
        val route = NativeApiPolicy.admit(request)
        val token = try {
            sessions.current()
        } catch (_: SessionUnavailable) {
            throw NativeApiRefusal("login_required")
        }
        // Allows at most two attempts. A 401 on the first loops back for a fresh credential, and a
        // second 401 falls through to the refusal after the loop. If reject returns true, the
        // retry is skipped.
        repeat(2) {
            // The credential provider is untrusted; its credential must belong
            // to the owner of the current session.
            val credential = try {
                credentials.credentialFor(token.owner)
            } catch (_: Exception) {
                null
            } ?: throw NativeApiRefusal("login_required")
            if (credential.owner != token.owner) throw NativeApiRefusal("login_required")

            // Checking the session before and after the exchange means a reply is discarded if the
            // session stops being usable while the call is in flight.
            current(token)
            val reply = exchange(route, request, credential)
            current(token)
            // Any status other than 401, including other error codes, is handed back to the caller
            // unchanged.
            if (reply.status != 401) return reply
            if (credentials.reject(credential)) throw NativeApiRefusal("login_required")
        }
        throw NativeApiRefusal("login_required")
    }

    // Fails when the session behind the token is no longer usable.
    private fun current(token: SessionToken) {
        try {
            sessions.use(token) { }
        } catch (_: SessionUnavailable) {
            throw NativeApiRefusal("login_required")
        }
    }

    private fun exchange(
        route: NativeApiRoute,
        request: NativeApiRequest,
        credential: VerifiedCredential,
    ): NativeApiReply {
        // The default converts the route's seconds, so /v1/ask's 60 becomes 60000 ms, applied to
        // both the call timeout and the read timeout.
        val timeout = deadlineMillis(route)
        val scoped = client.newBuilder()
            .callTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .build()
        // The scoped client must not follow redirects or retry, so the bearer header goes only to
        // the URL checked below. A client that breaks this throws IllegalArgumentException here,
        // before any request is sent.
        require(!scoped.followRedirects && !scoped.followSslRedirects && !scoped.retryOnConnectionFailure)

        val http = try {
            // The body is sent as UTF-8 JSON. A POST or PUT without a body gets an empty one,
            // because OkHttp requires a body for those methods.
            val body = request.body?.let { it.toByteArray(Charsets.UTF_8).toRequestBody(JSON) }
            Request.Builder()
                .url(origin.value + "/api" + request.path)
                .header("Authorization", "Bearer ${credential.bearer}")
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .method(route.method, body ?: if (route.method in setOf("POST", "PUT")) ByteArray(0).toRequestBody() else null)
                .build()
        } catch (_: Exception) {
            // Failures while building the URL or headers, such as an unparseable path, become
            // not_allowed.
            throw NativeApiRefusal("not_allowed")
        }
        // An origin with no explicit port gives base.port of -1, so the request URL must then
        // resolve to port 443. The host is compared against the lowercased origin host.
        if (http.url.scheme != base.scheme || http.url.host != base.host.lowercase() ||
            http.url.port != if (base.port == -1) 443 else base.port
        ) {
            throw NativeApiRefusal("not_allowed")
        }

        val call = scoped.newCall(http)
        return try {
            // Replies outside 2xx keep only their status, so error bodies never reach the caller.
            call.execute().use { response ->
                if (response.code !in 200..299) return@use NativeApiReply(response.code, "")
                // Bounded even if the server omits or misstates Content-Length.
                val bytes = response.body.byteStream().readNBytes(NativeApiPolicy.RESPONSE_BYTES + 1)
                try {
                    // Reading one byte past the limit tells an exact-limit body from a larger one:
                    // 1,048,576 bytes pass and 1,048,577 are refused.
                    if (bytes.size > NativeApiPolicy.RESPONSE_BYTES) throw NativeApiRefusal("response_too_large")
                    // An empty 2xx body, as with a 204, skips the content-type check.
                    if (bytes.isEmpty()) return@use NativeApiReply(response.code, "")
                    val headerType = response.body.contentType()
                    // Only application/json is accepted, whatever parameters such as charset come
                    // with it.
                    if (headerType == null || headerType.type != "application" || headerType.subtype != "json") {
                        throw NativeApiRefusal("unsupported_response")
                    }
                    NativeApiReply(response.code, String(bytes, Charsets.UTF_8))
                } finally {
                    // The raw buffer is zeroed whether decoding succeeds or a refusal is thrown.
                    bytes.fill(0)
                }
            }
        } catch (refused: NativeApiRefusal) {
            // Refusals raised inside the response handling pass through with their own code
            // instead of being remapped below.
            throw refused
        } catch (_: IOException) {
            // IOException, which includes OkHttp timeouts, becomes network_unavailable.
            throw NativeApiRefusal("network_unavailable")
        } catch (_: Exception) {
            throw NativeApiRefusal("api_unavailable")
        } finally {
            // Cancelling after the call has finished or failed releases it either way.
            call.cancel()
        }
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
