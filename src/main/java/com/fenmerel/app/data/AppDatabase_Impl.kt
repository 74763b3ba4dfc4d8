package com.fenmerel.app.`data`

import androidx.room.InvalidationTracker
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room implementation of [AppDatabase], written in the form the Room compiler generates (the
 * compiler is not run in this build). The columns are exactly those TodoDao_Impl binds and reads.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AppDatabase_Impl : AppDatabase() {
  private val _todoDao: Lazy<TodoDao> = lazy {
    TodoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 uses the same hash for both identity and legacy hash, and it must equal the value
    // createAllTables stores in room_master_table for Room to accept the file on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "5bfb38044377c0dddb31de1505662e1d", "5bfb38044377c0dddb31de1505662e1d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // These columns must stay in step with what the DAO binds and reads. Flag columns such as
        // isCompleted and isMuted are INTEGER, and every column without NOT NULL maps to a
        // nullable field.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `todo_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `isCompleted` INTEGER NOT NULL, `completedAt` INTEGER, `intervalMinutes` INTEGER, `dailyTimeMinutes` INTEGER, `appointmentDateMillis` INTEGER, `appointmentEndDateMillis` INTEGER, `parentId` INTEGER, `persona` TEXT, `sortOrder` INTEGER NOT NULL, `isStarred` INTEGER NOT NULL, `lastCompletedEpochDay` INTEGER, `isMuted` INTEGER NOT NULL, `appointmentReminderMask` INTEGER NOT NULL, `lastDeclinedEpochDay` INTEGER, `todayRingEpochDay` INTEGER, `todayRingCount` INTEGER NOT NULL, `nextTriggerAtMillis` INTEGER, `appointmentRecurrence` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `habit_completion_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `itemId` INTEGER NOT NULL, `epochDay` INTEGER NOT NULL, `completed` INTEGER NOT NULL)")
        // Creates Room's master table and stores the identity hash, which Room compares on each
        // later open.
        connection.execSQL(RoomMasterTable.CREATE_QUERY)
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5bfb38044377c0dddb31de1505662e1d')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `todo_items`")
        connection.execSQL("DROP TABLE IF EXISTS `habit_completion_log`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult = RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views exist, so both maps stay empty and only the two real tables are
   * tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "todo_items",
        "habit_completion_log")
  }

  /**
   * Deletes the rows of both tables. The false argument means there are no foreign keys to handle,
   * and none are declared.
   */
  public override fun clearAllTables() {
    super.performClear(false, "todo_items", "habit_completion_log")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TodoDao::class, TodoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Version 1 has no auto-migration specs, and createAutoMigrations below likewise returns an
   * empty list.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun todoDao(): TodoDao = _todoDao.value
}
