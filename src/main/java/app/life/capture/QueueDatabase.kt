/*
 * Declares the Room database that holds QueueRow rows at schema version 1, and opens it by bare
 * file name.
 */
package app.life.capture

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

@Database(
  entities = [QueueRow::class],
  version = 1,
  exportSchema = true,
)
abstract class QueueDatabase : RoomDatabase() {
  abstract fun rows(): QueueRows

  companion object {
    fun open(context: Context, name: String = "life-capture.db"): QueueDatabase {
      // Only a bare file name is accepted, never a path.
      require(name == File(name).name)
      return Room.databaseBuilder(
        context.applicationContext,
        QueueDatabase::class.java,
        File(context.noBackupFilesDir, name).absolutePath,
      ).build()
    }
  }
}
