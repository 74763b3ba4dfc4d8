@file:OptIn(ExperimentalMaterial3Api::class)

package com.fenmerel.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.fenmerel.app.R
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.notification.AppSettings
import com.fenmerel.app.notification.AppointmentRecurrence
import com.fenmerel.app.notification.DEFAULT_PERSONA_ID
import com.fenmerel.app.notification.HabitDailyTime
import com.fenmerel.app.notification.PERSONAS
import com.fenmerel.app.notification.Persona
import com.fenmerel.app.notification.SortMode
import com.fenmerel.app.ui.theme.CompletedSurfaceDark
import com.fenmerel.app.ui.theme.CompletedSurfaceLight
import com.fenmerel.app.ui.theme.appointmentAccent
import com.fenmerel.app.ui.theme.backlogAccent
import com.fenmerel.app.ui.theme.habitAccent
import com.fenmerel.app.ui.theme.memoAccent
import com.fenmerel.app.ui.theme.shoppingAccent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs

/** Tag of the habit row's calendar toggle (no content description exists for it). */
internal const val HABIT_CALENDAR_TAG = "habit_calendar"

// Categories whose items ring, so they can be muted
private val ALARM_CATEGORIES = setOf(TodoCategory.HABIT, TodoCategory.BACKLOG, TodoCategory.APPOINTMENT)

// An appointment without a chosen time is set for 9:00
private const val DEFAULT_APPOINTMENT_MINUTES = 9 * 60

/**
 * Reminder stages in the order the appointment dialog shows them. Each pairs one bit of
 * appointmentReminderMask with its label, and the dialog sets or clears exactly that bit.
 */
private val REMINDERS = listOf(
    TodoItem.REMINDER_30D to R.string.appointment_reminder_30d,
    TodoItem.REMINDER_14D to R.string.appointment_reminder_14d,
    TodoItem.REMINDER_7D to R.string.appointment_reminder_7d,
    TodoItem.REMINDER_5D to R.string.appointment_reminder_5d,
    TodoItem.REMINDER_2D to R.string.appointment_reminder_2d,
    TodoItem.REMINDER_5H to R.string.appointment_reminder_5h,
)

private enum class Picker { HABIT_TIME, DATE, END_DATE, TIME }

private fun accentFor(category: TodoCategory): Color = when (category) {
    TodoCategory.HABIT -> habitAccent
    TodoCategory.BACKLOG -> backlogAccent
    TodoCategory.APPOINTMENT -> appointmentAccent
    TodoCategory.SHOPPING -> shoppingAccent
    TodoCategory.MEMO -> memoAccent
}

private fun labelFor(category: TodoCategory): Int = when (category) {
    TodoCategory.HABIT -> R.string.category_habit
    TodoCategory.BACKLOG -> R.string.category_backlog
    TodoCategory.APPOINTMENT -> R.string.category_appointment
    TodoCategory.SHOPPING -> R.string.category_shopping
    TodoCategory.MEMO -> R.string.category_memo
}

private fun emptyTextFor(category: TodoCategory): Int = when (category) {
    TodoCategory.HABIT -> R.string.empty_habit
    TodoCategory.BACKLOG -> R.string.empty_backlog
    TodoCategory.APPOINTMENT -> R.string.empty_appointment
    TodoCategory.SHOPPING -> R.string.empty_shopping
    TodoCategory.MEMO -> R.string.empty_memo
}

/**
 * Label for the sort button and for each of its menu entries.
 */
private fun sortLabel(mode: SortMode): Int = when (mode) {
    SortMode.CUSTOM -> R.string.sort_custom
    SortMode.NEWEST -> R.string.sort_newest
    SortMode.OLDEST -> R.string.sort_oldest
}

/**
 * Splits minutes since midnight into zero-padded hours and minutes, so 545 gives "09:05". Values
 * of 1440 or more give hours above 23.
 */
