/*
 * Reopens the task through the repo, asks the app to sync, then calls onClose.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import top.valsatia.mantoudiary.data.TaskEntity

suspend fun reopenTask(app: MantouApp, onClose: () -> Unit, t: MutableState<TaskEntity>) {
    app.repo.reopen(t.value.id)
    app.requestSync()
    onClose()
}
