/*
 * Room-generated implementation of QueueDatabase that creates, drops and validates the single
 * queued_capture table and hands out one lazily built QueueRows_Impl. The open delegate carries
 * schema version 1 and its identity hashes. createAllTables runs when the file is first created
 * and also records the identity hash. On each open the delegate checks the live table shape
 * against the expected one, and the invalidation tracker watches that same table.
 */
package app.life.capture

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NAME_SHADOWING", "ktlint")
public class QueueDatabase_Impl : QueueDatabase() {
  /**
   * Built on the first rows() call and reused after that, so every caller shares one DAO bound to
   * this database.
   */
  private val _queueRows: Lazy<QueueRows> = lazy {
    QueueRows_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "b6179283680223c91ecc0784b7008835", "0d54f4504935fa25cc099246452b74f4") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types, nullability and primary key here must agree with the validation map
        // below, or every open fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `queued_capture` (`tenant` TEXT NOT NULL, `user` TEXT NOT NULL, `event` TEXT NOT NULL, `schema` INTEGER NOT NULL, `payload` BLOB, `delivery` TEXT NOT NULL, `upload` TEXT NOT NULL, `core` TEXT NOT NULL, `durability` TEXT NOT NULL, PRIMARY KEY(`tenant`, `user`, `event`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The stored hash lets Room confirm on later opens that the file was made by this schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b6179283680223c91ecc0784b7008835')")
      }

      // Removes only the entity table, and room_master_table stays in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `queued_capture`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected table description from the entity and compares it with the one read
      // from the live connection.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsQueueCapture: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position: tenant 1, user 2, event 3, and 0 for
        // columns outside the key.
        _columnsQueueCapture.put("tenant", TableInfo.Column("tenant", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueCapture.put("user", TableInfo.Column("user", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueCapture.put("event", TableInfo.Column("event", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueCapture.put("schema", TableInfo.Column("schema", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueCapture.put("payload", TableInfo.Column("payload", "BLOB", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueCapture.put("delivery", TableInfo.Column("delivery", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueCapture.put("upload", TableInfo.Column("upload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueCapture.put("core", TableInfo.Column("core", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueueCapture.put("durability", TableInfo.Column("durability", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQueueCapture: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQueueCapture: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQueueCapture: TableInfo = TableInfo("queued_capture", _columnsQueueCapture,
            _foreignKeysQueueCapture, _indicesQueueCapture)
        val _existingQueueCapture: TableInfo = read(connection, "queued_capture")
        // On any mismatch the result fails, and its message names the entity class and shows both
        // the expected and the found descriptions.
        if (!_infoQueueCapture.equals(_existingQueueCapture)) {
          return RoomOpenDelegate.ValidationResult(false,
              "queued_capture(app.life.capture.QueueRow).\n Expected:\n" + _infoQueueCapture +
              "\n Found:\n" + _existingQueueCapture)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only queued_capture is tracked, since there are no shadow tables or views to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "queued_capture")
  }

  public override fun clearAllTables() {
    // Empties queued_capture without dropping it.
    super.performClear(false, "queued_capture")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converters QueueRows_Impl reports are registered under QueueRows, so Room can check that
    // they were supplied.
    _typeConvertersMap.put(QueueRows::class, QueueRows_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Both auto-migration hooks return empty collections, so version 1 declares no automatic
       * migrations.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun rows(): QueueRows = _queueRows.value
}
