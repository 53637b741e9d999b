/*
 * Starts the app by showing a login screen or a five-tab task scaffold, depending on whether an
 * access token exists. The scaffold collects tasks, lists and the pending-mutation count from the
 * repository as Compose state. It filters and sorts tasks for the active tab and opens bottom
 * sheets for viewing and creating tasks. Completion toggles are written back through
 * repo.patchTask, and a sync is requested once when the scaffold enters composition. Two helpers
 * format timed due dates: one in the device zone for matching against today, one in UTC+8 for
 * display.
 */
package top.valsatia.mantoudiary

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

import top.valsatia.mantoudiary.data.Api
import top.valsatia.mantoudiary.data.ListEntity
import top.valsatia.mantoudiary.data.TaskEntity
import top.valsatia.mantoudiary.data.decodeTags
import top.valsatia.mantoudiary.reminder.ReminderScheduler
import top.valsatia.mantoudiary.ui.MantouTheme
import top.valsatia.mantoudiary.ui.priorityColor

/** The app's start: the login screen without a token, else the main scaffold. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MantouApp
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request; on newer ones it is asked again on every create while it is still
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ReminderScheduler.hasNotificationPermission(this)) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // new_task comes from the widget's quick add, task_id from a reminder notification.
        val newTask = intent.getBooleanExtra("new_task", false)
        // Null unless the activity was opened from a reminder; MainScaffold looks the id up and
        // opens that task's detail sheet.
        val taskId = intent.getStringExtra("task_id")
        setContent {
            MantouTheme {
                // The token is read only on first composition; after that only the logout and
                // login callbacks flip this flag, so a token change elsewhere does not switch
                // screens.
                var loggedIn by remember { mutableStateOf(Api.accessToken != null) }
                // Logout clears both stored tokens first and then flips the flag, which swaps
                // MainScaffold out for LoginScreen.
                if (loggedIn) MainScaffold(app, { Api.saveTokens(this, null, null); loggedIn = false }, newTask, taskId)
                else LoginScreen { loggedIn = true }
            }
        }
    }
}

/**
 * Owns tab, sheet and sync state for the logged-in app and passes filtered task lists and
 * callbacks down to the page composables.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScaffold(app: MantouApp, onLogout: () -> Unit, newTask: Boolean = false, openTaskId: String? = null) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var tab by remember { mutableStateOf(0) }
    // Each flow starts from an empty list or zero, so the first frame shows no tasks until the
    // repository emits.
    val tasks by app.repo.observeTasks().collectAsState(emptyList())
    val lists by app.repo.observeLists().collectAsState(emptyList())
    val pending by app.repo.observeMutationCount().collectAsState(0)
    var editing by remember { mutableStateOf<TaskEntity?>(null) }
    // Seeded from the widget flag, so a quick add opens the create sheet at once; because of
    // remember it is read only on the first composition.
    var creating by remember { mutableStateOf(newTask) }
    // Runs again only when openTaskId changes; the task is loaded from the database by id and set
    // as editing, which opens the detail sheet.
    LaunchedEffect(openTaskId) { if (openTaskId != null) editing = app.db.tasks().byId(openTaskId) }
    // Passed to TaskEditSheet and reset to null when the create sheet closes.
    var aiFor by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so a sync is requested once each time the scaffold enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { app.requestSync() }

    // Local date in ISO form (e.g. "2024-03-05") from the device zone. It is compared both with
    // dueDateLocal and with the device-zone date of dueAtUtc.
    val today = LocalDate.now().toString()
    // After filtering, pinned tasks come first, then timed tasks before untimed ones (false sorts
    // before true), then by dueAtUtc string, then by priority string, so "p1" precedes "p2".
    // Date-only tasks have a null dueAtUtc, so they sort after timed ones.
    val list = when (tab) {
        // Today: open tasks due today, plus undated ones outside the inbox
        0 -> tasks.filter { it.status != "completed" && (it.dueDateLocal == today || it.dueAtUtc?.let(::dueLocalDate) == today || (it.dueKind == "none" && it.status != "inbox")) }
        1 -> tasks.filter { it.status != "completed" && it.status != "cancelled" }
        else -> tasks
    }.sortedWith(compareByDescending<TaskEntity> { it.isPinned }.thenBy { it.dueAtUtc == null }.thenBy { it.dueAtUtc ?: "" }.thenBy { it.priority })

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // The index of each pair is the tab number, and it must match the when branches
                // below: 0 Today, 1 All Tasks, 2 Stats, 3 Search, anything else Me.
                listOf("Today" to "◒", "All Tasks" to "☰", "Stats" to "▰", "Search" to "⌕", "Me" to "◉").forEachIndexed { i, item -> NavigationBarItem(selected = tab == i, onClick = { tab = i }, label = { Text(item.first) }, icon = { Text(item.second) }) }
            }
        },
        floatingActionButton = { if (tab != 3) FloatingActionButton(onClick = { creating = true }, containerColor = MaterialTheme.colorScheme.primary) { Text("+") } },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                0 -> TodayPage(today, list, pending, { editing = it }, { t ->
                    scope.launch {
                        app.repo.patchTask(t.id, mapOf("status" to if (t.status == "completed") (t.statusBeforeCompletion ?: "todo") else "completed"))
                        snackbar.showSnackbar(if (t.status == "completed") "Task reopened" else "Task completed")
                    }
                })
                // Same toggle rule as Today, but no snackbar is shown.
                1 -> TaskListPage(lists, list, { editing = it }, { t -> scope.launch { app.repo.patchTask(t.id, mapOf("status" to if (t.status == "completed") (t.statusBeforeCompletion ?: "todo") else "completed")) } })
                2 -> StatsPage(app)
                // Search works on the full unfiltered task list, not on the tab-filtered list.
                3 -> SearchPage(tasks, { editing = it })
                else -> MinePage(app, onLogout)
            }
        }
    }
    // The detail sheet stays up while editing is non-null; dismissing it clears editing.
    editing?.let { e -> ModalBottomSheet(onDismissRequest = { editing = null }) { TaskDetailSheet(app, e, { editing = null }) } }
    // A null task tells TaskEditSheet to create a new one; closing the sheet clears both creating
    // and aiFor.
    if (creating) ModalBottomSheet(onDismissRequest = { creating = false }) { TaskEditSheet(app, null, aiFor) { creating = false; aiFor = null } }
}

/**
 * Renders the Today header, the task rows or an empty message, and trailing space in one lazy
 * list.
 */