internal fun formatMinutes(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

/**
 * Medium-length date in the device locale, without a time.
 */
private fun formatDate(date: LocalDate): String = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(date)

/**
 * Reads the calendar date of the millis in the device's current zone, so the same millis can give
 * another date after a zone change.
 */
private fun toLocalDate(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. The sequence
 * ends, giving null, at the first context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()

@Composable
fun MainScreen(viewModel: TodoViewModel, navRequest: Pair<TodoCategory, Long>?, onNavRequestConsumed: () -> Unit) {
    val context = LocalContext.current
    // addItem runs here, so it is not cancelled when the dialog closes
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen tab across configuration changes and process recreation.
    // The dialog flags below use remember and start closed again.
    var selected by rememberSaveable { mutableStateOf(TodoCategory.HABIT) }
    var showHelp by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showAddStore by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<TodoItem?>(null) }
    var deleting by remember { mutableStateOf<TodoItem?>(null) }
    var sharing by remember { mutableStateOf<TodoItem?>(null) }
    val updateInfo by viewModel.updateInfo.collectAsState()

    // Runs once when the screen enters composition. Any result arrives through updateInfo and
    // shows the update dialog at the end of this function.
    LaunchedEffect(Unit) { viewModel.checkForUpdate() }
    // This only switches the tab. The request stays pending until the list showing the item has
    // scrolled and called onNavRequestConsumed.
    LaunchedEffect(navRequest) { navRequest?.let { selected = it.first } }

    // On the shopping tab the floating button adds a store, and on every other tab it opens the
    // add dialog. The banner ad is composed only while AppSettings does not report a paid user.
    Scaffold(
        topBar = {
            TopAppBar(
                title = titleColumn,
                actions = {
                    IconButton(onClick = { showHelp = true }, content = helpIcon)
                    IconButton(onClick = { showSettings = true }, content = settingsIcon)
                    topBarActions()
                },
            )
        },
        floatingActionButton = {
            val shopping = selected == TodoCategory.SHOPPING
            FloatingActionButton(onClick = { if (shopping) showAddStore = true else adding = true }) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = stringResource(if (shopping) R.string.cd_add_store else R.string.cd_add_todo),
                )
            }
        },
        bottomBar = { if (!AppSettings.isPaidUser(context)) BannerAd() },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            ScrollableTabRow(
                selectedTabIndex = selected.ordinal,
                edgePadding = 0.dp,
                indicator = { positions ->
                    TabRowDefaults.SecondaryIndicator(
                        Modifier.tabIndicatorOffset(positions[selected.ordinal]),
                        color = accentFor(selected),
                    )
                },
            ) {
                TodoCategory.entries.forEach { category ->
                    Tab(
                        selected = category == selected,
                        onClick = { selected = category },
                        text = { Text(stringResource(labelFor(category))) },
                        selectedContentColor = accentFor(category),
                        unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The scroll target reaches only the list of the requested category, so the list of
            // another tab cannot consume it. While the tab switch is still pending, the target is
            // null.
            val scrollTo = navRequest?.takeIf { it.first == selected }?.second
            key(selected) {
                if (selected == TodoCategory.SHOPPING) {
                    ShoppingList(viewModel, scrollTo, onNavRequestConsumed)
                } else {
                    TodoList(
                        selected, viewModel, scrollTo, onNavRequestConsumed,
                        onEdit = { editing = it }, onShare = { sharing = it }, onDelete = { deleting = it },
                    )
                }
            }
        }
    }

    if (showHelp) HelpDialog(onDismiss = { showHelp = false })
    if (showSettings) SettingsDialog(onDismiss = { showSettings = false })
    // The store name goes to addStore exactly as typed. The dialog closes itself after confirming.
    if (showAddStore) {
        TextInputDialog(addStoreTitle, addStoreHint, cancelLabel, onDismiss = { showAddStore = false }) {
            viewModel.addStore(it)
        }
    }
    // The category comes from the edited item, or from the current tab when adding. onDismiss
    // clears both flags, so one close ends either mode.
    if (adding || editing != null) {
        TodoDialog(editing?.category ?: selected, editing, viewModel, scope) { adding = false; editing = null }
    }
    // A list row is deleted only after this confirmation. Dismissing or cancelling leaves the item
    // in place.
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = deleteConfirmTitle,
            text = deleteConfirmBody,
            confirmButton = { TextButton(onClick = { viewModel.deleteItem(item); deleting = null }, content = deleteLabel) },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelLabel) },
        )
    }
    // Both buttons share and then clear sharing. The confirm button appends the promo text after a
    // blank line, and the other sends only the title.
    sharing?.let { item ->
        val promo = stringResource(R.string.share_app_promo)
        // Sends plain text through the system chooser, then closes the dialog by clearing sharing.
        fun share(text: String) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(send, null))
            sharing = null
        }
        AlertDialog(
            onDismissRequest = { sharing = null },
            title = shareIncludeAppTitle,
            text = shareIncludeAppBody,
            confirmButton = {
                TextButton(onClick = { share(item.title + "\n\n" + promo) }) {
                    Text(stringResource(R.string.share_include_app_yes))
                }
            },
            dismissButton = { TextButton(onClick = { share(item.title) }, content = shareIncludeAppNo) },
        )
    }
    // Every way out of this dialog calls dismissUpdate, including the button that opens
    // downloadUrl with ACTION_VIEW.
    updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdate() },
            title = updateAvailableTitle,
            text = { Text(stringResource(R.string.update_available_body, info.versionName)) },
            confirmButton = {
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)))
                    viewModel.dismissUpdate()
                }) { Text(stringResource(R.string.update_now)) }
            },
            dismissButton = { TextButton(onClick = { viewModel.dismissUpdate() }, content = updateLaterLabel) },
        )
    }
}

