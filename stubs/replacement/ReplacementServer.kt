// Replacement for the app's server, Google Vision (images:annotate), WeChat's sign-in API and the photo store: in memory, on loopback.
@file:Suppress("UNCHECKED_CAST")

package replacement

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

private typealias J = MutableMap<String, Any?>

private class Fail(val code: Int, msg: String) : Exception(msg)
private fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)
private fun J.i(k: String) = (this[k] as Number?)?.toInt()
private fun J.s(k: String) = this[k] as String?
private fun ints(v: Any?) = (v as List<*>? ?: emptyList<Any>()).map { (it as Number).toInt() }
private fun R(vararg p: Pair<String, Any?>) = mapOf("response" to mapOf(*p))
private val OK = R()
private const val JSON = "application/json; charset=UTF-8"
private val EDITABLE = listOf("email", "phone", "password", "facebook", "referrer", "display_name", "gender", "age_group",
        "health_conditions", "identity", "login_type", "login_id", "device_token", "notification_service")
private val OWNED = listOf("acquired_from", "comment", "expiry_time", "purchase_time")

private class Reply(val code: Int, val type: String, val bytes: ByteArray)
/** An explicit JSON null, for the owned-info fields that the app reads as "no date" only when they come as null. */
private object JsonNull
private val anyJson = Moshi.Builder().add(JsonNull::class.java, object : JsonAdapter<JsonNull>() {
    override fun fromJson(reader: JsonReader): JsonNull? = null
    override fun toJson(writer: JsonWriter, value: JsonNull?) { writer.serializeNulls = true; writer.nullValue(); writer.serializeNulls = false }
}).build().adapter(Any::class.java)
private fun json(v: Any?, code: Int = 200) = Reply(code, JSON, anyJson.toJson(v).toByteArray())

/** JSON numbers that are whole become Int (or Long), so they are written back without ".0". */
private fun norm(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to norm(it.value) }
    is List<*> -> v.mapTo(ArrayList()) { norm(it) }
    is Double -> if (v % 1.0 == 0.0 && Math.abs(v) < 9e15) v.toLong().let { if (it == it.toInt().toLong()) it.toInt() else it } else v
    else -> v
}

private class Call(val method: String, val seg: List<String>, val q: Map<String, String>, val body: J) {
    var wildcards = listOf<String>()
    fun on(m: String, p: String): Boolean {
        val ps = p.split('/')
        if (m != method || ps.size != seg.size) return false
        val caps = ArrayList<String>()
        for ((x, y) in ps.zip(seg)) if (x == "*") caps += y else if (x != y) return false
        wildcards = caps
        return true
    }
    fun n(i: Int) = wildcards[i].toIntOrNull() ?: fail(404, "not found")
    fun <T> page(l: List<T>): List<T> {
        val p = q["page_number"]?.toIntOrNull() ?: 1
        val n = q["item_per_page"]?.toIntOrNull() ?: 20
        return if (p < 1 || n < 1) emptyList() else l.drop((p - 1) * n).take(n)
    }
}

object ReplacementServer {
    private var server: HttpServer? = null
    private var port = 0
    private var base = ""
    private var seed: J = LinkedHashMap()
    private val users = ArrayList<J>(); private val products = ArrayList<J>(); private val cats = ArrayList<J>()
    private val ingrs = ArrayList<J>(); private val conds = ArrayList<J>(); private val owned = ArrayList<J>()
    private val ratings = ArrayList<J>(); private val reports = ArrayList<J>()
    private val saved = HashMap<Int, LinkedHashSet<Int>>(); private val push = HashMap<String, Boolean>()
    private val tokens = HashMap<String, Int>(); private val files = HashMap<String, Pair<String, ByteArray>>()
    private val slots = HashSet<String>(); private val wxCodes = HashMap<String, J>(); private val wxTokens = HashMap<String, J>()
    private var seq = 0

    /** Starts on loopback (port 0 picks a free one) if not running, loads the seed afresh and returns the base URL. */
    @Synchronized fun start(port: Int = 0): String {
        if (server == null) bind(port)
        reset()
        return base
    }

