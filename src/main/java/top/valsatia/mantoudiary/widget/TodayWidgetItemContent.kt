/*
 * Renders one task card of the widget list from a list and a position, so a list can call it once
 * for each index. The circle glyph sends the task's id to ToggleAction through action parameters.
 * The title fills the middle, and a P1 label follows only for matching tasks.
 */
package top.valsatia.mantoudiary.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import top.valsatia.mantoudiary.data.TaskEntity
import top.valsatia.mantoudiary.ui.Brown
import top.valsatia.mantoudiary.ui.P1

// 小组件任务卡：白底，圆圈点按触发 ToggleAction；p1 任务显示 P1 标记。
@Composable
internal fun TodayWidgetItemContent(
    items: List<TaskEntity>,
    index: Int
) {
    // The index must lie within the list bounds, or items[index] throws IndexOutOfBoundsException.
    val t = items[index]
    // Modifiers apply in order: the first padding sits outside the white background and leaves 3dp
    // gaps between cards, while the second pads inside the card.
    Row(
        modifier = GlanceModifier.fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(ColorProvider(Color.White))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tap passes t.id under the ToggleAction.taskId key, so each card's circle targets its
        // own task.
        Text(
            "\u25CB",
            modifier = GlanceModifier.clickable(
                actionRunCallback<ToggleAction>(
                    actionParametersOf(
                        ToggleAction.taskId to t.id
                    )
                )
            ),
            style = TextStyle(
                color = ColorProvider(Color(0xFFD7CCC8)),
                fontSize = 14.sp
            )
        )
        Spacer(GlanceModifier.width(6.dp))
        // defaultWeight gives the title all width left after the circle, spacer and label, and
        // maxLines keeps a long title to one line.
        Text(
            t.title,
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(
                color = ColorProvider(Brown),
                fontSize = 13.sp
            ),
            maxLines = 1
        )
        // The match is exact and case-sensitive, so a priority of "P1" shows no label.
        if (t.priority == "p1") {
            Text(
                "P1",
                style = TextStyle(
                    color = ColorProvider(P1),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
