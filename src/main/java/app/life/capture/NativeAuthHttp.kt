/*
 * Performs one HTTPS request expecting JSON and turns every outcome into either a JSONObject or a
 * NativeAuthFailure. `json` first requires a client with no redirects or retries and a call
 * timeout of 1 to 20000 ms. It then maps the status code, reads at most `limit` bytes through
 * `readJsonBytes`, parses them as UTF-8, and zeroes the buffer afterwards.
 */
package app.life.capture

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

object NativeAuthHttp {

    fun readJsonBytes(
        response: Response,
        limit: Int,
    ): ByteArray {
        val body = response.body ?: throw IOException("Native response unavailable")
        val mediaType = body.contentType()
        // Only an application/json content type is accepted; a missing type is refused too.
        if (
            !(mediaType?.type == "application" &&
                mediaType.subtype == "json")
        ) {
            throw IOException("Native response type refused")
        }
        // Reading one byte past the limit detects an oversize body without consuming it all: with
        // limit 4096, 4097 bytes read means refusal.
        val data = body.byteStream().readNBytes(limit + 1)
        if (data.size > limit) {
            data.fill(0)
            throw IOException("Native response exceeds budget")
        }
        return data
    }

    fun json(
        client: OkHttpClient,
        request: Request,
        limit: Int,
    ): JSONObject {
        // This check runs before the try, so a failure escapes as IllegalArgumentException rather
        // than NativeAuthFailure.
        require(
            request.url.isHttps &&
                !client.followRedirects &&
                !client.followSslRedirects &&
                !client.retryOnConnectionFailure &&
                client.callTimeoutMillis in 1..20_000,
        )
        val call = client.newCall(request)
        return try {
            call.execute().use { response ->
                if (response.code == 401 || response.code == 404) {
                    throw NativeAuthFailure(NativeAuthStatus.LOGIN_REQUIRED)
                }
                if (response.code != 200) {
                    throw NativeAuthFailure(NativeAuthStatus.UNAVAILABLE)
                }
                val original = readJsonBytes(response, limit)
                try {
                    JSONObject(original.toString(Charsets.UTF_8))
                } finally {
                    original.fill(0)
                }
            }
        } catch (failed: NativeAuthFailure) {
            throw failed
        } catch (_: Exception) {
            throw NativeAuthFailure(NativeAuthStatus.UNAVAILABLE)
        } finally {
            // Cancel runs on every path, including after success.
            call.cancel()
        }
    }
}
