package top.valsatia.mantoudiary

import top.valsatia.mantoudiary.data.Api

/**
 * Returns normally whether or not the revoke call succeeded, so callers get no failure signal.
 */
suspend fun revokeAgentCredential(id: String) {
    try {
        Api.revokeMcpCredential(id)
    } catch (_: Exception) {
        // Revocation failures are ignored.
    }
}
