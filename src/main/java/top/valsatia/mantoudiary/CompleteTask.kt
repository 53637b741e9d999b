/*
 * Completes the current task by id, then requests a sync before invoking the close callback.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import top.valsatia.mantoudiary.data.TaskEntity

suspend fun completeTask(app: MantouApp, onClose: () -> Unit, taskState: MutableState<TaskEntity>) {
    app.repo.complete(taskState.value.id, null)
    app.requestSync(); onClose()
}