@Composable
fun TodayPage(today: String, tasks: List<TaskEntity>, pending: Int, onTaskClick: (TaskEntity) -> Unit, onToggle: (TaskEntity) -> Unit) {
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 18.dp)) {
        item {
            Column(Modifier.padding(vertical = 16.dp)) {
                Text("Today", fontSize = 32.sp, fontWeight = FontWeight.Bold)
                // The pending-sync part of the header appears only when unsynced mutations exist,
                // for example "3 tasks · 2 pending sync".
                Text(if (pending > 0) "${tasks.size} tasks · $pending pending sync" else "${tasks.size} tasks", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Rows are keyed by task id, so each row keeps its identity when the sort order changes.
        if (tasks.isEmpty()) item { Text("No tasks for today", Modifier.padding(vertical = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) } else items(tasks, key = { it.id }) { t -> TaskRow(t, onTaskClick, onToggle) }
        // Leaves 96dp after the last row, the area where the floating button sits.
        item { Spacer(Modifier.height(96.dp)) }
    }
}

/**
 * Shows the already filtered and sorted tasks under a title, using the same row and click wiring
 * as Today.
 */
@Composable
fun TaskListPage(lists: List<ListEntity>, tasks: List<TaskEntity>, onTaskClick: (TaskEntity) -> Unit, onToggle: (TaskEntity) -> Unit) {
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 18.dp)) {
        item { Text("All Tasks", fontSize = 32.sp, fontWeight = FontWeight.Bold) }
        items(tasks, key = { it.id }) { t -> TaskRow(t, onTaskClick, onToggle) }
        item { Spacer(Modifier.height(96.dp)) }
    }
}

/**
 * Filters tasks locally as the query changes; nothing is sent to the server.
 */
@Composable
fun SearchPage(tasks: List<TaskEntity>, onTaskClick: (TaskEntity) -> Unit) {
    var q by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), placeholder = { Text("Title, description, completion note, tags") }, leadingIcon = { Text("⌕") }, singleLine = true)
        Spacer(Modifier.height(8.dp))
        // Matching ignores case; a blank query, including one made only of spaces, keeps every
        // task, and a null description or note counts as empty text.
        val items = tasks.filter { q.isBlank() || it.title.contains(q, true) || (it.description ?: "").contains(q, true) || (it.completionNote ?: "").contains(q, true) || decodeTags(it.tags).any { t -> t.contains(q, true) } }
        // The toggle callback does nothing here, so tapping a row's circle in search results has
        // no effect; tapping the card still opens it.
        LazyColumn { items(items, key = { it.id }) { t -> TaskRow(t, onTaskClick, {}) }; item { Spacer(Modifier.height(96.dp)) } }
    }
}

