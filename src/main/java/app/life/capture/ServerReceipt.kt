/*
 * Server reply naming the event plus upload, core and durability strings.
 */
package app.life.capture

import java.util.UUID

data class ServerReceipt(
    val eventId: UUID,
    val upload: String,
    val core: String,
    val durability: String,
)
