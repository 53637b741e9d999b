package top.valsatia.mantoudiary

import androidx.compose.runtime.MutableState
import top.valsatia.mantoudiary.data.Api

/**
 * A failed revoke is shown in mcpInfo, as createAgentCredential shows a failed create.
 */
suspend fun revokeAgentCredential(id: String, mcpInfo: MutableState<String>) {
    try {
        Api.revokeMcpCredential(id)
    } catch (e: Exception) {
        mcpInfo.value = "撤销失败：${e.message}"
    }
}
