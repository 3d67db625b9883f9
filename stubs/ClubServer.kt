/*
 * Stand-in for the club's website (its REST plugin at <site>/?rest_route=/imkpc/v1/<path>), for
 * runs and tests on this machine. It keeps its data in memory, seeded from stubs/seed.json, and
 * serves the routes the app calls: login, bootstrap, sale, pass/issue, pass/search, pass/redeem and
 * summary. Every reply is JSON; errors are 4xx with {"message": ...}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ClubServer(port: Int, seedFile: File = File("stubs/seed.json")) {
    class Fail(val code: Int, message: String) : Exception(message)

    private class Pass(val code: String, val plan: JSONObject, val name: String, val phone: String,
                       val start: LocalDate, val issuedOn: LocalDate)
    private class Use(val pass: Pass, val benefitId: Int, val qty: Int, val day: LocalDate)
    private class Sale(val day: LocalDate, val total: Double, val tokens: Int)

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    private val seed = JSONObject(seedFile.readText())
    private val items = objects(seed.getJSONArray("items"))
    private val plans = objects(seed.getJSONArray("plans"))
    private val sessions = HashMap<String, JSONObject>()      // token -> user
    private val byRef = HashMap<String, JSONObject>()         // client_ref -> first reply
    private val passes = mutableListOf<Pass>()
    private val uses = mutableListOf<Use>()
    private val sales = mutableListOf<Sale>()
    private var tokenSeq = 0

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> synchronized(this@ClubServer) { handle(ex) } }
        start()
    }
    val port: Int get() = http.address.port

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = query["rest_route"].orEmpty().removePrefix("/imkpc/v1/")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
        val (code, reply) = try {
            200 to route(ex.requestMethod, path, query, JSONObject(body), ex.requestHeaders.getFirst("X-IMKPC-Token"))
        } catch (e: Fail) {
            e.code to JSONObject().put("message", e.message)
        } catch (e: org.json.JSONException) {
            400 to JSONObject().put("message", "Bad request: ${e.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: JSONObject, token: String?): JSONObject {
        if (method == "POST" && path == "login") return login(body)
        val user = sessions[token] ?: throw Fail(401, "Session expired. Please login again.")
        return when ("$method $path") {
            "GET bootstrap" -> club(user).put("today", today().toString())
                .put("items", JSONArray(items.map { JSONObject(it.toString()) }))
                .put("plans", JSONArray(plans.map { planJson(it) }))
            "POST sale" -> once(body) { sale(body) }
            "POST pass/issue" -> once(body) { JSONObject().put("pass", passJson(issue(body))) }
            "GET pass/search" -> JSONObject().put("passes", JSONArray(search(q["q"].orEmpty()).map { passJson(it) }))
            "POST pass/redeem" -> redeem(body)
            "GET summary" -> summary()
            else -> throw Fail(404, "No route $method $path")
        }
    }

    private fun today() = LocalDate.now()
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a"))
    private fun display(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))

    private fun club(user: JSONObject) = JSONObject()
        .put("club_name", seed.getString("club_name")).put("footer", seed.getString("footer"))
        .put("currency", seed.getString("currency"))
        .put("store", JSONObject().put("name", seed.getJSONObject("store").getString("name")))
        .put("staff", JSONObject().put("name", user.getString("staff")))

    private fun login(body: JSONObject): JSONObject {
        val user = objects(seed.getJSONArray("users")).firstOrNull {
            it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password")
        } ?: throw Fail(403, "Invalid username or password.")
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return club(user).put("token", token)
    }

    /** The same client_ref again returns the first reply and makes nothing new. */
    private fun once(body: JSONObject, make: () -> JSONObject): JSONObject {
        val ref = body.optString("client_ref")
        if (ref.isNotEmpty()) byRef[ref]?.let { return it }
        return make().also { if (ref.isNotEmpty()) byRef[ref] = it }
    }

    private fun item(id: Int) = items.firstOrNull { it.getInt("id") == id } ?: throw Fail(400, "Unknown item $id.")

    private fun token(item: JSONObject, qty: Int) = JSONObject()
        .put("token_no", "%s-%s-%04d".format(seed.getJSONObject("store").getString("code"),
            item.getString("name").substringBefore(" ").take(4).uppercase(), ++tokenSeq))
        .put("item_name", item.getString("name")).put("qty", qty)
        .put("unit_label", item.getString("unit_label")).put("time", now())

    private fun sale(body: JSONObject): JSONObject {
        val lines = body.getJSONArray("items")
        if (lines.length() == 0) throw Fail(400, "No items in the sale.")
        val tokens = JSONArray()
        var total = 0.0
        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            val item = item(line.getInt("item_id"))
            val qty = line.getInt("qty")
            if (qty <= 0) throw Fail(400, "Quantity must be positive.")
            val amount = item.getDouble("price") * qty
            total += amount
            tokens.put(token(item, qty).put("price", amount).put("source", "sale"))
        }
        sales += Sale(today(), total, tokens.length())
        return JSONObject().put("total", total).put("tokens", tokens)
    }

    private fun planJson(p: JSONObject) = JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))
        .put("price", p.getDouble("price")).put("days", p.getInt("days"))
        .put("benefits", JSONArray(benefits(p).map { benefitJson(it) }))

    private fun benefits(p: JSONObject) = objects(p.getJSONArray("benefits"))

    private fun benefitJson(b: JSONObject) = JSONObject().put("item_name", item(b.getInt("item_id")).getString("name"))
        .put("qty_per_day", b.getInt("qty_per_day")).put("total_limit", b.getInt("total_limit"))

    private fun issue(body: JSONObject): Pass {
        val plan = plans.firstOrNull { it.getInt("id") == body.optInt("plan_id") } ?: throw Fail(400, "Unknown plan.")
        val name = body.optString("customer_name").trim()
        if (name.isEmpty()) throw Fail(400, "Customer name is required.")
        val start = try { LocalDate.parse(body.optString("start_date")) }
                    catch (e: Exception) { throw Fail(400, "Start date must be YYYY-MM-DD.") }
        return Pass("PC%04d".format(passes.size + 1), plan, name, body.optString("phone").trim(), start, today())
            .also { passes += it }
    }

    private fun end(p: Pass) = p.start.plusDays(p.plan.getInt("days") - 1L)
    private fun active(p: Pass) = !today().isBefore(p.start) && !today().isAfter(end(p))

    private fun remaining(p: Pass, b: JSONObject): Int {
        val mine = uses.filter { it.pass === p && it.benefitId == b.getInt("id") }
        var left = b.getInt("qty_per_day") - mine.filter { it.day == today() }.sumOf { it.qty }
        if (b.getInt("total_limit") > 0) left = minOf(left, b.getInt("total_limit") - mine.sumOf { it.qty })
        return left.coerceAtLeast(0)
    }

    private fun codeDisplay(p: Pass) = p.code.substring(0, 2) + "-" + p.code.substring(2)

    private fun passJson(p: Pass): JSONObject {
        val status = when { today().isBefore(p.start) -> "upcoming"; active(p) -> "active"; else -> "expired" }
        return JSONObject().put("code", p.code).put("code_display", codeDisplay(p))
            .put("customer_name", p.name).put("phone", p.phone).put("plan_name", p.plan.getString("name"))
            .put("start_display", display(p.start)).put("end_display", display(end(p)))
            .put("status", status).put("status_label", mapOf("upcoming" to "Not started yet",
                "active" to "Active", "expired" to "Expired")[status])
            .put("benefits", JSONArray(benefits(p.plan).map { b ->
                benefitJson(b).put("id", b.getInt("id")).put("remaining_today", remaining(p, b))
            }))
    }

    private fun search(q: String): List<Pass> {
        val key = q.trim().replace("-", "")
        if (key.length < 3) throw Fail(400, "Type at least 3 characters.")
        return passes.filter {
            it.code.contains(key, true) || it.name.contains(q.trim(), true) || it.phone.contains(key)
        }
    }

    private fun redeem(body: JSONObject): JSONObject {
        val p = passes.firstOrNull { it.code == body.optString("code") } ?: throw Fail(404, "Pass not found.")
        if (!active(p)) throw Fail(400, "This pass is not active today.")
        val wanted = objects(body.getJSONArray("items"))
        val planBenefits = benefits(p.plan)
        val picked = wanted.map { w ->
            val b = planBenefits.firstOrNull { it.getInt("id") == w.getInt("benefit_id") }
                ?: throw Fail(400, "This pass has no such benefit.")
            val qty = w.getInt("qty")
            val item = item(b.getInt("item_id"))
            if (qty <= 0 || qty > remaining(p, b))
                throw Fail(400, "Only ${remaining(p, b)} x ${item.getString("name")} left today.")
            Triple(b, item, qty)
        }
        if (picked.isEmpty()) throw Fail(400, "Nothing to redeem.")
        val tokens = JSONArray()
        for ((b, item, qty) in picked) {
            uses += Use(p, b.getInt("id"), qty, today())
            tokens.put(token(item, qty).put("source", "pass"))
        }
        return JSONObject().put("pass", passJson(p)).put("tokens", tokens)
    }

    private fun summary(): JSONObject {
        val day = sales.filter { it.day == today() }
        val holders = (passes.filter { it.issuedOn == today() } + uses.filter { it.day == today() }.map { it.pass }).distinct()
        return JSONObject().put("sales", day.size).put("tokens", day.sumOf { it.tokens })
            .put("total", day.sumOf { it.total })
            .put("passes", JSONArray(holders.map {
                JSONObject().put("customer_name", it.name).put("code_display", codeDisplay(it))
                    .put("plan_name", it.plan.getString("name"))
            }))
    }
}
