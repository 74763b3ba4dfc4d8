/*
 * Holds the app's one Room database, built lazily from the application context and shared by the
 * whole process. getInstance and closeInstance both lock the companion, so a restore can close the
 * database and the next getInstance opens the replaced file.
 */
package com.fenmerel.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

// アプリ全体で共有する1つのDB（ファイル名は DataBackup / SupabaseBackup がコピーする fenmerel.db）。
@Database(entities = [TodoItem::class, HabitCompletionLog::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun todoDao(): TodoDao

    companion object {
        private const val DB_NAME = "fenmerel.db"

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The second null check inside the lock stops two threads that both saw null from building
         * two databases.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                    .build()
                    .also { instance = it }
            }

        /** 復元でファイルを上書きする前に閉じる。次の getInstance が復元後のファイルを開き直す。 */
        fun closeInstance() {
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }
    }
}
