package top.valsatia.mantoudiary.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import androidx.glance.text.Text
import top.valsatia.mantoudiary.data.TaskEntity

// WidgetHeader：#5D4037「今天 · N」+ 右侧 ＋ 按钮，点按走 QuickAddAction。
@Composable
internal fun RowScope.TodayWidgetHeader(todayTasks: List<TaskEntity>) {
    // Takes the remaining width, which pushes the add button to the right edge.
    Text(
        "\u4eca\u5929 \u00b7 ${todayTasks.size}",
        modifier = androidx.glance.GlanceModifier.defaultWeight(),
        style = androidx.glance.text.TextStyle(
            color = androidx.glance.unit.ColorProvider(Color(0xFF5D4037)),
            fontSize = 13.sp, fontWeight = androidx.glance.text.FontWeight.Bold
        )
    )
    // The padding widens the tap target around the glyph. A tap runs QuickAddAction with no
    // parameters.
    Text(
        "\uFF0B",
        modifier = androidx.glance.GlanceModifier
            .padding(4.dp)
            .clickable(actionRunCallback<QuickAddAction>()),
        style = androidx.glance.text.TextStyle(
            color = androidx.glance.unit.ColorProvider(PeachDeepC),
            fontSize = 18.sp, fontWeight = androidx.glance.text.FontWeight.Bold
        )
    )
}