/** Scrolls to [target] once it is in [ids] (Room delivers lists later), then reports it done. */
@Composable
private fun ScrollToItemEffect(listState: LazyListState, ids: List<Long>, target: Long?, onDone: () -> Unit) {
    // rememberUpdatedState lets the running effect read the newest ids without restarting each
    // time the list changes.
    val currentIds by rememberUpdatedState(ids)
    // The effect is keyed on target only. A new target cancels the old wait and starts another. A
    // null target does nothing and does not call onDone.
    LaunchedEffect(target) {
        if (target == null) return@LaunchedEffect
        // A deleted or hidden item never shows up; the request is dropped after a while
        val index = withTimeoutOrNull(3_000) { snapshotFlow { currentIds.indexOf(target) }.first { it >= 0 } }
        // The index is a position within ids, so ids must be in the same order as the items of the
        // LazyColumn that owns listState.
        if (index != null) listState.scrollToItem(index)
        // onDone is called whether or not the item appeared, so a request that timed out is still
        // consumed.
        onDone()
    }
}

@Composable
private fun EmptyText(res: Int) {
    Text(
        stringResource(res),
        Modifier.fillMaxWidth().padding(32.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun TodoList(
    category: TodoCategory,
    viewModel: TodoViewModel,
    scrollTo: Long?,
    onScrolled: () -> Unit,
    onEdit: (TodoItem) -> Unit,
    onShare: (TodoItem) -> Unit,
    onDelete: (TodoItem) -> Unit,
) {
    val context = LocalContext.current
    val items by viewModel.itemsFor(category).collectAsState()
    // The sort mode is read from settings once per list, and the key in MainScreen recreates this
    // list for each category. A menu choice updates both this state and the stored setting.
    var sortMode by remember { mutableStateOf(AppSettings.sortModeFor(context, category)) }
    var sortMenu by remember { mutableStateOf(false) }
    // Taken during composition, so an item's visibility changes only when the list recomposes, not
    // on a timer.
    val now = System.currentTimeMillis()
    // Recurring appointments stay hidden until their reminder window opens
    val visible = items.filter { AppointmentRecurrence.isVisibleNow(it, now) }
    // CUSTOM keeps the order the view model delivers. The other modes sort the visible items by
    // createdAt.
    val sorted = when (sortMode) {
        SortMode.CUSTOM -> visible
        SortMode.NEWEST -> visible.sortedByDescending { it.createdAt }
        SortMode.OLDEST -> visible.sortedBy { it.createdAt }
    }
    // While a row is dragged (and until Room delivers the saved order) this order is shown
    var dragList by remember { mutableStateOf<List<TodoItem>?>(null) }
    var draggedId by remember { mutableStateOf<Long?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Resets on any change to items, not only the saved reorder, so an update that arrives
    // mid-drag also drops the drag order. The next drag events then stop early because dragList is
    // null.
    LaunchedEffect(items) { dragList = null }
    val shown = dragList ?: sorted
    // The drag callbacks live in a pointerInput keyed on the item id, which recomposition does not
    // restart. These updated states give those callbacks the current lists.
    val currentShown by rememberUpdatedState(shown)
    val currentSorted by rememberUpdatedState(sorted)
    val listState = rememberLazyListState()
    // Scroll ids come from the order actually shown, including a drag order, so the index matches
    // the LazyColumn.
    ScrollToItemEffect(listState, shown.map { it.id }, scrollTo, onScrolled)

    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                TextButton(onClick = { sortMenu = true }) { Text(stringResource(sortLabel(sortMode))) }
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    SortMode.entries.forEach { mode ->
                        DropdownMenuItem(
                            text = { Text(stringResource(sortLabel(mode))) },
                            onClick = {
                                sortMode = mode
                                AppSettings.setSortModeFor(context, category, mode)
                                sortMenu = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            // This checks all items, including recurring appointments that are currently hidden.
            if (items.any { it.isCompleted }) {
                TextButton(onClick = { viewModel.clearCompleted(category) }) {
                    Text(stringResource(R.string.clear_completed))
                }
            }
        }
        // An empty category shows its own hint. If items exist but recurrence hides them all, a
        // separate hint shows. The LazyColumn is composed below either hint.
        if (items.isEmpty()) EmptyText(emptyTextFor(category))
        else if (shown.isEmpty()) EmptyText(R.string.appointment_all_hidden_hint)
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
            // Rows are keyed by id, so each row keeps its remembered state, such as an open menu
            // or the calendar toggle, while the order changes.
            items(shown, key = { it.id }) { item ->
                val dragged = item.id == draggedId
                // Dragging is wired up only in CUSTOM mode, because the sorted modes have no order
                // to save.
                val dragModifier = if (sortMode != SortMode.CUSTOM) Modifier else Modifier.pointerInput(item.id) {
                    // onDragEnd saves the new order only when it differs from the sorted list. It
                    // then leaves dragList in place until new items arrive, so the rows do not
                    // jump back. An unchanged order, or a cancel, just clears the drag state.
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            dragList = currentShown
                            draggedId = item.id
                            dragOffset = 0f
                        },
                        onDrag = drag@{ change, amount ->
                            change.consume()
                            // dragOffset is how far the row is drawn from its slot. It grows with
                            // the finger and shrinks after each swap.
                            dragOffset += amount.y
                            val list = dragList ?: return@drag
                            // from is looked up on every event because earlier swaps in this drag
                            // have already moved the row.
                            val from = list.indexOfFirst { it.id == item.id }
                            // Only one neighbour is considered per event: the next row when the
                            // offset points down, the previous row when it points up.
                            val to = if (dragOffset > 0) from + 1 else from - 1
                            val info = listState.layoutInfo.visibleItemsInfo
                            // Both the dragged row and that neighbour must be laid out. Past
                            // either end of the list, getOrNull gives no id, so no visible row
                            // matches and nothing moves.
                            val cur = info.firstOrNull { it.key == item.id } ?: return@drag
                            val target = info.firstOrNull { it.key == list.getOrNull(to)?.id } ?: return@drag
                            // Swap once the row is dragged past half of its neighbour
                            if (abs(dragOffset) < target.size / 2f) return@drag
                            // Keep the list from scrolling along with a moved first item
                            if (minOf(from, to) == listState.firstVisibleItemIndex) {
                                // Requesting the current index and offset before the swap holds
                                // the viewport in place instead of letting it follow the moved
                                // item's key.
                                listState.requestScrollToItem(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
                            }
                            // Moves the row one place. add(to, removeAt(from)) works in both
                            // directions because to is always next to from.
                            dragList = list.toMutableList().apply { add(to, removeAt(from)) }
                            // Subtracts the distance the row's slot just moved, so the row stays
                            // under the finger. Moving down with cur at offset 100, size 60 and
                            // the target at 160, size 80 gives 160 + 80 - 100 - 60 = 80, the
                            // neighbour's height. Moving up with the target at 40 gives 40 - 100 =
                            // -60, so 60 is added back.
                            dragOffset -= if (to > from) (target.offset + target.size - cur.offset - cur.size).toFloat()
                            else (target.offset - cur.offset).toFloat()
                        },
                        onDragEnd = {
                            val list = dragList
                            draggedId = null
                            dragOffset = 0f
                            if (list != null && list != currentSorted) viewModel.reorderItems(list) else dragList = null
                        },
                        onDragCancel = {
                            draggedId = null
                            dragOffset = 0f
                            dragList = null
                        },
                    )
                }
                // The dragged row is drawn above its neighbours and shifted by dragOffset through
                // graphicsLayer, which moves its pixels without changing the list layout.
                TodoRow(
                    item, viewModel, onEdit, onShare, onDelete,
                    Modifier
                        .zIndex(if (dragged) 1f else 0f)
                        .graphicsLayer { translationY = if (dragged) dragOffset else 0f }
                        .then(dragModifier),
                )
            }
        }
    }
}

/** Checkbox and title (and an optional detail line) as one toggleable control. */
@Composable
private fun CheckTitle(item: TodoItem, viewModel: TodoViewModel, modifier: Modifier, detail: String? = null) {
    // The whole row is one toggleable element. The Checkbox has no handler of its own, so a tap
    // toggles once and accessibility sees a single checkbox.
    Row(
        modifier
            .toggleable(item.isCompleted, role = Role.Checkbox) { viewModel.toggleComplete(item) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = item.isCompleted, onCheckedChange = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(item.title, textDecoration = if (item.isCompleted) TextDecoration.LineThrough else null)
            detail?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Habit time, appointment date or the d-day of a recurring appointment. */
@Composable
private fun itemDetail(item: TodoItem): String? {
    val date = item.appointmentDateMillis
    val recurrence = item.appointmentRecurrence
    val end = item.appointmentEndDateMillis
    // Branches are tried in order. Habits show their daily time, or nothing for interval habits.
    // Any other non-appointment, or an appointment without a date, shows nothing. After that,
    // recurrence wins over an end date, and an end date wins over a single date-time.
    return when {
        item.category == TodoCategory.HABIT -> item.dailyTimeMinutes?.let(::formatMinutes)
        item.category != TodoCategory.APPOINTMENT || date == null -> null
        recurrence != null -> {
            val now = System.currentTimeMillis()
            // From the start of today, so the day itself still counts as today
            val next = AppointmentRecurrence.nextOccurrenceOnOrAfter(date, recurrence, HabitDailyTime.startOfDayMillis(now))
            // Counts the days from now to the next occurrence. Zero shows the today text, and any
            // other count shows the d-day text.
            val days = AppointmentRecurrence.daysUntil(next, now)
            if (days == 0L) stringResource(R.string.appointment_recurring_today)
            else stringResource(R.string.appointment_recurring_dday, days.toInt())
        }
        // A period shows its two dates without times, read in the current zone.
        end != null -> stringResource(R.string.appointment_period_on, formatDate(toLocalDate(date)), formatDate(toLocalDate(end)))
        else -> stringResource(
            R.string.appointment_on,
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .format(Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault())),
        )
    }
}

@Composable
private fun TodoRow(
    item: TodoItem,
    viewModel: TodoViewModel,
    onEdit: (TodoItem) -> Unit,
    onShare: (TodoItem) -> Unit,
    onDelete: (TodoItem) -> Unit,
    modifier: Modifier,
) {
    // Both flags belong to this row. The calendar flag survives reordering because rows are keyed
    // by id.
    var menu by remember { mutableStateOf(false) }
    var calendar by remember { mutableStateOf(false) }
    // A completed item gets a fixed surface colour chosen by the system dark setting, not the
    // theme's default card colour.
    val completedColor = if (isSystemInDarkTheme()) CompletedSurfaceDark else CompletedSurfaceLight
    Card(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        colors = if (item.isCompleted) CardDefaults.cardColors(containerColor = completedColor) else CardDefaults.cardColors(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CheckTitle(item, viewModel, Modifier.weight(1f), itemDetail(item))
            // Only habits get the calendar toggle, which expands HabitCalendar inside this card.
            if (item.category == TodoCategory.HABIT) {
                IconButton(onClick = { calendar = !calendar }, modifier = Modifier.testTag(HABIT_CALENDAR_TAG)) {
                    Icon(Icons.Filled.CalendarMonth, contentDescription = null, tint = habitAccent)
                }
            }
            IconButton(onClick = { viewModel.toggleStar(item) }) {
                Icon(
                    if (item.isStarred) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = stringResource(if (item.isStarred) R.string.cd_unstar else R.string.cd_star),
                    tint = if (item.isStarred) accentFor(item.category) else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The mute button appears only for categories that ring.
            if (item.category in ALARM_CATEGORIES) {
                IconButton(onClick = { viewModel.toggleMute(item) }) {
                    Icon(
                        if (item.isMuted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
                        contentDescription = stringResource(if (item.isMuted) R.string.cd_unmute else R.string.cd_mute),
                    )
                }
            }
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.cd_more_actions))
                }
                // Each action closes the menu first, then hands the item up to MainScreen, which
                // opens the edit, share or delete dialog.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.action_edit)) },
                        leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                        onClick = { menu = false; onEdit(item) },
                    )
                    DropdownMenuItem(text = shareLabel, leadingIcon = shareIcon, onClick = { menu = false; onShare(item) })
                    DropdownMenuItem(text = deleteMenuLabel, leadingIcon = deleteIcon, onClick = { menu = false; onDelete(item) })
                }
            }
        }
        if (calendar) HabitCalendar(item, viewModel)
    }
}

@Composable
private fun HabitCalendar(item: TodoItem, viewModel: TodoViewModel) {
    // Starts at the current month. The arrows step one month, and the title opens the year-month
    // picker.
    var month by remember { mutableStateOf(YearMonth.now()) }
    // Maps an epoch day to true for done and false for skipped. A day missing from the map has no
    // record.
    var states by remember { mutableStateOf(emptyMap<Long, Boolean>()) }
    var picker by remember { mutableStateOf(false) }
    // Reloaded whenever the item row changes; editing today updates the row itself
    LaunchedEffect(item) { states = viewModel.completionStatesFor(item.id) }
    val today = LocalDate.now()
    // DayOfWeek runs from Monday = 1 to Sunday = 7, so % 7 gives the number of blank cells before
    // day 1 in a Sunday-first grid. A month that starts on a Wednesday gets 3 blanks.
    val lead = month.atDay(1).dayOfWeek.value % 7 // Sunday first
    Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { month = month.minusMonths(1) }, content = previousSymbolLabel)
            TextButton(onClick = { picker = true }, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.month_format, month.year, month.monthValue))
            }
            TextButton(onClick = { month = month.plusMonths(1) }, content = nextSymbolLabel)
        }
        Row {
            // The grid puts Sunday in the first column, so these labels must be in that same
            // order.
            stringArrayResource(R.array.calendar_weekdays_short).forEach {
                Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The row count rounds blanks plus days up to whole weeks: 3 blanks and 31 days give (3 +
        // 31 + 6) / 7 = 5 rows.
        for (week in 0 until (lead + month.lengthOfMonth() + 6) / 7) {
            Row {
                for (column in 0 until 7) {
                    // Turns a cell into a day of the month. Cells before day 1 or after the last
                    // day fall outside the range and stay empty. With 3 blanks, week 0 column 3
                    // gives 0 + 3 - 3 + 1 = day 1.
                    val day = week * 7 + column - lead + 1
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp)) {
                        if (day in 1..month.lengthOfMonth()) {
                            val date = month.atDay(day)
                            val epochDay = date.toEpochDay()
                            val state = states[epochDay]
                            // Done days use the habit accent, skipped days use the error container
                            // colour, and days with no record stay clear.
                            val background = when (state) {
                                true -> habitAccent
                                false -> MaterialTheme.colorScheme.errorContainer
                                null -> Color.Transparent
                            }
                            // Days after today cannot be tapped. A tap updates the local map at
                            // once and also saves through setHabitDayState, passing null to remove
                            // the day's record.
                            Box(
                                Modifier.fillMaxSize().clip(CircleShape).background(background)
                                    .clickable(enabled = !date.isAfter(today)) {
                                        // none -> done -> skipped -> none
                                        val next = when (state) {
                                            null -> true
                                            true -> false
                                            false -> null
                                        }
                                        states = if (next == null) states - epochDay else states + (epochDay to next)
                                        viewModel.setHabitDayState(item, epochDay, next)
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text("$day", color = if (state == true) Color.White else Color.Unspecified)
                            }
                        }
                    }
                }
            }
        }
    }
    // Picking a month both sets it and closes the picker.
    if (picker) YearMonthDialog(month, onDismiss = { picker = false }) { month = it; picker = false }
}

