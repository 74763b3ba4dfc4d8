package com.fenmerel.app.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class TodoDao_Impl(
  __db: RoomDatabase,
) : TodoDao {
  /**
   * Shared by every adapter and query. Category is written as text with fromCategory and read back
   * with toCategory. The two must stay inverses of each other, or an item would be read back under
   * a different category than the one it was saved with. Query arguments are converted the same
   * way, so a WHERE category = ? only matches rows whose stored text equals fromCategory of the
   * argument.
   */
  private val __converters: Converters = Converters()

  /**
   * The database every method runs against. performSuspending, performInTransactionSuspending and
   * createFlow take it and supply the connection that each block below receives as _connection.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfTodoItem: EntityInsertAdapter<TodoItem>

  /**
   * Fills the four `habit_completion_log` columns. Used only by insertCompletionLog, which
   * discards the new row id.
   */
  private val __insertAdapterOfHabitCompletionLog:
      EntityInsertAdapter<HabitCompletionLog>

  private val __deleteAdapterOfTodoItem: EntityDeleteOrUpdateAdapter<TodoItem>

  private val __updateAdapterOfTodoItem: EntityDeleteOrUpdateAdapter<TodoItem>
  /**
   * Runs after the __converters initializer above, because Kotlin runs property initializers and
   * init blocks in declaration order. The adapter objects only capture the converter here; they
   * call it later, each time bind runs.
   */
  init {
    // The constructor parameter has the same name as the property, so the explicit this. is what
    // makes the assignment store into the field.
    this.__db = __db
    // createQuery supplies the SQL once and bind fills its placeholders for each entity. The
    // column list in the SQL and the index order in bind must stay in step.
    this.__insertAdapterOfTodoItem = object : EntityInsertAdapter<TodoItem>() {
      // OR ABORT means a constraint conflict, such as inserting an id that already exists, stops
      // the statement and throws; nothing is replaced. nullif(?, 0) turns a bound id of 0 into
      // NULL. When id is an integer primary key, SQLite then picks a new rowid, so an item built
      // with id 0 gets a fresh key. Example: id 0 stores an SQLite-chosen key such as 17, while id
      // 42 is stored as 42 and fails if 42 is taken.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `todo_items` (`id`,`title`,`category`,`createdAt`,`isCompleted`,`completedAt`,`intervalMinutes`,`dailyTimeMinutes`,`appointmentDateMillis`,`appointmentEndDateMillis`,`parentId`,`persona`,`sortOrder`,`isStarred`,`lastCompletedEpochDay`,`isMuted`,`appointmentReminderMask`,`lastDeclinedEpochDay`,`todayRingEpochDay`,`todayRingCount`,`nextTriggerAtMillis`,`appointmentRecurrence`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder n matches the n-th column in createQuery, from 1 to 22. Booleans go in as 1 or
      // 0, nullable fields as SQL NULL, and Int fields are widened to Long because bindLong is the
      // only integer binder used.
      protected override fun bind(statement: SQLiteStatement, entity: TodoItem) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        // The enum is never bound directly. Its text form from the shared converter is what lands
        // in the category column and what every category filter compares against.
        val _tmp: String = __converters.fromCategory(entity.category)
        statement.bindText(3, _tmp)
        statement.bindLong(4, entity.createdAt)
        // true is stored as 1 and false as 0. The reads later treat any nonzero value as true, so
        // the two directions agree.
        val _tmp_1: Int = if (entity.isCompleted) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        // A null completedAt must become SQL NULL rather than 0. The reads distinguish the two
        // with isNull, and getLastActivityTimestamp skips NULL completedAt rows.
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpCompletedAt)
        }
        // Nullable Int fields follow the same null-or-value rule. The value is widened with
        // toLong, so 90 is stored as the integer 90.
        val _tmpIntervalMinutes: Int? = entity.intervalMinutes
        if (_tmpIntervalMinutes == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpIntervalMinutes.toLong())
        }
        val _tmpDailyTimeMinutes: Int? = entity.dailyTimeMinutes
        if (_tmpDailyTimeMinutes == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDailyTimeMinutes.toLong())
        }
        val _tmpAppointmentDateMillis: Long? = entity.appointmentDateMillis
        if (_tmpAppointmentDateMillis == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAppointmentDateMillis)
        }
        val _tmpAppointmentEndDateMillis: Long? = entity.appointmentEndDateMillis
        if (_tmpAppointmentEndDateMillis == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpAppointmentEndDateMillis)
        }
        // A null parentId marks a top-level item: getTopLevelByCategory selects rows with parentId
        // IS NULL. A non-null value links the row to its parent's id for getChildren and the
        // store-deletion queries.
        val _tmpParentId: Long? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpParentId)
        }
        // Text fields that may be absent bind NULL instead of an empty string, so a stored empty
        // string and a missing value stay distinct.
        val _tmpPersona: String? = entity.persona
        if (_tmpPersona == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPersona)
        }
        // sortOrder is a non-null Long and is bound as is. The list queries order by it ascending.
        statement.bindLong(13, entity.sortOrder)
        val _tmp_2: Int = if (entity.isStarred) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
        val _tmpLastCompletedEpochDay: Long? = entity.lastCompletedEpochDay
        if (_tmpLastCompletedEpochDay == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpLastCompletedEpochDay)
        }
        val _tmp_3: Int = if (entity.isMuted) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        // The mask is an Int widened to Long with sign extension, so its bits are kept. For
        // example, -1 is stored as -1, and toInt() on read gives back the same Int.
        statement.bindLong(17, entity.appointmentReminderMask.toLong())
        val _tmpLastDeclinedEpochDay: Long? = entity.lastDeclinedEpochDay
        if (_tmpLastDeclinedEpochDay == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpLastDeclinedEpochDay)
        }
        val _tmpTodayRingEpochDay: Long? = entity.todayRingEpochDay
        if (_tmpTodayRingEpochDay == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpTodayRingEpochDay)
        }
        // todayRingCount is non-null and written beside todayRingEpochDay. updateTodayRingCount
        // later changes the pair in a single statement.
        statement.bindLong(20, entity.todayRingCount.toLong())
        val _tmpNextTriggerAtMillis: Long? = entity.nextTriggerAtMillis
        if (_tmpNextTriggerAtMillis == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpNextTriggerAtMillis)
        }
        // Last placeholder of the insert: index 22 matches the 22nd column, appointmentRecurrence.
        // The insert has no 23rd placeholder, unlike the update adapter.
        val _tmpAppointmentRecurrence: String? = entity.appointmentRecurrence
        if (_tmpAppointmentRecurrence == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpAppointmentRecurrence)
        }
      }
    }
    this.__insertAdapterOfHabitCompletionLog = object : EntityInsertAdapter<HabitCompletionLog>() {
      // Again nullif(?, 0): a log built with id 0 gets its key from SQLite. OR ABORT makes a
      // conflicting id throw instead of overwriting an existing log row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `habit_completion_log` (`id`,`itemId`,`epochDay`,`completed`) VALUES (nullif(?, 0),?,?,?)"

      // Four placeholders in the same order as the column list: id, itemId, epochDay, completed.
      protected override fun bind(statement: SQLiteStatement, entity: HabitCompletionLog) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.itemId)
        statement.bindLong(3, entity.epochDay)
        // completed is stored as 1 or 0. getCompletionLog treats any nonzero stored value as true.
        val _tmp: Int = if (entity.completed) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
    // Only the id column is matched, so the other fields of the passed item do not matter. An
    // out-of-date copy still deletes the current row. If no row has that id, nothing changes and
    // no error is raised.
    this.__deleteAdapterOfTodoItem = object : EntityDeleteOrUpdateAdapter<TodoItem>() {
      protected override fun createQuery(): String =
          "DELETE FROM `todo_items` WHERE `id` = ?"

      // The single placeholder is the WHERE id.
      protected override fun bind(statement: SQLiteStatement, entity: TodoItem) {
        statement.bindLong(1, entity.id)
      }
    }
    // Full-row update adapter used by update().
    this.__updateAdapterOfTodoItem = object : EntityDeleteOrUpdateAdapter<TodoItem>() {
      // Every column is set from the passed object, including id set to itself. Any field the
      // caller did not mean to change is overwritten with whatever the object holds. Narrow
      // changes go through the single-column update methods further down, which leave the other
      // columns alone. OR ABORT makes a constraint conflict throw instead of being skipped.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `todo_items` SET `id` = ?,`title` = ?,`category` = ?,`createdAt` = ?,`isCompleted` = ?,`completedAt` = ?,`intervalMinutes` = ?,`dailyTimeMinutes` = ?,`appointmentDateMillis` = ?,`appointmentEndDateMillis` = ?,`parentId` = ?,`persona` = ?,`sortOrder` = ?,`isStarred` = ?,`lastCompletedEpochDay` = ?,`isMuted` = ?,`appointmentReminderMask` = ?,`lastDeclinedEpochDay` = ?,`todayRingEpochDay` = ?,`todayRingCount` = ?,`nextTriggerAtMillis` = ?,`appointmentRecurrence` = ? WHERE `id` = ?"

      // Indexes 1 to 22 mirror the insert binding exactly. Index 23 is the extra WHERE placeholder
      // at the end of the SQL.
      protected override fun bind(statement: SQLiteStatement, entity: TodoItem) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        // Category goes through the same converter as on insert, so an update never changes how an
        // unchanged category is stored.
        val _tmp: String = __converters.fromCategory(entity.category)
        statement.bindText(3, _tmp)
        statement.bindLong(4, entity.createdAt)
        val _tmp_1: Int = if (entity.isCompleted) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpCompletedAt)
        }
        val _tmpIntervalMinutes: Int? = entity.intervalMinutes
        if (_tmpIntervalMinutes == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpIntervalMinutes.toLong())
        }
        val _tmpDailyTimeMinutes: Int? = entity.dailyTimeMinutes
        if (_tmpDailyTimeMinutes == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDailyTimeMinutes.toLong())
        }
        val _tmpAppointmentDateMillis: Long? = entity.appointmentDateMillis
        if (_tmpAppointmentDateMillis == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAppointmentDateMillis)
        }
        val _tmpAppointmentEndDateMillis: Long? = entity.appointmentEndDateMillis
        if (_tmpAppointmentEndDateMillis == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpAppointmentEndDateMillis)
        }
        val _tmpParentId: Long? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpParentId)
        }
        val _tmpPersona: String? = entity.persona
        if (_tmpPersona == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPersona)
        }
        statement.bindLong(13, entity.sortOrder)
        val _tmp_2: Int = if (entity.isStarred) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
        val _tmpLastCompletedEpochDay: Long? = entity.lastCompletedEpochDay
        if (_tmpLastCompletedEpochDay == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpLastCompletedEpochDay)
        }
        val _tmp_3: Int = if (entity.isMuted) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        statement.bindLong(17, entity.appointmentReminderMask.toLong())
        val _tmpLastDeclinedEpochDay: Long? = entity.lastDeclinedEpochDay
        if (_tmpLastDeclinedEpochDay == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpLastDeclinedEpochDay)
        }
        val _tmpTodayRingEpochDay: Long? = entity.todayRingEpochDay
        if (_tmpTodayRingEpochDay == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpTodayRingEpochDay)
        }
        statement.bindLong(20, entity.todayRingCount.toLong())
        val _tmpNextTriggerAtMillis: Long? = entity.nextTriggerAtMillis
        if (_tmpNextTriggerAtMillis == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpNextTriggerAtMillis)
        }
        val _tmpAppointmentRecurrence: String? = entity.appointmentRecurrence
        if (_tmpAppointmentRecurrence == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpAppointmentRecurrence)
        }
        // This is the same entity.id as index 1. The row is found by the object's id, and the SET
        // id = ? part writes that id back unchanged.
        statement.bindLong(23, entity.id)
      }
    }
  }

  /**
   * Returns the row id from insertAndReturnId. For an item with id 0, this is the key SQLite
   * assigned, and this method does not write it back into item. The flags false, true mean not
   * read-only and run inside a transaction.
   */
  public override suspend fun insert(item: TodoItem): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfTodoItem.insertAndReturnId(_connection, item)
    _result
  }

  /**
   * Inserts one completion log row in a write transaction. The new id is not returned, and an id
   * conflict throws because of OR ABORT.
   */
  public override suspend fun insertCompletionLog(log: HabitCompletionLog): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHabitCompletionLog.insert(_connection, log)
  }

  /**
   * Deletes by item.id in a write transaction. The affected-row count from handle is dropped, so
   * deleting a missing item is silent.
   */
  public override suspend fun delete(item: TodoItem): Unit = performSuspending(__db, false, true) {
      _connection ->
    __deleteAdapterOfTodoItem.handle(_connection, item)
  }

  /**
   * Whole-row update in a write transaction. The row count is dropped here too, so updating an
   * item whose id no longer exists simply changes nothing.
   */
  public override suspend fun update(item: TodoItem): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfTodoItem.handle(_connection, item)
  }

  /**
   * Runs the interface's own body for this method inside one transaction: either all of its writes
   * commit, or an exception rolls them all back. Among the shown queries,
   * deleteChildrenOfCompletedStores only finds children through parents that still exist, so in
   * any sequence it has to run before deleteCompleted removes those parents.
   */
  public override suspend fun deleteCompletedStoresWithChildren(category: TodoCategory): Unit =
      performInTransactionSuspending(__db) {
    super@TodoDao_Impl.deleteCompletedStoresWithChildren(category)
  }

  /**
   * Also delegates to the interface body inside one transaction, so its steps commit or roll back
   * together. state is a nullable Boolean, and what null means is decided in that body, not here.
   */
  public override suspend fun setCompletionState(
    itemId: Long,
    epochDay: Long,
    state: Boolean?,
  ): Unit = performInTransactionSuspending(__db) {
    super@TodoDao_Impl.setCompletionState(itemId, epochDay, state)
  }

  public override fun getByCategory(category: TodoCategory): Flow<List<TodoItem>> {
    // Ascending sortOrder; rows with equal sortOrder come back in no guaranteed order.
    val _sql: String = "SELECT * FROM todo_items WHERE category = ? ORDER BY sortOrder ASC"
    // The false means the read is not wrapped in a transaction. The table array lists what
    // invalidates the flow: writes to `habit_completion_log` alone do not cause a new emission.
    return createFlow(__db, false, arrayOf("todo_items"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument is converted exactly as stored values are, so the = comparison matches rows
        // written by the adapters.
        val _tmp: String = __converters.fromCategory(category)
        _stmt.bindText(_argIndex, _tmp)
        // Columns are looked up by name rather than position, so the order of SELECT * columns
        // does not matter. A column missing from the table throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfDailyTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyTimeMinutes")
        val _columnIndexOfAppointmentDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentDateMillis")
        val _columnIndexOfAppointmentEndDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentEndDateMillis")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfLastCompletedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastCompletedEpochDay")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAppointmentReminderMask: Int = getColumnIndexOrThrow(_stmt,
            "appointmentReminderMask")
        val _columnIndexOfLastDeclinedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastDeclinedEpochDay")
        val _columnIndexOfTodayRingEpochDay: Int = getColumnIndexOrThrow(_stmt, "todayRingEpochDay")
        val _columnIndexOfTodayRingCount: Int = getColumnIndexOrThrow(_stmt, "todayRingCount")
        val _columnIndexOfNextTriggerAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextTriggerAtMillis")
        val _columnIndexOfAppointmentRecurrence: Int = getColumnIndexOrThrow(_stmt,
            "appointmentRecurrence")
        // Filled in step order. With no matching rows the loop never runs and the flow emits an
        // empty list, not null.
        val _result: MutableList<TodoItem> = mutableListOf()
        // Each step() that returns true places the statement on the next row; false ends the loop
        // after the last row.
        while (_stmt.step()) {
          val _item: TodoItem
          val _tmpId: Long
          // id is non-null in the entity, so no null check is made. A NULL stored there would read
          // as 0.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: TodoCategory
          val _tmp_1: String
          // Category text goes through toCategory. What happens for text the converter does not
          // recognise is up to Converters.
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __converters.toCategory(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          // Stored as an integer and converted to Boolean by != 0. Values 1 and 2 both read as
          // true; only 0 reads as false.
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          // Checked with isNull first because getLong on a NULL column yields 0. Without the
          // check, a missing completion time would read back as timestamp 0 instead of null.
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            // toInt keeps the low 32 bits. Values written through this class come from Int fields,
            // so they round-trip exactly; for example, 1440 reads back as 1440.
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpDailyTimeMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDailyTimeMinutes)) {
            _tmpDailyTimeMinutes = null
          } else {
            _tmpDailyTimeMinutes = _stmt.getLong(_columnIndexOfDailyTimeMinutes).toInt()
          }
          val _tmpAppointmentDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentDateMillis)) {
            _tmpAppointmentDateMillis = null
          } else {
            _tmpAppointmentDateMillis = _stmt.getLong(_columnIndexOfAppointmentDateMillis)
          }
          val _tmpAppointmentEndDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentEndDateMillis)) {
            _tmpAppointmentEndDateMillis = null
          } else {
            _tmpAppointmentEndDateMillis = _stmt.getLong(_columnIndexOfAppointmentEndDateMillis)
          }
          // A NULL parentId comes back as null, marking a top-level item. Any other value is the
          // parent's id.
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          // sortOrder is read without a null check. Rows written through the adapters always have
          // a value here.
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpIsStarred: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_3 != 0
          val _tmpLastCompletedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastCompletedEpochDay)) {
            _tmpLastCompletedEpochDay = null
          } else {
            _tmpLastCompletedEpochDay = _stmt.getLong(_columnIndexOfLastCompletedEpochDay)
          }
          val _tmpIsMuted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_4 != 0
          // Read as Long and narrowed with toInt, which undoes the sign-extending widening done
          // when binding.
          val _tmpAppointmentReminderMask: Int
          _tmpAppointmentReminderMask =
              _stmt.getLong(_columnIndexOfAppointmentReminderMask).toInt()
          val _tmpLastDeclinedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastDeclinedEpochDay)) {
            _tmpLastDeclinedEpochDay = null
          } else {
            _tmpLastDeclinedEpochDay = _stmt.getLong(_columnIndexOfLastDeclinedEpochDay)
          }
          val _tmpTodayRingEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfTodayRingEpochDay)) {
            _tmpTodayRingEpochDay = null
          } else {
            _tmpTodayRingEpochDay = _stmt.getLong(_columnIndexOfTodayRingEpochDay)
          }
          // Non-null count, read as Long and narrowed to Int, paired with the nullable
          // todayRingEpochDay read next.
          val _tmpTodayRingCount: Int
          _tmpTodayRingCount = _stmt.getLong(_columnIndexOfTodayRingCount).toInt()
          val _tmpNextTriggerAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfNextTriggerAtMillis)) {
            _tmpNextTriggerAtMillis = null
          } else {
            _tmpNextTriggerAtMillis = _stmt.getLong(_columnIndexOfNextTriggerAtMillis)
          }
          val _tmpAppointmentRecurrence: String?
          if (_stmt.isNull(_columnIndexOfAppointmentRecurrence)) {
            _tmpAppointmentRecurrence = null
          } else {
            _tmpAppointmentRecurrence = _stmt.getText(_columnIndexOfAppointmentRecurrence)
          }
          // Named arguments tie each local to its field, so the order written here does not need
          // to match the column order of the table.
          _item =
              TodoItem(id=_tmpId,title=_tmpTitle,category=_tmpCategory,createdAt=_tmpCreatedAt,isCompleted=_tmpIsCompleted,completedAt=_tmpCompletedAt,intervalMinutes=_tmpIntervalMinutes,dailyTimeMinutes=_tmpDailyTimeMinutes,appointmentDateMillis=_tmpAppointmentDateMillis,appointmentEndDateMillis=_tmpAppointmentEndDateMillis,parentId=_tmpParentId,persona=_tmpPersona,sortOrder=_tmpSortOrder,isStarred=_tmpIsStarred,lastCompletedEpochDay=_tmpLastCompletedEpochDay,isMuted=_tmpIsMuted,appointmentReminderMask=_tmpAppointmentReminderMask,lastDeclinedEpochDay=_tmpLastDeclinedEpochDay,todayRingEpochDay=_tmpTodayRingEpochDay,todayRingCount=_tmpTodayRingCount,nextTriggerAtMillis=_tmpNextTriggerAtMillis,appointmentRecurrence=_tmpAppointmentRecurrence)
          _result.add(_item)
        }
        // The list is the value of the block, and createFlow emits it as the next list.
        _result
      } finally {
        // In the finally block, so the statement is released even when a converter throws or a
        // column lookup fails.
        _stmt.close()
      }
    })
  }

  /**
   * Same as getByCategory but limited to top-level items. Children, which have a parentId, are
   * left out.
   */
  public override fun getTopLevelByCategory(category: TodoCategory): Flow<List<TodoItem>> {
    // IS NULL is required: parentId = NULL is never true in SQL and would match no rows.
    val _sql: String =
        "SELECT * FROM todo_items WHERE category = ? AND parentId IS NULL ORDER BY sortOrder ASC"
    return createFlow(__db, false, arrayOf("todo_items"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The category is converted with the shared converter before binding, as in every category
        // filter in this class.
        val _tmp: String = __converters.fromCategory(category)
        _stmt.bindText(_argIndex, _tmp)
        // The name lookups run again on each emission, because each run prepares a fresh
        // statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfDailyTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyTimeMinutes")
        val _columnIndexOfAppointmentDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentDateMillis")
        val _columnIndexOfAppointmentEndDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentEndDateMillis")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfLastCompletedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastCompletedEpochDay")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAppointmentReminderMask: Int = getColumnIndexOrThrow(_stmt,
            "appointmentReminderMask")
        val _columnIndexOfLastDeclinedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastDeclinedEpochDay")
        val _columnIndexOfTodayRingEpochDay: Int = getColumnIndexOrThrow(_stmt, "todayRingEpochDay")
        val _columnIndexOfTodayRingCount: Int = getColumnIndexOrThrow(_stmt, "todayRingCount")
        val _columnIndexOfNextTriggerAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextTriggerAtMillis")
        val _columnIndexOfAppointmentRecurrence: Int = getColumnIndexOrThrow(_stmt,
            "appointmentRecurrence")
        // Ordered by sortOrder through the SQL, not by any sorting in Kotlin.
        val _result: MutableList<TodoItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: TodoItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: TodoCategory
          val _tmp_1: String
          // Same text-to-enum step as in getByCategory, through the shared instance.
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __converters.toCategory(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsCompleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_2 != 0
          // completedAt stays null for rows never completed or reset by
          // resetStaleHabitCompletions, which stores NULL there.
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpDailyTimeMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDailyTimeMinutes)) {
            _tmpDailyTimeMinutes = null
          } else {
            _tmpDailyTimeMinutes = _stmt.getLong(_columnIndexOfDailyTimeMinutes).toInt()
          }
          val _tmpAppointmentDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentDateMillis)) {
            _tmpAppointmentDateMillis = null
          } else {
            _tmpAppointmentDateMillis = _stmt.getLong(_columnIndexOfAppointmentDateMillis)
          }
          val _tmpAppointmentEndDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentEndDateMillis)) {
            _tmpAppointmentEndDateMillis = null
          } else {
            _tmpAppointmentEndDateMillis = _stmt.getLong(_columnIndexOfAppointmentEndDateMillis)
          }
          // For this query parentId is always NULL, because of the WHERE clause. The mapping is
          // kept identical to the other queries.
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpIsStarred: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_3 != 0
          val _tmpLastCompletedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastCompletedEpochDay)) {
            _tmpLastCompletedEpochDay = null
          } else {
            _tmpLastCompletedEpochDay = _stmt.getLong(_columnIndexOfLastCompletedEpochDay)
          }
          val _tmpIsMuted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_4 != 0
          val _tmpAppointmentReminderMask: Int
          _tmpAppointmentReminderMask =
              _stmt.getLong(_columnIndexOfAppointmentReminderMask).toInt()
          val _tmpLastDeclinedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastDeclinedEpochDay)) {
            _tmpLastDeclinedEpochDay = null
          } else {
            _tmpLastDeclinedEpochDay = _stmt.getLong(_columnIndexOfLastDeclinedEpochDay)
          }
          val _tmpTodayRingEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfTodayRingEpochDay)) {
            _tmpTodayRingEpochDay = null
          } else {
            _tmpTodayRingEpochDay = _stmt.getLong(_columnIndexOfTodayRingEpochDay)
          }
          val _tmpTodayRingCount: Int
          _tmpTodayRingCount = _stmt.getLong(_columnIndexOfTodayRingCount).toInt()
          val _tmpNextTriggerAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfNextTriggerAtMillis)) {
            _tmpNextTriggerAtMillis = null
          } else {
            _tmpNextTriggerAtMillis = _stmt.getLong(_columnIndexOfNextTriggerAtMillis)
          }
          val _tmpAppointmentRecurrence: String?
          if (_stmt.isNull(_columnIndexOfAppointmentRecurrence)) {
            _tmpAppointmentRecurrence = null
          } else {
            _tmpAppointmentRecurrence = _stmt.getText(_columnIndexOfAppointmentRecurrence)
          }
          _item =
              TodoItem(id=_tmpId,title=_tmpTitle,category=_tmpCategory,createdAt=_tmpCreatedAt,isCompleted=_tmpIsCompleted,completedAt=_tmpCompletedAt,intervalMinutes=_tmpIntervalMinutes,dailyTimeMinutes=_tmpDailyTimeMinutes,appointmentDateMillis=_tmpAppointmentDateMillis,appointmentEndDateMillis=_tmpAppointmentEndDateMillis,parentId=_tmpParentId,persona=_tmpPersona,sortOrder=_tmpSortOrder,isStarred=_tmpIsStarred,lastCompletedEpochDay=_tmpLastCompletedEpochDay,isMuted=_tmpIsMuted,appointmentReminderMask=_tmpAppointmentReminderMask,lastDeclinedEpochDay=_tmpLastDeclinedEpochDay,todayRingEpochDay=_tmpTodayRingEpochDay,todayRingCount=_tmpTodayRingCount,nextTriggerAtMillis=_tmpNextTriggerAtMillis,appointmentRecurrence=_tmpAppointmentRecurrence)
          _result.add(_item)
        }
        _result
      } finally {
        // Released even if the collector cancels while a row is being mapped.
        _stmt.close()
      }
    })
  }

  /**
   * Returns a Flow of the direct children of one item, in sortOrder. Only one level is returned: a
   * grandchild's parentId is its own parent's id, so it does not match. An id with no children
   * emits an empty list.
   */
  public override fun getChildren(parentId: Long): Flow<List<TodoItem>> {
    val _sql: String = "SELECT * FROM todo_items WHERE parentId = ? ORDER BY sortOrder ASC"
    return createFlow(__db, false, arrayOf("todo_items"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parent id is bound as an integer. Comparing it with parentId = ? means top-level
        // rows, whose parentId is NULL, can never match.
        _stmt.bindLong(_argIndex, parentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfDailyTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyTimeMinutes")
        val _columnIndexOfAppointmentDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentDateMillis")
        val _columnIndexOfAppointmentEndDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentEndDateMillis")
        // Always equal to the bound parentId for rows of this query.
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfLastCompletedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastCompletedEpochDay")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAppointmentReminderMask: Int = getColumnIndexOrThrow(_stmt,
            "appointmentReminderMask")
        val _columnIndexOfLastDeclinedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastDeclinedEpochDay")
        val _columnIndexOfTodayRingEpochDay: Int = getColumnIndexOrThrow(_stmt, "todayRingEpochDay")
        val _columnIndexOfTodayRingCount: Int = getColumnIndexOrThrow(_stmt, "todayRingCount")
        val _columnIndexOfNextTriggerAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextTriggerAtMillis")
        val _columnIndexOfAppointmentRecurrence: Int = getColumnIndexOrThrow(_stmt,
            "appointmentRecurrence")
        // Each emission builds a new list, so an earlier list a collector still holds is not
        // changed afterwards.
        val _result: MutableList<TodoItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: TodoItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: TodoCategory
          // Category text is read the same way even though this filter ignores category, so
          // children can sit in any category.
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __converters.toCategory(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_1 != 0
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpDailyTimeMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDailyTimeMinutes)) {
            _tmpDailyTimeMinutes = null
          } else {
            _tmpDailyTimeMinutes = _stmt.getLong(_columnIndexOfDailyTimeMinutes).toInt()
          }
          val _tmpAppointmentDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentDateMillis)) {
            _tmpAppointmentDateMillis = null
          } else {
            _tmpAppointmentDateMillis = _stmt.getLong(_columnIndexOfAppointmentDateMillis)
          }
          val _tmpAppointmentEndDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentEndDateMillis)) {
            _tmpAppointmentEndDateMillis = null
          } else {
            _tmpAppointmentEndDateMillis = _stmt.getLong(_columnIndexOfAppointmentEndDateMillis)
          }
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpLastCompletedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastCompletedEpochDay)) {
            _tmpLastCompletedEpochDay = null
          } else {
            _tmpLastCompletedEpochDay = _stmt.getLong(_columnIndexOfLastCompletedEpochDay)
          }
          val _tmpIsMuted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_3 != 0
          val _tmpAppointmentReminderMask: Int
          _tmpAppointmentReminderMask =
              _stmt.getLong(_columnIndexOfAppointmentReminderMask).toInt()
          val _tmpLastDeclinedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastDeclinedEpochDay)) {
            _tmpLastDeclinedEpochDay = null
          } else {
            _tmpLastDeclinedEpochDay = _stmt.getLong(_columnIndexOfLastDeclinedEpochDay)
          }
          val _tmpTodayRingEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfTodayRingEpochDay)) {
            _tmpTodayRingEpochDay = null
          } else {
            _tmpTodayRingEpochDay = _stmt.getLong(_columnIndexOfTodayRingEpochDay)
          }
          val _tmpTodayRingCount: Int
          _tmpTodayRingCount = _stmt.getLong(_columnIndexOfTodayRingCount).toInt()
          val _tmpNextTriggerAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfNextTriggerAtMillis)) {
            _tmpNextTriggerAtMillis = null
          } else {
            _tmpNextTriggerAtMillis = _stmt.getLong(_columnIndexOfNextTriggerAtMillis)
          }
          val _tmpAppointmentRecurrence: String?
          if (_stmt.isNull(_columnIndexOfAppointmentRecurrence)) {
            _tmpAppointmentRecurrence = null
          } else {
            _tmpAppointmentRecurrence = _stmt.getText(_columnIndexOfAppointmentRecurrence)
          }
          // Same constructor mapping as the other list queries.
          _item =
              TodoItem(id=_tmpId,title=_tmpTitle,category=_tmpCategory,createdAt=_tmpCreatedAt,isCompleted=_tmpIsCompleted,completedAt=_tmpCompletedAt,intervalMinutes=_tmpIntervalMinutes,dailyTimeMinutes=_tmpDailyTimeMinutes,appointmentDateMillis=_tmpAppointmentDateMillis,appointmentEndDateMillis=_tmpAppointmentEndDateMillis,parentId=_tmpParentId,persona=_tmpPersona,sortOrder=_tmpSortOrder,isStarred=_tmpIsStarred,lastCompletedEpochDay=_tmpLastCompletedEpochDay,isMuted=_tmpIsMuted,appointmentReminderMask=_tmpAppointmentReminderMask,lastDeclinedEpochDay=_tmpLastDeclinedEpochDay,todayRingEpochDay=_tmpTodayRingEpochDay,todayRingCount=_tmpTodayRingCount,nextTriggerAtMillis=_tmpNextTriggerAtMillis,appointmentRecurrence=_tmpAppointmentRecurrence)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * One-shot form of getChildren that suspends and returns a plain list. Its SQL has no ORDER BY,
   * so the order of children is whatever SQLite returns, unlike the sorted Flow version.
   */
  public override suspend fun getChildrenOnce(parentId: Long): List<TodoItem> {
    val _sql: String = "SELECT * FROM todo_items WHERE parentId = ?"
    // true, false: a read-only connection without a transaction, as for every one-shot read in
    // this class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same single binding as getChildren. A parent with no children gives an empty list.
        _stmt.bindLong(_argIndex, parentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfDailyTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyTimeMinutes")
        val _columnIndexOfAppointmentDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentDateMillis")
        val _columnIndexOfAppointmentEndDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentEndDateMillis")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfLastCompletedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastCompletedEpochDay")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAppointmentReminderMask: Int = getColumnIndexOrThrow(_stmt,
            "appointmentReminderMask")
        val _columnIndexOfLastDeclinedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastDeclinedEpochDay")
        val _columnIndexOfTodayRingEpochDay: Int = getColumnIndexOrThrow(_stmt, "todayRingEpochDay")
        val _columnIndexOfTodayRingCount: Int = getColumnIndexOrThrow(_stmt, "todayRingCount")
        val _columnIndexOfNextTriggerAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextTriggerAtMillis")
        val _columnIndexOfAppointmentRecurrence: Int = getColumnIndexOrThrow(_stmt,
            "appointmentRecurrence")
        // Collected row by row; the result may be empty but is never null.
        val _result: MutableList<TodoItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: TodoItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: TodoCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __converters.toCategory(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_1 != 0
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpDailyTimeMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDailyTimeMinutes)) {
            _tmpDailyTimeMinutes = null
          } else {
            _tmpDailyTimeMinutes = _stmt.getLong(_columnIndexOfDailyTimeMinutes).toInt()
          }
          val _tmpAppointmentDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentDateMillis)) {
            _tmpAppointmentDateMillis = null
          } else {
            _tmpAppointmentDateMillis = _stmt.getLong(_columnIndexOfAppointmentDateMillis)
          }
          val _tmpAppointmentEndDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentEndDateMillis)) {
            _tmpAppointmentEndDateMillis = null
          } else {
            _tmpAppointmentEndDateMillis = _stmt.getLong(_columnIndexOfAppointmentEndDateMillis)
          }
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpLastCompletedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastCompletedEpochDay)) {
            _tmpLastCompletedEpochDay = null
          } else {
            _tmpLastCompletedEpochDay = _stmt.getLong(_columnIndexOfLastCompletedEpochDay)
          }
          val _tmpIsMuted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_3 != 0
          val _tmpAppointmentReminderMask: Int
          _tmpAppointmentReminderMask =
              _stmt.getLong(_columnIndexOfAppointmentReminderMask).toInt()
          val _tmpLastDeclinedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastDeclinedEpochDay)) {
            _tmpLastDeclinedEpochDay = null
          } else {
            _tmpLastDeclinedEpochDay = _stmt.getLong(_columnIndexOfLastDeclinedEpochDay)
          }
          val _tmpTodayRingEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfTodayRingEpochDay)) {
            _tmpTodayRingEpochDay = null
          } else {
            _tmpTodayRingEpochDay = _stmt.getLong(_columnIndexOfTodayRingEpochDay)
          }
          val _tmpTodayRingCount: Int
          _tmpTodayRingCount = _stmt.getLong(_columnIndexOfTodayRingCount).toInt()
          val _tmpNextTriggerAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfNextTriggerAtMillis)) {
            _tmpNextTriggerAtMillis = null
          } else {
            _tmpNextTriggerAtMillis = _stmt.getLong(_columnIndexOfNextTriggerAtMillis)
          }
          val _tmpAppointmentRecurrence: String?
          if (_stmt.isNull(_columnIndexOfAppointmentRecurrence)) {
            _tmpAppointmentRecurrence = null
          } else {
            _tmpAppointmentRecurrence = _stmt.getText(_columnIndexOfAppointmentRecurrence)
          }
          _item =
              TodoItem(id=_tmpId,title=_tmpTitle,category=_tmpCategory,createdAt=_tmpCreatedAt,isCompleted=_tmpIsCompleted,completedAt=_tmpCompletedAt,intervalMinutes=_tmpIntervalMinutes,dailyTimeMinutes=_tmpDailyTimeMinutes,appointmentDateMillis=_tmpAppointmentDateMillis,appointmentEndDateMillis=_tmpAppointmentEndDateMillis,parentId=_tmpParentId,persona=_tmpPersona,sortOrder=_tmpSortOrder,isStarred=_tmpIsStarred,lastCompletedEpochDay=_tmpLastCompletedEpochDay,isMuted=_tmpIsMuted,appointmentReminderMask=_tmpAppointmentReminderMask,lastDeclinedEpochDay=_tmpLastDeclinedEpochDay,todayRingEpochDay=_tmpTodayRingEpochDay,todayRingCount=_tmpTodayRingCount,nextTriggerAtMillis=_tmpNextTriggerAtMillis,appointmentRecurrence=_tmpAppointmentRecurrence)
          // Added in the order SQLite returns the rows.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one item by id. It returns null when no row has that id, and otherwise maps the first
   * row returned.
   */
  public override suspend fun getById(id: Long): TodoItem? {
    val _sql: String = "SELECT * FROM todo_items WHERE id = ?"
    // Read-only and outside a transaction. A write that runs between this read and a later update
    // is not guarded against here.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as given; an id of 0 matches only a row actually stored with id 0.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfDailyTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyTimeMinutes")
        val _columnIndexOfAppointmentDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentDateMillis")
        val _columnIndexOfAppointmentEndDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentEndDateMillis")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfLastCompletedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastCompletedEpochDay")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAppointmentReminderMask: Int = getColumnIndexOrThrow(_stmt,
            "appointmentReminderMask")
        val _columnIndexOfLastDeclinedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastDeclinedEpochDay")
        val _columnIndexOfTodayRingEpochDay: Int = getColumnIndexOrThrow(_stmt, "todayRingEpochDay")
        val _columnIndexOfTodayRingCount: Int = getColumnIndexOrThrow(_stmt, "todayRingCount")
        val _columnIndexOfNextTriggerAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextTriggerAtMillis")
        val _columnIndexOfAppointmentRecurrence: Int = getColumnIndexOrThrow(_stmt,
            "appointmentRecurrence")
        // Nullable: the else branch sets null when step() finds no row.
        val _result: TodoItem?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: TodoCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __converters.toCategory(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_1 != 0
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpDailyTimeMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDailyTimeMinutes)) {
            _tmpDailyTimeMinutes = null
          } else {
            _tmpDailyTimeMinutes = _stmt.getLong(_columnIndexOfDailyTimeMinutes).toInt()
          }
          val _tmpAppointmentDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentDateMillis)) {
            _tmpAppointmentDateMillis = null
          } else {
            _tmpAppointmentDateMillis = _stmt.getLong(_columnIndexOfAppointmentDateMillis)
          }
          val _tmpAppointmentEndDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentEndDateMillis)) {
            _tmpAppointmentEndDateMillis = null
          } else {
            _tmpAppointmentEndDateMillis = _stmt.getLong(_columnIndexOfAppointmentEndDateMillis)
          }
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpLastCompletedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastCompletedEpochDay)) {
            _tmpLastCompletedEpochDay = null
          } else {
            _tmpLastCompletedEpochDay = _stmt.getLong(_columnIndexOfLastCompletedEpochDay)
          }
          val _tmpIsMuted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_3 != 0
          val _tmpAppointmentReminderMask: Int
          _tmpAppointmentReminderMask =
              _stmt.getLong(_columnIndexOfAppointmentReminderMask).toInt()
          val _tmpLastDeclinedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastDeclinedEpochDay)) {
            _tmpLastDeclinedEpochDay = null
          } else {
            _tmpLastDeclinedEpochDay = _stmt.getLong(_columnIndexOfLastDeclinedEpochDay)
          }
          val _tmpTodayRingEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfTodayRingEpochDay)) {
            _tmpTodayRingEpochDay = null
          } else {
            _tmpTodayRingEpochDay = _stmt.getLong(_columnIndexOfTodayRingEpochDay)
          }
          val _tmpTodayRingCount: Int
          _tmpTodayRingCount = _stmt.getLong(_columnIndexOfTodayRingCount).toInt()
          val _tmpNextTriggerAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfNextTriggerAtMillis)) {
            _tmpNextTriggerAtMillis = null
          } else {
            _tmpNextTriggerAtMillis = _stmt.getLong(_columnIndexOfNextTriggerAtMillis)
          }
          val _tmpAppointmentRecurrence: String?
          if (_stmt.isNull(_columnIndexOfAppointmentRecurrence)) {
            _tmpAppointmentRecurrence = null
          } else {
            _tmpAppointmentRecurrence = _stmt.getText(_columnIndexOfAppointmentRecurrence)
          }
          // Built with the same mapping as the list queries.
          _result =
              TodoItem(id=_tmpId,title=_tmpTitle,category=_tmpCategory,createdAt=_tmpCreatedAt,isCompleted=_tmpIsCompleted,completedAt=_tmpCompletedAt,intervalMinutes=_tmpIntervalMinutes,dailyTimeMinutes=_tmpDailyTimeMinutes,appointmentDateMillis=_tmpAppointmentDateMillis,appointmentEndDateMillis=_tmpAppointmentEndDateMillis,parentId=_tmpParentId,persona=_tmpPersona,sortOrder=_tmpSortOrder,isStarred=_tmpIsStarred,lastCompletedEpochDay=_tmpLastCompletedEpochDay,isMuted=_tmpIsMuted,appointmentReminderMask=_tmpAppointmentReminderMask,lastDeclinedEpochDay=_tmpLastDeclinedEpochDay,todayRingEpochDay=_tmpTodayRingEpochDay,todayRingCount=_tmpTodayRingCount,nextTriggerAtMillis=_tmpNextTriggerAtMillis,appointmentRecurrence=_tmpAppointmentRecurrence)
        } else {
          // No matching row, so the caller gets null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the smallest sortOrder in a category, or null when the category has no items. Example:
   * sortOrders 5, -2 and 9 give -2. A value of -3 would then sort ahead of every item in that
   * category.
   */
  public override suspend fun minSortOrder(category: TodoCategory): Long? {
    // MIN without GROUP BY always returns exactly one row. For a category with no items, that row
    // holds NULL.
    val _sql: String = "SELECT MIN(sortOrder) FROM todo_items WHERE category = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromCategory(category)
        // Bound through the converter so the comparison uses the stored text form.
        _stmt.bindText(_argIndex, _tmp)
        val _result: Long?
        if (_stmt.step()) {
          // Column 0 is the MIN value. isNull catches the empty-category case, which would
          // otherwise read as 0 and look like a real sortOrder.
          val _tmp_1: Long?
          if (_stmt.isNull(0)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(0)
          }
          _result = _tmp_1
        } else {
          // Reached only if step() returns no row at all. The aggregate normally prevents that.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every item that is not completed, plus every item whose stored category text is
   * 'HABIT', whether completed or not. Example: an open errand, a completed errand and a completed
   * habit give the open errand and the habit.
   */
  public override suspend fun getAllActive(): List<TodoItem> {
    // The literal 'HABIT' is compared with the stored text. It matches only if fromCategory writes
    // exactly that text for the habit category.
    val _sql: String = "SELECT * FROM todo_items WHERE isCompleted = 0 OR category = 'HABIT'"
    // No placeholders, so the statement is used right after prepare, with nothing to bind.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfDailyTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "dailyTimeMinutes")
        val _columnIndexOfAppointmentDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentDateMillis")
        val _columnIndexOfAppointmentEndDateMillis: Int = getColumnIndexOrThrow(_stmt,
            "appointmentEndDateMillis")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfLastCompletedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastCompletedEpochDay")
        val _columnIndexOfIsMuted: Int = getColumnIndexOrThrow(_stmt, "isMuted")
        val _columnIndexOfAppointmentReminderMask: Int = getColumnIndexOrThrow(_stmt,
            "appointmentReminderMask")
        val _columnIndexOfLastDeclinedEpochDay: Int = getColumnIndexOrThrow(_stmt,
            "lastDeclinedEpochDay")
        val _columnIndexOfTodayRingEpochDay: Int = getColumnIndexOrThrow(_stmt, "todayRingEpochDay")
        val _columnIndexOfTodayRingCount: Int = getColumnIndexOrThrow(_stmt, "todayRingCount")
        val _columnIndexOfNextTriggerAtMillis: Int = getColumnIndexOrThrow(_stmt,
            "nextTriggerAtMillis")
        val _columnIndexOfAppointmentRecurrence: Int = getColumnIndexOrThrow(_stmt,
            "appointmentRecurrence")
        // No ORDER BY, so callers must not rely on any order in this list.
        val _result: MutableList<TodoItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: TodoItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: TodoCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __converters.toCategory(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpIsCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_1 != 0
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpDailyTimeMinutes: Int?
          if (_stmt.isNull(_columnIndexOfDailyTimeMinutes)) {
            _tmpDailyTimeMinutes = null
          } else {
            _tmpDailyTimeMinutes = _stmt.getLong(_columnIndexOfDailyTimeMinutes).toInt()
          }
          val _tmpAppointmentDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentDateMillis)) {
            _tmpAppointmentDateMillis = null
          } else {
            _tmpAppointmentDateMillis = _stmt.getLong(_columnIndexOfAppointmentDateMillis)
          }
          val _tmpAppointmentEndDateMillis: Long?
          if (_stmt.isNull(_columnIndexOfAppointmentEndDateMillis)) {
            _tmpAppointmentEndDateMillis = null
          } else {
            _tmpAppointmentEndDateMillis = _stmt.getLong(_columnIndexOfAppointmentEndDateMillis)
          }
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          val _tmpPersona: String?
          if (_stmt.isNull(_columnIndexOfPersona)) {
            _tmpPersona = null
          } else {
            _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          }
          val _tmpSortOrder: Long
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          val _tmpIsStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_2 != 0
          val _tmpLastCompletedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastCompletedEpochDay)) {
            _tmpLastCompletedEpochDay = null
          } else {
            _tmpLastCompletedEpochDay = _stmt.getLong(_columnIndexOfLastCompletedEpochDay)
          }
          val _tmpIsMuted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsMuted).toInt()
          _tmpIsMuted = _tmp_3 != 0
          val _tmpAppointmentReminderMask: Int
          _tmpAppointmentReminderMask =
              _stmt.getLong(_columnIndexOfAppointmentReminderMask).toInt()
          val _tmpLastDeclinedEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfLastDeclinedEpochDay)) {
            _tmpLastDeclinedEpochDay = null
          } else {
            _tmpLastDeclinedEpochDay = _stmt.getLong(_columnIndexOfLastDeclinedEpochDay)
          }
          val _tmpTodayRingEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfTodayRingEpochDay)) {
            _tmpTodayRingEpochDay = null
          } else {
            _tmpTodayRingEpochDay = _stmt.getLong(_columnIndexOfTodayRingEpochDay)
          }
          val _tmpTodayRingCount: Int
          _tmpTodayRingCount = _stmt.getLong(_columnIndexOfTodayRingCount).toInt()
          val _tmpNextTriggerAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfNextTriggerAtMillis)) {
            _tmpNextTriggerAtMillis = null
          } else {
            _tmpNextTriggerAtMillis = _stmt.getLong(_columnIndexOfNextTriggerAtMillis)
          }
          val _tmpAppointmentRecurrence: String?
          if (_stmt.isNull(_columnIndexOfAppointmentRecurrence)) {
            _tmpAppointmentRecurrence = null
          } else {
            _tmpAppointmentRecurrence = _stmt.getText(_columnIndexOfAppointmentRecurrence)
          }
          // Same field mapping as the other queries, for both open items and habits.
          _item =
              TodoItem(id=_tmpId,title=_tmpTitle,category=_tmpCategory,createdAt=_tmpCreatedAt,isCompleted=_tmpIsCompleted,completedAt=_tmpCompletedAt,intervalMinutes=_tmpIntervalMinutes,dailyTimeMinutes=_tmpDailyTimeMinutes,appointmentDateMillis=_tmpAppointmentDateMillis,appointmentEndDateMillis=_tmpAppointmentEndDateMillis,parentId=_tmpParentId,persona=_tmpPersona,sortOrder=_tmpSortOrder,isStarred=_tmpIsStarred,lastCompletedEpochDay=_tmpLastCompletedEpochDay,isMuted=_tmpIsMuted,appointmentReminderMask=_tmpAppointmentReminderMask,lastDeclinedEpochDay=_tmpLastDeclinedEpochDay,todayRingEpochDay=_tmpTodayRingEpochDay,todayRingCount=_tmpTodayRingCount,nextTriggerAtMillis=_tmpNextTriggerAtMillis,appointmentRecurrence=_tmpAppointmentRecurrence)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLastActivityTimestamp(): Long? {
    // UNION ALL keeps duplicates, which does not affect MAX. The IS NOT NULL filter only trims
    // rows, since MAX ignores NULLs anyway.
    val _sql: String =
        "SELECT MAX(lastActivity) FROM (SELECT createdAt AS lastActivity FROM todo_items UNION ALL SELECT completedAt AS lastActivity FROM todo_items WHERE completedAt IS NOT NULL)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Holds null for an empty table and the maximum timestamp otherwise.
        val _result: Long?
        if (_stmt.step()) {
          // An empty table still yields one row holding NULL, which isNull turns into null instead
          // of 0.
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Returns the future trigger times of all other items that are unmuted and either open or
   * habits. Example with excludeId 7 and now 1000: id 7 at 2000 is excluded; a muted row at 3000
   * is out; a row at exactly 1000 fails the strict > test; a completed non-habit row at 4000 is
   * out; an open row at 5000 gives [5000].
   */
  public override suspend fun otherFutureTriggerTimes(excludeId: Long, now: Long): List<Long> {
    // The conditions are combined with AND, and the parentheses keep the OR limited to the
    // completion test. Without them, any habit row would pass no matter its id, mute state or
    // trigger time.
    val _sql: String =
        "SELECT nextTriggerAtMillis FROM todo_items WHERE id != ? AND isMuted = 0 AND nextTriggerAtMillis IS NOT NULL AND nextTriggerAtMillis > ? AND (isCompleted = 0 OR category = 'HABIT')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the id to leave out.
        _stmt.bindLong(_argIndex, excludeId)
        // Placeholder 2 is the current time; only triggers strictly later than it are returned.
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        // One Long per matching row, in no particular order. Equal trigger times from different
        // items each appear.
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // No isNull check is needed because the WHERE clause already excludes NULL trigger
          // times.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every completion log row for one item, across all days, in no particular order. An
   * item with no log rows gives an empty list.
   */
  public override suspend fun getCompletionLog(itemId: Long): List<HabitCompletionLog> {
    val _sql: String = "SELECT * FROM habit_completion_log WHERE itemId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only itemId is filtered; rows for every epochDay of that item come back.
        _stmt.bindLong(_argIndex, itemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _result: MutableList<HabitCompletionLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: HabitCompletionLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          val _tmpEpochDay: Long
          _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
          val _tmpCompleted: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as completed.
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          // Rebuilt with named arguments, matching the four columns the insert adapter writes.
          _item =
              HabitCompletionLog(id=_tmpId,itemId=_tmpItemId,epochDay=_tmpEpochDay,completed=_tmpCompleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes completed top-level items of one category. Their children are not matched by this
   * statement, because they have a parentId.
   */
  public override suspend fun deleteCompleted(category: TodoCategory) {
    // parentId IS NULL limits the delete to top-level rows. A completed child item in the same
    // category is kept by this statement.
    val _sql: String = "DELETE FROM todo_items WHERE category = ? AND isCompleted = 1 AND parentId IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromCategory(category)
        // Bound in converted form so the category comparison matches stored rows.
        _stmt.bindText(_argIndex, _tmp)
        // A single step() runs the DELETE. Its Boolean result is not used, and deleting zero rows
        // is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the direct children of every completed top-level item in one category. The subquery
   * finds those parents by their current rows, so this must run while the parents still exist,
   * that is, before deleteCompleted.
   */
  public override suspend fun deleteChildrenOfCompletedStores(category: TodoCategory) {
    // Example: completed top-level item 3 with children 10 and 11 deletes rows 10 and 11. A row
    // whose parentId is 10 remains, since only one level is reached. The children's own category
    // is not checked, only the parent's.
    val _sql: String =
        "DELETE FROM todo_items WHERE parentId IN (SELECT id FROM todo_items WHERE category = ? AND isCompleted = 1 AND parentId IS NULL)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromCategory(category)
        _stmt.bindText(_argIndex, _tmp)
        // Runs the delete once. How many rows were removed is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes only the sortOrder column of one row. No row with that id means no change and no error.
   */
  public override suspend fun updateSortOrder(id: Long, sortOrder: Long) {
    val _sql: String = "UPDATE todo_items SET sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder order follows the SQL, not the method signature: sortOrder is ?1 and id is
        // ?2.
        _stmt.bindLong(_argIndex, sortOrder)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the starred flag, so the other columns stay as stored.
   */
  public override suspend fun updateStarred(id: Long, starred: Boolean) {
    val _sql: String = "UPDATE todo_items SET isStarred = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Stored as 1 or 0, as the insert adapter does and as the reads expect.
        val _tmp: Int = if (starred) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the muted flag. Muted rows drop out of otherFutureTriggerTimes, which filters on
   * isMuted = 0.
   */
  public override suspend fun updateMuted(id: Long, muted: Boolean) {
    val _sql: String = "UPDATE todo_items SET isMuted = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Converted to 1 or 0 so that the isMuted = 0 filter sees an exact 0 for unmuted items.
        val _tmp: Int = if (muted) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes one epoch-day value for one row. The id is the second placeholder.
   */
  public override suspend fun updateLastDeclinedEpochDay(id: Long, epochDay: Long) {
    val _sql: String = "UPDATE todo_items SET lastDeclinedEpochDay = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, epochDay)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes todayRingEpochDay and todayRingCount together in one statement, so the count is never
   * left paired with a different day's epoch value.
   */
  public override suspend fun updateTodayRingCount(
    id: Long,
    epochDay: Long,
    count: Int,
  ) {
    val _sql: String = "UPDATE todo_items SET todayRingEpochDay = ?, todayRingCount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // ?1 is the day, ?2 the count and ?3 the id, in the order they appear in the SQL.
        _stmt.bindLong(_argIndex, epochDay)
        _argIndex = 2
        _stmt.bindLong(_argIndex, count.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the next trigger time for one item, or clears it when millis is null.
   */
  public override suspend fun updateNextTriggerAtMillis(id: Long, millis: Long?) {
    val _sql: String = "UPDATE todo_items SET nextTriggerAtMillis = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // null becomes SQL NULL. Such rows no longer appear in otherFutureTriggerTimes, which
        // requires nextTriggerAtMillis IS NOT NULL.
        if (millis == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, millis)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the completion of habit rows that were completed before the given start of day. Example
   * with todayStartMillis 1000: completedAt 999 or NULL is reset, while completedAt 1000 or later
   * stays completed.
   */
  public override suspend fun resetStaleHabitCompletions(todayStartMillis: Long) {
    // Both isCompleted and completedAt are reset together, so a reset row reads as not completed
    // with a null time. Completed rows with a NULL completedAt are included by the IS NULL test.
    val _sql: String =
        "UPDATE todo_items SET isCompleted = 0, completedAt = NULL WHERE category = 'HABIT' AND isCompleted = 1 AND (completedAt IS NULL OR completedAt < ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the cutoff time, compared with completedAt using a strict
        // less-than.
        _stmt.bindLong(_argIndex, todayStartMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every log row for that item and day. If duplicates exist for the same day, all are
   * deleted.
   */
  public override suspend fun deleteCompletionLog(itemId: Long, epochDay: Long) {
    val _sql: String = "DELETE FROM habit_completion_log WHERE itemId = ? AND epochDay = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, itemId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epochDay)
        // The number of deleted rows is not reported, so deleting a day with no log is silent.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the completed flag on the log rows for one item and day, and returns how many rows
   * changed. A result of 0 means no log row exists for that day yet.
   */
  public override suspend fun updateCompletionLogValue(
    itemId: Long,
    epochDay: Long,
    completed: Boolean,
  ): Int {
    val _sql: String = "UPDATE habit_completion_log SET completed = ? WHERE itemId = ? AND epochDay = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Converted to 1 or 0 before binding, as everywhere else in this class.
        val _tmp: Int = if (completed) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, itemId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, epochDay)
        _stmt.step()
        // Reads the count of rows changed by the most recent statement on this connection. It must
        // come right after step() and before any other statement runs on the connection. Example:
        // a single log row for the day gives 1, and none gives 0.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists type converters this class expects the database to supply.
   */
  public companion object {
    /**
     * Empty, because this class creates its own Converters instance instead of receiving one from
     * the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
