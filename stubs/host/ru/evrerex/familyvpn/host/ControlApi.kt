/*
 * Stand-in for the control API server of both access origins, which cannot be had here: one HTTPS server
 * per origin on 127.0.0.1, with the accounts of stubs/data/accounts.json and the certificate that the
 * app's assets pin. It serves only the calls that ApiClient makes, doing their work from each request:
 * tokens, profiles, heartbeats, support tickets and, for SOFIA, the release built into target/release.apk.
 */
package ru.evrerex.familyvpn.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import net.dongliu.apk.parser.ApkFile
import org.json.JSONArray
import org.json.JSONObject
import ru.evrerex.familyvpn.AccessOrigin
import ru.evrerex.familyvpn.ProfileTransportPolicy
import ru.evrerex.familyvpn.SupportDraft

object ControlApi {
    private const val HOST = "203.0.113.10"
    private val keys = File("stubs/keys")
    private val certificatePem = File(keys, "control-api.pem").readText()
    private val pin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(
        CertificateFactory.getInstance("X.509").generateCertificate(certificatePem.byteInputStream()).publicKey.encoded))
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)

    class Session(val account: JSONObject, var access: String, var expires: Long, var refresh: String)

    class Origin(val id: String, val port: Int, val accounts: List<JSONObject>) {
        val sessions = ConcurrentHashMap<String, Session>()
        val heartbeats = ConcurrentHashMap<String, JSONObject>()
        val tickets = ConcurrentHashMap<String, MutableList<JSONObject>>()
        val requests = ConcurrentHashMap<String, JSONObject>()
    }

    val origins: Map<String, Origin> = JSONObject(File("stubs/data/accounts.json").readText()).let { data ->
        data.keys().asSequence().associateWith { id ->
            val origin = data.getJSONObject(id)
            val accounts = origin.getJSONArray("accounts")
            Origin(id, origin.getInt("port"), (0 until accounts.length()).map { accounts.getJSONObject(it) })
        }
    }

    /** The release that SOFIA offers; a run may point it elsewhere. */
    @Volatile var release = File("target/release.apk")
    /** A run may have the download arrive with one byte changed, as a broken transfer would. */
    @Volatile var corruptDownload = false
    private var servers: List<HttpsServer>? = null

    @Synchronized
    fun start() {
        if (servers != null) return
        val der = Base64.getMimeDecoder().decode(File(keys, "control-api.key").readText().replace(Regex("-----[A-Z ]+-----"), ""))
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("control-api", KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der)), CharArray(0),
                arrayOf(CertificateFactory.getInstance("X.509").generateCertificate(certificatePem.byteInputStream())))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, random) }
        servers = origins.values.map { origin ->
            HttpsServer.create(InetSocketAddress("127.0.0.1", origin.port), 16).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newFixedThreadPool(4) { Thread(it).apply { isDaemon = true } }
                createContext("/") { exchange -> exchange.use { handle(origin, it) } }
                start()
            }
        }
    }

    fun origin(origin: AccessOrigin) = origins.getValue(origin.id)

    /** Only an administrator marks tickets; runs do it here. */
    fun mark(origin: AccessOrigin, ticketId: String, closed: Boolean) {
        val ticket = origin(origin).tickets.values.flatten().single { it.getString("id") == ticketId }
        synchronized(ticket) {
            val now = Instant.now().toString()
            if (ticket.isNull("read_at")) ticket.put("read_at", now)
            if (closed) ticket.put("status", "closed").put("closed_at", now)
            ticket.put("row_version", ticket.getLong("row_version") + 1).put("updated_at", now)
        }
    }

    private class Failure(val status: Int, val code: String) : Exception(code)

    private fun handle(origin: Origin, exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        try {
            if (origin.id == AccessOrigin.SOFIA.id && exchange.requestMethod == "GET" && path.startsWith("/v1/releases/android/")) {
                return releases(exchange, path)
            }
            val body = if (exchange.requestMethod == "POST") JSONObject(exchange.requestBody.readBytes().decodeToString()) else JSONObject()
            val result = when ("${exchange.requestMethod} $path") {
                "POST /v1/auth/login" -> login(origin, body)
                "POST /v1/auth/refresh" -> refresh(origin, body)
                "POST /v1/auth/logout" -> JSONObject().put("revoked", origin.sessions.values.removeIf { it.refresh == body.getString("refresh_token") })
                "GET /v1/profile" -> profile(origin, session(origin, exchange), query)
                "POST /v1/device/heartbeat" -> session(origin, exchange).let { session ->
                    require(body.getString("vpn_state") in listOf("connecting", "connected", "stopping", "disconnected", "error"))
                    origin.heartbeats[body.getString("device_id")] = body.put("account_id", session.account.getString("id"))
                    JSONObject().put("accepted", true)
                }
                "POST /v1/support/tickets" -> JSONObject().put("ticket", createTicket(origin, session(origin, exchange).account, body))
                "GET /v1/support/tickets" -> tickets(origin, session(origin, exchange).account, query)
                else -> throw Failure(404, "not_found")
            }
            respond(exchange, 200, result.toString().toByteArray())
        } catch (failure: Failure) {
            // The JVM's HttpURLConnection, which the host has in place of Android's, cannot read a 401
            // to a request with a body, so those get 403: ApiClient goes by the error code either way.
            respond(exchange, if (failure.status == 401 && exchange.requestMethod == "POST") 403 else failure.status, error(failure.code))
        } catch (_: Exception) {
            respond(exchange, 400, error("invalid_request"))
        }
    }

    private fun error(code: String) = JSONObject().put("error", JSONObject().put("code", code)).toString().toByteArray()

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun account(account: JSONObject) = JSONObject().put("id", account.getString("id"))
        .put("username", account.getString("username")).put("display_name", account.getString("display_name"))
        .put("role", account.getString("role")).put("enabled", account.getBoolean("enabled"))

    private fun issue(session: Session): JSONObject {
        session.access = token(); session.refresh = token(); session.expires = System.currentTimeMillis() + 900_000
        return JSONObject().put("access_token", session.access).put("refresh_token", session.refresh)
            .put("expires_in", 900).put("account", account(session.account))
    }

    private fun login(origin: Origin, body: JSONObject): JSONObject {
        val account = origin.accounts.firstOrNull {
            it.getString("username") == body.getString("username") && it.getString("password") == body.getString("password")
        } ?: throw Failure(401, "invalid_credentials")
        if (!account.getBoolean("enabled")) throw Failure(403, "account_disabled")
        val session = Session(account, "", 0, "")
        return issue(session).also { origin.sessions[UUID.randomUUID().toString()] = session }
    }

    private fun refresh(origin: Origin, body: JSONObject): JSONObject {
        // Each refresh token is used once: the session gets new tokens and the old ones stop working.
        val session = origin.sessions.values.firstOrNull { it.refresh == body.getString("refresh_token") }
            ?: throw Failure(401, "invalid_refresh_token")
        synchronized(session) { return issue(session) }
    }

    private fun session(origin: Origin, exchange: HttpExchange): Session {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return origin.sessions.values.firstOrNull { it.access == token && it.expires > System.currentTimeMillis() }
            ?: throw Failure(401, "invalid_token")
    }

    private fun derived(account: JSONObject, purpose: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
            .doFinal("${account.getString("id")}/$purpose".toByteArray()))

    private fun hysteria(account: JSONObject, tag: String, port: Int) = JSONObject().put("type", "hysteria2").put("tag", tag)
        .put("server", HOST).put("server_port", port).put("password", derived(account, "hysteria2"))
        .put("tls", JSONObject().put("enabled", true).put("server_name", HOST).put("insecure", false)
            .put("certificate_public_key_sha256", JSONArray().put(pin)))

    private fun profile(origin: Origin, session: Session, query: Map<String, String>): JSONObject {
        val account = session.account
        when (account.getString("subscription")) {
            "required" -> throw Failure(403, "subscription_required")
            "expired" -> throw Failure(403, "subscription_expired")
        }
        val direct = JSONObject().put("type", "direct").put("tag", "direct")
        val auto = account.getString("profile") == "auto" && query["transport"] == "auto"
        val outbounds = if (!auto) JSONArray().put(hysteria(account, "proxy", 443)).put(direct) else JSONArray().put(direct)
            .put(JSONObject().put("type", "urltest").put("tag", "auto").put("outbounds", JSONArray().put("auto-udp-primary").put("auto-tcp-fallback"))
                .put("interrupt_exist_connections", false).put("url", "https://www.gstatic.com/generate_204")
                .put("interval", "30s").put("tolerance", 50).put("idle_timeout", "30m"))
            .put(hysteria(account, "auto-udp-primary", 443))
            .put(hysteria(account, "auto-tcp-fallback", 8444).put("detour", ProfileTransportPolicy.OUTER))
            .put(JSONObject().put("type", "trojan").put("tag", ProfileTransportPolicy.OUTER).put("server", HOST).put("server_port", 443)
                .put("password", derived(account, "trojan")).put("network", "udp")
                .put("tls", JSONObject().put("enabled", true).put("server_name", HOST).put("insecure", false)
                    .put("certificate", JSONArray().put(certificatePem)))
                .put("transport", JSONObject().put("type", "ws").put("path", "/__nyrvo_h2_relay_v1")
                    .put("headers", JSONObject().put("Host", "vpn.family-relay.example"))))
        val profile = JSONObject().put("outbounds", outbounds).put("route", JSONObject().put("final", "direct")
            .put("rules", JSONArray().put(JSONObject().put("ip_cidr", JSONArray().put("$HOST/32")).put("action", "route").put("outbound", "direct"))))
        val transport = JSONObject().put("schema_version", 1).put("requested", query["transport"])
        if (auto) transport.put("selected", "auto").put("selection", "urltest").put("interrupt_existing_connections", false)
            .put("commercial_integration", "pending")
        else transport.put("selected", "legacy").put("reason_code", "account_legacy_transport")
        return JSONObject().put("account", account(account)).put("profile", profile).put("server", JSONObject().put("host", HOST))
            .put("revision", derived(account, profile.toString()).take(16)).put("transport", transport)
    }

    private fun createTicket(origin: Origin, account: JSONObject, body: JSONObject): JSONObject {
        val requestId = body.getString("request_id")
        require(UUID.fromString(requestId).toString() == requestId)
        val message = body.getString("message")
        if (!SupportDraft.validMessage(message)) throw Failure(422, "invalid_support_message")
        synchronized(origin) {
            origin.requests["${account.getString("id")}/$requestId"]?.let { earlier ->
                if (earlier.getString("message") != message) throw Failure(409, "idempotency_conflict")
                return earlier
            }
            val now = Instant.now().toString()
            val ticket = JSONObject().put("id", UUID.randomUUID().toString()).put("user_id", account.getString("id"))
                .put("username", account.getString("username")).put("display_name", account.getString("display_name"))
                .put("message", message).put("status", "open").put("row_version", 1).put("created_at", now)
                .put("updated_at", now).put("read_at", JSONObject.NULL).put("closed_at", JSONObject.NULL)
            origin.tickets.getOrPut(account.getString("id")) { mutableListOf() }.add(0, ticket)
            origin.requests["${account.getString("id")}/$requestId"] = ticket
            return ticket
        }
    }

    private fun tickets(origin: Origin, account: JSONObject, query: Map<String, String>): JSONObject {
        val limit = query.getValue("limit").toInt().coerceIn(1, 50)
        // The cursor is opaque to the app: the position of the next ticket, newest first.
        val start = query["cursor"]?.let { Base64.getUrlDecoder().decode(it).decodeToString().removePrefix("after:").toInt() } ?: 0
        val all = synchronized(origin) { origin.tickets[account.getString("id")].orEmpty().toList() }
        val page = all.drop(start).take(limit)
        val next = if (start + page.size < all.size) Base64.getUrlEncoder().withoutPadding().encodeToString("after:${start + page.size}".toByteArray()) else null
        return JSONObject().put("schema_version", 1).put("server_now", Instant.now().toString())
            .put("items", JSONArray(page.map { synchronized(it) { JSONObject(it.toString()) } })).put("next_cursor", next ?: JSONObject.NULL)
    }

    private fun releases(exchange: HttpExchange, path: String) {
        val apk = release
        val bytes = apk.readBytes()
        if (path == "/v1/releases/android/latest") {
            val meta = ApkFile(apk).use { it.apkMeta }
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            return respond(exchange, 200, JSONObject().put("version_code", meta.versionCode).put("version_name", meta.versionName)
                .put("size_bytes", bytes.size).put("sha256", digest).put("minimum_sdk", meta.minSdkVersion.toInt())
                .put("download_url", "https://127.0.0.1/v1/releases/android/familyvpn-${meta.versionCode}.apk").toString().toByteArray())
        }
        if (!path.endsWith(".apk")) throw Failure(404, "not_found")
        if (corruptDownload) bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
