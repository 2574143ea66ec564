/*
 * Talks HTTPS/JSON to a control API whose endpoint, certificate and key pin come from an asset
 * selected by the store's origin, and keeps session tokens, the account, and the validated VPN
 * profile in SecureStore. Every connection uses an SSL context built in init that accepts only the
 * pinned server key, so construction must succeed before any call. Authenticated calls go through
 * authorized(), which takes a token from access() (refreshing near expiry) and passes it to
 * request(), retrying once with a forced refresh on auth errors. Support calls recheck the stored
 * account before and after the network round trip.
 */
package ru.evrerex.familyvpn

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context, private val store: SecureStore) {
    val origin = store.origin
    /**
     * The asset name comes from the origin, so each origin reads its own endpoint, PEM certificate
     * and pin.
     */
    private val config = context.assets.open(origin.asset).bufferedReader().use { JSONObject(it.readText()) }
    /**
     * Trailing slashes are dropped because request() appends paths that start with '/', and the
     * equality check in init compares this trimmed value.
     */
    private val endpoint = config.getString("endpoint").trimEnd('/')
    private val ssl = SSLContext.getInstance("TLS")

    init {
        val endpointUrl = URL(endpoint)
        // Paths are appended directly to the endpoint, so it must be a bare https URL with no user
        // info, query or fragment, and must match the origin's own endpoint.
        require(endpointUrl.protocol == "https" && endpoint == origin.endpoint && endpointUrl.userInfo == null && endpointUrl.query == null && endpointUrl.ref == null)
        // The pin in the asset must equal the origin's own pin. The check below then requires the
        // PEM certificate's SPKI hash to match it, so asset and origin cannot disagree.
        require(config.getString("spki_sha256_base64") == origin.pin)
        val factory = CertificateFactory.getInstance("X.509")
        val pinned = factory.generateCertificate(config.getString("certificate_pem").toByteArray().inputStream()) as X509Certificate
        val expectedPin = Base64.decode(config.getString("spki_sha256_base64"), Base64.NO_WRAP)
        // A SHA-256 digest is 32 bytes; the pin must equal the hash of the PEM certificate's
        // encoded public key (its SubjectPublicKeyInfo).
        require(expectedPin.size == 32 && MessageDigest.isEqual(expectedPin, MessageDigest.getInstance("SHA-256").digest(pinned.publicKey.encoded)))
        // The key store holds only the pinned certificate, so the default trust manager built from
        // it accepts only chains anchored at that certificate.
        val pinnedStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("control-api", pinned) }
        val factoryTm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factoryTm.init(pinnedStore)
        // single() throws unless the factory yields exactly one X509TrustManager, which aborts
        // construction.
        val defaultTm = factoryTm.trustManagers.filterIsInstance<X509TrustManager>().single()
        ssl.init(null, arrayOf<TrustManager>(object : X509TrustManager {
            // Client certificates are never offered, so any client check is rejected.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("client_certificate_not_supported")
            override fun getAcceptedIssuers() = arrayOf(pinned)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // Three checks must all pass: every certificate in the chain is inside its
                // validity window, the leaf's public key hash equals the pin, and the default
                // trust manager accepts the chain against the pinned anchor.
                require(chain.isNotEmpty())
                chain.forEach { it.checkValidity() }
                val actual = MessageDigest.getInstance("SHA-256").digest(chain[0].publicKey.encoded)
                if (!MessageDigest.isEqual(expectedPin, actual)) throw CertificateException("server_pin_mismatch")
                defaultTm.checkServerTrusted(chain, authType)
            }
        }), SecureRandom())
    }

    /**
     * Builds an ApiFailure that keeps the raw code and adds a user-facing message; codes not
     * listed, such as network_error, response_too_large or request_failed, get the generic
     * connectivity message.
     */
    private fun failure(code: String) = ApiFailure(code, when (code) {
        "access_provisioning" -> "Доступ ещё готовится. Повторите подключение немного позже."
        "unauthorized", "invalid_token", "invalid_refresh_token", "session_expired", "session_revoked" -> "Сессия завершена. Войдите заново."
        "account_disabled" -> "Доступ к VPN отключён. Обратитесь к администратору."
        "role_not_user" -> "Это аккаунт управления. Войдите под личным логином для VPN."
        "invalid_credentials" -> "Логин или пароль не подошли. Проверьте их и попробуйте снова."
        "subscription_required" -> "Для этого аккаунта пока не выдан доступ к VPN."
        "subscription_expired" -> "Срок доступа закончился. Продлите его в магазине."
        "vpn_unavailable" -> "Сервер пока не готов. Повторите подключение позже."
        "runtime_unavailable" -> "Доступ ещё готовится. Повторите подключение немного позже."
        "profile_unavailable" -> "Сервер пока не готов. Повторите подключение позже."
        "rate_limited" -> "Слишком много попыток. Подождите немного и повторите вход."
        "invalid_support_message" -> "Проверьте текст вопроса: от 1 до 4000 символов без служебных знаков."
        "support_rate_limited" -> "Лимит обращений временно исчерпан. Попробуйте позже. Ваш вопрос сохранён."
        "support_unavailable" -> "Поддержка на этом сервере пока недоступна. Ваш вопрос сохранён."
        "support_session_changed" -> "Для отправки вопроса войдите в тот же аккаунт. Черновик сохранён отдельно."
        "idempotency_conflict" -> "Не удалось подтвердить отправку этого обращения. Текст и номер запроса сохранены."
        "not_found" -> "Поддержка на этом сервере пока недоступна. Ваш вопрос сохранён."
        else -> "Не удалось выполнить запрос. Проверьте интернет и попробуйте ещё раз."
    })

    /**
     * Sends one request and returns the parsed JSON body on a 2xx status; every other outcome is
     * thrown as an ApiFailure.
     */
    private fun request(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL("$endpoint$path").openConnection() as HttpsURLConnection
        try {
            connection.sslSocketFactory = ssl.socketFactory
            // Redirects are not followed, so a 3xx status goes down the error path and ends as
            // request_failed unless its body carries an error code.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                // Fixed-length streaming sends the body with a Content-Length header instead of
                // buffering it inside the connection.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            // errorStream can be null for an error with no body, and the elvis below then parses
            // "{}".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    // The body is capped at 2 MiB (2,097,152 bytes); the ApiFailure thrown here
                    // passes through the first catch unchanged.
                    if (buffer.size() + count > 2 * 1024 * 1024) throw failure("response_too_large")
                    buffer.write(chunk, 0, count)
                }
                String(buffer.toByteArray(), Charsets.UTF_8)
            } ?: "{}"
            // A non-JSON body throws JSONException, which the generic catch turns into
            // network_error.
            val json = JSONObject(response)
            if (code !in 200..299) {
                val serverCode = json.optJSONObject("error")?.optString("code").orEmpty()
                // Example: a 401 with no error code becomes unauthorized; a 429 whose body is
                // {"error":{"code":"rate_limited"}} becomes rate_limited; a 500 with an empty body
                // becomes request_failed.
                throw failure(serverCode.ifEmpty { if (code == 401) "unauthorized" else "request_failed" })
            }
            return json
        } catch (failure: ApiFailure) {
            throw failure
        } catch (_: SSLException) {
            throw ApiFailure(
                "secure_connection_failed",
                "Не удалось проверить защищённое соединение. Проверьте дату телефона и обратитесь к администратору.",
            )
        } catch (_: Exception) {
            throw failure("network_error")
        } finally { connection.disconnect() }
    }

    /**
     * Returns an unconnected GET connection that uses the pinned SSL context; the caller opens,
     * reads and disconnects it. The URL must stay on the endpoint's host, use the default or 443
     * port, sit under the Android releases path and have no query.
     */
    fun openPublicDownload(url: String): HttpsURLConnection {
        require(origin == AccessOrigin.SOFIA)
        val candidate = URL(url)
        val allowed = URL(endpoint)
        require(
            candidate.protocol == "https" && candidate.host == allowed.host &&
                candidate.userInfo == null && candidate.port in listOf(-1, 443) &&
                candidate.path.startsWith("/v1/releases/android/") &&
                candidate.query == null,
        )
        val connection = candidate.openConnection() as HttpsURLConnection
        connection.sslSocketFactory = ssl.socketFactory
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.requestMethod = "GET"
        return connection
    }

    fun latestAndroidRelease(): JSONObject {
        require(origin == AccessOrigin.SOFIA)
        // Release metadata is requested without a token.
        return request("GET", "/v1/releases/android/latest")
    }

    /**
     * Role and enabled flag are checked before anything is stored, so a rejected login or refresh
     * leaves the stored session untouched. Tokens shorter than 24 characters throw
     * IllegalArgumentException rather than ApiFailure.
     */
    private fun accept(result: JSONObject) {
        val account = result.getJSONObject("account")
        if (account.optString("role") != "user") throw failure("role_not_user")
        if (!account.optBoolean("enabled")) throw failure("account_disabled")
        val access = result.getString("access_token")
        val refresh = result.getString("refresh_token")
        require(access.length >= 24 && refresh.length >= 24)
        store.update {
            // expires_at is an absolute time in milliseconds: expires_in 3600 gives now +
            // 3,600,000.
            it.put("access_token", access).put("refresh_token", refresh)
                .put("expires_at", System.currentTimeMillis() + result.getLong("expires_in") * 1000)
                .put("account", account)
        }
    }

    @Synchronized
    fun login(username: String, password: String) {
        accept(request("POST", "/v1/auth/login", JSONObject().put("username", username).put("password", password)
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}").put("device_id", store.deviceId())))
    }

    private fun access(force: Boolean = false): String {
        val state = store.read()
        // The cached token is used only with more than 30 s left: if expires_at is now + 20,000 ms
        // it is refreshed. force skips this check entirely.
        if (!force && state.optLong("expires_at") > System.currentTimeMillis() + 30_000 && state.has("access_token")) {
            return state.getString("access_token")
        }
        val refresh = state.optString("refresh_token")
        if (refresh.isEmpty()) throw failure("session_expired")
        try {
            accept(request("POST", "/v1/auth/refresh", JSONObject().put("refresh_token", refresh)))
        } catch (error: ApiFailure) {
            // Only these codes clear the session; network or server errors keep the refresh token
            // so a later call can try again.
            if (error.code in listOf("invalid_refresh_token", "unauthorized", "session_revoked", "account_disabled", "session_expired")) {
                store.clearSession()
            }
            throw error
        }
        // The token is read back from the store because accept() wrote it there.
        return store.read().getString("access_token")
    }

    private fun authorized(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Only an expired or rejected token earns one retry, with a forced refresh; any failure of
        // the retry propagates.
        try { return request(method, path, body, access()) } catch (error: ApiFailure) {
            if (error.code !in listOf("invalid_token", "unauthorized", "session_expired")) throw error
        }
        return request(method, path, body, access(true))
    }

    @Synchronized
    fun fetchProfile(): JSONObject {
        val result = try {
            authorized("GET", "/v1/profile?platform=android&transport=auto&client_build=${BuildConfig.VERSION_CODE}")
        } catch (error: ApiFailure) {
            // When CachedProfileAccess.denied accepts the code, the stored profile is invalidated;
            // runCatching keeps an invalidation error from replacing the original failure.
            if (CachedProfileAccess.denied(error.code)) {
                runCatching { store.invalidateProfile(error.code) }
            }
            throw error
        }
        val account = result.getJSONObject("account")
        if (account.optString("role") != "user" || !account.optBoolean("enabled")) {
            store.clearSession()
            throw failure("account_disabled")
        }
        val profile = result.getJSONObject("profile")
        // The profile must target the fixed VPN host, otherwise IllegalArgumentException is thrown
        // and nothing is stored.
        require(result.getJSONObject("server").getString("host") == AccessOrigin.VPN_HOST)
        val route = profile.getJSONObject("route")
        val rules = route.getJSONArray("rules")
        // True when one rule has exactly the keys ip_cidr, action and outbound, routes to direct,
        // and lists the VPN host as a /32, e.g.
        // {"ip_cidr":["<VPN_HOST>/32"],"action":"route","outbound":"direct"}.
        val directException = (0 until rules.length()).any { index ->
            val rule = rules.getJSONObject(index)
            val cidrs = rule.optJSONArray("ip_cidr")
            rule.keys().asSequence().toSet() == setOf("ip_cidr", "action", "outbound") &&
                rule.optString("action") == "route" &&
                rule.optString("outbound") == "direct" &&
                cidrs != null &&
                (0 until cidrs.length()).any { cidrs.getString(it) == "${AccessOrigin.VPN_HOST}/32" }
        }
        val outbounds = profile.getJSONArray("outbounds")
        // Outbounds are converted to plain maps and lists so ProfileTransportPolicy works without
        // org.json types.
        val outboundObjects = (0 until outbounds.length()).map {
            outbounds.getJSONObject(it).toPolicyObjects()
        }
        val transportKind = ProfileTransportPolicy.validate(
            outbounds = outboundObjects,
            routeFinal = route.getString("final"),
            endpointDirect = directException,
        )
        val transportMetadata = result.optJSONObject("transport")?.toPolicyObjects()
        ProfileTransportPolicy.validateMetadata(transportKind, transportMetadata)
        // Profile, revision and account are written only after every check above has passed.
        store.update { it.put("profile", profile).put("revision", result.getString("revision")).put("account", account) }
        DiagnosticProfileCache.fetched(
            origin.ordinal,
            if (transportKind == ProfileTransportPolicy.Kind.AUTO) DiagnosticProfileKind.AUTO else DiagnosticProfileKind.LEGACY,
        )
        return profile
    }

    private fun JSONObject.toPolicyObjects(): Map<String, Any?> =
        keys().asSequence().associateWith { key -> get(key).toPolicyValue() }

    /**
     * Recursively turns JSON arrays into lists and JSONObject.NULL into Kotlin null; other values
     * pass through unchanged.
     */
    private fun Any?.toPolicyValue(): Any? = when (this) {
        is JSONObject -> toPolicyObjects()
        is JSONArray -> (0 until length()).map { index -> get(index).toPolicyValue() }
        JSONObject.NULL -> null
        else -> this
    }

    @Synchronized
    fun heartbeat(state: String) {
        authorized("POST", "/v1/device/heartbeat", JSONObject().put("device_id", store.deviceId())
            .put("platform", "android").put("app_version", BuildConfig.VERSION_NAME).put("vpn_state", state))
    }

    /**
     * Throws support_session_changed unless the stored account is a user with the given id,
     * including when no account is stored.
     */
    private fun supportUser(userId: String) {
        val account = store.read().optJSONObject("account")
        if (account == null || account.optString("id") != userId || account.optString("role") != "user") throw failure("support_session_changed")
    }

    private fun supportTicket(value: JSONObject, userId: String): JSONObject {
        // Round-tripping through UUID requires the id to already be in canonical lowercase form.
        require(UUID.fromString(value.getString("id")).toString() == value.getString("id") && value.getString("user_id") == userId &&
            SupportDraft.validMessage(value.getString("message")) && value.has("username") && value.has("display_name"))
        require(value.getString("status") in listOf("open", "closed") && value.getLong("row_version") >= 1)
        listOf("created_at", "updated_at").forEach { Instant.parse(value.getString(it)) }
        // read_at and closed_at must be present but may be null; a closed ticket needs both set.
        listOf("read_at", "closed_at").forEach { require(value.has(it)); if (!value.isNull(it)) Instant.parse(value.getString(it)) }
        if (value.getString("status") == "closed") require(!value.isNull("read_at") && !value.isNull("closed_at"))
        return value
    }

    @Synchronized
    fun sendSupport(request: SupportRequest): JSONObject {
        require(request.originId == origin.id)
        supportUser(request.userId)
        val result = authorized("POST", "/v1/support/tickets", JSONObject().put("request_id", request.requestId).put("message", request.message))
        // Checking again after the call rejects the result if the session changed while the
        // request was in flight.
        supportUser(request.userId)
        // The server's copy of the message must equal the text that was sent.
        return supportTicket(result.getJSONObject("ticket"), request.userId).also { require(it.getString("message") == request.message) }
    }

    @Synchronized
    fun supportTickets(userId: String, cursor: String? = null): JSONObject {
        supportUser(userId)
        // The cursor is URL-encoded because it is appended to the query string.
        val encoded = cursor?.let { "&cursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        val result = authorized("GET", "/v1/support/tickets?limit=50$encoded")
        supportUser(userId)
        require(result.getInt("schema_version") == 1)
        Instant.parse(result.getString("server_now"))
        val items = result.getJSONArray("items")
        // At most 50 items, matching the requested limit.
        require(items.length() <= 50)
        for (index in 0 until items.length()) supportTicket(items.getJSONObject(index), userId)
        // next_cursor must be present and either null or 1 to 600 printable ASCII characters, with
        // no spaces.
        require(result.has("next_cursor") && (result.isNull("next_cursor") || (
            result.getString("next_cursor").let { it.length in 1..600 && it.all { char -> char.code in 0x21..0x7e } }
            )))
        return result
    }

    @Synchronized
    fun logout() {
        // The server logout is attempted only when a refresh token exists; its failure still
        // propagates, but only after the finally block has cleared local state.
        try {
            val refresh = store.read().optString("refresh_token")
            if (refresh.isNotEmpty()) request("POST", "/v1/auth/logout", JSONObject().put("refresh_token", refresh))
        } finally {
            // If clearing the session throws, the store falls back to
            // resetAfterExplicitConfirmation so local credentials do not survive logout.
            try { store.clearSession() } catch (_: Exception) { store.resetAfterExplicitConfirmation() }
        }
    }
}