@Composable
private fun YearMonthDialog(initial: YearMonth, onDismiss: () -> Unit, onPicked: (YearMonth) -> Unit) {
    // The year starts from the shown month and can be stepped without limit. Nothing is returned
    // until a month button is pressed.
    var year by remember { mutableIntStateOf(initial.year) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = selectYearMonthLabel,
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { year-- }, content = previousSymbolLabel)
                    Text(stringResource(R.string.year_format, year), Modifier.weight(1f), textAlign = TextAlign.Center)
                    TextButton(onClick = { year++ }, content = nextSymbolLabel)
                }
                (1..12).chunked(4).forEach { months ->
                    Row {
                        // Months 1 to 12 are laid out as three rows of four. A tap returns that
                        // year and month at once, which is why the dialog has no confirm action.
                        months.forEach { m ->
                            TextButton(onClick = { onPicked(YearMonth.of(year, m)) }, modifier = Modifier.weight(1f)) {
                                Text("$m")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = cancelLabel) },
    )
}

@Composable
private fun ShoppingList(viewModel: TodoViewModel, scrollTo: Long?, onScrolled: () -> Unit) {
    // Only top-level shopping items are stores, and each StoreCard loads its own children.
    val stores by viewModel.topLevelItemsFor(TodoCategory.SHOPPING).collectAsState()
    var addingTo by remember { mutableStateOf<TodoItem?>(null) }
    val listState = rememberLazyListState()
    // Only store ids are in this list, so navigation can scroll only to a store.
    ScrollToItemEffect(listState, stores.map { it.id }, scrollTo, onScrolled)
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
            // The button depends only on completed stores. A completed child item alone does not
            // show it.
            if (stores.any { it.isCompleted }) {
                TextButton(onClick = { viewModel.clearCompleted(TodoCategory.SHOPPING) }) {
                    Text(stringResource(R.string.clear_completed))
                }
            }
        }
        // The LazyColumn is still composed under the empty text.
        if (stores.isEmpty()) EmptyText(R.string.empty_shopping)
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
            items(stores, key = { it.id }) { store -> StoreCard(store, viewModel) { addingTo = store } }
        }
    }
    // Whatever is typed goes to addShoppingItems along with the store's id. The dialog closes
    // after confirming.
    addingTo?.let { store ->
        TextInputDialog(
            title = { Text(stringResource(R.string.add_item_to_store_title)) },
            label = itemNameHint,
            dismissLabel = cancelLabel,
            onDismiss = { addingTo = null },
        ) { viewModel.addShoppingItems(store.id, it) }
    }
}

