/*
 * Wraps the diary backend's JSON endpoints in a singleton that holds the base URL and the
 * access/refresh token pair in memory and in SharedPreferences. loadTokens must run before
 * requests so the saved tokens and baseUrl are restored and rotated tokens can be persisted; login
 * and register fill them through saveTokens. Every endpoint helper except exportJson goes through
 * call(), which joins baseUrl and path, adds the bearer token, repeats IO failures via withRetry,
 * and on a 401 rotates tokens with refresh() and resends once. Error statuses become ApiError.
 */
package top.valsatia.mantoudiary.data

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 客户端 API：通过 diary 后端读写数据。token 以 Base64 混淆后存于 SharedPreferences。
 */
object Api {
    const val DEFAULT_BASE_URL = "https://server.example"
    /**
     * Read each time a request URL is built, so a change applies to the next call; saveTokens
     * persists it alongside the tokens.
     */
    @Volatile var baseUrl: String = DEFAULT_BASE_URL
    /**
     * Sent as the Bearer header on authenticated calls; while null, requests go out without
     * Authorization.
     */
    @Volatile var accessToken: String? = null
    /**
     * Only refresh() uses it; while null, a 401 is thrown as ApiError instead of being retried.
     */
    @Volatile var refreshToken: String? = null
    // The app context of loadTokens, so refresh() can store the tokens it rotates.
    private var appCtx: Context? = null

