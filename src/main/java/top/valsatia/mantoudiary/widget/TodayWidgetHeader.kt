/*
 * Draws the widget's header row: a bold count of the given tasks that fills the free width, then a
 * tappable plus glyph that runs QuickAddAction. It extends RowScope, so it must be called inside a
 * Glance Row.
 */
package top.valsatia.mantoudiary.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import top.valsatia.mantoudiary.data.TaskEntity

// WidgetHeader：#5D4037「今天 · N」+ 右侧 ＋ 按钮，点按走 QuickAddAction。
@Composable
internal fun RowScope.TodayWidgetHeader(todayTasks: List<TaskEntity>) {
    // The count is just the list size, so an empty list shows zero.
    Text(
        "\u4eca\u5929 \u00b7 ${todayTasks.size}",
        modifier = GlanceModifier.defaultWeight(),
        style = TextStyle(
            color = ColorProvider(Color(0xFF5D4037)),
            fontSize = 13.sp, fontWeight = FontWeight.Bold
        )
    )
    // Only this glyph is clickable, and its tap starts QuickAddAction with no parameters.
    Text(
        "\uFF0B",
        modifier = GlanceModifier
            .padding(4.dp)
            .clickable(actionRunCallback<QuickAddAction>()),
        style = TextStyle(
            color = ColorProvider(PeachDeepC),
            fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
    )
}
