/*
 * Room DAO over queued_capture offering key lookups, event-ordered scans, inserts, updates and
 * bulk delivery-state changes among queued, paused, held and recovery_required. Every per-user
 * query filters on both tenant and user, so rows of one tenant never match another's.
 */
package app.life.capture

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface QueueRows {
  @Query(
    "SELECT * FROM queued_capture WHERE tenant = :tenant AND user = :user AND event = :event",
  )
  fun find(tenant: String, user: String, event: String): QueueRow?

  @Query(
    "SELECT * FROM queued_capture WHERE tenant = :tenant AND user = :user ORDER BY event",
  )
  fun list(tenant: String, user: String): List<QueueStatus>

  @Query(
    "SELECT schema FROM queued_capture WHERE tenant = :tenant AND user = :user AND event = :event",
  )
  fun retainedSchema(tenant: String, user: String, event: String): Int?

  @Query(
    "SELECT delivery FROM queued_capture WHERE tenant = :tenant AND user = :user " +
      "AND event = :event",
  )
  fun retainedDelivery(tenant: String, user: String, event: String): String?

  @Query(
    "SELECT event FROM queued_capture WHERE tenant = :tenant AND user = :user " +
      "AND event > :after AND event <= :upper ORDER BY event",
  )
  /**
   * Returns event ids strictly after `after` and up to `upper`, compared as text; the all-f
   * default upper includes any lowercase hex UUID after `after`.
   */
  fun retainedEvents(
    tenant: String,
    user: String,
    after: String,
    upper: String = "ffffffff-ffff-ffff-ffff-ffffffffffff",
  ): List<String>

  @Query(
    "SELECT EXISTS(SELECT 1 FROM queued_capture WHERE tenant = :tenant AND user = :user)",
  )
  fun hasRetained(tenant: String, user: String): Boolean

  /**
   * A second row with the same tenant, user and event makes the insert fail instead of replacing
   * the retained one.
   */
  @Insert(onConflict = OnConflictStrategy.ABORT)
  fun insert(row: QueueRow)

  @Update
  fun update(row: QueueRow)

  /**
   * MAX compares events as text and yields null when the user has no rows.
   */
  @Query("SELECT MAX(event) FROM queued_capture WHERE tenant = :tenant AND user = :user")
  fun lastRetainedEvent(tenant: String, user: String): String?

  @Query(
    "UPDATE queued_capture SET delivery = 'paused' WHERE tenant = :tenant AND user = :user " +
      "AND delivery = 'queued'",
  )
  /**
   * Only queued rows become paused, and rows in other delivery states keep theirs.
   */
  fun pause(tenant: String, user: String)

  @Query(
    "UPDATE queued_capture SET delivery = 'paused' WHERE tenant = :tenant AND user = :user " +
      "AND event = :event AND delivery IN ('queued', 'recovery_required')",
  )
  fun pauseEvent(tenant: String, user: String, event: String)

  @Query(
    "UPDATE queued_capture SET delivery = 'queued' WHERE tenant = :tenant AND user = :user " +
      "AND delivery IN ('paused', 'held')",
  )
  /**
   * Both paused and held rows return to queued, so resume also releases holds.
   */
  fun resume(tenant: String, user: String)

  /**
   * Each row is charged its text lengths, its payload size and 64. For example, tenant t1, user u,
   * a 36-character event, default statuses and a 100-byte payload give 2+1+36+6+12+7+7+100+64 =
   * 235. SUM is NULL on an empty table.
   */
  @Query(
    "SELECT COUNT(*) AS count, SUM( " +
      "length(tenant) + length(user) + length(event) + length(delivery) + " +
      "length(upload) + length(core) + length(durability) + " +
      "COALESCE(length(payload), 0) + 64) AS charged FROM queued_capture",
  )
  fun retainedUsage(): RetainedUsage
}
