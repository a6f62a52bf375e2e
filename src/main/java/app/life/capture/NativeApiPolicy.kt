/*
 * Defines the allow-list of /api routes that JavaScript may reach and decides whether a request
 * fits one of them. admit checks the path's characters, then picks the first entry in ROUTES whose
 * method and path pattern match. It checks the query string against that route's declared
 * parameter names, and any body for size and JSON shape. The matched route is returned, and
 * NativeApiClient uses its method and timeout. Every rejection is a NativeApiRefusal with a short
 * code.
 */
package app.life.capture

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Fixed schema for JavaScript-requested `/api` exchanges. */
object NativeApiPolicy {
    /**
     * The request cap is checked here against the body's UTF-8 size. The response cap is enforced
     * by NativeApiClient while reading.
     */
    const val REQUEST_BYTES = 64 * 1024
    const val RESPONSE_BYTES = 1024 * 1024
    const val PATH_CHARS = 2048
    /**
     * Only a leading slash followed by letters, digits, slashes, underscores and hyphens is
     * allowed, so dots and percent-escapes cannot appear in the path part.
     */
    private val PATH = Regex("/[A-Za-z0-9/_-]*")
    /**
     * Up to 1024 characters per value. A percent sign is allowed here, and the escapes it starts
     * are checked separately in admit.
     */
    private val QUERY_VALUE = Regex("[A-Za-z0-9._~*+%-]{0,1024}")
    private val ENCODED = Regex("%[0-9A-Fa-f]{2}")
    /**
     * Inserted into route paths as a pattern for one identifier segment of 1 to 128 letters,
     * digits, underscores or hyphens.
     */
    private const val ID = "[A-Za-z0-9_-]{1,128}"

    /**
     * Only GET routes declare query parameter names. The other helpers leave the set empty, so any
     * query on them is refused.
     */
    private fun get(path: String, vararg query: String) = NativeApiRoute("GET", path, query.toSet())
    /**
     * POST routes get a 20-second timeout unless one is given.
     */
    private fun post(path: String, seconds: Long = 20) = NativeApiRoute("POST", path, timeoutSeconds = seconds)
    private fun put(path: String) = NativeApiRoute("PUT", path)
    private fun delete(path: String) = NativeApiRoute("DELETE", path)

    /**
     * Order matters, because admit takes the first entry whose method and path pattern both match.
     */
    val ROUTES = listOf(
        get("/me"),
        post("/v1/ask", seconds = 60),
        get("/v1/memory/search", "q", "limit", "cursor"),
        get("/v1/memory/day", "date", "timezone", "limit", "cursor"),
        get("/v1/consent"),
        post("/v1/consent/acceptances"),
        get("/v1/policy/processors"),
        get("/v1/policy/analytics"),
        get("/v1/policy/documents"),
        get("/v1/retention"),
        put("/v1/retention/policies"),
        get("/v1/nudges"),
        post("/v1/nudges/opt-ins"),
        delete("/v1/nudges/opt-ins"),
        post("/v1/nudges/responses"),
        get("/v1/signals"),
        post("/v1/signals/opt-ins"),
        delete("/v1/signals/opt-ins"),
        get("/v1/ask/conversations", "conversation_id"),
        post("/v1/ask/conversations/opt-ins"),
        delete("/v1/ask/conversations/opt-ins"),
        post("/v1/ask/conversations/promote"),
        get("/v1/memory/intentions", "status"),
        get("/v1/checkin"), get("/v1/checkin/current"),
        post("/v1/checkin/opt-ins"), delete("/v1/checkin/opt-ins"),
        get("/v1/mentor"), get("/v1/mentor/observations"),
        post("/v1/mentor/observations/$ID/dismiss"),
        post("/v1/mentor/opt-ins"), delete("/v1/mentor/opt-ins"),
        get("/v1/speech"),
        get("/v1/entities"), post("/v1/entities/merges"), delete("/v1/entities/$ID/merge"),
        get("/v1/connectors"), put("/v1/connectors/$ID"),
        post("/v1/connectors/imports/$ID/approve"),
        post("/v1/connectors/imports/$ID/pause"),
        post("/v1/connectors/imports/$ID/resume"),
        get("/v1/mcp/grants"), post("/v1/mcp/grants"), delete("/v1/mcp/grants/$ID"),
        get("/v1/actions"), post("/v1/actions/$ID/reverse"),
        get("/v1/sharing/scopes"), post("/v1/sharing/scopes"),
        get("/v1/sharing/grants"), delete("/v1/sharing/grants/$ID"),
        get("/v1/operator/status"), get("/v1/operator/dead-letters"),
        get("/v1/operator/explain/$ID"), post("/v1/operator/dead-letters/$ID/redrive"),
    )

    fun admit(request: NativeApiRequest): NativeApiRoute {
        // The length limit applies to the whole string, query included, before it is split.
        if (request.path.length > PATH_CHARS) throw NativeApiRefusal("not_allowed")
        val path = request.path.substringBefore('?')
        // A trailing "?" yields an empty query, which is refused below. No "?" at all yields null
        // and skips the query checks.
        val query = if ('?' in request.path) request.path.substringAfter('?') else null
        // PATH alone would let empty segments through, so "//" is rejected separately.
        if (!PATH.matches(path) || "//" in path) throw NativeApiRefusal("not_allowed")
        val route = ROUTES.firstOrNull { it.method == request.method && it.regex.matches(path) }
            ?: throw NativeApiRefusal("not_allowed")

        if (query != null) {
            if (route.query.isEmpty() || query.isEmpty()) throw NativeApiRefusal("not_allowed")
            val seen = mutableSetOf<String>()
            query.split('&').forEach { parameter ->
                val separator = parameter.indexOf('=')
                val key = if (separator < 0) parameter else parameter.substring(0, separator)
                val value = if (separator < 0) "" else parameter.substring(separator + 1)
                // Each key must be declared by the route and may appear only once, so q=a&q=b
                // fails at the second q. A parameter with no "=" is treated as a key with an empty
                // value.
                if (key !in route.query || !seen.add(key)) throw NativeApiRefusal("not_allowed")
                // Every "%" must start a two-hex-digit escape: "a%2" has one percent sign but no
                // match, so it is refused.
                if (!QUERY_VALUE.matches(value) || value.count { it == '%' } != ENCODED.findAll(value).count()) {
                    throw NativeApiRefusal("not_allowed")
                }
                ENCODED.findAll(value).forEach {
                    // Escapes that decode to control codes are refused: "%0A" gives 10 and fails,
                    // while "%20" gives 32 and passes.
                    val decoded = it.value.substring(1).toInt(16)
                    if (decoded < 32 || decoded == 127) throw NativeApiRefusal("not_allowed")
                }
            }
        }
        request.body?.let { body ->
            if (route.method !in setOf("POST", "PUT")) throw NativeApiRefusal("not_allowed")
            // The size counts UTF-8 bytes, so multibyte characters use the 64 KiB allowance faster
            // than ASCII.
            if (body.toByteArray().size > REQUEST_BYTES) throw NativeApiRefusal("request_too_large")
            val parsed = try {
                JSONTokener(body).nextValue()
            } catch (_: Exception) {
                throw NativeApiRefusal("not_allowed")
            }
            // The top-level value must be an object or array. A bare string, number, boolean or
            // null is refused.
            if (parsed !is JSONObject && parsed !is JSONArray) {
                throw NativeApiRefusal("not_allowed")
            }
        }
        return route
    }
}
