/*
 * Loads a 14-day stats overview into stats; on failure err gets the exception message or a
 * fallback text.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import top.valsatia.mantoudiary.data.Api

suspend fun loadStats(stats: MutableState<JSONObject?>, err: MutableState<String>) {
    try {
        stats.value = Api.call("/api/v1/stats/overview?days=14", "GET", null)
    } catch (e: Exception) {
        err.value = e.message ?: "加载失败"
    }
}
