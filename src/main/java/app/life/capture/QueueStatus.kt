/*
 * One queue listing row: event id, four state strings and a payload flag.
 */
package app.life.capture

data class QueueStatus(
  val eventId: String,
  val delivery: String,
  val upload: String,
  val core: String,
  val durability: String,
  val payloadRetained: Boolean,
)