    fun stop() { server?.stop(0); server = null }

    /** Simulates the server being unreachable (true) or back again on the same port (false). */
    fun down(on: Boolean) { if (on) stop() else if (server == null) bind(port) }

    @Synchronized fun requireVersion(v: String) { (seed["versions"] as J)["android_required_version"] = v }

    /** A code that WeChat's sign-in hands back for the user with this openid. */
    @Synchronized fun weChatCode(code: String, openid: String, nickname: String, sex: Int = 1) {
        wxCodes[code] = linkedMapOf("openid" to openid, "nickname" to nickname, "sex" to sex, "headimgurl" to photo("wx-$openid"))
    }

    @Synchronized fun reset() {
        val text = ReplacementServer::class.java.getResourceAsStream("/replacement/seed.json")?.use { it.reader().readText() }
                ?: File("stubs/replacement/seed.json").readText()
        seed = norm(anyJson.fromJson(text)) as J
        listOf(users, products, cats, ingrs, conds, owned, ratings, reports).forEach { it.clear() }
        listOf(saved, push, tokens, files, wxCodes, wxTokens).forEach { it.clear() }
        slots.clear()
        fun list(k: String) = seed[k] as List<J>
        users += list("users"); ingrs += list("ingredients"); conds += list("health_conditions")
        cats += list("categories").onEach { it["photo_url"] = photo("c${it["id"]}") }
        products += list("products").onEach { p ->
            p["front_photo_url"] = photo("p${p["product_id"]}"); p["back_photo_url"] = photo("p${p["product_id"]}b")
            p.putIfAbsent("product_status", "approved")
        }
    }

    private fun bind(p: Int) {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        port = s.address.port
        base = "http://127.0.0.1:$port"
    }

    private fun png(name: String): ByteArray {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        val rgb = name.hashCode() and 0xFFFFFF
        for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, if ((x / 4 + y / 4) % 2 == 0) rgb else rgb xor 0x606060)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun photo(name: String): String {
        files["$name.png"] = "image/png" to png(name)
        return "$base/files/$name.png"
    }

    private fun slot(name: String): Map<String, Any?> {
        slots += name
        return mapOf("url" to "$base/files/$name", "filename" to name)
    }