@Composable
private fun StoreCard(store: TodoItem, viewModel: TodoViewModel, onAddItems: () -> Unit) {
    // Each card collects its own children flow by store id.
    val children by viewModel.childrenFor(store.id).collectAsState()
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CheckTitle(store, viewModel, Modifier.weight(1f))
            IconButton(onClick = onAddItems) {
                Icon(Icons.Filled.AddShoppingCart, contentDescription = stringResource(R.string.cd_add_item), tint = shoppingAccent)
            }
            // Stores here, and the child items below, are deleted at once, without the
            // confirmation that list rows go through.
            IconButton(onClick = { viewModel.deleteItem(store) }, content = deleteStoreIcon)
        }
        // Children are drawn inside the card rather than as separate lazy items, so a store with
        // many items is one long list entry.
        children.forEach { child ->
            Row(Modifier.padding(start = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                CheckTitle(child, viewModel, Modifier.weight(1f))
                IconButton(onClick = { viewModel.deleteItem(child) }, content = deleteIconSized)
            }
        }
    }
}

@Composable
private fun TextInputDialog(
    title: @Composable () -> Unit,
    label: @Composable () -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The text starts empty each time the dialog enters composition, because callers add and
    // remove the dialog.
    var text by remember { mutableStateOf("") }
    // Confirm passes the text exactly as typed, then closes through onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, label = label, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onConfirm(text); onDismiss() }) { Text(stringResource(R.string.action_add)) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissLabel) },
    )
}

