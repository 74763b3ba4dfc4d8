package com.fenmerel.app.data

import android.content.Context
import java.util.Calendar

/**
 * スクリーンショット撮影用に、各タブへサンプルデータを一括投入/撤去するためのヘルパー。
 *
 * 投入したデータの id は SharedPreferences に保持し、撤去時はその id のものだけを削除するため、
 * 既存のユーザーデータには触れない。
 */
object ScreenshotSamples {

    private const val PREFS = "screenshot_samples"
    private const val KEY_IDS = "ids"

    /**
     * Any tag not matched here, "en" included, gets the English title.
     */
    fun demoTitle(appLanguage: String): String = when (appLanguage) {
        "ja" -> "皿洗い"
        "zh-CN", "zh-TW" -> "洗碗"
        "ko" -> "설거지"
        else -> "Do the dishes"
    }

    /**
     * Each list's order is the order its rows are inserted, and so the order of their sortOrder
     * values.
     */
    private data class Sample(
        val habits: List<Pair<String, Int?>>,             // title, triggerTimeMinutes(null=trigger-timeなし)
        val someday: List<String>,
        val plans: List<Triple<String, Int, Int>>,        // title, daysFromToday, minuteOfDay
        val store: String,
        val shopping: List<String>,
        val memos: List<String>,
    )

    /**
     * Keys must be the exact tags passed to load; any other tag falls back to the "en" entry.
     * minuteOfDay values are minutes after midnight, so 840 is 14:00 and 1140 is 19:00.
     */
    private val SAMPLES: Map<String, Sample> = mapOf(
        "en" to Sample(
            habits = listOf("Work out" to 420 /*07:00*/, "Drink water" to null, "Read 10 pages" to 1320 /*22:00*/),
            someday = listOf("Clean out the closet", "Call grandma", "Renew passport"),
            plans = listOf(Triple("Dentist", 1, 840), Triple("Dinner with friends", 3, 1140)),
            store = "Supermarket",
            shopping = listOf("Milk", "Eggs", "Bananas"),
            memos = listOf("Gift ideas: scarf, mug, candle", "Books to read: Atomic Habits"),
        ),
        "ja" to Sample(
            habits = listOf("筋トレ" to 420, "水を飲む" to null, "本を10ページ読む" to 1320),
            someday = listOf("クローゼットの片付け", "おばあちゃんに電話", "パスポートの更新"),
            plans = listOf(Triple("歯医者", 1, 840), Triple("友だちと夕食", 3, 1140)),
            store = "スーパー",
            shopping = listOf("牛乳", "卵", "バナナ"),
            memos = listOf("プレゼント案：マフラー、マグカップ", "読みたい本：ジェームズ・クリアー"),
        ),
        "zh-CN" to Sample(
            habits = listOf("健身" to 420, "喝水" to null, "读书10页" to 1320),
            someday = listOf("整理衣柜", "给奶奶打电话", "更新护照"),
            plans = listOf(Triple("看牙医", 1, 840), Triple("和朋友吃晚饭", 3, 1140)),
            store = "超市",
            shopping = listOf("牛奶", "鸡蛋", "香蕉"),
            memos = listOf("礼物清单：围巾、马克杯", "想读的书：《原子习惯》"),
        ),
        "zh-TW" to Sample(
            habits = listOf("健身" to 420, "喝水" to null, "讀書10頁" to 1320),
            someday = listOf("整理衣櫃", "打電話給奶奶", "更新護照"),
            plans = listOf(Triple("看牙醫", 1, 840), Triple("和朋友吃晚餐", 3, 1140)),
            store = "全聯",
            shopping = listOf("牛奶", "雞蛋", "香蕉"),
            memos = listOf("禮物清單：圍巾、馬克杯", "想讀的書：《原子習慣》"),
        ),
    )

    /**
     * The day offset is applied before the clock fields are set, so dayAt(1, 840) gives tomorrow
     * at 14:00:00.000 in the device's time zone, rolling over month and year ends.
     */
    private fun dayAt(daysFromNow: Int, minuteOfDay: Int): Long {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, daysFromNow)
        cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
        cal.set(Calendar.MINUTE, minuteOfDay % 60)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    suspend fun load(context: Context, appLanguage: String) {
        val sample = SAMPLES[appLanguage] ?: SAMPLES.getValue("en")
        val dao = AppDatabase.getInstance(context).todoDao()
        val inserted = mutableListOf<Long>()
        // Starts from the current epoch millis and increases by one per insert, so sample rows get
        // consecutive sortOrder values in insertion order.
        var order = System.currentTimeMillis()

        sample.habits.forEach { (title, trigger) ->
            inserted += dao.insert(TodoItem(title = title, category = TodoCategory.HABIT, dailyTimeMinutes = trigger, sortOrder = order++))
        }
        sample.someday.forEach { title ->
            inserted += dao.insert(TodoItem(title = title, category = TodoCategory.BACKLOG, sortOrder = order++))
        }
        sample.plans.forEach { (title, daysFromNow, minuteOfDay) ->
            inserted += dao.insert(TodoItem(title = title, category = TodoCategory.APPOINTMENT, appointmentDateMillis = dayAt(daysFromNow, minuteOfDay), sortOrder = order++))
        }
        // The store row is inserted before its items because its generated id becomes their
        // parentId; its own id is tracked too so clear removes it.
        val storeId = dao.insert(TodoItem(title = sample.store, category = TodoCategory.SHOPPING, sortOrder = order++))
        inserted += storeId
        sample.shopping.forEach { title ->
            inserted += dao.insert(TodoItem(title = title, category = TodoCategory.SHOPPING, parentId = storeId, sortOrder = order++))
        }
        sample.memos.forEach { title ->
            inserted += dao.insert(TodoItem(title = title, category = TodoCategory.MEMO, sortOrder = order++))
        }

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_IDS, "").orEmpty()
        // Blank pieces from splitting an unset or empty value are dropped before the new ids are
        // appended.
        prefs.edit().putString(KEY_IDS, (existing.split(",").filter { it.isNotBlank() } + inserted.map { it.toString() }).joinToString(",")).apply()
    }

    suspend fun clear(context: Context) {
        val dao = AppDatabase.getInstance(context).todoDao()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Entries that do not parse as Long are skipped.
        val ids = (prefs.getString(KEY_IDS, "").orEmpty()).split(",").mapNotNull { it.toLongOrNull() }
        // Rows the user already deleted come back null from getById and are skipped.
        ids.forEach { id -> dao.getById(id)?.let { dao.delete(it) } }
        // The key is removed only after every delete has run, so if a delete throws, the ids stay
        // stored for a later clear.
        prefs.edit().remove(KEY_IDS).apply()
    }
}
