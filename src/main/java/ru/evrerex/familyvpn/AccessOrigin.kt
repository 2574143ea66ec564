/*
 * Describes the two access origins, each bundling its display text, config asset, server endpoint
 * and pin with the file names, key alias and preferences name that keep its stored state apart
 * from the other origin's; saved() maps a stored id back to an entry.
 */
package ru.evrerex.familyvpn

enum class AccessOrigin(
    val id: String,
    val title: String,
    val description: String,
    val asset: String,
    val endpoint: String,
    val pin: String,
    val accountFile: String,
    val pendingFile: String,
    val keyAlias: String,
    val intentPreferences: String,
) {
    SOFIA(
        id = "mira",
        title = "Личный доступ",
        description = "Доступ от администратора · Мира",
        asset = "public-config.json",
        endpoint = "https://127.0.0.1",
        pin = "HDXS2ZF5Z1RaDLkQJW4QzZRdYUBAho+Ii0QtuuSzj14=",
        accountFile = "account-v1.bin",
        pendingFile = "account-v1.pending",
        keyAlias = "family-vpn-account-v1",
        intentPreferences = "connection-intent",
    ),
    SHOP_RF(
        id = "shop-rf",
        title = "Магазин Velora",
        description = "Учётная запись магазина",
        asset = "public-config-rf.json",
        endpoint = "https://127.0.0.1:18443",
        pin = "HDXS2ZF5Z1RaDLkQJW4QzZRdYUBAho+Ii0QtuuSzj14=",
        accountFile = "account-shop-rf-v1.bin",
        pendingFile = "account-shop-rf-v1.pending",
        keyAlias = "nyrvo-vpn-shop-rf-v1",
        intentPreferences = "connection-intent-shop-rf",
    );

    /**
     * SOFIA yields the package name alone, while other origins append id and endpoint, each
     * separated by a NUL byte, so their bytes differ per origin.
     */
    fun aad(packageName: String): ByteArray =
        if (this == SOFIA) {
            packageName.toByteArray(Charsets.UTF_8)
        } else {
            "$packageName\u0000$id\u0000$endpoint".toByteArray(Charsets.UTF_8)
        }

    companion object {
        const val VPN_HOST = "203.0.113.10"

        /**
         * A null or unknown id falls back to SOFIA, so a missing or stale saved choice still
         * yields an origin.
         */
        fun saved(id: String?): AccessOrigin = entries.firstOrNull { it.id == id } ?: SOFIA
    }
}
