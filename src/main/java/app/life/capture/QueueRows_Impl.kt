/*
 * Stores and queries rows of the queued_capture table, each keyed by tenant, user and event,
 * through a Room database. Every method runs one SQL statement inside performBlocking: reads use a
 * read-only connection without a transaction, and writes use a writable connection inside a
 * transaction. Each statement is closed in a finally block or by use, even when a read throws. A
 * row counts as retained while its payload is not null, and most queries and all three delivery
 * updates only touch retained rows. Pause and resume move the delivery column between paired
 * states, so a row that was received before a pause returns to received.
 */
package app.life.capture

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:filename")
class QueueRows_Impl(
  private val db: RoomDatabase,
) : QueueRows {
  /**
   * INSERT OR ABORT makes a constraint violation fail the statement, so insert throws instead of
   * replacing or skipping the existing row.
   */
  private val insertAdapter: EntityInsertAdapter<QueueRow> =
    object : EntityInsertAdapter<QueueRow>() {
      override fun createQuery(): String =
        "INSERT OR ABORT INTO `queued_capture` (`tenant`,`user`,`event`,`schema`,`payload`,`delivery`,`upload`,`core`,`durability`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 9 must follow the column order in createQuery; reordering one
      // without the other writes values into the wrong columns.
      override fun bind(
        statement: SQLiteStatement,
        entity: QueueRow,
      ) {
        statement.bindText(1, entity.tenant)
        statement.bindText(2, entity.user)
        statement.bindText(3, entity.event)
        // The Int schema is widened to Long because SQLite binds integers as 64-bit values; find
        // narrows it back with toInt.
        statement.bindLong(4, entity.schema.toLong())
        val _tmpPayload = entity.payload
        // A null payload is stored as SQL NULL, which the retained queries below treat as not
        // retained.
        if (_tmpPayload == null) {
          statement.bindNull(5)
        } else {
          statement.bindBlob(5, _tmpPayload)
        }
        statement.bindText(6, entity.delivery)
        statement.bindText(7, entity.upload)
        statement.bindText(8, entity.core)
        statement.bindText(9, entity.durability)
      }
    }

  /**
   * Rewrites all nine columns of the row whose tenant, user and event match; if no row matches,
   * nothing changes and no error is raised.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<QueueRow> =
    object : EntityDeleteOrUpdateAdapter<QueueRow>() {
      override fun createQuery(): String =
        "UPDATE OR ABORT `queued_capture` SET `tenant` = ?,`user` = ?,`event` = ?,`schema` = ?,`payload` = ?,`delivery` = ?,`upload` = ?,`core` = ?,`durability` = ? WHERE `tenant` = ? AND `user` = ? AND `event` = ?"

      override fun bind(
        statement: SQLiteStatement,
        entity: QueueRow,
      ) {
        statement.bindText(1, entity.tenant)
        statement.bindText(2, entity.user)
        statement.bindText(3, entity.event)
        statement.bindLong(4, entity.schema.toLong())
        val _tmpPayload = entity.payload
        if (_tmpPayload == null) {
          statement.bindNull(5)
        } else {
          statement.bindBlob(5, _tmpPayload)
        }
        statement.bindText(6, entity.delivery)
        statement.bindText(7, entity.upload)
        statement.bindText(8, entity.core)
        statement.bindText(9, entity.durability)
        // Parameters 10 to 12 repeat the key for the WHERE clause, so the key columns are set to
        // their own values and an update can never move a row to another key.
        statement.bindText(10, entity.tenant)
        statement.bindText(11, entity.user)
        statement.bindText(12, entity.event)
      }
    }

  /**
   * Runs in a writable transaction, so a failed insert leaves the table unchanged.
   */
  override fun insert(row: QueueRow) {
    performBlocking(db, false, true) { _connection ->
      insertAdapter.insert(_connection, row)
    }
  }

  override fun update(row: QueueRow) {
    performBlocking(db, false, true) { _connection ->
      updateAdapter.handle(_connection, row)
    }
  }

  /**
   * Counts retained rows and charges each one its payload length in bytes, plus 16384 more when
   * schema is 2. For example, payloads of 1000 bytes at schema 1 and 500 bytes at schema 2 give
   * count 2 and 1000 + 500 + 16384 = 17884 bytes. COALESCE turns the NULL that SUM returns over no
   * rows into 0.
   */
  override fun retainedUsage(): RetainedUsage {
    val _sql: String =
      "SELECT COUNT(*) AS retainedCount, COALESCE(SUM(length(payload) + CASE WHEN schema=2 THEN 16384 ELSE 0 END),0) AS chargedBytes FROM queued_capture WHERE payload IS NOT NULL"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // An aggregate query without GROUP BY yields one row even for an empty table, so the error
        // branch is reached only if step finds no row.
        if (_stmt.step()) {
          val _tmpRetainedCount: Long
          _tmpRetainedCount = _stmt.getLong(0)
          val _tmpChargedBytes: Long
          _tmpChargedBytes = _stmt.getLong(1)
          RetainedUsage(_tmpRetainedCount,_tmpChargedBytes)
        } else  {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'app.life.capture.RetainedUsage'.")
        }
      } finally {
          _stmt.close()
      }
    }
  }

  /**
   * Returns null both when no row has this key and when the row exists but its payload has been
   * cleared, so callers cannot tell these cases apart.
   */
  override fun retainedSchema(
    tenant: String,
    user: String,
    event: String,
  ): Int? {
    val _sql: String =
      "SELECT schema FROM queued_capture WHERE tenant=? AND user=? AND event=? AND payload IS NOT NULL"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, event)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else  {
          _result = null
        }
        _result
      } finally {
          _stmt.close()
      }
    }
  }

  /**
   * Unlike the retained queries, this returns the row whether or not its payload is still present.
   */
  override fun find(
    tenant: String,
    user: String,
    event: String,
  ): QueueRow? {
    val _sql: String =
      "SELECT * FROM queued_capture WHERE tenant=? AND user=? AND event=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, event)
        // Columns are looked up by name because SELECT * does not fix their order; a missing
        // column throws before any row is read.
        val _columnIndexOfTenant: Int = getColumnIndexOrThrow(_stmt, "tenant")
        val _columnIndexOfUser: Int = getColumnIndexOrThrow(_stmt, "user")
        val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
        val _columnIndexOfSchema: Int = getColumnIndexOrThrow(_stmt, "schema")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfDelivery: Int = getColumnIndexOrThrow(_stmt, "delivery")
        val _columnIndexOfUpload: Int = getColumnIndexOrThrow(_stmt, "upload")
        val _columnIndexOfCore: Int = getColumnIndexOrThrow(_stmt, "core")
        val _columnIndexOfDurability: Int = getColumnIndexOrThrow(_stmt, "durability")
        val _result: QueueRow?
        if (_stmt.step()) {
          val _tmpTenant: String
          _tmpTenant = _stmt.getText(_columnIndexOfTenant)
          val _tmpUser: String
          _tmpUser = _stmt.getText(_columnIndexOfUser)
          val _tmpEvent: String
          _tmpEvent = _stmt.getText(_columnIndexOfEvent)
          val _tmpSchema: Int
          _tmpSchema = _stmt.getLong(_columnIndexOfSchema).toInt()
          val _tmpPayload: ByteArray?
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null
          } else {
            _tmpPayload = _stmt.getBlob(_columnIndexOfPayload)
          }
          val _tmpDelivery: String
          _tmpDelivery = _stmt.getText(_columnIndexOfDelivery)
          val _tmpUpload: String
          _tmpUpload = _stmt.getText(_columnIndexOfUpload)
          val _tmpCore: String
          _tmpCore = _stmt.getText(_columnIndexOfCore)
          val _tmpDurability: String
          _tmpDurability = _stmt.getText(_columnIndexOfDurability)
          _result = QueueRow(_tmpTenant,_tmpUser,_tmpEvent,_tmpSchema,_tmpPayload,_tmpDelivery,_tmpUpload,_tmpCore,_tmpDurability)
        } else {
          _result = null
        }
        _result
      } finally {
          _stmt.close()
      }
    }
  }

  /**
   * Returns at most 100 of the user's rows, both retained and not, ordered by event compared as
   * text from highest to lowest.
   */
  override fun list(tenant: String, user: String): List<QueueStatus> {
    val _sql: String =
      "SELECT event AS eventId, delivery, upload, core, durability, payload IS NOT NULL AS payloadRetained FROM queued_capture WHERE tenant=? AND user=? ORDER BY event DESC LIMIT 100"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        val _result: MutableList<QueueStatus> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueueStatus
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(0)
          val _tmpDelivery: String
          _tmpDelivery = _stmt.getText(1)
          val _tmpUpload: String
          _tmpUpload = _stmt.getText(2)
          val _tmpCore: String
          _tmpCore = _stmt.getText(3)
          val _tmpDurability: String
          _tmpDurability = _stmt.getText(4)
          val _tmpPayloadRetained: Boolean
          // SQLite evaluates payload IS NOT NULL to 0 or 1, so any nonzero value means the payload
          // is still stored.
          _tmpPayloadRetained = _stmt.getLong(5).toInt() != 0
          _item = QueueStatus(_tmpEventId,_tmpDelivery,_tmpUpload,_tmpCore,_tmpDurability,_tmpPayloadRetained)
          _result.add(_item)
        }
        _result
      } finally {
          _stmt.close()
      }
    }
  }

  /**
   * EXISTS always yields one row holding 0 or 1, so the false branch is only a fallback.
   */
  override fun hasRetained(tenant: String, user: String): Boolean {
    val _sql: String =
      "SELECT EXISTS(SELECT 1 FROM queued_capture WHERE tenant=? AND user=? AND payload IS NOT NULL)"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
          _stmt.close()
      }
    }
  }

  /**
   * Returns up to 100 retained event ids in the half-open text range after < event <= upper, in
   * ascending order. Passing the last id returned as the next after reads the following page; for
   * example, events a, b and c with after a and upper c give b then c.
   */
  override fun retainedEvents(
    tenant: String,
    user: String,
    after: String,
    upper: String,
  ): List<String> {
    val _sql: String =
      "SELECT event FROM queued_capture WHERE tenant=? AND user=? AND payload IS NOT NULL AND event>? AND event<=? ORDER BY event LIMIT 100"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, after)
        _argIndex = 4
        _stmt.bindText(_argIndex, upper)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
          _stmt.close()
      }
    }
  }

  /**
   * MAX over no matching rows still yields one row holding NULL, which is why the null check,
   * rather than a missing row, gives null here.
   */
  override fun lastRetainedEvent(tenant: String, user: String): String? {
    val _sql: String =
      "SELECT MAX(event) FROM queued_capture WHERE tenant=? AND user=? AND payload IS NOT NULL"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else  {
          _result = null
        }
        _result
      } finally {
          _stmt.close()
      }
    }
  }

  /**
   * Gives the delivery state only while the payload is retained; a cleared payload or an absent
   * row both give null.
   */
  override fun retainedDelivery(
    tenant: String,
    user: String,
    event: String,
  ): String? {
    val _sql: String =
      "SELECT delivery FROM queued_capture WHERE tenant=? AND user=? AND event=? AND payload IS NOT NULL"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, event)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else  {
          _result = null
        }
        _result
      } finally {
          _stmt.close()
      }
    }
  }

  /**
   * For every retained row of the owner, received or paused_received becomes paused_received and
   * any other state becomes paused. Running it twice changes nothing further. The single step
   * executes the update, and the count of changed rows is not read.
   */
  override fun pause(tenant: String, user: String) {
    val _sql: String =
      "UPDATE queued_capture SET delivery=CASE WHEN delivery IN ('received','paused_received') THEN 'paused_received' ELSE 'paused' END WHERE tenant=? AND user=? AND payload IS NOT NULL"
    performBlocking(db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      }
    }
  }

  /**
   * Only rows already in a paused state change: paused_received goes back to received, and paused
   * becomes queued. A row that was queued before pause returns to queued, while rows in other
   * states are left alone.
   */
  override fun resume(tenant: String, user: String) {
    val _sql: String =
      "UPDATE queued_capture SET delivery=CASE WHEN delivery='paused_received' THEN 'received' ELSE 'queued' END WHERE tenant=? AND user=? AND delivery IN ('paused','paused_received') AND payload IS NOT NULL"
    performBlocking(db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _stmt.step()
      }
    }
  }

  /**
   * Applies the same state mapping as pause, but only to the one retained event.
   */
  override fun pauseEvent(
    tenant: String,
    user: String,
    event: String,
  ) {
    val _sql: String =
      "UPDATE queued_capture SET delivery=CASE WHEN delivery IN ('received','paused_received') THEN 'paused_received' ELSE 'paused' END WHERE tenant=? AND user=? AND event=? AND payload IS NOT NULL"
    performBlocking(db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tenant)
        _argIndex = 2
        _stmt.bindText(_argIndex, user)
        _argIndex = 3
        _stmt.bindText(_argIndex, event)
        _stmt.step()
      }
    }
  }

  public companion object {
    /**
     * Reports that the columns handled here need no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
