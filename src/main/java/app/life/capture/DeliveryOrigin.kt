/*
 * Accepts only a bare https origin with no user info, path, query or fragment. Its port must be
 * absent (-1) or 1–65535, and its host must be DNS-style and contain a letter. The origin must
 * also be in the allowed set, or require throws IllegalArgumentException.
 */
package app.life.capture

import java.net.URI

class DeliveryOrigin(origin: String, allowedOrigins: Set<String>) {
    internal val value: String

    init {
        val uri = URI(origin)
        require(uri.scheme == "https" && uri.rawUserInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null)
        require((uri.rawPath == null || uri.rawPath.isEmpty()) &&
            uri.host != null && uri.port in -1..<65_536 && uri.port != 0 &&
            uri.host.length <= 253 && uri.host.split('.').all {
                it.length in 1..63 && it.matches(Regex("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?"))
            } && uri.host.any(Char::isLetter) && origin in allowedOrigins)
        value = origin
    }
}
