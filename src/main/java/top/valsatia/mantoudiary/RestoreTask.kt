/*
 * Restores the current task by id, then requests a sync before invoking the close callback.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import top.valsatia.mantoudiary.data.TaskEntity

suspend fun restoreTask(app: MantouApp, onClose: () -> Unit, taskState: MutableState<TaskEntity>) {
    app.repo.restore(taskState.value.id)
    app.requestSync(); onClose()
}
