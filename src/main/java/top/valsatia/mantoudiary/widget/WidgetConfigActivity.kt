/*
 * Widget configuration screen that confirms placement at once, refreshes all widgets and closes.
 */
package top.valsatia.mantoudiary.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

/**
 * 小组件「配置页」：确认放置的同时把小组件刷一遍，然后直接关闭。
 */
class WidgetConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Canceled is set first, so without a valid id the launcher discards the new widget.
        setResult(RESULT_CANCELED)
        val id = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Returning the same id with RESULT_OK tells the launcher to keep the widget.
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
            TodayWidgetReceiver.refreshAll(this)
        }
        finish()
    }
}
