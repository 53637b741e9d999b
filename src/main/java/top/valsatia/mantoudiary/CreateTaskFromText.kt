/*
 * Builds a task from the typed text, stores it with its reminders, then requests a sync and closes
 * the dialog.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import top.valsatia.mantoudiary.data.Nlp
import top.valsatia.mantoudiary.data.Repo

suspend fun createTaskFromText(app: MantouApp, onClose: () -> Unit, parsedState: MutableState<Nlp.Parsed?>, textState: MutableState<String>) {
    // Fall back to parsing the raw text when no parsed preview exists yet
    val p = parsedState.value ?: Nlp.parse(textState.value)
    val t = app.repo.createTask(Repo.TaskFields(title = p.title, priority = p.priority, dueKind = p.dueKind, dueDateLocal = p.dueDateLocal, dueAtUtc = p.dueAtUtc, tags = p.tags))
    // Reminders need the new task's id, so they are added only after createTask returns; an empty
    // offset list adds none.
    for (offset in p.reminderOffsets) app.repo.addReminder(t.id, offset)
    app.requestSync(); onClose()
}
