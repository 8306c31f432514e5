// Stand-in for the app's HTTP backend, which is not in this repository: a small working server
// (the JDK's HttpServer and Gson, state in memory) with exactly the endpoints GuruApi calls and
// the JSON field names of com.sysabex.app.data. Its astrologer replies and kundli matches are
// plain stand-ins computed from the input (Astrology.kt). Payments stay unpaid unless the caller
// signs them with the server's secret, as only a test can.
package com.sysabex.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.Properties
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Listens on 127.0.0.1 at [port] (0: a free one). [settings] falls back to the system properties:
 * rzp.secret (else random per server), rzp.keyId, promos ("CODE:percent,..."), and the offered
 * update: update.versionCode, update.versionName, update.notes, update.mandatory, update.apk (a
 * file the server serves as /update.apk).
 */
class BackendStub(port: Int = 0, val settings: Properties = Properties(System.getProperties())) {
    class Account(val token: String) {
        var name = ""; var email: String? = null; var phone = ""
        var dob: String? = null; var tob: String? = null; var pob: String? = null
        var walletPaise = 0L; var planExpiry: String? = null; var firstRecharge = true
        val chats = mutableListOf<Map<String, String>>()
        fun birth() = mapOf("name" to name, "phone" to phone, "date" to dob, "time" to tob, "place" to pob)
    }

    class Device {
        var freeSecs = 120; var freeUsed = false; var account: Account? = null; var fcmToken: String? = null
    }

    class Order(val token: String, val creditPaise: Long) { var paid = false }

    val accounts = mutableMapOf<String, Account>()
    val devices = mutableMapOf<String, Device>()
    val orders = mutableMapOf<String, Order>()
    val events = mutableListOf<Map<String, String?>>()
    /** Every request by path, with its body (empty for a GET), in the order received. */
    val requests = mutableListOf<Pair<String, JsonObject>>()
    /** Raw JSON bodies that a test puts in place of an endpoint's own answer, by path. */
    val replies = mutableMapOf<String, String>()
    val secret: String = settings.getProperty("rzp.secret") ?: UUID.randomUUID().toString()

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> synchronized(this@BackendStub) { handle(ex) } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    /** Forgets every account, device, order, event, request and reply, and the settings given since the start. */
    @Synchronized fun reset() {
        accounts.clear(); devices.clear(); orders.clear(); events.clear(); requests.clear(); replies.clear(); settings.clear()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        if (ex.requestMethod == "GET") {
            requests += path to JsonObject()
            val apk = settings.getProperty("update.apk")?.let(::File)
            when {
                path == "api/app-version" -> send(ex, 200, appVersion())
                path == "update.apk" && apk != null && apk.isFile -> {
                    ex.sendResponseHeaders(200, apk.length())
                    ex.responseBody.use { out -> apk.inputStream().use { it.copyTo(out) } }
                }
                else -> send(ex, 404, mapOf("error" to "Not found"))
            }
            return
        }
        val body = runCatching { JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject }
            .getOrElse { return send(ex, 400, mapOf("error" to "Bad JSON")) }
        requests += path to body
        replies[path]?.let { return send(ex, 200, it) }
        val res: Map<String, Any?> = when (path) {
            "api/guest" -> guest(body)
            "api/device" -> device(body)
            "api/profile" -> profile(body)
            "api/me" -> me(body)
            "api/chat" -> chat(body)
            "api/match" -> Astrology.match(body.obj("boy"), body.obj("girl"))
            "api/rzp-order" -> order(body)
            "api/rzp-verify" -> verify(body)
            "api/google-auth" -> googleAuth(body)
            "api/track" -> { events += mapOf("event" to body.str("event"), "id" to body.str("id"), "token" to body.str("token")); ok() }
            "api/fcm-token" -> { deviceOf(body.str("device")).fcmToken = body.str("token"); ok() }
            else -> return send(ex, 404, mapOf("error" to "Not found"))
        }
        send(ex, 200, res)
    }

    private fun send(ex: HttpExchange, code: Int, res: Map<String, Any?>) = send(ex, code, gson.toJson(res))

