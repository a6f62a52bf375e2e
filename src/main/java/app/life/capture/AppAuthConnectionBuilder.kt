/*
 * Restricts AppAuth token requests to one HTTPS endpoint by handing AppAuth a stand-alone
 * HttpURLConnection that buffers the posted form, checks it, sends it with OkHttp and returns only
 * a filtered copy of the JSON reply. AppAuth opens a connection, writes the form to
 * getOutputStream, then reads the response code or a stream; the first read runs execute, which
 * performs the exchange once and caches the result. The builder keeps a set of open connections so
 * cancel can disconnect them all, and each connection removes itself when it disconnects or its
 * response stream closes. Buffers holding forms and replies are zero-filled after use.
 */
package app.life.capture

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import net.openid.appauth.connectivity.ConnectionBuilder
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class AppAuthConnectionBuilder(
    private val config: NativeAuthConfig,
    private val endpoint: String,
    private val client: OkHttpClient = HttpsCaptureTransport.client()
) : ConnectionBuilder {
    // Caps the written form at 64 KiB and zeroes its buffer once wiped.
    private class BoundedForm(private val onFailure: () -> Unit) : ByteArrayOutputStream() {
        /**
         * Set when a write is refused, so execute still refuses the form even if the caller
         * swallowed the IOException.
         */
        var failed = false
        private var closed = false
        @Synchronized override fun write(value: Int) { if (closed || count >= 64 * 1024) { failed = true; onFailure(); throw IOException("Native token form exceeds budget") }; super.write(value) }
        /**
         * Comparing against 64 * 1024 - count rather than count + length keeps a huge length from
         * wrapping; with count 65000, a length of 600 exceeds the 536 left and is refused.
         */
        @Synchronized override fun write(bytes: ByteArray, offset: Int, length: Int) { if (closed || length < 0 || length > 64 * 1024 - count) { failed = true; onFailure(); throw IOException("Native token form exceeds budget") }; super.write(bytes, offset, length) }
        /**
         * Fills the whole backing array, including capacity past count, and closed makes every
         * later write fail.
         */
        @Synchronized fun wipe() { closed = true; buf.fill(0); reset() }
    }

    /**
     * Read and written only under admissionLock, so no connection can be admitted after cancel,
     * and cancel sees every connection admitted before it.
     */
    private var canceled = false
    private val admissionLock = Any()
    private val connections = ConcurrentHashMap.newKeySet<TokenConnection>()

    init {
        val uri = URI.create(endpoint)
        require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
        require(uri.scheme + "://" + uri.rawAuthority == config.issuer)
        require(!client.followRedirects && !client.followSslRedirects && !client.retryOnConnectionFailure)
        require(client.callTimeoutMillis in 1..20_000)
    }

    override fun openConnection(uri: Uri): HttpURLConnection {
        synchronized(admissionLock) {
            if (canceled || uri.toString() != endpoint) throw IOException("Native token endpoint refused")
            return TokenConnection().also { connections.add(it) }
        }
    }

    /**
     * Copies the set under the lock but disconnects outside it, since disconnect also removes
     * entries from connections.
     */
    fun cancel() { synchronized(admissionLock) { canceled = true; connections.toList() }.forEach(TokenConnection::disconnect) }

    private fun validateForm(bytes: ByteArray): String {
        // Every &-separated piece must contain '='; the key is the text before the first '=' and
        // the value is everything after it. An empty body yields one piece without '=' and is
        // refused.
        val pairs = String(bytes, Charsets.UTF_8).split('&').map { require('=' in it); URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        // At most eight pairs, with no key repeated and every key from the allowed set.
        require(pairs.size in 1..8 && pairs.map { it.first }.distinct().size == pairs.size && pairs.all { it.first in setOf("grant_type", "client_id", "code", "redirect_uri", "code_verifier", "refresh_token", "scope") })
        val map = pairs.toMap()
        require(map["client_id"] == config.clientId)
        // Returns the grant type, which sanitizeToken uses to decide whether an id_token is
        // required.
        return map["grant_type"]?.takeIf { it in setOf("authorization_code", "refresh_token") } ?: throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Builds a new JSON object from checked fields only, so unknown fields in the reply never
     * reach AppAuth; a non-200 reply is reduced to its error code alone.
     */
    private fun sanitizeToken(status: Int, bytes: ByteArray, grantType: String): ByteArray {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        if (status != 200) {
            val error = json.opt("error")
            require(error is String && error in setOf("invalid_grant", "invalid_request", "invalid_client", "unauthorized_client", "unsupported_grant_type", "invalid_scope"))
            return JSONObject().put("error", error).toString().toByteArray(Charsets.UTF_8)
        }
        require(!json.has("error"))
        require(grantType != "authorization_code" || json.has("id_token"))
        val access = json.boundedString("access_token", 16 * 1024)
        // Unlike boundedString, this check also refuses spaces.
        require(access.none { it.code <= 0x20 || it.code == 0x7f })
        val type = json.boundedString("token_type", 16)
        require(type.equals("Bearer", true))
        val expires = json.opt("expires_in")
        // Must be a positive whole number: 3600 passes; 3600.5 fails because toLong gives 3600 and
        // 3600.0 differs from 3600.5; 0 fails.
        require(expires is Number && expires.toDouble().isFinite() && expires.toLong() > 0 && expires.toDouble() == expires.toLong().toDouble())
        val output = JSONObject().put("access_token", access).put("token_type", type).put("expires_in", expires)
        listOf("refresh_token", "scope", "id_token").forEach { name ->
            if (json.has(name)) {
                val value = json.boundedString(name, if (name == "scope") 2048 else 16 * 1024)
                if (name == "refresh_token") require(value.none { it.code <= 0x20 || it.code == 0x7f })
                if (name == "id_token") validateJwtShape(value)
                output.put(name, value)
            }
        }
        return output.toString().toByteArray(Charsets.UTF_8)
    }

    private fun JSONObject.boundedString(name: String, limit: Int): String {
        val value = opt(name)
        // Refuses control characters below 0x20 and DEL, but allows spaces.
        require(value is String && value.length in 1..limit && value.none { it.code < 0x20 || it.code == 0x7f })
        return value
    }

    /**
     * Checks the token's structure and claims only; the third segment is tested for its alphabet,
     * not decoded.
     */
    private fun validateJwtShape(token: String) {
        val parts = token.split('.')
        // The pattern excludes '=' padding, and the URL decoder accepts unpadded input.
        require(parts.size == 3 && parts.all { it.isNotEmpty() && it.matches(Regex("[A-Za-z0-9_-]+")) })
        // The header must parse as a JSON object; the parsed value is discarded.
        JSONObject(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8))
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        payload.boundedString("iss", 2048)
        payload.boundedString("sub", 2048)
        listOf("exp", "iat").forEach {
            val value = payload.opt(it); require(value is Number && value.toDouble().isFinite() && value.toLong() > 0 && value.toDouble() == value.toLong().toDouble())
        }
        listOf("nonce", "azp").forEach { if (payload.has(it)) payload.boundedString(it, 2048) }
        val claim = payload.opt("aud")
        val values = when (claim) {
            is String -> listOf(claim).takeIf { claim.length in 1..2048 }
            is JSONArray -> if (claim.length() in 1..32 && (0 until claim.length()).all { claim.opt(it) is String && claim.getString(it).length in 1..2048 }) (0 until claim.length()).map(claim::getString) else null
            else -> null
        }
        // The audience must contain the client id. With several audiences, azp must be present and
        // equal the client id, so ["a", clientId] without azp fails.
        require(values != null && config.clientId in values)
        if (payload.has("azp")) require(payload.getString("azp") == config.clientId)
        require(values.size == 1 || payload.has("azp"))
    }

    private inner class TokenConnection : HttpURLConnection(URI.create(endpoint).toURL()) {
        /**
         * An overflowing write disconnects the whole connection.
         */
        private val form = BoundedForm { disconnect() }
        @Volatile private var call: Call? = null
        @Volatile private var result: Pair<Int, ByteArray>? = null
        /**
         * Separate from the builder's canceled flag; it is set by this connection's disconnect.
         */
        private val canceled = AtomicBoolean()
        override fun usingProxy(): Boolean = false
        override fun getOutputStream(): OutputStream = form
        override fun getResponseCode(): Int = execute().first
        /**
         * Only a 200 reply is readable here; other replies are read through getErrorStream.
         */
        override fun getInputStream(): InputStream = execute().takeIf { it.first == 200 }?.let { responseStream(it.second) } ?: throw IOException("Native token response refused")
        override fun getErrorStream(): InputStream = responseStream(execute().second)
        override fun connect() { execute() }
        override fun disconnect() { canceled.set(true); call?.cancel(); form.wipe(); result?.second?.fill(0); connections.remove(this) }
        /**
         * Wraps the cached array without copying, so closing the stream also zeroes the cached
         * result.
         */
        private fun responseStream(bytes: ByteArray) = object : ByteArrayInputStream(bytes) { override fun close() { bytes.fill(0); connections.remove(this@TokenConnection); super.close() } }
        // Sends the validated form once and caches the sanitized response.
        @Synchronized private fun execute(): Pair<Int, ByteArray> {
            val existing = result
            if (existing != null) return existing
            // Any earlier refused write leaves the form failed, so the request is refused before
            // anything is sent.
            if (canceled.get() || requestMethod != "POST" || form.failed) throw IOException("Native token request refused")
            var body = form.toByteArray()
            try {
                val grantType = validateForm(body)
                val contentType = getRequestProperty("Content-Type") ?: throw IOException("Native token request refused")
                // The content type must match exactly, so adding "; charset=UTF-8" is refused;
                // request header names other than these three, compared case-insensitively, are
                // refused.
                if (contentType != "application/x-www-form-urlencoded" || requestProperties.keys.any { it.lowercase(Locale.ROOT) !in setOf("content-type", "accept", "content-length") }) throw IOException("Native token request refused")
                val request = Request.Builder().url(endpoint).header("Accept", "application/json").header("Cache-Control", "no-store").post(body.toRequestBody(contentType.toMediaType())).build()
                connected = true
                val activeCall = client.newCall(request); call = activeCall
                // Rechecked after call is published, so a disconnect that ran before the
                // assignment still cancels the new call.
                if (canceled.get()) { activeCall.cancel(); throw IOException("Native token request canceled") }
                val response = activeCall.execute().use { response ->
                    if (response.code !in setOf(200, 400, 401)) throw IOException("Native token response unavailable")
                    val raw = NativeAuthHttp.readJsonBytes(response, 64 * 1024)
                    try { response.code to sanitizeToken(response.code, raw, grantType) }
                    finally { raw.fill(0) }
                }
                // The checks around storing the result ensure a disconnect racing with the
                // assignment leaves no unzeroed reply cached.
                if (canceled.get()) throw IOException("Native token request canceled")
                result = response
                if (canceled.get()) { response.second.fill(0); throw IOException("Native token request canceled") }
                return response
            } catch (_: Exception) {
                disconnect()
                throw IOException("Native token exchange unavailable")
            } finally { body.fill(0); form.wipe(); call?.cancel() }
        }
    }
}
