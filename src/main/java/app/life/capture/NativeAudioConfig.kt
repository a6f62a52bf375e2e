/*
 * Reads the packaged audio delivery policy and turns it into a set of permitted storage origins,
 * or null. load caps the asset size and turns any failure into null, while parse enforces the
 * exact JSON shape and also returns null for disabled mode, so callers cannot tell disabled from
 * invalid.
 */
package app.life.capture

import android.content.Context
import org.json.JSONObject
import java.net.URI
import java.util.Locale

/** Audio delivery policy read from the packaged assets. */
class NativeAudioConfig private constructor(val storageOrigins: Set<String>) {
    companion object {
        fun load(context: Context): NativeAudioConfig? = try {
            // Reading one byte past the limit exposes an oversized file: a read of 8193 bytes
            // fails the next check.
            val bytes = context.assets.open("native-audio-config.json").use { it.readNBytes(8193) }
            require(bytes.size <= 8192)
            parse(JSONObject(bytes.toString(Charsets.UTF_8)))
        } catch (e: Exception) {
            null
        }

        fun parse(json: JSONObject): NativeAudioConfig? {
            val keys = json.keys().asSequence().toSet()
            if (json.opt("mode") == "disabled") {
                require(keys == setOf("mode"))
                return null
            }
            require(json.opt("mode") == "qualification" && keys == setOf("mode", "storage_origins"))
            val values = json.getJSONArray("storage_origins")
            require(values.length() in 1..8)
            val origins = List(values.length()) { index ->
                val origin = values.getString(index)
                require(origin.length <= 2048)
                DeliveryOrigin(origin, setOf(origin))
                val host = URI.create(origin).host.lowercase(Locale.ROOT)
                require(host != "localhost" && !host.endsWith(".localhost"))
                origin
            }.toSet()
            // Duplicates collapse in the set, so two identical entries give size 1 against length
            // 2 and are rejected.
            require(origins.size == values.length())
            return NativeAudioConfig(origins)
        }
    }
}
