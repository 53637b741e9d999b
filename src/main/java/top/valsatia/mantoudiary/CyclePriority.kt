package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import top.valsatia.mantoudiary.data.TaskEntity

suspend fun cyclePriority(app: MantouApp, onClose: () -> Unit, t: MutableState<TaskEntity>) {
    // Saves locally before asking for a sync, so the sync sees the new priority.
    app.repo.patchTask(t.value.id, mapOf("priority" to nextPriority(t.value.priority)))
    app.requestSync()
    onClose()
}

/** p1 -> p2 -> p3 -> p4 -> p1; an unknown value starts again at p1. */
fun nextPriority(p: String): String = when (p) { "p1" -> "p2"; "p2" -> "p3"; "p3" -> "p4"; else -> "p1" }