    private fun send(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok() = mapOf("ok" to true)
    private fun deviceOf(id: String?) = devices.getOrPut(id.orEmpty()) { Device() }
    private fun account(token: String?) = token?.let { accounts[it] }
    private fun byPhone(phone: String) = accounts.values.firstOrNull { it.phone == phone && phone.isNotBlank() }
    private fun planRuns(a: Account?) = a?.planExpiry?.let { it > Instant.now().toString() } == true

    private fun accountRes(a: Account) = mapOf(
        "token" to a.token, "name" to a.name, "email" to a.email, "walletPaise" to a.walletPaise,
        "planExpiry" to a.planExpiry, "birth" to a.birth(),
    )

    private fun guest(b: JsonObject): Map<String, Any?> {
        val birth = b.obj("birth") ?: JsonObject()
        val phone = birth.str("phone").orEmpty()
        val device = deviceOf(b.str("device"))
        val bound = device.account
        if (bound != null && bound.phone.isNotBlank() && phone.isNotBlank() && bound.phone != phone) {
            return mapOf("deviceLocked" to true, "existingPhone" to bound.phone,
                "error" to "This device is already linked to +91 ${bound.phone} 🙏")
        }
        if (b.bool("recoverOnly") == true) {
            val a = byPhone(phone) ?: return mapOf("returning" to false, "found" to false)
            device.account = a
            return accountRes(a) + mapOf("returning" to true, "found" to true, "chats" to a.chats)
        }
        val a = bound ?: Account(UUID.randomUUID().toString()).also { accounts[it.token] = it; device.account = it }
        a.name = birth.str("name") ?: a.name
        if (phone.isNotBlank()) a.phone = phone
        a.dob = birth.str("date"); a.tob = birth.str("time"); a.pob = birth.str("place")
        return accountRes(a) + mapOf("returning" to false)
    }

    private fun device(b: JsonObject): Map<String, Any?> {
        val d = deviceOf(b.str("device"))
        b.int("freeSecs")?.let { d.freeSecs = minOf(d.freeSecs, it) }
        if (b.bool("freeUsed") == true) d.freeUsed = true
        return mapOf("ok" to true, "tracked" to true, "freeSecs" to d.freeSecs, "freeUsed" to d.freeUsed)
    }

    private fun profile(b: JsonObject): Map<String, Any?> {
        val a = account(b.str("token")) ?: return mapOf("ok" to false, "error" to "Unknown account")
        a.name = b.str("name") ?: a.name
        a.dob = b.str("dob"); a.tob = b.str("tob"); a.pob = b.str("pob")
        b.str("phone")?.takeIf { it.isNotBlank() }?.let { a.phone = it }
        return mapOf("ok" to true, "name" to a.name, "walletPaise" to a.walletPaise, "planExpiry" to a.planExpiry, "birth" to a.birth())
    }

    private fun me(b: JsonObject): Map<String, Any?> {
        val a = account(b.str("token")) ?: return mapOf("error" to "Unknown account")
        return mapOf("name" to a.name, "email" to a.email, "walletPaise" to a.walletPaise,
            "planExpiry" to a.planExpiry, "firstRecharge" to a.firstRecharge, "birth" to a.birth())
    }

    private fun chat(b: JsonObject): Map<String, Any?> {
        val a = account(b.str("token")) ?: return mapOf("needAuth" to true)
        val d = deviceOf(b.str("deviceId"))
        val trialUsed = d.freeUsed || d.freeSecs <= 0
        if (trialUsed && !planRuns(a) && a.walletPaise <= 0) return mapOf("needRecharge" to true)
        val question = b.str("message").orEmpty()
        val reply = Astrology.reply(b.str("persona").orEmpty(), question, b.obj("birth"))
        a.chats += mapOf("role" to "user", "text" to question)
        a.chats += mapOf("role" to "model", "text" to reply)
        return mapOf("reply" to reply)
    }

    private fun order(b: JsonObject): Map<String, Any?> {
        val a = account(b.str("token")) ?: return mapOf("error" to "Please sign in again")
        val amount = b.int("amount") ?: 0
        if (amount < 1) return mapOf("error" to "Enter an amount of at least ₹1")
        val promo = b.str("promo")?.takeIf { it.isNotBlank() }
        val bonus = promo?.let { p ->
            settings.getProperty("promos").orEmpty().split(',').map { it.split(':') }
                .firstOrNull { it.size == 2 && it[0].equals(p, ignoreCase = true) }?.get(1)?.toIntOrNull()
        }
        val base = amount * 100L
        val gst = base * 18 / 100
        val credit = (if (a.firstRecharge) base * 2 else base) + base * (bonus ?: 0) / 100
        val id = "order_" + UUID.randomUUID().toString().replace("-", "").take(14)
        orders[id] = Order(a.token, credit)
        return mapOf(
            "orderId" to id, "amount" to base + gst, "basePaise" to base, "gstPaise" to gst,
            "chargePaise" to base + gst, "creditPaise" to credit, "firstTime" to a.firstRecharge,
            "keyId" to settings.getProperty("rzp.keyId", "rzp_test_stub"), "promoApplied" to (bonus != null),
            "promoError" to if (promo != null && bonus == null) "Promo code $promo is not valid" else null,
        )
    }

    private fun verify(b: JsonObject): Map<String, Any?> {
        val orderId = b.str("razorpay_order_id").orEmpty()
        val paymentId = b.str("razorpay_payment_id").orEmpty()
        val o = orders[orderId]
        val a = account(b.str("token"))
        val expected = hmac("$orderId|$paymentId")
        return when {
            o == null || a == null || o.token != a.token -> mapOf("ok" to false, "error" to "Unknown order")
            o.paid -> mapOf("ok" to false, "error" to "Order already credited")
            b.str("razorpay_signature") != expected -> mapOf("ok" to false, "error" to "Payment not verified")
            else -> {
                o.paid = true
                a.walletPaise += o.creditPaise
                a.firstRecharge = false
                mapOf("ok" to true, "walletPaise" to a.walletPaise, "planExpiry" to a.planExpiry)
            }
        }
    }

    /** HMAC-SHA256 of [data] under the server's secret, in lowercase hex. */
    fun hmac(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Reads email and name from the credential's JWT payload; the signature is not checked. */
    private fun googleAuth(b: JsonObject): Map<String, Any?> {
        val claims = runCatching {
            // Apart from the signature, nothing here checks the token's issuer, audience or
            // expiry, which Google's ID-token verification rejects on mismatch. Any string with at
            // least two dot-separated parts, whose second part decodes to JSON with an email,
            // signs in to that account or creates one.
            val payload = b.str("credential").orEmpty().split('.')[1]
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(payload))).asJsonObject
        }.getOrNull()
        val email = claims?.str("email") ?: return mapOf("error" to "Could not read the Google credential")
        val a = accounts.values.firstOrNull { it.email == email }
            ?: Account(UUID.randomUUID().toString()).also { accounts[it.token] = it; it.email = email }
        if (a.name.isBlank()) a.name = claims.str("name").orEmpty()
        b.obj("birth")?.let { birth -> if (a.dob == null) { a.dob = birth.str("date"); a.tob = birth.str("time"); a.pob = birth.str("place") } }
        return accountRes(a)
    }

    private fun appVersion(): Map<String, Any?> {
        val code = settings.getProperty("update.versionCode")?.toIntOrNull() ?: return mapOf("versionCode" to 0)
        return mapOf(
            "versionCode" to code, "versionName" to settings.getProperty("update.versionName"),
            "url" to settings.getProperty("update.apk")?.let { url + "update.apk" },
            "notes" to settings.getProperty("update.notes"),
            "mandatory" to (settings.getProperty("update.mandatory") == "true"),
        )
    }

    companion object {
        /** Runs the server alone: the port is the first argument, else a free one. */
        @JvmStatic fun main(args: Array<String>) {
            println("Backend stand-in at " + BackendStub(args.firstOrNull()?.toInt() ?: 0).url)
        }
    }
}

internal fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
internal fun JsonObject.int(k: String): Int? = get(k)?.takeUnless { it.isJsonNull }?.asInt
internal fun JsonObject.bool(k: String): Boolean? = get(k)?.takeUnless { it.isJsonNull }?.asBoolean
internal fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
