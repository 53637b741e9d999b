/*
 * Patches the task description from desc and requests a sync; blank or whitespace-only text is
 * sent as null.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import top.valsatia.mantoudiary.data.TaskEntity

suspend fun saveTaskDescription(app: MantouApp, t: MutableState<TaskEntity>, desc: MutableState<String>) {
    app.repo.patchTask(t.value.id, mapOf("description" to desc.value.ifBlank { null }))
    app.requestSync()
}