@Composable
internal fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row holds the selection and the role. The RadioButton has no handler, so a tap is
    // handled once.
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Same pattern as ChoiceRow: the whole row toggles and reports the new value.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun TodoDialog(
    category: TodoCategory,
    item: TodoItem?,
    viewModel: TodoViewModel,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    // Appointment dates and times are read and written in the device's current zone.
    val zone = ZoneId.systemDefault()
    // An existing appointment seeds the date and time. A new item starts on today with no time
    // chosen.
    val start = item?.appointmentDateMillis?.let { Instant.ofEpochMilli(it).atZone(zone) }
    var title by remember { mutableStateOf(item?.title ?: "") }
    var dailyTime by remember { mutableStateOf(item?.dailyTimeMinutes) } // null = random times
    var persona by remember { mutableStateOf(item?.persona ?: DEFAULT_PERSONA_ID) }
    var date by remember { mutableStateOf(start?.toLocalDate() ?: LocalDate.now()) }
    // Minutes since midnight, or null when no time was picked, in which case save uses the
    // default.
    var time by remember { mutableStateOf(start?.let { it.hour * 60 + it.minute }) }
    var endDate by remember { mutableStateOf(item?.appointmentEndDateMillis?.let(::toLocalDate)) }
    var recurrence by remember { mutableStateOf(item?.appointmentRecurrence) }
    var mask by remember { mutableIntStateOf(item?.appointmentReminderMask ?: TodoItem.DEFAULT_APPOINTMENT_REMINDER_MASK) }
    var picker by remember { mutableStateOf<Picker?>(null) }

    // Only the fields that belong to the category are saved, and the rest are sent as null. Form
    // defaults, such as today's date, therefore never reach other categories.
    fun save() {
        val isAppointment = category == TodoCategory.APPOINTMENT
        // A time of 14:30 is 870 minutes, which are added to the start of the chosen day.
        val minutes = (time ?: DEFAULT_APPOINTMENT_MINUTES).toLong()
        // The end date gets the same time of day as the start.
        fun millisOf(day: LocalDate) = day.atStartOfDay(zone).plusMinutes(minutes).toInstant().toEpochMilli()
        val dateMillis = if (isAppointment) millisOf(date) else null
        val endMillis = if (isAppointment) endDate?.let(::millisOf) else null
        val daily = if (category == TodoCategory.HABIT) dailyTime else null
        // Habit and backlog nags are spoken in the chosen voice
        val voice = if (category == TodoCategory.HABIT || category == TodoCategory.BACKLOG) persona else null
        val repeat = if (isAppointment) recurrence else null
        // A new item is added in MainScreen's scope with no interval. An edit keeps the item's
        // intervalMinutes and goes straight to updateItem.
        if (item == null) {
            scope.launch { viewModel.addItem(title, category, null, dateMillis, endMillis, daily, voice, mask, repeat) }
        } else {
            viewModel.updateItem(item, title, item.intervalMinutes, dateMillis, endMillis, daily, voice, mask, repeat)
        }
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (item == null) R.string.dialog_title_add else R.string.dialog_title_edit)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = todoContentHint, modifier = Modifier.fillMaxWidth())
                if (category == TodoCategory.HABIT) {
                    // Choosing daily time starts at 9:00 only when no time is set. Choosing
                    // interval clears the time, so switching back starts at 9:00 again.
                    ChoiceRow(stringResource(R.string.habit_mode_daily_time), dailyTime != null) {
                        if (dailyTime == null) dailyTime = DEFAULT_APPOINTMENT_MINUTES
                    }
                    ChoiceRow(stringResource(R.string.habit_mode_interval), dailyTime == null) { dailyTime = null }
                    dailyTime?.let {
                        TextButton(onClick = { picker = Picker.HABIT_TIME }) {
                            Text("${stringResource(R.string.select_time)}: ${formatMinutes(it)}")
                        }
                    }
                }
                if (category == TodoCategory.HABIT || category == TodoCategory.BACKLOG) {
                    PersonaPicker(persona, viewModel) { persona = it }
                }
                if (category == TodoCategory.APPOINTMENT) {
                    TextButton(onClick = { picker = Picker.DATE }) {
                        Text("${stringResource(R.string.select_date)}: ${formatDate(date)}")
                    }
                    TextButton(onClick = { picker = Picker.TIME }) {
                        Text(time?.let { "${stringResource(R.string.select_time)}: ${formatMinutes(it)}" }
                            ?: stringResource(R.string.appointment_time_default_hint))
                    }
                    // Turning the period on sets the end date to the start date. Turning it off
                    // drops the end date.
                    CheckRow(stringResource(R.string.appointment_period_toggle), endDate != null) {
                        endDate = if (it) date else null
                    }
                    endDate?.let {
                        TextButton(onClick = { picker = Picker.END_DATE }) {
                            Text("${stringResource(R.string.select_end_date)}: ${formatDate(it)}")
                        }
                    }
                    Text(stringResource(R.string.appointment_recurrence_label), style = MaterialTheme.typography.labelLarge)
                    // null means no recurrence. An option shows as selected when its value equals
                    // the current one.
                    listOf(
                        null to R.string.appointment_recurrence_none,
                        AppointmentRecurrence.MONTHLY to R.string.appointment_recurrence_monthly,
                        AppointmentRecurrence.YEARLY to R.string.appointment_recurrence_yearly,
                    ).forEach { (value, label) -> ChoiceRow(stringResource(label), recurrence == value) { recurrence = value } }
                    // The reminder stages apply to periods and recurring plans
                    if (endDate != null || recurrence != null) {
                        Text(stringResource(R.string.appointment_reminder_label), style = MaterialTheme.typography.labelLarge)
                        // Each checkbox flips one bit: checking ORs the bit in, and unchecking
                        // ANDs with its inverse, leaving the other stages unchanged. The mask is
                        // saved even while this section is hidden.
                        REMINDERS.forEach { (bit, label) ->
                            CheckRow(stringResource(label), mask and bit != 0) { mask = if (it) mask or bit else mask and bit.inv() }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = ::save) { Text(stringResource(R.string.action_save)) } },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelLabel) },
    )

    // Each picker closes itself through onDismiss after confirming. Unset times open at 9:00, and
    // an unset end date opens at the start date.
    when (picker) {
        Picker.HABIT_TIME -> TimeDialog(dailyTime ?: DEFAULT_APPOINTMENT_MINUTES, cancelLabel, { picker = null }) { dailyTime = it }
        Picker.TIME -> TimeDialog(time ?: DEFAULT_APPOINTMENT_MINUTES, cancelLabel, { picker = null }) { time = it }
        Picker.DATE -> DateDialog(date, { picker = null }) { date = it }
        Picker.END_DATE -> DateDialog(endDate ?: date, { picker = null }) { endDate = it }
        null -> {}
    }
}

