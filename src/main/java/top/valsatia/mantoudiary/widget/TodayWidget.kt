package top.valsatia.mantoudiary.widget

import androidx.compose.ui.graphics.Color

// 小组件用的珊瑚橙主色（与 PeachDeep 同值）。
val PeachDeepC = Color(0xFFE8846F)
