/*
 * Logs in or registers depending on mode, calling onOk on success or setting err on failure, then
 * clears busy once either path finishes.
 */
package top.valsatia.mantoudiary

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.ZoneId
import top.valsatia.mantoudiary.data.Api

suspend fun submitLogin(ctx: Context, onOk: () -> Unit, mode: MutableState<String>, username: MutableState<String>, password: MutableState<String>, err: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val tz = ZoneId.systemDefault().id
        // Any mode other than "login" registers, and only registration sends the device time zone
        // ID.
        if (mode.value == "login") {
            Api.login(ctx, username.value, password.value)
        } else {
            Api.register(ctx, username.value, password.value, tz)
        }
        onOk()
    } catch (e: Exception) {
        err.value = e.message ?: "失败"
    }
    busy.value = false
}
