/*
 * Compose screens for signing in, creating and inspecting tasks, and the stats and Me pages. Each
 * screen keeps its state in remembered mutableStateOf holders and passes those holders to
 * top-level suspend helpers such as submitLogin, createTaskFromText or completeTask, launched from
 * rememberCoroutineScope. The helpers write their results back into the holders, and recomposition
 * shows them. Calls that reach Api run on Dispatchers.IO, while the detail-sheet actions run on
 * the composition's own scope. Stats and usage replies are drawn by the generic Figures renderer,
 * not by fixed fields.
 */
package top.valsatia.mantoudiary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.valsatia.mantoudiary.data.Api
import top.valsatia.mantoudiary.data.Nlp
import top.valsatia.mantoudiary.data.TaskEntity
import top.valsatia.mantoudiary.data.decodeTags

@Composable
fun LoginScreen(onOk: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds "login" or "register". The derived login flag below only switches the labels and the
    // mode the helper receives, so the typed username and password survive a switch.
    val mode = remember { mutableStateOf("login") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val login = mode.value == "login"
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text(stringResource(R.string.app_name), fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        // busy is set before the launch so the button is disabled on the next frame, ahead of the
        // IO coroutine. err is cleared so an old message does not sit under a new attempt.
        Button({ busy.value = true; err.value = ""; scope.launch(Dispatchers.IO) { submitLogin(ctx, onOk, mode, username, password, err, busy) } }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(if (busy.value) "…" else if (login) "Log in" else "Register") }
        TextButton({ mode.value = if (login) "register" else "login" }) { Text(if (login) "No account? Register" else "Have an account? Log in") }
    }
}

@Composable
fun TaskEditSheet(app: MantouApp, task: TaskEntity?, aiFor: String?, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The starting text prefers aiFor, then the task title, else empty. remember has no key, so
    // this is read on first composition only: a different task or aiFor passed later leaves the
    // field unchanged.
    val text = remember { mutableStateOf(aiFor ?: task?.title ?: "") }
    val parsed = remember { mutableStateOf<Nlp.Parsed?>(null) }
    val aiResult = remember { mutableStateOf("") }
    val aiBusy = remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp)) {
        Text("New task", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Every edit reparses the whole text. Blank text sets parsed to null, so the preview line
        // disappears instead of showing an empty parse.
        OutlinedTextField(text.value, { text.value = it; parsed.value = if (it.isBlank()) null else Nlp.parse(it) }, Modifier.fillMaxWidth(), label = { Text("What to do") }, placeholder = { Text("明天下午3点 买馒头 #家 !") })
        // Preview order is title, due (the UTC instant via dueAtText, else the local date),
        // upper-cased priority, #tags, then reminders. Offsets are negative seconds, so -900 gives
        // -(-900)/60 = 15 and reads "remind 15 min before"; integer division drops leftover
        // seconds.
        parsed.value?.let { p ->
            val parts = listOfNotNull(p.title, p.dueAtUtc?.let(::dueAtText) ?: p.dueDateLocal, p.priority?.uppercase()) + p.tags.map { "#$it" } + p.reminderOffsets.map { "remind ${-it / 60} min before" }
            Text(parts.joinToString(" · "), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (aiResult.value.isNotEmpty()) Text(aiResult.value, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save hands both the last parse and the raw text to createTaskFromText, and is
            // enabled only for non-blank text.
            Button({ scope.launch { createTaskFromText(app, onClose, parsed, text) } }, enabled = text.value.isNotBlank()) { Text("Save") }
            // aiBusy is raised before the IO launch, so a second tap is refused while parseAiTasks
            // works.
            OutlinedButton({ aiBusy.value = true; scope.launch(Dispatchers.IO) { parseAiTasks(app, onClose, text, aiResult, aiBusy) } }, enabled = text.value.isNotBlank() && !aiBusy.value) { Text(if (aiBusy.value) "AI …" else "AI add") }
        }
    }
}

@Composable
fun TaskDetailSheet(app: MantouApp, task: TaskEntity, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on task.id, so a new id resets both holders, but the same id passed with changed
    // fields keeps the earlier copy. t goes to the action helpers as a holder so they can swap in
    // the changed task.
    val t = remember(task.id) { mutableStateOf(task) }
    val desc = remember(task.id) { mutableStateOf(task.description ?: "") }
    val x = t.value
    Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp)) {
        Text(x.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // listOfNotNull drops a missing status or due part. Tags are kept encoded and are decoded
        // here before being prefixed with #.
        val info = listOfNotNull(x.status, x.dueAtUtc?.let(::dueAtText) ?: x.dueDateLocal, x.priority.uppercase()) + decodeTags(x.tags).map { "#$it" }
        Text(info.joinToString(" · "), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(desc.value, { desc.value = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
        Row {
            TextButton({ scope.launch { saveTaskDescription(app, t, desc) } }) { Text("Save") }
            // A soft-deleted task offers only Restore. Otherwise the status picks Complete or
            // Reopen, shown next to Priority and Delete.
            if (x.deletedAt != null) TextButton({ scope.launch { restoreTask(app, onClose, t) } }) { Text("Restore") }
            else {
                if (x.status == "completed") TextButton({ scope.launch { reopenTask(app, onClose, t) } }) { Text("Reopen") }
                else TextButton({ scope.launch { completeTask(app, onClose, t) } }) { Text("Complete") }
                TextButton({ scope.launch { cyclePriority(app, onClose, t) } }) { Text("Priority") }
                TextButton({ scope.launch { softDeleteTask(app, onClose, t) } }) { Text("Delete") }
            }
        }
    }
}

/** Label and value rows of a JSON object; an array shows one row per entry. */
@Composable
private fun Figures(j: JSONObject) = j.keys().forEach { k ->
    val v = j.get(k)
    // An array becomes one line per entry, and an object entry joins its pairs, so date, created 2
    // and completed 1 read "date … · created 2 · completed 1". Any other value gets a row with the
    // key on the left and the value in bold.
    if (v is JSONArray) (0 until v.length()).map { v.get(it) }.forEach { o ->
        Text(if (o is JSONObject) o.keys().asSequence().joinToString(" · ") { "$it ${o.get(it)}" } else o.toString(), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    else Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) { Text(k, Modifier.weight(1f)); Text(v.toString(), fontWeight = FontWeight.Bold) }
}

@Composable
fun StatsPage(app: MantouApp) {
    val stats = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf("") }
    // LaunchedEffect(Unit) starts once when the page enters composition. loadStats runs on IO and
    // fills either stats or err.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadStats(stats, err) } }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Text("Stats", Modifier.padding(vertical = 16.dp), fontSize = 32.sp, fontWeight = FontWeight.Bold)
        if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error)
        stats.value?.let { Figures(it) }
    }
}

@Composable
fun MinePage(app: MantouApp, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    val usage = remember { mutableStateOf<JSONObject?>(null) }
    val creds = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val trash = remember { mutableStateOf<List<TaskEntity>>(emptyList()) }
    val newCred = remember { mutableStateOf<Pair<String, String>?>(null) }
    val mcpInfo = remember { mutableStateOf("") }
    // Trash is read from the local database outside the try, so a network failure does not stop it
    // from updating. Inside the try, a failing usage call skips the credentials fetch and keeps
    // the last list. The exception text, or empty if there is none, goes to mcpInfo.
    suspend fun reload() = withContext(Dispatchers.IO) {
        trash.value = app.db.tasks().trash()
        try {
            usage.value = Api.usage()
            val arr = Api.mcpCredentials().getJSONArray("credentials")
            creds.value = (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) { mcpInfo.value = e.message ?: "" }
    }
    LaunchedEffect(Unit) { reload() }
    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 18.dp)) {
        item { Text("Me", Modifier.padding(vertical = 16.dp), fontSize = 32.sp, fontWeight = FontWeight.Bold) }
        usage.value?.let { item { Figures(it) } }
        item { Text("Agent credentials", Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold) }
        // Rows are keyed by the server's id, and getString throws for an entry without one.
        items(creds.value, key = { it.getString("id") }) { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.optString("name"), Modifier.weight(1f))
                // Revoke and reload share one IO coroutine, so the list is refetched only after
                // the revoke call returns. mcpInfo receives any message the revoke reports.
                TextButton({ scope.launch(Dispatchers.IO) { revokeAgentCredential(c.getString("id"), mcpInfo); reload() } }) { Text("Revoke") }
            }
        }
        item {
            newCred.value?.let { (id, token) -> Text("id: $id\ntoken: $token", fontSize = 12.sp) }
            if (mcpInfo.value.isNotEmpty()) Text(mcpInfo.value, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
            Row {
                // Create runs before reload on IO, so the new credential then appears in the list.
                TextButton({ scope.launch(Dispatchers.IO) { createAgentCredential(newCred, mcpInfo); reload() } }) { Text("Create") }
                TextButton({ scope.launch { exportToFile(app) } }) { Text("Export") }
                TextButton(onLogout) { Text("Log out") }
            }
        }
        item { Text("Trash", Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold) }
        items(trash.value, key = { it.id }) { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t.title, Modifier.weight(1f))
                // restoreTask takes a holder, so the trash entry is wrapped in a fresh one. Its
                // close callback starts reload, which rereads the trash and drops the restored
                // row.
                TextButton({ scope.launch { restoreTask(app, { scope.launch { reload() } }, mutableStateOf(t)) } }) { Text("Restore") }
            }
        }
    }
}
