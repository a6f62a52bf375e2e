// Stand-in for the app's API server, which can't be had here: it knows the bearers that the
// sign-in stand-in issued, and answers 401 to any other. It keeps the captures it is sent and
// answers receipts computed from what it holds.
package app.life.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import app.life.capture.NativeApiPolicy
import org.json.JSONObject
import org.json.JSONTokener

object ApiServerStub {
    /** While set, the capture routes answer 503: the server refusing. */
    @Volatile var refusing = false
    /** While set, receipts name another event than the one asked about. */
    @Volatile var misdirectsReceipts = false

    /** How many capture requests were refused. */
    @Volatile var refusals = 0
        private set

    /** How many /api/v1 requests reached the server. */
    @Volatile var relayed = 0
        private set
    /** The content type of /api/v1 answers; a test may set another. */
    @Volatile var relayType = "application/json"
    /** Characters of padding added to /api/v1 answers. */
    @Volatile var relayPadding = 0

    private class Capture(val envelope: JSONObject, @Volatile var upload: String) {
        @Volatile var key: String? = null
    }
    private val captures = ConcurrentHashMap<String, Capture>()

    /** The envelope stored under event, or null. */
    fun envelope(event: String): JSONObject? = captures[event]?.envelope

    /** The storage key last granted for event, or null. */
    fun key(event: String): String? = captures[event]?.key

    fun handle(exchange: StubServer.Exchange) {
        if (!IdentityProviderStub.issued(exchange.bearer)) return exchange.send(401)
        val path = exchange.path
        when {
            exchange.method == "GET" && path == "/api/me" -> exchange.json(200, JSONObject()
                .put("tenant_id", IdentityProviderStub.tenant.toString())
                .put("user_id", IdentityProviderStub.user.toString()).put("role", "member"))
            path.startsWith("/api/v1/") -> relay(exchange)
            path.startsWith("/api/captures") && refusing -> { refusals++; exchange.send(503) }
            exchange.method == "POST" && path == "/api/captures" -> receive(exchange)
            exchange.method == "POST" && path.matches(Regex("/api/captures/[^/]+/upload-grant")) ->
                withAudio(exchange, path.split('/')[3]) { event, capture -> grant(exchange, event, capture) }
            exchange.method == "POST" && path.matches(Regex("/api/captures/[^/]+/uploaded")) ->
                withAudio(exchange, path.split('/')[3]) { event, capture -> verify(exchange, event, capture) }
            exchange.method == "GET" && path.startsWith("/api/captures/") -> {
                val event = path.removePrefix("/api/captures/")
                captures[event]?.let { exchange.json(200, receipt(event, it)) } ?: exchange.send(404)
            }
            else -> exchange.send(404)
        }
    }

    /**
     * The /api/v1 routes are the real server's; this app only relays them, so the stand-in answers
     * each admitted route with what it was sent and for whom.
     */
    private fun relay(exchange: StubServer.Exchange) {
        val route = exchange.path.removePrefix("/api")
        if (NativeApiPolicy.ROUTES.none { it.method == exchange.method && it.regex.matches(route) }) return exchange.send(404)
        relayed++
        val sent = String(exchange.body, Charsets.UTF_8)
        val answer = JSONObject().put("method", exchange.method).put("path", route)
            .put("query", JSONObject(exchange.query)).put("body", if (sent.isEmpty()) null else JSONTokener(sent).nextValue())
            .put("user_id", IdentityProviderStub.user.toString())
        if (relayPadding > 0) answer.put("padding", "x".repeat(relayPadding))
        exchange.send(200, answer.toString().toByteArray(), relayType)
    }

    private fun receive(exchange: StubServer.Exchange) {
        val envelope = JSONObject(String(exchange.body, Charsets.UTF_8))
        val event = UUID.fromString(envelope.getString("event_id")).toString()
        val modality = envelope.getString("modality")
        if (envelope.getInt("envelope_version") != 1 || envelope.getString("user_id") != IdentityProviderStub.user.toString() ||
            envelope.getString("domain") != "life" ||
            !(modality == "text" && envelope.has("text") || modality == "audio" && envelope.getJSONObject("blob").has("sha256"))
        ) return exchange.json(422, JSONObject().put("error", "invalid_envelope"))
        val existing = captures.putIfAbsent(event, Capture(envelope, if (modality == "audio") "awaiting_upload" else "not_required"))
        exchange.json(if (existing == null) 201 else 200, receipt(event, captures.getValue(event)))
    }

    private fun withAudio(exchange: StubServer.Exchange, event: String, action: (String, Capture) -> Unit) {
        val capture = captures[event]
        if (capture == null || capture.envelope.getString("modality") != "audio") exchange.send(404) else action(event, capture)
    }

    /** A grant made for this request: a key under the user's tenant and the event, and a signed URL. */
    private fun grant(exchange: StubServer.Exchange, event: String, capture: Capture) {
        val key = "staging/${IdentityProviderStub.tenant}/$event/" + UUID.randomUUID().toString().replace("-", "")
        val signature = "signature=" + UUID.randomUUID().toString().replace("-", "")
        capture.key = key
        UploadStorageStub.allow(key, signature)
        exchange.json(201, JSONObject().put("url", "${UploadStorageStub.ORIGIN}/uploads/$key?$signature").put("key", key)
            .put("expires_at", Instant.now().plusSeconds(900).toString()))
    }

    /** Verified once the stored object's size and SHA-256 equal the envelope's blob. */
    private fun verify(exchange: StubServer.Exchange, event: String, capture: Capture) {
        val stored = capture.key?.let(UploadStorageStub::stored)
        val blob = capture.envelope.getJSONObject("blob")
        capture.upload = if (stored != null && stored.size == blob.getInt("bytes") &&
            MessageDigest.getInstance("SHA-256").digest(stored).joinToString("") { "%02x".format(it) } == blob.getString("sha256")
        ) "verified" else "rejected"
        exchange.json(202, receipt(event, capture))
    }

    private fun receipt(event: String, capture: Capture) = JSONObject()
        .put("event_id", if (misdirectsReceipts) UUID.randomUUID().toString() else event)
        .put("upload_state", capture.upload).put("core_state", "pending")
        .put("durability_state", if (capture.upload in setOf("not_required", "verified")) "protected" else "pending")
}