/** A timed due's date in the device zone, as Today and the widget compare it with today's. */
fun dueLocalDate(dueAtUtc: String): String = OffsetDateTime.parse(dueAtUtc).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString()

/** A timed due as the task rows show it, in UTC+8. */
fun dueAtText(dueAtUtc: String): String = OffsetDateTime.parse(dueAtUtc).withOffsetSameInstant(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ofPattern("M/d HH:mm"))

/**
 * Only the circle toggles completion; a click anywhere else on the card calls onClick to open the
 * task.
 */
@Composable fun TaskRow(t: TaskEntity, onClick: (TaskEntity) -> Unit, onToggle: (TaskEntity) -> Unit) = Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onClick(t) }, shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        val done = t.status == "completed"
        // A completed task shows a filled circle in the secondary color with "OK"; an open task
        // shows an outlined ring.
        Box(Modifier.size(22.dp).background(if (done) MaterialTheme.colorScheme.secondary else Color.Transparent, CircleShape).clickable { onToggle(t) }, contentAlignment = Alignment.Center) {
            if (!done) {
                Box(Modifier.size(19.dp).background(Color.Transparent, CircleShape).padding(1.dp))
                // The stroke width is 4 pixels, not dp, so the ring looks thinner on denser
                // screens.
                Canvas(Modifier.size(19.dp)) { drawCircle(color = Color(0xFFD7CCC8), style = Stroke(width = 4f)) }
            }
            else Text("OK", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        // Date-only tasks show dueDateLocal as stored, timed tasks go through dueAtText, and
        // dueless tasks show no second line.
        Spacer(Modifier.size(10.dp))
        // Timed due dates are shown in UTC+8
        Column(Modifier.weight(1f)) { Text(t.title, textDecoration = if (done) TextDecoration.LineThrough else null, maxLines = 1, overflow = TextOverflow.Ellipsis); if (t.dueKind != "none") Text(if (t.dueKind == "date") t.dueDateLocal ?: "" else t.dueAtUtc?.let(::dueAtText) ?: "", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Only p1, p2 and p4 get a badge, so any other value, including "p3", shows none. The text
        // is uppercased ("p2" becomes "P2") on a 14% alpha tint of its priority color, with
        // corners rounded into a pill.
        if (t.priority in listOf("p1", "p2", "p4")) Text(t.priority.uppercase(), Modifier.background(priorityColor(t.priority).copy(alpha = .14f), RoundedCornerShape(99)).padding(horizontal = 7.dp, vertical = 2.dp), color = priorityColor(t.priority), fontSize = 11.sp)
    }
}
