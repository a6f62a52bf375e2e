/*
 * Gets upload grants and confirmations from the delivery origin's capture API, and checks a grant
 * before sending an audio clip to the storage URL it names. The grant, confirm and put calls share
 * one locked-down client built from the supplied one. That client drops redirects, retries,
 * authenticators, cookies, cache and every interceptor. The validate method requires a grant URL
 * on an allowed storage origin whose path ends in a key scoped to the owner's tenant and the
 * event. The put method runs validate again itself, so a grant is never used unchecked.
 */
package app.life.capture

import java.net.URI
import java.time.Instant
import java.util.UUID
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpsAudioUploadTransport(
  private val origin: DeliveryOrigin, private val storageOrigins: Set<String>,
  client: OkHttpClient = HttpsCaptureTransport.client(),
  private val now: () -> Instant = { Instant.now() }
) : AudioUploadTransport {
  // The newBuilder call starts from the supplied client's settings and then clears both
  // interceptor lists, so no interceptor added to that client ever sees these bearer or grant
  // requests.
  private val http: OkHttpClient = client.newBuilder().followRedirects(false).followSslRedirects(false)
    .retryOnConnectionFailure(false).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
    .cookieJar(CookieJar.NO_COOKIES).cache(null).apply { interceptors().clear(); networkInterceptors().clear() }.build()
  // Each storage origin must itself be accepted as a delivery origin.
  init { require(storageOrigins.isNotEmpty() && storageOrigins.size <= 8); storageOrigins.forEach { DeliveryOrigin(it, setOf(it)) } }

  override fun grant(event: UUID, credential: VerifiedCredential) = api(event, "upload-grant", credential)
  override fun confirm(event: UUID, credential: VerifiedCredential) = api(event, "uploaded", credential)

  // Sends an empty POST to the event's action path; a status other than 200, 201 or 202 returns
  // that code with an empty body, and the body is not read.
  private fun api(event: UUID, action: String, credential: VerifiedCredential): DeliveryReply {
    val request = Request.Builder().url("${origin.value}/api/captures/$event/$action")
      .header("Authorization", "Bearer ${credential.bearer}").header("Accept", "application/json")
      .header("Cache-Control", "no-store").post(byteArrayOf().toRequestBody()).build()
    val call = http.newCall(request)
    // The finally block cancels the call on every exit, including a thrown require or a failed
    // read.
    try {
      call.execute().use { response ->
        if (response.code !in setOf(200, 201, 202)) return DeliveryReply(response.code, "")
        // Read one byte past the budget to detect oversized replies.
        val bytes = checkNotNull(response.body).byteStream().readNBytes(16_385)
        // A 16,384-byte reply passes; a 16,385-byte read throws IllegalArgumentException to the
        // caller instead of returning a reply.
        require(bytes.size <= 16_384) { "Audio reply exceeds budget" }
        return DeliveryReply(response.code, bytes.toString(Charsets.UTF_8))
      }
    } finally { call.cancel() }
  }

  override fun validate(owner: Principal, event: UUID, grant: AudioGrant) {
    // Rejects an empty URL or one over 8192 chars, and any space, control character or DEL
    // anywhere in it.
    require(grant.url.length in 1..8192 && grant.url.none { it <= ' ' || it == 0x7f.toChar() }) { "Invalid upload capability" }
    // The expiry must be strictly later than now, so an expiry equal to now fails.
    require(grant.expiresAt.isAfter(now())) { "Upload capability expired" }
    // The key must match in full: for tenant t and event e, "staging/t/e/" followed by exactly 32
    // lowercase hex digits.
    require(Regex("staging/${owner.tenant}/$event/[a-f0-9]{32}").matches(grant.key)) { "Upload capability scope mismatch" }
    val uri = try { URI(grant.url) } catch (_: Exception) { throw IllegalArgumentException("Invalid upload capability") }
    // The scheme comparison is case-sensitive, so only lowercase "https" passes.
    require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null && uri.rawFragment == null) { "Invalid upload capability" }
    // The origin is rebuilt from the raw authority, so an explicit port stays in the string and
    // must appear the same way in storageOrigins.
    val origin = "https://${uri.rawAuthority}"
    require(origin in storageOrigins && !uri.rawQuery.isNullOrEmpty()) { "Untrusted upload capability origin" }
    // Percent signs are banned, so an encoded slash or dot can't slip past the dot-segment check.
    require(uri.rawPath.endsWith("/${grant.key}") && !uri.rawPath.contains('%') && '\\' !in uri.rawPath &&
      uri.rawPath.split('/').none { it == "." || it == ".." }) { "Upload capability path mismatch" }
  }

  override fun put(owner: Principal, event: UUID, grant: AudioGrant, bytes: ByteArray): Int {
    // An empty clip is rejected, as is any clip over MAX_CLIP_BYTES.
    validate(owner, event, grant); require(bytes.size in 1..AudioPayload.MAX_CLIP_BYTES) { "Audio exceeds upload budget" }
    val request = Request.Builder().url(grant.url).header("x-amz-sdk-checksum-algorithm", "SHA256")
      .header("Cache-Control", "no-store").put(bytes.toRequestBody("audio/ogg".toMediaType())).build()
    val call = http.newCall(request)
    // Returns whatever status the storage answered, without reading the body, so the caller
    // decides what counts as success.
    try { call.execute().use { return it.code } } finally { call.cancel() }
  }
}
