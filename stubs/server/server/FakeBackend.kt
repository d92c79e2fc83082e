/*
 * Stand-in for the service the parent app talks to, which can't be had: its WebSocket backend (SocketCluster-style
 * frames at /socketcluster/: handshake, #subscribe, a reply to each request action, #publish of changes on the group
 * channel), its licence server (accounts are free: every trial and upgrade is refused), and the plain HTTP calls
 * (sizzle pages, app information by ids, YouTube titles, avatar upload and download, images). State lives in memory,
 * loaded from server/seed.json; OkHttp's MockWebServer serves it on 127.0.0.1.
 */
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ServerSocketFactory

/** Serves the backend from [seed] (a class-path resource); [url] (no trailing slash) is its base for every host, [socketUrl] its WebSocket. */
class FakeBackend(seed: String = "server/seed.json") : Closeable {
    private class Conn(val id: String = UUID.randomUUID().toString()) {
        var authId: String? = null
        var groupId: String? = null
        var tz = 0
        val channels = HashSet<String>()
    }

    private class Fail(message: String) : Exception(message)

    private val server = MockWebServer()
    private val exec = Executors.newSingleThreadScheduledExecutor()
    private val conns = LinkedHashMap<WebSocket, Conn>()
    private val avatars = HashMap<String, ByteArray>()
    private val accepted = java.util.concurrent.ConcurrentLinkedQueue<java.net.Socket>()
    private var nextId = 100000L
    private val state: JsonObject
    val url: String
    val socketUrl: String

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/socketcluster/") MockResponse().withWebSocketUpgrade(Socket())
                else onState { runCatching { http(request) }.getOrElse { MockResponse().setResponseCode(400).setBody("$it") } }
        })
        // Only the no-argument form is implemented here, and MockWebServer uses that form: it
        // creates the socket and then binds it to the address given to start(). The port, backlog
        // and address overloads throw here. A standard ServerSocketFactory returns an already
        // bound socket from each of them.
        server.setServerSocketFactory(object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept() = super.accept().also { accepted += it }
            }
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = throw UnsupportedOperationException()
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}"
        socketUrl = url.replaceFirst("http", "ws") + "/socketcluster/"
        // The seeded account signs in as parent@example.com with the password Parent123.
        val text = javaClass.classLoader.getResource(seed)!!.readText().replace("{base}", url)
        state = JsonParser.parseString(text).asJsonObject
        // Seed times are written around base_date; they move by whole days so that base_date reads as today.
        shift(state, LocalDate.now(ZoneOffset.UTC).toEpochDay() - LocalDate.parse(state.s("base_date")).toEpochDay())
    }

    override fun close() {
        // The sockets go with the server, abruptly, as with a server that stops: the app sees them fail and reconnects.
        accepted.forEach { it.close() }
        server.shutdown()
        exec.shutdownNow()
    }

    /**
     * Stores what a child's device reports ([list] is a seed list: device_events, youtube_data, location_history,
     * accumulated_screen_time, feed_items, request_access, or users for a new child) and publishes it on the group channel.
     */
    fun report(list: String, item: JsonObject): Unit = onState {
        val uid = item.s("user_id") ?: item.s("id")
        val group = item.s("group_id") ?: users().firstOrNull { it.s("id") == uid }?.s("group_id")
        if (list == "feed_items") item.merge(obj("group_id" to group, "create_timestamp" to (item["create_timestamp"] ?: System.currentTimeMillis())))
        else if (!item.has("id")) item.addProperty("id", nextId++)
        list(list).add(item)
        val (event, field) = REPORTS.getValue(list)
        publish(group, null,
            if (field == null) obj("event" to event, "user_id" to uid, "total_screen_time_in_seconds" to item["sum_in_seconds"],
                "usage_date" to item.s("date"), "active" to true)
            else obj("event" to event, "user_id" to uid, field to if (list == "request_access") listOf(item) else item))
    }

    /** Closes every app socket cleanly, as a server going away does. */
    fun closeSockets(): Unit = onState { conns.keys.forEach { it.close(1001, null) } }

    /** A copy of a stored list (a seed list's name), for a test to check what the app sent. */
    fun stored(list: String): List<JsonObject> = onState { list(list).objs().map { it.deepCopy() } }

    private fun <T> onState(f: () -> T): T = exec.submit(f).get()

    private inner class Socket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = later { conns[webSocket] = Conn() }
        override fun onMessage(webSocket: WebSocket, text: String) = later { frame(webSocket, text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            later { conns.remove(webSocket) }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = later { conns.remove(webSocket) }
        private fun later(f: () -> Unit) { runCatching { exec.execute(f) } }
    }

    private fun frame(ws: WebSocket, text: String) {
        if (text == "#1") ws.send("#2")
        if (text == "#1" || text == "#2") return
        val f = JsonParser.parseString(text).asJsonObject
        val c = conns.getOrPut(ws) { Conn() }
        val data = f["data"] ?: JsonObject()
        fun reply(key: String?, v: JsonElement?) = ws.send(JsonObject().apply { add("rid", f["cid"]); if (key != null) add(key, v) }.toString())
        when (val event = f.s("event")) {
            // The client registers its handshake callback just after sending, so the reply waits a little.
            "#handshake" -> exec.schedule({ reply("data", obj("id" to c.id, "pingTimeout" to 20000, "isAuthenticated" to false)) },
                100, TimeUnit.MILLISECONDS)
            "#subscribe" -> { c.channels += data.asJsonObject.s("channel")!!; reply(null, null) }
            "#unsubscribe" -> { c.channels -= data.asString; reply(null, null) }
            else -> try {
                val d = data.asJsonObject
                reply("data", act(c, event?.takeIf { !it.startsWith("#") } ?: d.s("action") ?: "", d, d.o("body") ?: JsonObject()))
            } catch (e: Exception) {
                reply("error", JsonPrimitive(if (e is Fail) e.message else "Bad request: $e"))
            }
        }
    }

    private fun act(c: Conn, action: String, d: JsonObject, b: JsonObject): JsonObject = when (action) {
        "/authenticate/parent" -> {
            val a = account("email", b.s("email"))?.takeIf { it.s("password") == b.s("password") }
                ?: throw Fail("Incorrect email and/or password")
            c.authId = UUID.randomUUID().toString()
            c.groupId = a.s("group_id")
            val l = a.o("license")!!
            obj("users" to listOf(parent(a)), "auth_id" to c.authId, "license_type" to l.s("license_type"), "is_authenticated" to true,
                "licenseStatus" to l.s("status"), "seat_count" to l["seat_count"], "children_count" to children(c.groupId).size)
        }
        "/account/add" -> {
            val u = b.o("user")!!
            val email = u.s("email")!!.trim()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail("\"email\" must be a valid email")
            if (u.s("password")!!.length < 6) throw Fail("\"password\" length must be at least 6 characters long")
            if (account("email", email) != null) throw Fail("Email is not unique")
            val g = UUID.randomUUID().toString()
            // The licence server grants no trial, so the account starts on the free licence whatever was asked.
            val a = obj("id" to UUID.randomUUID().toString(), "group_id" to g, "email" to email, "password" to u.s("password"),
                "name" to email.substringBefore('@'), "group" to b.o("group"), "attributes" to JsonArray(),
                "license" to obj("id" to UUID.randomUUID().toString(), "group_id" to g, "license_type" to "free",
                    "status" to "active", "seat_count" to 1, "provider_id" to ""))
            list("accounts").add(a)
            obj("account" to obj("users" to listOf(parent(a))))
        }
        "/account/upgrade" -> throw Fail("License upgrade refused: the license server grants no trial or upgrade to this account")
        "/password/update" -> {
            val a = account("id", b.s("user_id")) ?: throw Fail("User not found")
            if (a.s("password") != b.s("current_password")) throw Fail("Current password does not match")
            a.addProperty("password", b.s("password"))
            obj()
        }
        "/account/attribute/get" -> {
            val names = d.a("attribute_names")?.map { it.asString }.orEmpty()
            obj("group_id" to d.s("group_id"), "attributes" to attributes(d.s("group_id")).objs().filter { it.s("name") in names })
        }
        "/account/attribute/set" -> {
            val all = attributes(d.s("group_id"))
            d.a("attributes")?.objs()?.forEach { n -> all.objs().filter { it.s("name") == n.s("name") }.forEach { all.remove(it) }; all.add(n) }
            obj("group_id" to d.s("group_id"), "attributes" to all)
        }
        "/server/time/get" -> obj("time" to listOf(obj("time" to iso(System.currentTimeMillis()))))
        "/children/get" -> {
            c.tz = d.i("time_zone_offset_in_minutes") ?: c.tz
            val ids = d.a("user_ids")?.map { it.asString }
            // Without ids the app drops every child the reply lacks, so a connection not yet signed in gets an error.
            val group = c.groupId ?: if (ids == null) throw Fail("Auth error: not signed in") else null
            obj("users" to (if (ids != null) users().filter { it.s("id") in ids } else children(group)).map { full(it, c.tz) })
        }
        "/user/get/children" -> obj("users" to children(d.s("group_id")).map(::child))
        "/child_status/get_all" -> obj("child_status" to children(d.s("group_id")).map { u ->
            val st = u.o("status") ?: JsonObject()
            obj("user_id" to u.s("id"), "is_connected" to st["is_connected"], "active" to st["active"], "last_seen" to st["last_seen"],
                "primary_device_id" to u.s("primary_device_id"))
        })
        "/user/update" -> {
            val u = user(d.s("user_id")).merge(b)
            publishUser(u, c)
            obj("users" to listOf(child(u)))
        }
        "/user/settings/update" -> {
            val u = user(d.s("user_id"))
            val st = (u.o("settings") ?: JsonObject().also { u.add("settings", it) }).merge(d.o("settings"))
            publish(u, c, "/user/settings/update", "settings" to st)
            obj("users" to listOf(child(u)))
        }
        "/schedule/update" -> {
            val u = user(d.s("user_id"))
            val blocks = d.a("time_blocks")!!.objs().onEach {
                if (!it.has("id")) it.addProperty("id", nextId++)
                if (!it.has("is_default")) it.addProperty("is_default", false)
                if (!it.has("is_repeating")) it.addProperty("is_repeating", true)
            }
            u.add("time_blocks", tree(blocks))
            publish(u, c, "/schedule/update", "time_blocks" to blocks)
            obj("time_blocks" to blocks)
        }
        "/user/parental_mode/add" -> {
            val u = user(b.s("user_id"))
            val pm = obj("id" to nextId++, "user_id" to u.s("id")).merge(b)
            u.add("parental_mode", pm)
            publish(u, c, "/user/parental_mode/add", "parental_modes" to listOf(pm))
            obj()
        }
        "/user/parental_mode/delete" -> user(d.s("user_id")).let { u ->
            u.remove("parental_mode")
            publish(u, c, "/user/parental_mode/delete")
            obj()
        }
        "/user/delete" -> user(d.s("user_id")).let { u ->
            list("users").remove(u)
            publish(u, c, "/user/delete")
            obj()
        }
        "/user_device/set_primary" -> {
            val u = user(b.s("user_id"))
            val id = b.s("device_id")
            u.addProperty("primary_device_id", id)
            users().flatMap { it.a("devices")?.objs().orEmpty() }.forEach {
                if (it.s("id") == id) it.addProperty("primary_for_user_id", u.s("id"))
                else if (it.s("primary_for_user_id") == u.s("id")) it.remove("primary_for_user_id")
            }
            obj("users" to listOf(child(u)))
        }
        "/device/delete" -> {
            val id = d.s("device_id")
            users().filter { u -> u.a("devices")?.objs()?.any { it.s("id") == id } == true }.forEach { u ->
                u.a("devices")!!.objs().filter { it.s("id") == id }.forEach { u.a("devices")!!.remove(it) }
                if (u.s("primary_device_id") == id) u.remove("primary_device_id")
                publish(u, c, "/device/delete", "device_id" to id)
            }
            obj()
        }
        "/user/accumulated_screentime/get" -> obj("accumulated_screen_time" to
            page(where("accumulated_screen_time", "user_id", d.s("user_id")), { ms(it.s("date")) }, b.s("min_date"), b.s("max_date"), 1000)
                // Each entry is one day's total: its date is that day's start (UTC).
                .map { it.deepCopy().apply { addProperty("date", iso(ms(s("date"))!! / 86400000 * 86400000)) } })
        "/avatar/upload_url" -> obj("avatars" to listOf(obj("upload_url" to "$url/avatars/${b.s("user_id")}/${UUID.randomUUID()}")))
        "/avatar/download_url" -> obj("data" to obj("avatar_download_url" to "$url/avatars/${b.s("avatar_id")}"))
        "/category/get/all" -> obj("categories" to list("categories"))
        "/category_setting/get_by_mode_id" -> obj("category_settings" to where("category_settings", "mode_id", d.s("mode_id")))
        "/category_setting/set" -> obj("category_settings" to listOf(upsert(c, "category_settings", "category_id", b, "/category_setting/set")))
        "/category_setting/delete" -> {
            val gone = remove("category_settings") { it.s("id") == d.s("category_setting_id") }
            if (gone.isNotEmpty()) publishMode(c, d.s("mode_id"), "/category_setting/delete", "category_settings", gone)
            obj()
        }
        "/custom_category/get/all" -> obj("categories" to where("custom_categories", "group_id", d.s("group_id")))
        "/custom_category/add", "/custom_category/update" -> {
            val cc = if (action.endsWith("add")) obj("id" to nextId++, "group_id" to d.s("group_id")).also { list("custom_categories").add(it) }
            else where("custom_categories", "id", d.s("category_id")).firstOrNull() ?: throw Fail("Custom category not found")
            listOf("description", "keywords", "urls").forEach { k -> d[k]?.let { cc.add(k, it) } }
            publish(d.s("group_id"), c, obj("event" to action, "categories" to listOf(cc)))
            obj("categories" to listOf(cc))
        }
        "/custom_category/delete" -> {
            remove("custom_categories") { it.s("id") == d.s("category_id") }
            remove("category_settings") { it.s("category_id") == d.s("category_id") }
            publish(d.s("group_id"), c, obj("event" to action, "category_id" to d["category_id"]))
            obj()
        }
        "/url_setting/get_by_mode_id" -> obj("url_settings" to where("url_settings", "mode_id", d.s("mode_id")))
        "/url_setting/add" -> obj("url_settings" to listOf(upsert(c, "url_settings", "top_level_domain", host(b), "/url_setting/add")))
        "/url_setting/update" -> {
            val s = where("url_settings", "id", d.s("url_setting_id")).firstOrNull()?.merge(host(b)) ?: throw Fail("Website setting not found")
            publishMode(c, s.s("mode_id"), "/url_setting/add", "url_settings", listOf(s))
            obj("url_settings" to listOf(s))
        }
        "/url_setting/delete" -> {
            val gone = remove("url_settings") { it.s("id") == d.s("url_setting_id") }
            publishMode(c, d.s("mode_id"), "/url_setting/delete", "url_settings", gone)
            obj()
        }
        "/application/get/blockable_apps" -> obj("apps" to where("blockable_apps", "platform", d.s("platform")))
        "/device_application/get" -> obj("device_application" to where("device_applications", "device_id", d.s("device_id")))
        "/app_setting/get_by_mode_id" -> obj("app_settings" to where("app_settings", "mode_id", d.s("mode_id")))
        "/app_setting/set" -> obj("app_settings" to listOf(upsert(c, "app_settings", "application_id", b, "/app_setting/set")))
        "/user/social_media_settings/get" -> social(d.s("user_id"))
        "/user/social_media_settings/set" -> {
            val u = user(d.s("user_id"))
            val e = where("social_media", "user_id", u.s("id")).firstOrNull { it.s("app_name") == d.s("app_name") }
                ?: obj("user_id" to u.s("id"), "kind" to "protected", "app_name" to d.s("app_name")).also { list("social_media").add(it) }
            e.addProperty("app_action", d.s("app_action"))
            publish(u, c, action, "social_media_setting" to e)
            obj()
        }
        "/user/social_media_settings/block_all", "/user/social_media_settings/allow_all",
        "/user/social_media_settings/block_unsupported", "/user/social_media_settings/allow_unsupported" -> {
            val u = user(d.s("user_id"))
            val (verb, scope) = action.substringAfterLast('/').split('_')
            where("social_media", "user_id", u.s("id")).filter { scope == "all" || it.s("kind") == scope }
                .forEach { it.addProperty("app_action", verb) }
            social(u.s("id")).also { publish(u.s("group_id"), c, it.deepCopy().merge(obj("event" to action, "user_id" to u.s("id")))) }
        }
        "/named_location/get/by_group_id" -> {
            val locs = where("named_locations", "group_id", d.s("group_id"))
            obj("named_locations" to locs,
                "alert_settings" to list("alert_settings").objs().filter { a -> locs.any { it.s("id") == a.s("named_location_id") } })
        }
        "/named_location/add", "/named_location/update" -> {
            val g = b.s("group_id") ?: d.s("group_id")
            val loc = if (action.endsWith("add")) obj("id" to nextId++) else
                where("named_locations", "id", d.s("named_location_id")).firstOrNull() ?: throw Fail("Named location not found")
            if (where("named_locations", "group_id", g).any { it.s("name").equals(b.s("name"), true) && it.s("id") != loc.s("id") })
                throw Fail("Named location name must be unique")
            loc.merge(b).addProperty("group_id", g)
            if (action.endsWith("add")) list("named_locations").add(loc)
            publish(g, c, obj("event" to action, "named_locations" to listOf(loc)))
            obj("named_locations" to listOf(loc), "alert_settings" to JsonArray())
        }
        "/named_location/alert_setting" -> {
            val id = d.s("named_location_id")!!
            remove("alert_settings") { it.s("named_location_id") == id }
            d.a("alert_settings")?.objs()?.forEach { it.addProperty("named_location_id", id.toLong()); list("alert_settings").add(it) }
            obj()
        }
        "/named_location/delete" -> {
            val id = d.s("named_location_id")
            remove("named_locations") { it.s("id") == id }
            remove("alert_settings") { it.s("named_location_id") == id }
            publish(d.s("group_id"), c, obj("event" to action, "named_location_id" to d["named_location_id"]))
            obj()
        }
        "/user/location_history/get" -> obj("location_history" to
            page(where("location_history", "user_id", d.s("user_id")), { ms(it.s("track_date")) }, d.s("min_date"), d.s("max_date"), d.i("page_size") ?: 20))
        "/device_event/get_by_user_id" -> {
            val names = d.a("event_names")?.map { it.asString }
            obj("device_events" to page(where("device_events", "user_id", d.s("user_id")).filter { names == null || it.s("event_name") in names },
                { ms(it.s("time")) }, b.s("min_date"), b.s("max_date"), 20))
        }
        "/user/youtube/get" -> obj("youtube_data" to
            page(where("youtube_data", "user_id", d.s("user_id")), { ms(it.s("time")) }, b.s("min_date"), b.s("max_date"), 20))
        "/youtube/update" -> {
            d.a("events")?.objs()?.forEach { e ->
                where("youtube_data", "id", e.s("id")).forEach { it.o("video_data")?.add("title", e.o("video_data")?.get("title")) }
            }
            obj()
        }
        "/feed_items/get_by_group_id" -> {
            val key = d.o("exclusive_start_key")?.s("create_timestamp")
            val forward = d.s("scan_direction_forward") == "true"
            obj("feed_items" to page(where("feed_items", "group_id", d.s("group_id")), { it.s("create_timestamp")?.toLong() },
                key.takeIf { forward }, key.takeIf { !forward }, d.i("max") ?: 20, forward))
        }
        "/request_access/get_by_group_id" -> obj("request_access" to requests(d.s("group_id")))
        "/request_access/grant", "/request_access/deny" -> {
            val r = remove("request_access") { it.s("id") == d.s("id") }.firstOrNull() ?: throw Fail("Request not found")
            val u = users().firstOrNull { it.s("id") == r.s("user_id") }
            if (u != null && action.endsWith("grant")) grant(u, r)
            if (u != null) publish(u, c, action, "request_access" to listOf(r))
            obj()
        }
        "/request_access/clear_by_group_id" -> {
            val ids = requests(d.s("group_id")).map { it.s("id") }
            remove("request_access") { it.s("id") in ids }
            obj()
        }
        else -> throw Fail("Unknown action $action")
    }

    /** What granting a child's request does; the change is published for the app to pick up. */
    private fun grant(u: JsonObject, r: JsonObject) {
        when (r.s("type")) {
            "top_level_domain" -> upsert(null, "url_settings", "top_level_domain", obj("mode_id" to defaultMode(u),
                "top_level_domain" to r.s("param"), "action" to "allow", "log" to true, "mask" to false, "is_customizable" to false), "/url_setting/add")
            "unpause" -> if (u.remove("parental_mode") != null) publish(u, null, "/user/parental_mode/delete")
            "additional_time" -> {
                val st = u.o("settings") ?: JsonObject().also { u.add("settings", it) }
                st.addProperty("screen_time_override_date", iso(System.currentTimeMillis()))
                st.addProperty("screen_time_override_in_minutes", todayLimit(u, 0) + (r.s("param")?.toIntOrNull() ?: 30))
                publish(u, null, "/user/settings/update", "settings" to st)
            }
        }
    }

    private fun http(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!
        val seg = u.pathSegments()
        val json = { o: JsonObject -> MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString()) }
        return when {
            u.encodedPath().startsWith("/api/v1/sizzle/page/") -> json(obj("data" to listOf(obj("screens" to (state.o("sizzle")!![seg[4]] ?: JsonArray())))))
            u.encodedPath().startsWith("/api/v1/apps/ids") -> {
                val (key, ids) = u.queryParameter("and_ids")?.let { "android" to it } ?: ("ios" to u.queryParameter("ios_ids").orEmpty())
                json(obj("data" to list("app_info").objs().filter { it.s(key) in ids.split(',') }))
            }
            seg[0] == "embed" -> json(state.o("video_titles")!!.s(u.queryParameter("url")!!.substringAfter("v="))
                ?.let { obj("title" to it) } ?: obj("error" to "404 Not Found"))
            seg[0] == "avatars" && r.method == "PUT" -> {
                val user = user(seg[1])
                avatars[seg[2]] = r.body.readByteArray()
                user.addProperty("avatar_id", seg[2])
                publishUser(user, null)
                MockResponse()
            }
            seg[0] == "avatars" -> avatars[seg[1]]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
            seg[0] == "img" || seg[0] == "vi" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(PNG))
            else -> MockResponse().setResponseCode(404)
        }
    }

    // The child as /children/get gives it: the stored user plus what is worked out from the other lists.
    private fun full(u: JsonObject, tz: Int): JsonObject = u.deepCopy().apply {
        add("base_info", obj("name" to u.s("name"), "sex" to u.s("sex"), "avatar_id" to u.s("avatar_id"), "age" to u["age"]))
        add("current_rule", rule(u, tz))
        latestScreenTime(u)?.let { add("latest_accumulated_screentime", obj("date" to it.s("date"), "sum_in_seconds" to it["sum_in_seconds"])) }
        where("location_history", "user_id", u.s("id")).maxByOrNull { ms(it.s("track_date")) ?: 0 }?.let { add("latest_location", it) }
    }

    private fun rule(u: JsonObject, tz: Int): JsonObject {
        val now = LocalDateTime.now(ZoneOffset.ofTotalSeconds(tz * 60))
        val minute = now.hour * 60 + now.minute
        val day = now.dayOfWeek.value % 7
        u.o("parental_mode")?.let { pm ->
            val start = ms(pm.s("start_time")) ?: System.currentTimeMillis()
            val duration = pm.i("duration_in_minutes") ?: -1
            if (duration < 0 || start + duration * 60_000L > System.currentTimeMillis())
                return obj("mode_id" to pm.s("mode_id"), "reason" to "parental_override", "duration_in_minutes" to duration,
                    "start_time" to clock(((start / 60_000 + tz) % 1440).toInt()))
            u.remove("parental_mode")
        }
        val exhausted = u.o("settings")?.s("screen_time_exhausted_mode_id")
        val limit = todayLimit(u, tz)
        val used = latestScreenTime(u)?.takeIf { day(ms(it.s("date")), tz) == now.toLocalDate() }?.i("sum_in_seconds") ?: 0
        if (exhausted != null && limit < 1440 && used / 60 >= limit)
            return obj("mode_id" to exhausted, "reason" to "screentime_exhausted", "start_time" to clock(minute), "duration_in_minutes" to 1440 - minute)
        u.a("time_blocks")?.objs()?.firstOrNull { b ->
            val start = minutes(b.s("start_time"))
            val end = start + (b.i("duration_in_minutes") ?: 0)
            b.s("is_default") != "true" && (b.s("days")?.getOrNull(day) == '1' && minute in start until end ||
                b.s("days")?.getOrNull((day + 6) % 7) == '1' && minute + 1440 < end)
        }?.let { return obj("mode_id" to it.s("mode_id"), "reason" to "schedule", "start_time" to it.s("start_time"), "duration_in_minutes" to it["duration_in_minutes"]) }
        return obj("mode_id" to defaultMode(u), "reason" to "schedule", "start_time" to clock(0), "duration_in_minutes" to 1440)
    }

    private fun todayLimit(u: JsonObject, tz: Int): Int {
        val st = u.o("settings") ?: return 1440
        val today = LocalDateTime.now(ZoneOffset.ofTotalSeconds(tz * 60))
        if (day(ms(st.s("screen_time_override_date")), tz) == today.toLocalDate()) st.i("screen_time_override_in_minutes")?.let { return it }
        return st.a("screen_time_limit_in_minutes")?.get(today.dayOfWeek.value % 7)?.asInt ?: 1440
    }

    private fun latestScreenTime(u: JsonObject) =
        where("accumulated_screen_time", "user_id", u.s("id")).maxWithOrNull(compareBy({ ms(it.s("date")) }, { it.i("sum_in_seconds") }))

    private fun defaultMode(u: JsonObject) = u.a("modes")?.objs()?.firstOrNull { it.s("is_default") == "true" }?.s("id")

    /** Up to [size] items past a bound, nearest first: after [min] going forward, else before [max] (or now) going back. */
    private fun page(items: List<JsonObject>, time: (JsonObject) -> Long?, min: String?, max: String?, size: Int,
                     forward: Boolean = (min?.let(::ms) ?: 0) > 0): List<JsonObject> {
        val lo = min?.let { it.toLongOrNull() ?: ms(it) }
        val hi = max?.let { it.toLongOrNull() ?: ms(it) }
        val inRange = items.filter { val t = time(it) ?: 0; (lo == null || t > lo) && (hi == null || t < hi) }.sortedBy { time(it) ?: 0 }
        return if (forward) inRange.take(size) else inRange.takeLast(size).reversed()
    }

    private fun upsert(c: Conn?, name: String, key: String, b: JsonObject, event: String): JsonObject {
        val s = where(name, "mode_id", b.s("mode_id")).firstOrNull { it.s(key) == b.s(key) }
            ?: obj("id" to nextId++, "log" to true, "mask" to false, "is_customizable" to true).also { list(name).add(it) }
        s.merge(b)
        publishMode(c, b.s("mode_id"), event, name, listOf(s))
        return s
    }

    private fun publishMode(c: Conn?, mode: String?, event: String, field: String, items: List<JsonObject>) =
        users().firstOrNull { u -> u.a("modes")?.objs()?.any { it.s("id") == mode } == true }?.let { publish(it, c, event, field to items) }

    private fun publishUser(u: JsonObject, c: Conn?) = publish(u, c, "/user/update",
        "name" to u.s("name"), "sex" to u.s("sex"), "avatar_id" to u.s("avatar_id"), "age" to u["age"])

    private fun publish(u: JsonObject, c: Conn?, event: String, vararg fields: Pair<String, Any?>) =
        publish(u.s("group_id"), c, obj("event" to event, "user_id" to u.s("id"), *fields))

    /** Sends [payload] to the sockets listening on [group]; the auth_id of the connection that made the change lets it skip its echo. */
    private fun publish(group: String?, c: Conn?, payload: JsonObject) {
        c?.authId?.let { payload.addProperty("auth_id", it) }
        val frame = obj("event" to "#publish", "data" to obj("channel" to group, "data" to payload)).toString()
        conns.filterValues { group in it.channels }.keys.forEach { it.send(frame) }
    }

    // The service stores a website under its host name only.
    private fun host(b: JsonObject) = b.also {
        if (!Regex("([a-z0-9-]+\\.)+[a-z]{2,}").matches(b.s("top_level_domain") ?: "")) throw Fail("\"top_level_domain\" must be a valid hostname")
    }

    private fun social(uid: String?): JsonObject {
        val all = where("social_media", "user_id", uid)
        return obj("protected_social_media_settings" to all.filter { it.s("kind") == "protected" },
            "unsupported_social_media_settings" to all.filter { it.s("kind") == "unsupported" })
    }

    private fun parent(a: JsonObject) = obj("id" to a.s("id"), "name" to a.s("name"), "email" to a.s("email"), "user_type" to "parent",
        "brand_id" to 1, "group_id" to a.s("group_id"))

    private fun child(u: JsonObject) = obj("id" to u.s("id"), "name" to u.s("name"), "sex" to u.s("sex"), "user_type" to "child",
        "brand_id" to 1, "avatar_id" to u.s("avatar_id"), "group_id" to u.s("group_id"), "age" to u["age"])

    private fun account(key: String, value: String?) = list("accounts").objs().firstOrNull { it.s(key).equals(value, key == "email") }
    private fun attributes(group: String?) = account("group_id", group)?.a("attributes") ?: JsonArray()
    private fun users() = list("users").objs()
    private fun user(id: String?) = users().firstOrNull { it.s("id") == id } ?: throw Fail("User not found")
    private fun children(group: String?) = where("users", "group_id", group)
    private fun requests(group: String?) = children(group).map { it.s("id") }.let { ids -> list("request_access").objs().filter { it.s("user_id") in ids } }
    private fun list(name: String) = state.a(name) ?: JsonArray().also { state.add(name, it) }
    private fun where(name: String, key: String, value: String?) = list(name).objs().filter { value != null && it.s(key) == value }
    private fun remove(name: String, pred: (JsonObject) -> Boolean) = list(name).objs().filter(pred).onEach { list(name).remove(it) }

    private fun shift(e: JsonElement, days: Long) {
        if (e.isJsonArray) e.asJsonArray.forEach { shift(it, days) }
        if (e.isJsonObject) e.asJsonObject.entrySet().forEach { f ->
            val v = f.value
            when {
                v.isJsonPrimitive && v.asJsonPrimitive.isString && DATE.matches(v.asString) ->
                    f.setValue(JsonPrimitive(iso(ms(v.asString)!! + days * 86_400_000)))
                f.key == "create_timestamp" -> f.setValue(JsonPrimitive(v.asLong + days * 86_400_000))
                f.key == "expire_epoch_in_seconds" -> f.setValue(JsonPrimitive(v.asLong + days * 86_400))
                else -> shift(v, days)
            }
        }
    }

    private companion object {
        val DATE = Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z")
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val REPORTS = mapOf("device_events" to ("/user/device_event_add" to "device_event"), "youtube_data" to ("/user/youtube_data_add" to "youtube_event"),
            "location_history" to ("/user/location_add" to "location"), "feed_items" to ("/group/new_feed_item" to "feed_item"),
            "request_access" to ("/request_access/add" to "request_access"), "users" to ("/user/add" to "user"), "accumulated_screen_time" to ("/user/screen_time_update" to null))
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

        fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))
        fun ms(s: String?): Long? = s?.let {
            runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
                ?: runCatching { LocalDate.parse(it.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
        }
        fun minutes(time: String?): Int = time?.split(':')?.let { p ->
            if (p.size > 1) p[0].toInt() * 60 + p[1].toInt() else p[0].toIntOrNull()?.div(60) } ?: 0
        fun day(ms: Long?, tz: Int) = ms?.let { LocalDateTime.ofEpochSecond(it / 1000 + tz * 60, 0, ZoneOffset.UTC).toLocalDate() }
        fun clock(minute: Int) = "%02d:%02d:00".format(minute / 60, minute % 60)

        fun JsonObject.s(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
        fun JsonObject.i(k: String): Int? = get(k)?.takeIf { it.isJsonPrimitive }?.asInt
        fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
        fun JsonObject.a(k: String): JsonArray? = get(k)?.takeIf { it.isJsonArray }?.asJsonArray
        fun JsonObject.merge(o: JsonObject?) = apply { o?.entrySet()?.forEach { (k, v) -> add(k, v) } }
        fun JsonArray.objs(): List<JsonObject> = map { it.asJsonObject }

        fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { (k, v) -> if (v != null && v !is JsonNull) add(k, tree(v)) } }
        fun tree(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Iterable<*> -> JsonArray().apply { v.forEach { add(tree(it)) } }
            else -> error("not JSON: $v")
        }
    }
}
