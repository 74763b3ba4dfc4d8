package com.fenmerel.app.data

import androidx.room.TypeConverter

// Room の型変換。カテゴリは名前のまま保存する（クエリは 'HABIT' と比較する）。
class Converters {
    @TypeConverter
    fun fromCategory(category: TodoCategory): String = category.name

    @TypeConverter
    fun toCategory(value: String): TodoCategory = TodoCategory.valueOf(value)
}
