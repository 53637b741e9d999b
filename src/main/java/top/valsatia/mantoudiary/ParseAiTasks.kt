/*
 * Sends the typed text and the device time zone to the AI parser, saves the returned tasks, then
 * reports the count in the result state.
 */
package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import java.time.ZoneId
import org.json.JSONArray
import top.valsatia.mantoudiary.data.Api

suspend fun parseAiTasks(app: MantouApp, onClose: () -> Unit, textState: MutableState<String>, aiResultState: MutableState<String>, aiBusyState: MutableState<Boolean>) {
    try {
        val res = Api.parseAi(textState.value, ZoneId.systemDefault().id)
        val arr = res.getJSONArray("tasks")
        val arrCopy = JSONArray()
        for (i in 0 until arr.length()) arrCopy.put(arr.getJSONObject(i))
        Api.saveAiTasks(arrCopy)
        aiResultState.value = "AI 已创建 ${arrCopy.length()} 个任务"
        app.requestSync(); onClose()
    } catch (e: Exception) {
        // Any exception, including a missing tasks key, keeps the dialog open and shows at most 40
        // characters of the error message.
        aiResultState.value = "AI 暂不可用——可先原文字保存。（${e.message?.take(40)}）"
    }
    // Reached after success and after a caught exception, so the busy flag is cleared either way.
    aiBusyState.value = false
}
