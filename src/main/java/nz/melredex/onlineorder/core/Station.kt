/*
 * Describes one destination for printed tickets (a TCP printer, a Bluetooth printer or an
 * on-screen test view) and the rules for which order lines it prints. from() builds a Station from
 * a string-keyed map and always runs clean(), which forces each field into its allowed set.
 * toMap() writes the fields back under the same snake_case keys. The derived properties give
 * display text, and takesCategory decides line by line whether a kitchen station prints a dish,
 * checking the whole station list for "rest" stations.
 */
package nz.melredex.onlineorder.core

/**
 * One place printed tickets can go:
 *
 *   kind=receipt — the whole order.
 *   kind=kitchen — a kitchen ticket, which can be limited to chosen food categories.
 */
data class Station(
    var name: String = "Kitchen",
    var connection: String = TCP,      // tcp | bt | screen
    var host: String = "",
    var port: Int = 9100,
    var btAddress: String = "",
    var btName: String = "",          // shown instead of the address when set
    var kind: String = KITCHEN,       // kitchen | receipt
    var copies: Int = 1,
    var newOrders: Boolean = true,
    var tillOrders: Boolean = false,
    var bookings: Boolean = false,
    var food: String = ALL_FOOD,      // all | only | rest
    var categories: MutableList<String> = mutableListOf(),
    var language: String = "en",      // en | th | both
    var widthMm: Int = 72,            // 30..120, else 72
    var textAsImage: Boolean = true,
    var kiosk: Boolean = false        // receipt only
) {
    val isKitchen get() = kind == KITCHEN

    /** True once there is enough for a print job to go somewhere. */
    val configured: Boolean get() =
        if (connection == SCREEN) true
        else if (connection == BT) btAddress.isNotBlank() else host.isNotBlank()

    val isScreen get() = connection == SCREEN

    /**
     * A Bluetooth station shows btName when it is not blank and falls back to btAddress otherwise.
     */
    val address: String get() = when (connection) {
        BT -> "BT ${btName.ifBlank { btAddress }}"
        SCREEN -> "Screen (test)"
        else -> "$host:$port"
    }

    val label: String get() = "$name ($address)"

    /** Plain-language role for the list. */
    val role: String get() {
        // Kind is checked before kiosk, but clean() turns a kiosk into a receipt station, so a
        // cleaned kiosk always reaches "Kiosk".
        if (kind == KITCHEN) return "Kitchen"
        if (kiosk) return "Kiosk"
        // Only a receipt station with bookings on and newOrders off is a "Bookings" station; with
        // both on it stays "Receipt".
        return if (bookings && !newOrders) "Bookings" else "Receipt"
    }

    /** Which dishes this station cooks, in words. */
    val foodText: String get() =
        if (!isKitchen) "Whole order" else when (food) {
            // An "only" station with no categories shows this text, and takesCategory then matches
            // no category except through the normal rules.
            ONLY_FOOD -> if (categories.isEmpty()) "Nothing chosen"
                         else categories.joinToString(", ")
            REST_FOOD -> "Everything else"
            else -> "All food"
        }

    /** A "rest" station takes every category that no other kitchen station's "only" list claims. */
    fun takesCategory(category: String?, all: List<Station>): Boolean {
        // Receipt stations print the whole order, so every category passes.
        if (!isKitchen) return true
        // A null category becomes empty, so it can only match a list entry that is blank after
        // trimming.
        val cat = (category ?: "").trim()
        return when (food) {
            ONLY_FOOD -> categories.any { it.trim().equals(cat, ignoreCase = true) }
            // The identity check skips only this instance; another station with equal fields still
            // counts as a claimant. For example, if another kitchen station lists "Drinks " as
            // "only", then "drinks" is refused here, because both sides are trimmed and compared
            // ignoring case.
            REST_FOOD -> all.none {
                it !== this && it.isKitchen && it.food == ONLY_FOOD &&
                    it.categories.any { c -> c.trim().equals(cat, ignoreCase = true) }
            }
            else -> true
        }
    }

    /**
     * Mutates in place and returns this so it can be chained after construction.
     */
    fun clean(): Station {
        connection = if (connection == BT || connection == SCREEN) connection else TCP
        kind = if (kind == RECEIPT) RECEIPT else KITCHEN
        // A kiosk is forced to be a receipt station and stops taking new orders and bookings.
        if (kiosk) { kind = RECEIPT; newOrders = false; bookings = false }
        // For example, 0 copies becomes 1 and 9 copies becomes 5.
        copies = copies.coerceIn(1, 5)
        food = if (food == ALL_FOOD || food == ONLY_FOOD || food == REST_FOOD) food else ALL_FOOD
        language = if (language == "en" || language == "th" || language == "both") language else "en"
        widthMm = if (widthMm in 30..120) widthMm else 72
        port = if (port in 1..65535) port else 9100
        // The name is trimmed first, then cut to at most 40 characters.
        name = name.trim().take(40)
        host = host.trim()
        return this
    }

    /**
     * The keys match those read by from(), in a fixed insertion order. The categories entry is the
     * station's own mutable list, not a copy.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "name" to name, "connection" to connection, "host" to host, "port" to port,
        "bt_address" to btAddress, "bt_name" to btName, "kind" to kind,
        "copies" to copies, "new_orders" to newOrders,
        "till_orders" to tillOrders, "bookings" to bookings,
        "food" to food, "categories" to categories, "language" to language,
        "width_mm" to widthMm, "text_as_image" to textAsImage, "kiosk" to kiosk
    )

    companion object {
        const val KITCHEN = "kitchen"
        const val RECEIPT = "receipt"
        const val TCP = "tcp"
        const val BT = "bt"
        /** No printer — shown on screen for testing. */
        const val SCREEN = "screen"
        const val ALL_FOOD = "all"
        const val ONLY_FOOD = "only"
        const val REST_FOOD = "rest"

        // new_orders and text_as_image are true unless stored as exactly false, so a missing key
        // means true. The other flags are true only when stored as exactly true.
        fun from(m: Map<String, Any?>): Station = Station(
            name = P.s(m, "name"),
            connection = P.s(m, "connection"),
            host = P.s(m, "host"),
            port = P.n(m, "port").toInt(),
            btAddress = P.s(m, "bt_address"),
            btName = P.s(m, "bt_name"),
            kind = P.s(m, "kind"),
            copies = P.n(m, "copies").toInt(),
            newOrders = m["new_orders"] != false,
            tillOrders = m["till_orders"] == true,
            bookings = m["bookings"] == true,
            food = P.s(m, "food"),
            categories = P.strings(m, "categories").toMutableList(),
            language = P.s(m, "language"),
            widthMm = P.n(m, "width_mm").toInt(),
            textAsImage = m["text_as_image"] != false,
            kiosk = m["kiosk"] == true
        ).clean()
    }
}
