// Stand-in for the upload storage, which can't be had here: a PUT to the URL of a grant it was
// told of (path ending in the granted key, with the grant's query) stores the bytes under the
// key; anything else is refused.
package app.life.stubs

import java.util.concurrent.ConcurrentHashMap

object UploadStorageStub {
    const val ORIGIN = "https://storage.life.test"
    private val grants = ConcurrentHashMap<String, String>()
    private val objects = ConcurrentHashMap<String, ByteArray>()

    /** Accepts one upload of key with query, the signed part of a grant's URL. */
    fun allow(key: String, query: String) {
        grants[key] = query
    }

    /** The bytes stored under key, or null. */
    fun stored(key: String): ByteArray? = objects[key]

    fun handle(exchange: StubServer.Exchange) {
        val key = exchange.path.removePrefix("/uploads/")
        if (exchange.method != "PUT" || exchange.rawQuery == null || grants[key] != exchange.rawQuery) return exchange.send(403)
        objects[key] = exchange.body
        exchange.send(200)
    }
}
