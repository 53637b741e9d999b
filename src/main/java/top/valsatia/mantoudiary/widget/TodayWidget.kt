/*
 * Renders the home-screen widget of today's open tasks. provideGlance reads every task, drops
 * deleted, completed and cancelled ones, then keeps those due today. The list is drawn under the
 * brand header and a header row. When nothing is due today, the list shows every open task
 * instead. refresh redraws all placed instances and is the shared entry point for the receiver and
 * the toggle action.
 */
package top.valsatia.mantoudiary.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.state.PreferencesGlanceStateDefinition
import java.time.LocalDate
import top.valsatia.mantoudiary.data.MantouDb
import top.valsatia.mantoudiary.dueLocalDate
import top.valsatia.mantoudiary.data.TaskEntity
import top.valsatia.mantoudiary.ui.PeachDeep

// 小组件用的珊瑚橙主色（与 PeachDeep 同值）。
val PeachDeepC = PeachDeep

/**
 * 桌面小组件：今日任务。
 * 用 Glance（基于 Compose）绘制。
 */
class TodayWidget : GlanceAppWidget() {

    /**
     * Preferences-backed Glance state, required by GlanceAppWidget even though the content is
     * rebuilt from the database on each update.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * In Responsive mode Glance composes the content once per listed size and the launcher shows
     * the best fit for the widget's actual bounds.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            DpSize(110.dp, 110.dp),
            DpSize(220.dp, 110.dp),
            DpSize(220.dp, 220.dp)
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // ISO yyyy-MM-dd in the device zone, matched below by string equality.
        val today = LocalDate.now().toString()
        // Loads the whole table and filters in memory, so cost grows with the total number of
        // tasks, not only open ones.
        val all = MantouDb.get(context).tasks().all().filter {
            it.deletedAt == null && it.status != "completed" && it.status != "cancelled"
        }
        // Due today, a due time on today's date in the device zone, or an undated task that is not
        // in the inbox.
        val todayTasks = all.filter {
            // Plain string comparison, so a stored date in any format other than ISO yyyy-MM-dd
            // never matches.
            it.dueDateLocal == today ||
                (it.dueAtUtc?.let(::dueLocalDate) == today) ||
                (it.dueKind == "none" && it.status != "inbox")
        }
        // 今天没有任务时展示全部未完成任务
        provideContent { TodayWidgetContent(todayTasks.ifEmpty { all }, todayTasks) }
    }

    companion object {
        // 刷新所有 TodayWidget 实例
        suspend fun refresh(ctx: Context) {
            // A fresh instance is enough because updateAll targets every placed widget of this
            // GlanceAppWidget class.
            TodayWidget().updateAll(ctx)
        }
    }
}

@Composable
private fun TodayWidgetContent(shown: List<TaskEntity>, todayTasks: List<TaskEntity>) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        brandHeader()
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header gets todayTasks rather than shown, so it reflects today's tasks even when
            // the list has fallen back to all open tasks.
            TodayWidgetHeader(todayTasks)
        }
        LazyColumn {
            items(shown.size, itemId = TodayWidgetItemKey(shown)) { index ->
                TodayWidgetItemContent(shown, index)
            }
        }
    }
}