    @Synchronized private fun handle(x: HttpExchange) {
        val r = try { route(x) } catch (e: Fail) { json(mapOf("error" to e.message), e.code) } catch (e: Exception) { json(mapOf("error" to e.toString()), 500) }
        x.responseHeaders.set("Content-Type", r.type)
        x.sendResponseHeaders(r.code, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        x.responseBody.use { it.write(r.bytes) }
    }

    private fun route(x: HttpExchange): Reply {
        val path = x.requestURI.path
        val raw = x.requestBody.readBytes()
        val q = x.requestURI.rawQuery?.split('&')?.filter { '=' in it }
                ?.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") } ?: emptyMap()
        val body = if (raw.isEmpty() || x.requestHeaders.getFirst("Content-Type")?.contains("json") != true) LinkedHashMap()
            else try { norm(anyJson.fromJson(String(raw))) as J } catch (e: Exception) { fail(400, "bad json") }
        val (user, pass) = x.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
                ?.let { String(Base64.getDecoder().decode(it.substring(6).trim()), Charsets.ISO_8859_1).split(":", limit = 2) }
                ?.let { it[0] to it.getOrElse(1) { "" } } ?: ("" to "")
        val me = tokens[user]?.let { uid -> users.find { it.i("user_id") == uid } }
        fun authed() = me != null || "$user:$pass" == seed["app_credential"]
        return when {
            path.startsWith("/files/") -> {
                val n = path.removePrefix("/files/")
                when (x.requestMethod) {
                    "GET" -> files[n]?.let { Reply(200, it.first, it.second) } ?: fail(404, "no such file")
                    "PUT" -> {
                        if (!authed()) fail(401, "unauthorized")
                        if (n !in slots) fail(404, "no upload slot")
                        files[n] = (x.requestHeaders.getFirst("Content-Type") ?: "image/jpeg") to raw
                        json(OK)
                    }
                    else -> fail(405, "method not allowed")
                }
            }
            path.startsWith("/pages/") -> (seed["copywriting"] as J)[path.removePrefix("/pages/") + "_url"]
                    ?.let { Reply(200, "text/html; charset=UTF-8", "<html><body><h1>$it</h1></body></html>".toByteArray()) } ?: fail(404, "no such page")
            path == "/v1/images:annotate" && x.requestMethod == "POST" -> json(vision(body, q["key"]))
            // WeChat's access_token call also requires appid, secret and grant_type, and its reply
            // includes a refresh_token. Here only code is read and no refresh_token is sent. The
            // token never lapses either, although expires_in says 7200 seconds.
            path == "/sns/oauth2/access_token" -> json(wxCodes.remove(q["code"])?.let { w ->
                val t = UUID.randomUUID().toString()
                wxTokens[t] = w
                mapOf("access_token" to t, "expires_in" to 7200, "openid" to w["openid"], "scope" to "snsapi_userinfo")
            } ?: mapOf("errcode" to 40029, "errmsg" to "invalid code"))
            // WeChat's userinfo also returns province, city, country, privilege and, where bound,
            // unionid. This returns only the four fields that weChatCode stored, for a token whose
            // openid matches the query.
            path == "/sns/userinfo" -> json(wxTokens[q["access_token"]]?.takeIf { it["openid"] == q["openid"] }
                    ?: mapOf("errcode" to 40001, "errmsg" to "invalid credential"))
            path.startsWith("/api/v1/") -> {
                // an expired token still reads public data (so the app can start and find the session gone); user calls check it
                if (!authed() && (user.isEmpty() || pass.isNotEmpty())) fail(401, "unauthorized")
                val seg = x.requestURI.rawPath.removePrefix("/api/v1/").split('/').filter { it.isNotEmpty() }
                        .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
                json(api(Call(x.requestMethod, seg, q, body), me, user))
            }
            else -> fail(404, "not found")
        }
    }

    // Real time, as the app's Calendar reads it (a sandbox may fake System.currentTimeMillis).
    private fun now() = Instant.now().epochSecond.toInt()
    private fun next(l: List<J>, k: String) = (l.maxOfOrNull { it.i(k)!! } ?: 0) + 1
    private fun product(id: Int?) = products.find { it.i("product_id") == id } ?: fail(404, "no such product")
    private fun saved(u: J) = saved.getOrPut(u.i("user_id")!!) { LinkedHashSet() }
    private fun userOut(u: J) = u - "password"
    private fun sameEmail(u: J, e: String?) = !e.isNullOrBlank() && u.s("email").equals(e, true)
    private fun award(u: J, why: String) {
        u["total_user_points"] = (u.i("total_user_points") ?: 0) + ((seed["points"] as J).i(why) ?: 0)
    }

    private fun inCat(p: J, cat: Int) = cat == 0 ||
            generateSequence(p.i("category_id")) { id -> cats.find { it.i("id") == id }?.i("parent")?.takeIf { it != 0 } }.any { it == cat }

    private fun affects(ing: J, me: J?) = me != null && ints(me["health_conditions"])
            .any { h -> conds.any { it.i("id") == h && ing.i("ingredient_id") in ints(it["ingredient_ids"]) } }

    private fun ingOut(i: J, me: J?) = i + mapOf("health_condition_alert" to affects(i, me), "banned_ingredient_alert" to (i["banned"] == true))

    private fun out(p: J, me: J?): Map<String, Any?> {
        val ing = ints(p["ingredient_ids"]).mapNotNull { id -> ingrs.find { it.i("ingredient_id") == id } }
        return p + mapOf(
                "ingredients" to ing.map { ingOut(it, me) },
                "category" to cats.find { it.i("id") == p.i("category_id") }?.s("name"),
                "contributed_by" to (users.find { it.i("user_id") == p.i("created_by") }?.s("display_name") ?: seed["editor"]),
                "modified_time" to (p["modified_time"] ?: p["created_time"]),
                "is_saved" to (me != null && p.i("product_id") in saved(me)),
                "health_condition_alert" to ing.any { affects(it, me) },
                "banned_ingredient_alert" to ing.any { it["banned"] == true })
    }

    private fun ownedInfo(o: J): Map<String, Any?> {
        val e = (o["expiry_time"] as Number?)?.toLong()?.takeIf { it > 0 }
        val now = Instant.now().epochSecond
        return OWNED.associateWith { o[it] ?: JsonNull } + mapOf("instance" to o["instance"], "expired" to (e != null && e < now),
                "days_left" to (e?.let { Math.floorDiv(it - now + 86399, 86400L).toInt() } ?: 0))
    }

    /** Known ingredients named in the text (by name or synonym, whole words, any case), in order of appearance. */
    private fun identify(text: String): List<J> {
        val t = text.lowercase().replace(Regex("\\s+"), " ")
        return ingrs.mapNotNull { i ->
            (listOf(i.s("ingredient_name")!!) + (i["synonyms"] as List<String>? ?: emptyList()))
                    .mapNotNull { Regex("(?<![\\p{L}\\d])" + Regex.escape(it.lowercase()) + "(?![\\p{L}\\d])").find(t)?.range?.first }
                    .minOrNull()?.let { it to i }
        }.sortedBy { it.first }.map { it.second }
    }

    private fun api(c: Call, me: J?, token: String): Any {
        val b = c.body
        fun mine(i: Int): J = me?.takeIf { it.i("user_id") == c.n(i) } ?: fail(401, "not your account")
        fun rating(p: J) = (p["isce_rating"] as? Number)?.toInt()
        fun sort(l: List<J>) = when (c.q["sort_by"]) {
            "rating_asc" -> l.sortedWith(compareBy<J>({ rating(it) == null }, { rating(it) }))
            "rating_desc" -> l.sortedWith(compareBy<J>({ rating(it) == null }, { -(rating(it) ?: 0) }))
            "name" -> l.sortedBy { it.s("product_name")!!.lowercase() }
            else -> l
        }
        fun list(l: List<J>) = R("products" to c.page(sort(l)).map { out(it, me) })
        fun matches(name: Any?) = c.q["search_word"].let { it == null || (name as String).contains(it, true) }
        fun free(yes: Boolean) = if (yes) OK else fail(409, "already registered")
        fun login(u: J?): Any {
            u ?: fail(401, "wrong sign-in details")
            val t = UUID.randomUUID().toString().replace("-", "")
            tokens[t] = u.i("user_id")!!
            b.s("device_token")?.let { u["device_token"] = it }
            return R("user" to userOut(u) + ("token" to t))
        }
        fun edit(u: J): Any {
            for (k in EDITABLE) b[k]?.let { u[k] = it }
            val slot = b.s("photo_file_format")?.let { slot("u${u["user_id"]}-${++seq}.$it").also { s -> u["photo_url"] = s["url"] } }
            return R("user" to userOut(u), "upload_photo_info" to slot)
        }
        fun ownedOf(u: J) = owned.filter { it.i("user_id") == u.i("user_id") }
        fun instance(u: J): J = ownedOf(u).find { it.i("product_id") == c.n(1) && it.i("instance") == c.n(2) } ?: fail(404, "no such instance")
        fun ownedOut(o: J) = R("product" to out(product(o.i("product_id")), me) + ("owned_info" to ownedInfo(o)))
        return when {
            c.on("POST", "users/login/login_type/*") ->
                login(users.find { it.i("login_type") == c.n(0) && b.s("login_id") != null && it.s("login_id") == b.s("login_id") })
            c.on("POST", "users/login") -> login(users.find { sameEmail(it, b.s("email")) && b.s("password") != null && it.s("password") == b.s("password") })
            c.on("POST", "users/*/logout") -> { mine(0)["device_token"] = null; tokens.remove(token); OK }
            c.on("GET", "users/email/*/check_existence") -> free(users.none { sameEmail(it, c.wildcards[0]) })
            c.on("GET", "users/display_name/*/check_existence") -> free(users.none { it.s("display_name").equals(c.wildcards[0], true) })
            c.on("GET", "users/login_type/*/login_id/*/check_existence") -> free(users.none { it.i("login_type") == c.n(0) && it.s("login_id") == c.wildcards[1] })
            c.on("GET", "users/*") -> R("user" to userOut(mine(0)))
            c.on("POST", "users") -> {
                if (b.s("email").isNullOrBlank() && b.s("login_id") == null) fail(400, "email or login_id required")
                if (users.any { sameEmail(it, b.s("email")) }) fail(409, "email already registered")
                if (b.s("login_id") != null && users.any { it.i("login_type") == b.i("login_type") && it.s("login_id") == b.s("login_id") }) fail(409, "already registered")
                val u: J = linkedMapOf("user_id" to next(users, "user_id"), "created_time" to now(), "total_user_points" to 0)
                users += u
                edit(u).also { users.find { r -> r !== u && sameEmail(r, u.s("referrer")) }?.let { award(it, "referral") } }
            }
            c.on("POST", "users/forgot_password") -> if (users.any { sameEmail(it, b.s("email")) }) OK else fail(404, "unknown email")
            c.on("POST", "users/*/change_password") -> {
                val u = mine(0)
                if (u.s("password") != b.s("current_password")) fail(403, "wrong current password")
                u["password"] = b.s("new_password")?.takeIf { it.isNotEmpty() } ?: fail(400, "new password required")
                OK
            }
            c.on("PUT", "users/*") -> {
                val u = mine(0)
                if (users.any { it !== u && sameEmail(it, b.s("email")) }) fail(409, "email already registered")
                if (b.i("login_type") == 1 && u.i("login_type") == 4 && (b.s("email") ?: u.s("email")).isNullOrEmpty()) fail(400, "email required")
                edit(u)
            }
            c.on("GET", "products/barcode/*") -> R("product" to out(products.find { it.s("barcode") == c.wildcards[0] } ?: fail(404, "unknown barcode"), me))
            c.on("POST", "products/users/*") -> {
                val u = mine(0)
                val name = b.s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "name required")
                if (products.any { it.s("product_name").equals(name, true) }) fail(409, "name already used")
                val id = next(products, "product_id")
                val t = now()
                val front = slot("p$id-f.${b.s("front_photo_file_format") ?: "jpg"}")
                val back = slot("p$id-b.${b.s("back_photo_file_format") ?: "jpg"}")
                val p: J = linkedMapOf("product_id" to id, "product_name" to name, "description" to (b.s("description") ?: ""),
                        "isce_category" to "S", "isce_rating" to "?", "created_time" to t, "modified_time" to t, "product_status" to "pending",
                        "category_id" to b.i("category_id"), "barcode" to b.s("barcode")?.takeIf { it.isNotBlank() }, "created_by" to u.i("user_id"),
                        "ingredient_ids" to identify(b.s("ingredients") ?: "").map { it.i("ingredient_id") }, "ingredients_text" to b.s("ingredients"),
                        "front_photo_url" to front["url"], "back_photo_url" to back["url"])
                products += p
                award(u, "create")
                val o = out(p, u)
                R("product" to o + mapOf("product" to o, "upload_front_photo_info" to front, "upload_back_photo_info" to back))
            }
            c.on("GET", "copywriting") -> mapOf("response" to (seed["copywriting"] as J).mapValues { "$base/pages/${it.key.removeSuffix("_url")}" })
            c.on("GET", "fields/definitions") -> R("age_groups" to seed["age_groups"], "login_types" to seed["login_types"], "text_resources" to seed["text_resources"],
                    "health_conditions" to conds.map { mapOf("id" to it["id"], "definition" to it["name"]) })
            c.on("GET", "categories/*/sub_categories") -> R("categories" to cats.filter { it.i("parent") == c.n(0) }
                    .map { k -> k + ("sub_category" to cats.any { it.i("parent") == k.i("id") }) })
            c.on("GET", "products/*") -> R("product" to out(product(c.n(0)), me))
            c.on("GET", "users/*/owned_products") -> R("products" to c.page(ownedOf(mine(0)))
                    .map { out(product(it.i("product_id")), me) + ("owned_info" to ownedInfo(it)) })
            c.on("GET", "users/*/saved_products") -> list(saved(mine(0)).map { product(it) })
            c.on("GET", "search/alternative_products/*") -> product(c.n(0)).let { p -> list(products.filter { it !== p && it.i("category_id") == p.i("category_id") }) }
            c.on("GET", "search/products") -> {
                val cat = c.q["category_id"]?.toIntOrNull()
                list(products.filter { (cat == null || inCat(it, cat)) && (matches(it["product_name"]) || it.s("barcode") == c.q["search_word"]) })
            }
            c.on("GET", "search/ingredients") -> R("ingredients" to c.page(ingrs.filter { matches(it["ingredient_name"]) }
                    .map { mapOf("ingredient_id" to it["ingredient_id"], "ingredient_name" to it["ingredient_name"]) }))
            c.on("GET", "search/health_conditions") -> R("health_conditions" to c.page(conds.filter { matches(it["name"]) }
                    .map { mapOf("health_condition_id" to it["id"], "health_condition_definition" to it["name"]) }))
            c.on("GET", "users/*/contribution_history") -> mine(0).let { u ->
                R("products" to c.page(products.filter { it.i("created_by") == u.i("user_id") }.reversed()).map { out(it, me) })
            }
            c.on("GET", "products/categories/*/health_conditions/*/*") -> {
                val with = when (c.wildcards[2]) {
                    "with_health_affecting_ingredients" -> true
                    "without_health_affecting_ingredients" -> false
                    else -> fail(404, "not found")
                }
                val bad = ints((conds.find { it.i("id") == c.n(1) } ?: fail(404, "no such health condition"))["ingredient_ids"])
                list(products.filter { inCat(it, c.n(0)) && ints(it["ingredient_ids"]).any { i -> i in bad } == with })
            }
            c.on("POST", "products/*/problem") -> {
                val p = product(c.n(0))
                val r: J = linkedMapOf("report_id" to reports.size + 1, "product_id" to p["product_id"], "comment" to b.s("comment"),
                        "user_id" to (me?.i("user_id") ?: b.i("user_id")), "created_time" to now())
                reports += r
                val o: J = linkedMapOf("product" to out(p, me))
                for (side in listOf("front", "back")) b.s("${side}_photo_file_format")?.let {
                    o["upload_${side}_photo_info"] = slot("r${r["report_id"]}-${side[0]}.$it").also { s -> r["${side}_photo_url"] = s["url"] }
                }
                R("problem_product" to o)
            }
            c.on("GET", "systems/versions") -> mapOf("response" to seed["versions"])
            c.on("DELETE", "users/*/saved_products/*") -> { saved(mine(0)).remove(c.n(1)); OK }
            c.on("POST", "users/*/saved_products") -> { saved(mine(0)) += product(b.i("product_id")).i("product_id")!!; OK }
            c.on("POST", "users/*/owned_products/*") -> {
                val u = mine(0)
                val pid = product(c.n(1)).i("product_id")
                val o: J = linkedMapOf("user_id" to u["user_id"], "product_id" to pid,
                        "instance" to (ownedOf(u).filter { it.i("product_id") == pid }.maxOfOrNull { it.i("instance")!! } ?: 0) + 1)
                for (k in OWNED) o[k] = b[k]
                owned += o
                ownedOut(o)
            }
            c.on("PUT", "users/*/owned_products/*/instance/*") -> instance(mine(0)).let { o -> for (k in OWNED) o[k] = b[k]; ownedOut(o) }
            c.on("DELETE", "users/*/owned_products/*/instance/*") -> { owned.remove(instance(mine(0))); OK }
            c.on("GET", "products/*/rating") -> {
                val pid = product(c.n(0)).i("product_id")
                val rs = ratings.filter { it.i("product_id") == pid }.reversed()
                R("overall_rating" to if (rs.isEmpty()) 0 else Math.round(rs.map { it.i("rating")!! }.average()).toInt(),
                        "ratings" to c.page(rs).map { r ->
                            val u = users.find { it.i("user_id") == r.i("user_id") }
                            r + mapOf("display_name" to u?.s("display_name"), "user_photo" to u?.s("photo_url"))
                        })
            }
            c.on("POST", "products/*/rating") -> {
                val u = me ?: fail(401, "sign in to review")
                val pid = product(c.n(0)).i("product_id")
                val v = b.i("rating")?.takeIf { it in 1..5 } ?: fail(400, "rating must be 1 to 5")
                if (!ratings.removeAll { it.i("product_id") == pid && it.i("user_id") == u.i("user_id") }) award(u, "review")
                ratings += linkedMapOf("product_id" to pid, "user_id" to u.i("user_id"), "rating" to v, "comment" to (b.s("comment") ?: ""), "created_time" to now())
                OK
            }
            c.on("POST", "systems/push_notification_settings") -> {
                val on = when (b.s("setting")) { "on" -> true; "off" -> false; else -> fail(400, "setting must be on or off") }
                push[b.s("device_token") ?: fail(400, "device_token required")] = on
                OK
            }
            c.on("GET", "systems/push_notification_settings/notification_service/*/device_token/*") ->
                R("status_message" to mapOf("push_notification" to (push[c.wildcards[1]] ?: true)))
            c.on("GET", "users/*/owned_product_expiry_count") -> R("owned_product_expiry_count" to ownedOf(mine(0)).map { ownedInfo(it) }
                    .count { (it["expiry_time"] as? Number ?: 0).toLong() > 0 && it["expired"] == false && it["days_left"] as Int <= 30 })
            c.on("POST", "ingredients/identify") -> R("Identifiable Ingredients" to identify(b.s("text") ?: "").map { ingOut(it, me) })
            c.on("GET", "ingredients") -> R("ingredients" to listOf(ingOut(ingrs.find { it.i("ingredient_id") == c.q["id"]?.toIntOrNull() }
                    ?: fail(404, "no such ingredient"), me)))
            else -> fail(404, "no such endpoint")
        }
    }

