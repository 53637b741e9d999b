/*
 * Widget click callback that opens MainActivity with a boolean extra asking it to show the
 * new-task panel.
 */
package top.valsatia.mantoudiary.widget

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import top.valsatia.mantoudiary.MainActivity

/** 点「添加任务」：打开 app 并请求显示「新增任务」面板。 */
class QuickAddAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("new_task", true)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
