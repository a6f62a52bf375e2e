/*
 * Builds additional authenticated data from a fixed label, tenant, user, event and schema, joined
 * by NUL characters and encoded as UTF-8.
 */
package app.life.capture

import java.util.UUID

data class CipherContext(
    val owner: Principal,
    val event: UUID,
    val schema: Int = 1,
) {
    fun aad(): ByteArray =
        "life.capture\u0000${owner.tenant}\u0000${owner.user}\u0000$event\u0000$schema"
            .toByteArray(Charsets.UTF_8)
}
