/*
 * Checks a parsed outbound list against one of two exact shapes and returns which shape matched.
 * validateMetadata takes that Kind and checks the profile metadata against it, so validate must
 * run first. The private extension helpers cast loosely typed JSON-like values and reject anything
 * that is not the expected type, range or key set. A failed check throws
 * IllegalArgumentException("invalid_transport_profile"), while validateAnchor reports any failure
 * as "invalid_outer_tls_anchor".
 */
package ru.evrerex.familyvpn

import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

/**
 * Validates the transport part of a server-issued profile.  A legacy profile has exactly one HY2 outbound,
 * a direct outbound and a direct route.  An AUTO profile has five outbounds: direct, a urltest group, a UDP
 * HY2 outbound, a TCP-fallback HY2 outbound and the outer trojan transport.  Nothing is repaired; any
 * deviation from the expected shape throws.
 */
internal object ProfileTransportPolicy {
    enum class Kind { LEGACY, AUTO }

    /**
     * Tag the outer trojan outbound must carry and the detour target of the TCP fallback; a group
     * or legacy tag may not reuse it.
     */
    const val OUTER = "nyrvo-h2-transport"
    private const val HOST = AccessOrigin.VPN_HOST
    /**
     * Secret values equal to either of these strings are rejected by secret().
     */
    private val placeholders = setOf("__PERSONAL_HYSTERIA_PASSWORD__", "__ROOT_GENERATES_ONLY_AT_ACTUAL_DEPLOY__")

    fun validate(outbounds: List<Map<String, Any?>>, routeFinal: String, endpointDirect: Boolean, now: Date = Date()): Kind {
        // Rejects any list that is not 2 (legacy) or 5 (auto) entries long before any per-entry
        // work.
        check(routeFinal == "direct" && endpointDirect && outbounds.size in setOf(2, 5))
        val tags = outbounds.map { it["tag"].tag() }
        // Every outbound must have a well-formed tag, and duplicate tags fail here.
        check(tags.toSet().size == tags.size)
        // Exactly one direct outbound is allowed, and it may hold only its type and tag.
        check(outbounds.singleOrNull { it["type"] == "direct" } == mapOf("type" to "direct", "tag" to "direct"))
        if (outbounds.size == 2) {
            val hy2 = outbounds.singleOrNull { it["type"] == "hysteria2" }
            check(hy2 != null)
            hy2!!.h2(false)
            check(hy2["tag"] != "direct" && hy2["tag"] != OUTER)
            return Kind.LEGACY
        }
        val urltest = outbounds.singleOrNull { it["type"] == "urltest" }
        check(urltest != null)
        urltest!!.keys("type", "tag", "outbounds", "interrupt_exist_connections",
            "url", "interval", "tolerance", "idle_timeout")
        val groupTag = urltest["tag"].tag(); check(groupTag != "direct" && groupTag != OUTER)
        // Both tags come from the group tag; for a group tag "auto" they are "auto-udp-primary"
        // and "auto-tcp-fallback".
        val udpTag = "$groupTag-udp-primary"; val tcpTag = "$groupTag-tcp-fallback"
        check(urltest["outbounds"] == listOf(udpTag, tcpTag) && urltest["interrupt_exist_connections"] == false &&
            urltest["url"] == "https://www.gstatic.com/generate_204" && urltest["interval"] == "30s" &&
            urltest["tolerance"].integer() == 50L && urltest["idle_timeout"] == "30m")
        val udp = outbounds.singleOrNull { it["tag"] == udpTag }; val tcp = outbounds.singleOrNull { it["tag"] == tcpTag }
        check(udp != null && tcp != null)
        val udpPort = udp!!.h2(false); check(udpPort in setOf(443L, 8444L, 8445L, 8446L))
        // Builds the expected fallback from the UDP entry, so the two may differ only in tag, port
        // and detour.
        val expectedTcp = udp.toMutableMap(); expectedTcp["tag"] = tcpTag
        // Port 443 moves to 8444 for TCP, while 8444, 8445 or 8446 stay the same, e.g. UDP 8445
        // expects TCP 8445.
        expectedTcp["server_port"] = if (udpPort == 443L) 8444L else udpPort
        expectedTcp["detour"] = OUTER
        tcp!!.h2(true)
        // Normalizing turns Int into Long so that a parsed 8444 and the computed 8444L compare as
        // equal.
        check(tcp.normalized() == expectedTcp.normalized())
        val outer = outbounds.singleOrNull { it["tag"] == OUTER }; check(outer != null)
        outer!!.keys("type", "tag", "server", "server_port", "password", "network", "tls", "transport")
        check(outer["type"] == "trojan" && outer["server"] == HOST && outer["server_port"].integer() == 443L &&
            outer["network"] == "udp"); check(Regex("[A-Za-z0-9_-]{43}").matches(outer["password"].secret()))
        val tls = outer["tls"].obj(); tls.keys("enabled", "server_name", "insecure", "certificate")
        check(tls["enabled"] == true && tls["server_name"] == HOST && tls["insecure"] == false)
        val certificates = tls["certificate"].list(); check(certificates.size == 1)
        validateAnchor(certificates.single().text(), AccessOrigin.SOFIA.pin, now)
        val transport = outer["transport"].obj(); transport.keys("type", "path", "headers")
        check(transport["type"] == "ws" && transport["path"] == "/__nyrvo_h2_relay_v1" &&
            transport["headers"].obj() == mapOf("Host" to "vpn.family-relay.example"))
        // Together with the two lookups by tag, this rules out a third hysteria2 outbound.
        check(outbounds.count { it["type"] == "hysteria2" } == 2)
        return Kind.AUTO
    }

