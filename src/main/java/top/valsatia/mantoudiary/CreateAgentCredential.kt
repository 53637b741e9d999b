/*
 * Creates an agent credential through the API, putting its id and token into newCred, or the
 * failure message into mcpInfo.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import top.valsatia.mantoudiary.data.Api

suspend fun createAgentCredential(newCred: MutableState<Pair<String, String>?>, mcpInfo: MutableState<String>) {
    try {
        // The name suffix is the clock in milliseconds modulo 1000, so a time ending in 1234 gives
        // 234.
        val j = Api.createMcpCredential("Android Agent ${System.currentTimeMillis() % 1000}", JSONArray(listOf("mantou.tasks.read", "mantou.tasks.write", "mantou.reminders.read", "mantou.reminders.write")), 90)
        newCred.value = j.getString("id") to j.getString("token")
    } catch (e: Exception) {
        mcpInfo.value = "创建失败：${e.message}"
    }
}