@Composable
private fun personaLabel(id: String): String {
    val context = LocalContext.current
    // Each persona's label is the string named persona_<id>
    val res = context.resources.getIdentifier("persona_$id", "string", context.packageName)
    // getIdentifier returns 0 when no such string exists. The label then falls back to the one in
    // PERSONAS, and then to the raw id.
    return if (res != 0) stringResource(res) else PERSONAS.find { it.id == id }?.label ?: id
}

@Composable
private fun PersonaPicker(persona: String, viewModel: TodoViewModel, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // Read once when the picker enters composition. A successful unlock sets it locally, so other
    // locked personas can be picked straight away.
    var hasAccess by remember { mutableStateOf(AppSettings.hasPersonaAccess(context)) }
    var menu by remember { mutableStateOf(false) }
    var locked by remember { mutableStateOf<Persona?>(null) }
    Text(
        stringResource(R.string.voice_persona_label),
        Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.labelLarge,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            OutlinedButton(onClick = { menu = true }) { Text(personaLabel(persona)) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Personas that are not free are locked unless the user has access. Choosing a
                // locked one opens the unlock dialog instead of changing the selection.
                PERSONAS.forEach { p ->
                    val isLocked = !p.isFree && !hasAccess
                    DropdownMenuItem(
                        text = { Text(personaLabel(p.id)) },
                        trailingIcon = if (isLocked) personaLockedBadge else null,
                        onClick = {
                            menu = false
                            if (isLocked) locked = p else onChange(p.id)
                        },
                    )
                }
            }
        }
        // Uses the current selection, so a newly chosen voice can be heard before saving.
        TextButton(onClick = { viewModel.testVoice(persona) }) { Text(stringResource(R.string.action_listen)) }
    }
    // Unlocking, by purchase or by rewarded ad, selects the persona that was tapped and closes the
    // dialog.
    locked?.let { p ->
        PersonaLockedDialog(onDismiss = { locked = null }) {
            hasAccess = true
            onChange(p.id)
            locked = null
        }
    }
}

