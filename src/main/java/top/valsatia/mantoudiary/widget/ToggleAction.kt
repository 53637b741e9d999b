/*
 * Marks the tapped widget task complete, asks the app to sync, then redraws the widget.
 */
package top.valsatia.mantoudiary.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import top.valsatia.mantoudiary.MantouApp

/** 小组件内点击任务前的圆圈 → 标记完成，请求同步，并立即刷新小组件。 */
class ToggleAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // With no task id in the parameters, the tap does nothing.
        val id = parameters[taskId] ?: return
        val app = context.applicationContext as MantouApp
        // Completion is written before the refresh, so the re-read reflects the new status.
        app.repo.complete(id, note = null)
        app.requestSync()
        TodayWidget.refresh(context)
    }

    companion object {
        /**
         * Must be the same key used when building the click action's parameters.
         */
        val taskId = ActionParameters.Key<String>("task_id")
    }
}
