package top.valsatia.mantoudiary.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import top.valsatia.mantoudiary.ui.Brown3

// 小组件顶部的标题区：应用名 + 一句问候。
internal val brandHeader: @Composable ColumnScope.() -> Unit = {
    Spacer(GlanceModifier
        .height(20.dp))
    Text(
        text = "馒头日记",
        style = TextStyle(color = ColorProvider(Color(0xFF5D4037)), fontSize = 15.sp, fontWeight = FontWeight.Bold),
    )
    Text(
        text = "今天也轻松~",
        style = TextStyle(color = ColorProvider(Brown3), fontSize = 12.sp),
    )
}
