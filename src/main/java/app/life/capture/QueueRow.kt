/*
 * One queued capture, keyed by tenant, user and event together, with status columns defaulting to
 * queued, not_required and pending.
 */
package app.life.capture

import androidx.room.Entity

@Entity(tableName = "queued_capture", primaryKeys = ["tenant", "user", "event"])
data class QueueRow(
  val tenant: String,
  val user: String,
  val event: String,
  val schema: Int = 1,
  val payload: ByteArray?,
  val delivery: String = "queued",
  val upload: String = "not_required",
  val core: String = "pending",
  val durability: String = "pending",
)
