/*
 * Soft-deletes the current task by id, then requests a sync before invoking the close callback.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import top.valsatia.mantoudiary.data.TaskEntity

suspend fun softDeleteTask(app: MantouApp, onClose: () -> Unit, taskState: MutableState<TaskEntity>) {
    app.repo.softDelete(taskState.value.id)
    app.requestSync(); onClose()
}