    fun validateMetadata(kind: Kind, metadata: Map<String, Any?>?) {
        // Only a legacy profile may omit metadata, and an auto profile without it fails.
        if (metadata == null) { check(kind == Kind.LEGACY); return }
        check(metadata["schema_version"].integer() == 1L && metadata["requested"] == "auto")
        if (kind == Kind.LEGACY) {
            metadata.keys("schema_version", "requested", "selected", "reason_code")
            check(metadata["selected"] == "legacy")
            // The reason code is 1 to 80 characters of lowercase letters and underscores.
            check(metadata["reason_code"].text().let { it.length in 1..80 && it.matches(Regex("[a-z_]+")) }); return
        }
        metadata.keys("schema_version", "requested", "selected", "selection",
            "interrupt_existing_connections", "commercial_integration")
        check(metadata["selected"] == "auto" && metadata["selection"] == "urltest" &&
            metadata["interrupt_existing_connections"] == false &&
            metadata["commercial_integration"] == "pending")
    }

    fun validateAnchor(pem: String, expectedPin: String, now: Date = Date()) {
        try {
            // Caps the input size and allows exactly one PEM header before parsing.
            check(pem.length <= 16_384 && "-----BEGIN CERTIFICATE-----".toRegex().findAll(pem).count() == 1)
            // Build JCA objects only for this transient validation.
            val factory = CertificateFactory.getInstance("X.509")
            val certificates = factory.generateCertificates(pem.toByteArray().inputStream()); check(certificates.size == 1)
            val certificate = certificates.single() as X509Certificate
            // Throws if now falls outside the certificate's validity period.
            certificate.checkValidity(now)
            // The pin is the SHA-256 of the encoded public key, so it does not change if the
            // certificate is reissued with the same key.
            val digest = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
            // A pin that is not valid Base64 throws here and is reported through the catch below.
            check(MessageDigest.isEqual(Base64.getDecoder().decode(expectedPin), digest))
            // SAN entry type 7 is an IP address, so HOST must appear as an IP address entry.
            check(certificate.subjectAlternativeNames?.any { it.size == 2 && it[0] == 7 && it[1] == HOST } == true)
            // The certificate must be self-signed, with matching issuer and subject, and its
            // signature must verify with its own key.
            check(certificate.issuerX500Principal == certificate.subjectX500Principal); certificate.verify(certificate.publicKey)
        } catch (error: Exception) {
            // Every failure, including those from check, becomes this single message.
            throw IllegalArgumentException("invalid_outer_tls_anchor")
        }
    }

    private fun check(value: Boolean) = require(value) { "invalid_transport_profile" }
    /**
     * Requires the exact key set, so missing and extra keys both fail.
     */
    private fun Map<String, Any?>.keys(vararg names: String) { check(keys == names.toSet()) }
    /**
     * Validates a hysteria2 outbound and returns its port, and only a detoured entry may carry the
     * detour key.
     */
    private fun Map<String, Any?>.h2(detoured: Boolean): Long {
        keys(*(listOf("type", "tag", "server", "server_port", "password", "tls") + if (detoured) listOf("detour") else emptyList()).toTypedArray())
        check(this["type"] == "hysteria2" && this["server"] == HOST); this["tag"].tag(); this["password"].secret()
        val port = this["server_port"].integer(); check(port in 1..65535)
        val tls = this["tls"].obj(); tls.keys("enabled", "server_name", "insecure", "certificate_public_key_sha256")
        check(tls["enabled"] == true && tls["insecure"] == false && tls["server_name"] == HOST)
        // Allows one to four pins, each a canonical Base64 encoding of 32 bytes.
        val pins = tls["certificate_public_key_sha256"].list(); check(pins.size in 1..4); pins.forEach { it.pin() }
        return port
    }
    /**
     * Converts Int to Long recursively through maps and lists and leaves other values unchanged.
     */
    private fun Any?.normalized(): Any? = when (this) { is Int -> toLong(); is Map<*, *> -> mapValues { it.value.normalized() }; is List<*> -> map { it.normalized() }; else -> this }
    private fun Any?.text(): String { val value = this as? String; check(value != null); return value!! }
    /**
     * Accepts only Int or Long, so doubles and numeric strings fail.
     */
    private fun Any?.integer(): Long { check(this is Int || this is Long); return (this as Number).toLong() }
    private fun Any?.obj(): Map<String, Any?> { check(this is Map<*, *> && keys.all { it is String }); @Suppress("UNCHECKED_CAST") return this as Map<String, Any?> }
    private fun Any?.list(): List<Any?> { check(this is List<*>); @Suppress("UNCHECKED_CAST") return this as List<Any?> }
    /**
     * Allows only printable ASCII without spaces, 24 to 512 characters long.
     */
    private fun Any?.secret(): String { val value = text(); check(value.length in 24..512 && value.all { it >= '!' && it < '\u007f' } && value !in placeholders); return value }
    private fun Any?.tag(): String { val value = text(); check(value.length in 1..100 && value.matches(Regex("[A-Za-z0-9_.-]+"))); return value }
    /**
     * A decode failure yields an empty array, which fails the length check, and re-encoding
     * rejects padding or alphabet variants that are not canonical.
     */
    private fun Any?.pin() { val value = text(); val bytes = try { Base64.getDecoder().decode(value) } catch (error: Exception) { ByteArray(0) }; check(bytes.size == 32 && Base64.getEncoder().encodeToString(bytes) == value) }
}
