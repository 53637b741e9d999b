/*
 * Stand-in for the app's backend, which can't be had here: a small working replacement written from the
 * client's calls alone (data/Api.kt, data/SyncEngine.kt and their callers). One in-memory store on the
 * JDK's HTTP server and org.json, listening on 127.0.0.1. AI parsing is a plain stand-in (one task per
 * line or sentence). Run: `main(port, [seed.json])`; tests start it in-process with `Backend().start(0)`.
 * Seed file: {"users":[{"username","password","timezone","tasks":[{...}],"reminders":[{...}]}]}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Backend(seed: JSONObject? = null) {
    class Fail(val status: Int, val code: String, message: String) : Exception(message)

    /** One synced entity: its data as the client reads it, its version, its place in the change log, and per field the version and session of its last change. */
    class Entity(val type: String, val data: JSONObject, var version: Int = 1, var seq: Long = 0) {
        val changedBy = HashMap<String, Pair<Int, String>>()
    }

    /** A signed-in device: its mutations never conflict with each other. */
    class Session(val user: User, val id: String)

    class User(val id: String, val name: String, val salt: String, val pwHash: String, val tz: String) {
        val entities = LinkedHashMap<String, Entity>()   // "type:id"
        val mutationIds = HashSet<String>()
        val creds = LinkedHashMap<String, JSONObject>()
        var seq = 0L
        fun touch(e: Entity) { e.seq = ++seq; entities["${e.type}:${e.data.getString("id")}"] = e }
        fun all(type: String) = entities.values.filter { it.type == type }.map { it.data }
    }

    private val users = HashMap<String, User>()
    private val access = HashMap<String, Session>()
    private val refresh = HashMap<String, String>()   // refresh token -> its access token
    private val taskKeys = setOf("title", "description", "status", "priority", "list_id", "due_kind", "due_date_local", "due_at_utc", "timezone", "tags", "is_pinned", "completion_note", "completed_at")
    private lateinit var server: HttpServer
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        seed?.optJSONArray("users")?.let { arr ->
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                val u = newUser(s.getString("username"), s.getString("password"), s.optString("timezone", "UTC"))
                s.optJSONArray("tasks")?.let { t -> for (j in 0 until t.length()) newTask(u, t.getJSONObject(j), t.getJSONObject(j).optString("origin", "manual")) }
                s.optJSONArray("reminders")?.let { r -> for (j in 0 until r.length()) u.touch(Entity("reminder", withoutNulls(r.getJSONObject(j)))) }
            }
        }
    }

    fun start(port: Int): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> respond(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun respond(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex.requestMethod, ex.requestURI.path, query(ex.requestURI.rawQuery), ex.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }, ex.requestHeaders.getFirst("Authorization"))
        } catch (f: Fail) {
            f.status to JSONObject().put("code", f.code).put("message", f.message).toString()
        } catch (e: Exception) {
            400 to JSONObject().put("code", "BAD_REQUEST").put("message", e.toString()).toString()
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?) = raw?.split("&")?.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") } ?: emptyMap()

    private fun route(method: String, path: String, q: Map<String, String>, b: JSONObject, auth: String?): String {
        val p = path.removePrefix("/api/v1")
        when ("$method $p") {
            "POST /auth/register" -> {
                val name = b.getString("username").trim()
                if (name.isEmpty() || b.getString("password").isEmpty()) throw Fail(400, "AUTH_INVALID", "username and password are required")
                if (users.containsKey(name)) throw Fail(409, "AUTH_USERNAME_TAKEN", "username already taken")
                return session(newUser(name, b.getString("password"), b.optString("timezone", "UTC")))
            }
            "POST /auth/login" -> {
                val u = users[b.getString("username")]
                if (u == null || hash(u.salt, b.getString("password")) != u.pwHash) throw Fail(401, "AUTH_INVALID_CREDENTIALS", "wrong username or password")
                return session(u)
            }
            "POST /auth/refresh" -> {
                val old = refresh.remove(b.optString("refresh_token")) ?: throw Fail(401, "AUTH_REFRESH_INVALID", "refresh token invalid")
                return tokens(access.remove(old)!!).toString()
            }
        }
        val session = auth?.removePrefix("Bearer ")?.let { access[it] } ?: throw Fail(401, "AUTH_UNAUTHORIZED", "access token invalid or expired")
        val u = session.user
        return when {
            method == "POST" && p == "/sync/push" -> push(session, b.getJSONArray("mutations"))
            method == "GET" && p == "/sync/pull" -> pull(u, q["cursor"]?.toLong() ?: 0, q["limit"]?.toInt() ?: 500)
            method == "POST" && p == "/ai/parse-task" -> JSONObject().put("tasks", JSONArray(b.getString("text").split(Regex("[\\n。；;]+")).map { it.trim() }.filter { it.isNotEmpty() }.map { JSONObject().put("title", it) }))
            method == "POST" && p == "/ai/save-tasks" -> {
                val arr = b.getJSONArray("tasks")
                val ids = (0 until arr.length()).map { newTask(u, arr.getJSONObject(it), "ai").getString("id") }
                JSONObject().put("saved", ids.size).put("ids", JSONArray(ids))
            }
            method == "GET" && p == "/me/mcp-credentials" -> JSONObject().put("credentials", JSONArray(u.creds.values.map { JSONObject(it.toString()).apply { remove("token_hash") } }))
            method == "POST" && p == "/me/mcp-credentials" -> {
                val token = "mcp_" + random()
                val c = JSONObject().put("id", UUID.randomUUID().toString()).put("name", b.getString("name")).put("scopes", b.optJSONArray("scopes") ?: JSONArray())
                    .put("created_at", now()).put("expires_at", Instant.now().plusSeconds(86400L * b.optInt("days", 90)).toString())
                u.creds[c.getString("id")] = JSONObject(c.toString()).put("token_hash", hash("", token))
                c.put("token", token)
            }
            method == "DELETE" && p.startsWith("/me/mcp-credentials/") -> {
                u.creds.remove(p.substringAfterLast("/")) ?: throw Fail(404, "NOT_FOUND", "credential not found")
                JSONObject().put("revoked", true)
            }
            method == "GET" && p == "/me/usage" -> {
                val tasks = u.all("task").filter { !it.has("deleted_at") }
                JSONObject().put("tasks", tasks.size).put("completed", tasks.count { it.optString("status") == "completed" })
                    .put("lists", u.all("list").size).put("reminders", u.all("reminder").size).put("agent_credentials", u.creds.size)
            }
            method == "GET" && p == "/stats/overview" -> stats(u, q["days"]?.toInt() ?: 14)
            method == "GET" && p == "/export" -> JSONObject().put("user", JSONObject().put("id", u.id).put("username", u.name).put("timezone", u.tz))
                .put("lists", JSONArray(u.all("list"))).put("tasks", JSONArray(u.all("task"))).put("reminders", JSONArray(u.all("reminder")))
            else -> throw Fail(404, "NOT_FOUND", "no route $method $path")
        }.toString()
    }

    private fun newUser(name: String, password: String, tz: String): User {
        val salt = random()
        val u = User(UUID.randomUUID().toString(), name, salt, hash(salt, password), tz)
        users[name] = u
        u.touch(Entity("list", JSONObject().put("id", UUID.randomUUID().toString()).put("name", "Inbox").put("icon", "inbox").put("sort_order", 0).put("is_inbox", true)))
        return u
    }

    private fun tokens(s: Session): JSONObject {
        val a = random(); val r = random()
        access[a] = s; refresh[r] = a
        return JSONObject().put("access_token", a).put("refresh_token", r)
    }

    private fun session(u: User) = tokens(Session(u, UUID.randomUUID().toString())).put("user", JSONObject().put("id", u.id).put("username", u.name).put("timezone", u.tz)).toString()

    private fun newTask(u: User, f: JSONObject, origin: String): JSONObject {
        val d = JSONObject().put("id", f.optString("id").ifEmpty { UUID.randomUUID().toString() }).put("status", "todo").put("priority", "p3").put("due_kind", "none").put("origin", origin)
            .put("created_at", now())
        for (k in taskKeys) if (f.has(k) && !f.isNull(k)) d.put(k, f.get(k))
        if (d.optString("status") == "completed" && !d.has("completed_at")) d.put("completed_at", now())
        u.touch(Entity("task", d.put("updated_at", now())))
        return d
    }

    private fun push(s: Session, ms: JSONArray): JSONObject {
        val u = s.user
        val results = JSONArray()
        for (i in 0 until ms.length()) {
            val m = ms.getJSONObject(i)
            val id = m.getString("mutation_id")
            val r = JSONObject().put("mutation_id", id)
            results.put(r)
            if (id in u.mutationIds) { r.put("status", "duplicate"); continue }
            val type = m.getString("entity_type")
            val key = "$type:${m.getString("entity_id")}"
            val patch = m.getJSONObject("patch")
            val e = u.entities[key]
            if (e == null) {
                // Base version 0 creates a task, or a reminder of one of the user's tasks.
                val create = m.optInt("base_version") == 0
                when {
                    type == "task" && create && patch.has("title") -> newTask(u, patch.put("id", m.getString("entity_id")), "manual")
                    type == "reminder" && create && u.entities.containsKey("task:" + patch.optString("task_id")) -> u.touch(Entity("reminder", withoutNulls(patch.put("id", m.getString("entity_id")))))
                    else -> { r.put("status", "rejected").put("error_code", "SYNC_ENTITY_GONE"); continue }
                }
                u.mutationIds += id; r.put("status", "applied")
                continue
            }
            if (e.data.has("deleted_at") && !(patch.has("deleted") && !patch.getBoolean("deleted"))) { r.put("status", "rejected").put("error_code", "SYNC_ENTITY_DELETED"); continue }
            // A conflict: a field of the patch was changed by another device after the version the patch was based on.
            if (patch.keys().asSequence().any { k -> e.changedBy[k]?.let { (v, by) -> v > m.optInt("base_version") && by != s.id } == true }) { r.put("status", "conflict").put("server_version", e.version); continue }
            if (patch.has("priority") && patch.optString("priority") !in setOf("p1", "p2", "p3", "p4")) { r.put("status", "rejected").put("error_code", "SYNC_INVALID_FIELD"); continue }
            val wasCompleted = e.data.optString("status") == "completed"
            for (k in patch.keys()) when {
                k == "deleted" -> if (patch.getBoolean(k)) e.data.put("deleted_at", patch.optString("deleted_at").ifEmpty { now() }) else e.data.remove("deleted_at")
                k == "deleted_at" -> {}
                patch.isNull(k) -> e.data.remove(k)
                else -> e.data.put(k, patch.get(k))
            }
            if (type == "task") when {
                e.data.optString("status") != "completed" -> e.data.remove("completed_at")
                !wasCompleted && !patch.has("completed_at") -> e.data.put("completed_at", now())
            }
            e.data.put("updated_at", now())
            e.version++
            for (k in patch.keys()) e.changedBy[k] = e.version to s.id
            u.touch(e)
            u.mutationIds += id
            r.put("status", "applied").put("server_version", e.version)
        }
        return JSONObject().put("results", results)
    }

    private fun pull(u: User, cursor: Long, limit: Int): JSONObject {
        val after = u.entities.values.filter { it.seq > cursor }.sortedBy { it.seq }
        val page = after.take(limit)
        val changes = JSONArray(page.map {
            JSONObject().put("entity_type", it.type).put("entity_id", it.data.getString("id")).put("server_version", it.version)
                .put("op", if (it.data.has("deleted_at")) "delete" else "upsert").put("data", it.data)
        })
        return JSONObject().put("changes", changes).put("cursor", page.lastOrNull()?.seq ?: cursor).put("has_more", after.size > page.size)
    }

    private fun stats(u: User, days: Int): JSONObject {
        val zone = runCatching { ZoneId.of(u.tz) }.getOrDefault(ZoneId.of("UTC"))
        val day = { iso: String -> Instant.parse(iso).atZone(zone).toLocalDate() }
        val tasks = u.all("task").filter { !it.has("deleted_at") }
        val today = LocalDate.now(zone)
        val daily = (days - 1 downTo 0).map { today.minusDays(it.toLong()) }.map { d ->
            JSONObject().put("date", d.toString()).put("created", tasks.count { day(it.getString("created_at")) == d })
                .put("completed", tasks.count { it.has("completed_at") && day(it.getString("completed_at")) == d })
        }
        return JSONObject().put("days", days).put("created", daily.sumOf { it.getInt("created") }).put("completed", daily.sumOf { it.getInt("completed") })
            .put("open", tasks.count { it.optString("status") !in setOf("completed", "cancelled") }).put("daily", JSONArray(daily))
    }

    private fun withoutNulls(j: JSONObject) = JSONObject().also { o -> j.keys().forEach { if (!j.isNull(it)) o.put(it, j.get(it)) } }

    private fun now() = Instant.now().toString()

    private fun random() = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun hash(salt: String, s: String) = MessageDigest.getInstance("SHA-256").digest((salt + s).toByteArray()).joinToString("") { "%02x".format(it) }
}

fun main(args: Array<String>) {
    val b = Backend(args.getOrNull(1)?.let { JSONObject(File(it).readText()) }).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("backend stand-in listening on ${b.url}")
}
