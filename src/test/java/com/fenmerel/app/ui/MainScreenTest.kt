/*
 * Launches MainActivity through ActivityScenario and works the main list: tabs, rows, shopping
 * stores, drag reordering and navigation requests in the launch intent. The empty compose rule
 * launches nothing itself. Each test calls launch, which keeps the scenario so @After can close
 * it. UI text is looked up from string resources by id, and the resulting rows are read back from
 * the DAO.
 */
package com.fenmerel.app.ui

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.fenmerel.app.AppRule
import com.fenmerel.app.MainActivity
import com.fenmerel.app.R
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule(order = 0) val appRule = AppRule()
    /**
     * An empty rule only attaches to whatever activity is running, so nothing is on screen until
     * launch is called.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = appRule.app
    private val dao get() = AppDatabase.getInstance(app).todoDao()
    private fun s(id: Int) = app.getString(id)
    /**
     * first() takes a single snapshot of the category's flow, which is enough for a one-off
     * comparison.
     */
    private fun items(category: TodoCategory) = runBlocking { dao.getByCategory(category).first() }

    private var scenario: ActivityScenario<MainActivity>? = null

    // An activity left open keeps Compose busy in the next test
    @After fun closeActivity() { scenario?.close() }

    /**
     * The add button's content description is the sign that the main screen has composed.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        waitFor(hasContentDescription(s(R.string.cd_add_todo)))
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    // The tab row scrolls, so a tab may first need scrolling into view
    private fun tab(id: Int) = compose.onNodeWithText(s(id)).performScrollTo().performClick()
    private fun clickDesc(id: Int) = compose.onNodeWithContentDescription(s(id)).performClick()

    /**
     * The field is cleared first, so it ends up holding exactly the new text even if it held some
     * before. onNode(hasSetTextAction()) needs exactly one editable field on screen.
     */
    private fun typeAndConfirm(text: String, confirm: Int) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        click(s(confirm))
    }

    private fun addTodo(title: String) {
        clickDesc(R.string.cd_add_todo)
        typeAndConfirm(title, R.string.action_save)
    }

    @Test fun eachTabListsItsOwnItemsAndBlankTitleAddsNothing() {
        launch()
        val added = listOf(
            Triple(TodoCategory.HABIT, R.string.category_habit, "Stretch"),
            Triple(TodoCategory.BACKLOG, R.string.category_backlog, "Fix bike"),
            Triple(TodoCategory.APPOINTMENT, R.string.category_appointment, "Dentist"),
            Triple(TodoCategory.MEMO, R.string.category_memo, "Door code"),
        )
        tab(R.string.category_memo)
        // A title of only spaces is tried on the memo tab. The category check below expects "Door
        // code" alone, so it was never stored.
        addTodo("   ")
        for ((category, label, title) in added) {
            tab(label)
            // Seeing the category's empty text before adding shows that the tab switched and
            // started with no items.
            waitFor(hasText(s(emptyText(category))))
            addTodo(title)
            waitFor(hasText(title))
        }
        // Each item is stored in its own category; the blank memo was never stored
        for ((category, _, title) in added) assertEquals(listOf(title), items(category).map { it.title })

        // A habit day cycles none -> done -> skipped in its calendar
        tab(R.string.category_habit)
        // Tapping the tagged calendar opens it, and its day cells are then found by their day
        // number.
        compose.onNodeWithTag(HABIT_CALENDAR_TAG).performClick()
        val today = LocalDate.now()
        val habitId = items(TodoCategory.HABIT).single().id
        // Two taps on today: the first must log (today, completed true), the second (today,
        // completed false). That is how skipped is stored.
        for (state in listOf(true, false)) {
            compose.onNodeWithText("${today.dayOfMonth}").performScrollTo().performClick()
            compose.waitUntil(10_000) {
                runBlocking { dao.getCompletionLog(habitId) }.map { it.epochDay to it.completed } == listOf(today.toEpochDay() to state)
            }
        }
    }

    /**
     * The else branch covers MEMO and any other category. The test uses only these four.
     */
    private fun emptyText(category: TodoCategory) = when (category) {
        TodoCategory.HABIT -> R.string.empty_habit
        TodoCategory.BACKLOG -> R.string.empty_backlog
        TodoCategory.APPOINTMENT -> R.string.empty_appointment
        else -> R.string.empty_memo
    }

    @Test fun rowTickStarMuteEditShareDelete() {
        launch()
        tab(R.string.category_backlog)
        addTodo("Call bank")
        waitFor(hasText("Call bank"))

        // Tapping the row's title ticks it, and isOn then matches the row's toggleable state.
        click("Call bank")
        waitFor(hasText("Call bank") and isOn())
        clickDesc(R.string.cd_star)
        waitFor(hasContentDescription(s(R.string.cd_unstar)))
        clickDesc(R.string.cd_mute)
        waitFor(hasContentDescription(s(R.string.cd_unmute)))
        val stored = items(TodoCategory.BACKLOG).single()
        // All three flags must be stored, not just shown.
        assertEquals(Triple(true, true, true), Triple(stored.isCompleted, stored.isStarred, stored.isMuted))

        clickDesc(R.string.cd_more_actions)
        click(s(R.string.action_edit))
        typeAndConfirm("Call mum", R.string.action_save)
        waitFor(hasText("Call mum"))

        clickDesc(R.string.cd_more_actions)
        // Share asks whether to include the app; answering yes appends the promo text.
        click(s(R.string.cd_share))
        click(s(R.string.share_include_app_yes))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT. Its text is the title, a blank
        // line, then the promo.
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Call mum\n\n" + s(R.string.share_app_promo), sent.getStringExtra(Intent.EXTRA_TEXT))

        clickDesc(R.string.cd_more_actions)
        click(s(R.string.cd_delete))
        // Delete first asks for confirmation, and nothing is removed until the confirm button is
        // pressed.
        waitFor(hasText(s(R.string.delete_confirm_title)))
        click(s(R.string.action_delete))
        waitFor(hasText(s(R.string.empty_backlog)))
        assertEquals(0, items(TodoCategory.BACKLOG).size)
    }

    @Test fun storeCompletesWhenAllItemsTickedAndClears() {
        launch()
        tab(R.string.category_shopping)
        clickDesc(R.string.cd_add_store)
        typeAndConfirm("Mart", R.string.action_add)
        waitFor(hasText("Mart"))
        clickDesc(R.string.cd_add_item)
        // One comma-separated entry adds two items, milk and eggs.
        typeAndConfirm("milk, eggs", R.string.action_add)
        waitFor(hasText("eggs"))
        click("milk")
        waitFor(hasText("milk") and isOn())
        click("eggs")
        // Ticking the last open item ticks the store row itself.
        waitFor(hasText("Mart") and isOn())
        click(s(R.string.clear_completed))
        waitFor(hasText(s(R.string.empty_shopping)))
        // Clearing the completed rows leaves no rows in SHOPPING at all.
        assertEquals(0, items(TodoCategory.SHOPPING).size)
    }

    @Test fun dragInCustomOrderSavesNewOrder() {
        launch()
        tab(R.string.category_memo)
        listOf("One", "Two", "Three").forEach { addTodo(it); waitFor(hasText(it)) }
        // Newest first: Three, Two, One
        val top = compose.onNodeWithText("Three").fetchSemanticsNode().boundsInRoot.top
        val pitch = compose.onNodeWithText("Two").fetchSemanticsNode().boundsInRoot.top - top
        compose.onNodeWithText("Three").performTouchInput {
            down(center)
            // Holding past the long-press timeout starts the drag before the row moves.
            move(delayMillis = viewConfiguration.longPressTimeoutMillis + 100)
            // The two steps move Three down 0.7 + 0.5 = 1.2 rows, past Two but not past One.
            moveBy(Offset(0f, pitch * 0.7f))
            moveBy(Offset(0f, pitch * 0.5f))
            up()
        }
        // The DAO's order for MEMO must now read Two, Three, One, so the new order was saved, not
        // only drawn.
        compose.waitUntil(10_000) { items(TodoCategory.MEMO).map { it.title } == listOf("Two", "Three", "One") }
    }

    @Test fun navRequestOpensTabAndScrollsToItem() {
        // 25 backlog rows with sortOrder 1 to 25; ids.last() is the id of "Task 25".
        val ids = runBlocking {
            (1..25).map { dao.insert(TodoItem(title = "Task $it", category = TodoCategory.BACKLOG, sortOrder = it.toLong())) }
        }
        launch(
            Intent(app, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_NAV_CATEGORY, TodoCategory.BACKLOG.name)
                .putExtra(MainActivity.EXTRA_NAV_ITEM_ID, ids.last()),
        )
        // Seeing "Task 25" among 25 rows shows the list was opened at the requested item.
        waitFor(hasText("Task 25"))
        compose.onNodeWithText(s(R.string.category_backlog)).assertIsSelected()

        // The request is used once: a recreated activity keeps the tab the user moved to.
        tab(R.string.category_memo)
        // recreate rebuilds the activity from the same launch intent, so only a request already
        // used stops it from reopening backlog.
        scenario!!.recreate()
        waitFor(hasContentDescription(s(R.string.cd_add_todo)))
        compose.onNodeWithText(s(R.string.category_memo)).assertIsSelected()
    }
}
