/*
 * Broadcast receiver that binds TodayWidget to the system widget host. It triggers an extra
 * database-driven refresh on each update and on request.
 */
package top.valsatia.mantoudiary.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TodayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = TodayWidget()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // The refresh runs on IO after onUpdate returns, so the database read never blocks the
        // broadcast thread.
        CoroutineScope(Dispatchers.IO).launch { TodayWidget.refresh(context) }
    }

    companion object {
        /** 在后台刷新所有小组件。 */
        fun refreshAll(context: Context) {
            // Fire-and-forget, so callers on the main thread can request a redraw without
            // suspending.
            CoroutineScope(Dispatchers.IO).launch { TodayWidget.refresh(context) }
        }
    }
}
