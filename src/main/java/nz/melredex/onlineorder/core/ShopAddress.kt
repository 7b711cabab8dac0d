package nz.melredex.onlineorder.core

/** Shop-URL parsing. */
object ShopAddress {
    private val VALID = Regex("")
    private val SHOP = Regex("", RegexOption.IGNORE_CASE)
    private val KEY = Regex("")

    /** Normalized shop-root URL or null. Strips fragment and query, lowercases
        scheme and host, then extracts the root via the shop pattern. */
    fun normalize(input: String?): String? {
        val t = (input ?: "").trim().ifEmpty { return null }
        var u = t.substringBefore('#').substringBefore('?').trim()
        if (!u.contains("://")) u = "https://$u"
        val scheme = u.substringBefore("://").lowercase()
        val rest = u.substringAfter("://")
        val host = rest.substringBefore('/').lowercase()
        val path = if (rest.contains('/')) "/" + rest.substringAfter('/') else ""
        u = "$scheme://$host$path".trimEnd(*charArrayOf())
        val root = SHOP.find(u)?.groupValues?.get(1) ?: return null
        return if (VALID.matches(root)) root else null
    }

    /** Source page equals the shop root or lies below it (case-insensitive). */
    fun isShopPage(shopUrl: String?, pageUrl: String?): Boolean {
        if (shopUrl.isNullOrEmpty() || pageUrl.isNullOrEmpty()) return false
        val p = pageUrl.trim().substringBefore('?').substringBefore('#')
        val b = shopUrl.trimEnd(*charArrayOf())
        return p.equals(b, true) || p.startsWith("$b/", true)
    }

    fun apiBase(shopUrl: String): String = shopUrl.trim().trimEnd(*charArrayOf()) + "/bridge/api"

    /** Removes all whitespace and lowercases; null unless the result matches the key pattern. */
    fun normalizeKey(input: String?): String? {
        val k = (input ?: "").filterNot { it.isWhitespace() }.lowercase()
        return if (KEY.matches(k)) k else null
    }

    fun validKey(key: String?): Boolean = key != null && KEY.matches(key)
}