    /** images:annotate: TEXT_DETECTION through tesseract; `requests` may be one object or an array. */
    private fun vision(b: J, key: String?): Any {
        // Google Vision checks the key against a project and rejects keys it does not know. Here
        // any non-empty key is accepted.
        if (key.isNullOrEmpty()) fail(403, "API key required")
        val rs = b["requests"].let { it as? List<*> ?: listOf(it ?: fail(400, "requests required")) }
        return mapOf("responses" to rs.map { r ->
            r as Map<*, *>
            val img = (r["image"] as Map<*, *>?)?.get("content") as String? ?: fail(400, "image.content required")
            // Vision answers every requested feature type, for example with labelAnnotations for
            // LABEL_DETECTION. Here a request whose features name neither text type gets an empty
            // response object, as if the image held nothing.
            val wanted = (r["features"] as List<*>? ?: emptyList<Any>()).any { (it as Map<*, *>)["type"] in listOf("TEXT_DETECTION", "DOCUMENT_TEXT_DETECTION") }
            val text = if (wanted) ocr(Base64.getMimeDecoder().decode(img)) else ""
            // Vision's text annotations carry a detected locale, a boundingPoly on each entry and
            // a fullTextAnnotation. Here the locale is always "en", no positions or
            // fullTextAnnotation are given, and the words come from splitting the whole text on
            // whitespace.
            if (text.isEmpty()) emptyMap<String, Any>() else mapOf("textAnnotations" to listOf(mapOf("locale" to "en", "description" to text)) +
                    text.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { mapOf("description" to it) })
        })
    }

    private fun ocr(img: ByteArray): String {
        val f = File.createTempFile("ocr", ".img")
        try {
            f.writeBytes(img)
            val p = ProcessBuilder("tesseract", f.path, "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = p.inputStream.bufferedReader().readText()
            // Vision reports an image it cannot read as an error object inside that request's own
            // entry, and the call still returns 200. Here one unreadable image, or one whose
            // reading exceeds 60 seconds, fails the whole call with 400.
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) fail(400, "image could not be read")
            return text.trim()
        } finally {
            f.delete()
        }
    }
}

/** Runs the replacement alone: `main [port]` prints the base URL and serves until killed. */
fun main(args: Array<String>) = println(ReplacementServer.start(args.firstOrNull()?.toInt() ?: 0))
