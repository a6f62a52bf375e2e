/*
 * Holds an upload grant's URL, key and expiry, and toString hides all three.
 */
package app.life.capture

import java.time.Instant

class AudioGrant(
    val url: String,
    val key: String,
    val expiresAt: Instant
) {
    override fun toString() = "AudioGrant(redacted)"
}