    // 轻量混淆（Base64，并非加密）
    private const val PREF = "mantou_tokens"
    /**
     * Encodes the string's UTF-8 bytes on a single line; a stored value that is not valid Base64
     * makes deobf throw out of loadTokens.
     */
    private fun obf(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    private fun deobf(s: String) = String(Base64.decode(s, Base64.NO_WRAP))

    /**
     * Restores the in-memory state from preferences, with DEFAULT_BASE_URL as the base when none
     * was saved.
     */
    fun loadTokens(ctx: Context) {
        appCtx = ctx.applicationContext
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        accessToken = p.getString("access", null)?.let { deobf(it) }
        refreshToken = p.getString("refresh", null)?.let { deobf(it) }
        baseUrl = p.getString("base_url", null) ?: DEFAULT_BASE_URL
    }
    /**
     * Memory is updated first and the write is asynchronous via apply(); a null token is written
     * as null, which removes that key.
     */
    fun saveTokens(ctx: Context, access: String?, refresh: String?) {
        accessToken = access; refreshToken = refresh
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("access", access?.let { obf(it) })
            .putString("refresh", refresh?.let { obf(it) })
            .putString("base_url", baseUrl).apply()
    }

    /**
     * code is the server's error code, or HTTP_<status> when the body gives none; status is the
     * HTTP status.
     */
    class ApiError(val code: String, message: String, val status: Int) : Exception(message)

    // 网络异常最多尝试 2 次，每次失败后等待 600ms
    private inline fun <T> withRetry(block: () -> T): T {
        var last: Exception? = null
        /**
         * Only IOException is retried; ApiError and JSON errors pass straight out. The wait also
         * follows the second failure, so two failures add about 1.2 s before the last IOException
         * is thrown.
         */
        repeat(2) {
            try {
                return block()
            } catch (e: IOException) {
                last = e
                Thread.sleep(600L)
            }
        }
        /**
         * Reaching here means both passes caught an IOException, so last is set; the fallback only
         * satisfies the type.
         */
        throw last ?: IOException("")
    }

    /**
     * auth=false sends no token and turns off 401 handling; the resend passes retry=false so a
     * second 401 is not refreshed again.
     */
    internal fun call(path: String, method: String, body: JSONObject? = null, auth: Boolean = true, retry: Boolean = true): JSONObject? {
        // 401 时刷新 token 后只重发一次
        return withRetry {
            // trimEnd keeps a baseUrl that ends in '/' from producing a double slash before the
            // path.
            val url = URL(baseUrl.trimEnd('/') + path)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15000; readTimeout = 20000
                setRequestProperty("Content-Type", "application/json")
                if (auth) accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                // Writing the body opens the connection, so every header must be set before this
                // step.
                if (body != null) { doOutput = true; outputStream.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // 4xx/5xx bodies come from errorStream, which can be null; text is then empty.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText() ?: ""
            // Because withRetry is inline, this return leaves call() directly. The nested call has
            // its own retry loop, and an IOException thrown by refresh() makes withRetry repeat
            // this whole request.
            if (code == 401 && auth && retry && refreshToken != null && refresh()) {
                return call(path, method, body, auth, retry = false)
            }
            if (code >= 400) {
                // A body that is not JSON or lacks code/message falls back to defaults, e.g. an
                // HTML 503 page gives code HTTP_503.
                val j = try { JSONObject(text) } catch (e: Exception) { null }
                throw ApiError(j?.optString("code").nullIfEmpty() ?: "HTTP_$code", j?.optString("message").nullIfEmpty() ?: "$code)", code)
            }
            // An empty 2xx body, such as a 204, yields null, so helpers that need data assert with
            // !!; a non-JSON body throws JSONException.
            if (text.isBlank()) null else JSONObject(text)
        }
    }

    /**
     * Posts the refresh token with no Authorization header and no retry. Any status other than 200
     * returns false and leaves both tokens unchanged; on success both are replaced and saved if
     * loadTokens has run.
     */
    fun refresh(): Boolean {
        val rt = refreshToken ?: return false
        val url = URL(baseUrl.trimEnd('/') + "/api/v1/auth/refresh")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            outputStream.write(JSONObject().put("refresh_token", rt).toString().toByteArray())
        }
        if (conn.responseCode != 200) return false
        val j = JSONObject(conn.inputStream.bufferedReader().readText())
        accessToken = j.getString("access_token")
        refreshToken = j.getString("refresh_token")
        appCtx?.let { saveTokens(it, accessToken, refreshToken) }
        return true
    }

    /**
     * Sent with auth=false so a stale token is not attached; a response missing either token or
     * the user object makes getString/getJSONObject throw JSONException.
     */
    fun login(ctx: Context, username: String, password: String): JSONObject {
        val j = call("/api/v1/auth/login", "POST",
            JSONObject().put("username", username).put("password", password)
                .put("platform", "android").put("device_name", Build.MODEL),
            auth = false)!!
        saveTokens(ctx, j.getString("access_token"), j.getString("refresh_token"))
        return j.getJSONObject("user")
    }
    /**
     * Same flow as login, sending the timezone instead of platform and device name.
     */
    fun register(ctx: Context, username: String, password: String, timezone: String): JSONObject {
        val j = call("/api/v1/auth/register", "POST",
            JSONObject().put("username", username).put("password", password).put("timezone", timezone),
            auth = false)!!
        saveTokens(ctx, j.getString("access_token"), j.getString("refresh_token"))
        return j.getJSONObject("user")
    }

    fun parseAi(text: String, timezone: String): JSONObject =
        call("/api/v1/ai/parse-task", "POST", JSONObject().put("text", text).put("timezone", timezone))!!
    fun saveAiTasks(tasks: JSONArray): JSONObject =
        call("/api/v1/ai/save-tasks", "POST", JSONObject().put("tasks", tasks))!!
    fun syncPush(mutations: JSONArray): JSONObject =
        call("/api/v1/sync/push", "POST", JSONObject().put("mutations", mutations))!!
    /**
     * The page size is fixed at 500 per request.
     */
    fun syncPull(cursor: Long): JSONObject =
        call("/api/v1/sync/pull?cursor=$cursor&limit=500", "GET")!!

    // MCP 凭证管理
    fun mcpCredentials(): JSONObject = call("/api/v1/me/mcp-credentials", "GET")!!
    fun createMcpCredential(name: String, scopes: JSONArray, days: Int): JSONObject =
        call("/api/v1/me/mcp-credentials", "POST",
            JSONObject().put("name", name).put("scopes", scopes).put("days", days))!!
    /**
     * Any response body is discarded; error statuses still throw ApiError.
     */
    fun revokeMcpCredential(id: String) { call("/api/v1/me/mcp-credentials/$id", "DELETE") }
    fun usage(): JSONObject = call("/api/v1/me/usage", "GET")!!
    /**
     * Bypasses call(): no retry and no 401 refresh, and an error status makes inputStream throw an
     * IOException.
     */
    fun exportJson(): String {
        val url = URL(baseUrl.trimEnd('/') + "/api/v1/export?format=json")
        val conn = url.openConnection() as HttpURLConnection
        accessToken?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        return conn.inputStream.bufferedReader().readText()
    }
}

/**
 * Pairs with optString, which gives an empty string for missing keys, so absent fields fall back
 * to the caller's default.
 */
fun String?.nullIfEmpty(): String? = if (this.isNullOrEmpty()) null else this