@Composable
private fun PersonaLockedDialog(onDismiss: () -> Unit, onUnlocked: () -> Unit) {
    val context = LocalContext.current
    // Billing and ads are given an Activity. When the context chain has none, both buttons do
    // nothing.
    val activity = context.findActivity()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = personaLockedDialogTitle,
        text = { Text(stringResource(R.string.persona_locked_dialog_body)) },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                TextButton(
                    onClick = {
                        activity?.let {
                            // onUnlocked runs through onPurchased. If billing is unavailable, a
                            // short toast is shown and the dialog stays open.
                            StoreBilling.launchPurchase(it, onPurchased = onUnlocked, onUnavailable = {
                                Toast.makeText(context, R.string.persona_subscribe_not_ready, Toast.LENGTH_SHORT).show()
                            })
                        }
                    },
                    content = subscribeButtonLabel,
                )
                TextButton(onClick = { activity?.let { RewardedAdManager.show(it, onUnlocked) } }) {
                    Text(stringResource(R.string.persona_locked_dialog_watch_ad))
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = personaLockedDialogCancel) },
    )
}

@Composable
internal fun TimeDialog(
    minutes: Int,
    dismissLabel: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onPicked: (Int) -> Unit,
) {
    // Splits minutes into the picker's hour and minute, and joins them back on confirm, so 570
    // opens as 9:30 and 9:30 returns 570. The picker always uses the 24-hour clock.
    val state = rememberTimePickerState(minutes / 60, minutes % 60, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { TimePicker(state) },
        confirmButton = {
            TextButton(onClick = { onPicked(state.hour * 60 + state.minute); onDismiss() }) {
                Text(stringResource(R.string.action_confirm))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissLabel) },
    )
}

@Composable
private fun DateDialog(initial: LocalDate, onDismiss: () -> Unit, onPicked: (LocalDate) -> Unit) {
    // The date picker works in UTC midnights
    val state = rememberDatePickerState(initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
    // Reading the selection back in UTC gives the same calendar day that was tapped. With no
    // selection, confirming just closes the dialog.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onPicked(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                onDismiss()
            }) { Text(stringResource(R.string.action_confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelLabel) },
    ) { DatePicker(state) }
}
