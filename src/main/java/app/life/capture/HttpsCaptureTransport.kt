/*
 * Sends a capture as JSON to the delivery origin, or fetches one by event, using a bearer
 * credential, and returns the status with a size-capped body. The companion's client() supplies
 * the default timeouts with no retries or redirects, and the audio transport builds on that client
 * too.
 */
package app.life.capture

import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpsCaptureTransport(
  private val origin: DeliveryOrigin,
  private val client: OkHttpClient = client()
) : CaptureTransport {
  override fun exchange(event: UUID, credential: VerifiedCredential, bytes: ByteArray?): DeliveryReply {
    // A null payload means fetch; a payload may be at most 2,097,152 bytes (2 MiB).
    require(bytes == null || bytes.size <= 2_097_152)
    // A POST goes to the collection path without the event id; only a GET names the event.
    val path = if (bytes == null) "/api/captures/$event" else "/api/captures"
    val request = Request.Builder().url("${origin.value}$path").header("Authorization", "Bearer ${credential.bearer}")
      .header("Accept", "application/json").header("Cache-Control", "no-store").apply {
        if (bytes == null) get() else post(bytes.toRequestBody("application/json".toMediaType()))
      }.build()
    val call = client.newCall(request)
    try {
      // Only 200 and 201 read a body; any other code, 202 included, returns an empty body.
      call.execute().use { response ->
        if (response.code !in setOf(200, 201)) return DeliveryReply(response.code, "")
        // Read one byte past the budget to detect oversized receipts.
        val sample = checkNotNull(response.body).byteStream().readNBytes(32_769)
        // A 32,768-byte receipt passes; 32,769 bytes throws IllegalArgumentException.
        require(sample.size <= 32_768) { "Receipt exceeds budget" }
        return DeliveryReply(response.code, sample.toString(Charsets.UTF_8))
      }
    } finally { call.cancel() }
  }
  companion object {
    /**
     * The 20-second call timeout bounds the whole exchange, even when connect, read and write each
     * stay within their 10 seconds.
     */
    internal fun client(): OkHttpClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS)
      .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS)
      .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build()
  }
}
