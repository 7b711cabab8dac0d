package nz.melredex.onlineorder.core

import java.math.BigDecimal
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Composes the kitchen, receipt and booking slip models as lists of [Block]s.
 *
 * `now()` and `tz` are injectable; by default the system clock and the
 * default time zone are used.
 */
class Slips(
    private val now: () -> Date = { Date() },
    private val tz: TimeZone = TimeZone.getDefault(),
) {
    private val TAKEAWAY_RE = Regex("", RegexOption.IGNORE_CASE)

    private fun fmt(pattern: String, d: Date): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = tz }.format(d)

    private fun t(text: String?, size: Int, bold: Boolean = false, align: Align = Align.LEFT) =
        Block.Text(text ?: "", size, bold, align)

    private fun pair(l: String, r: String, size: Int, bold: Boolean = false) =
        Block.Columns(l, r, size, bold)

    /** Receipt label: [th] followed by [eng] when [thai] is set, otherwise [eng] alone. */
    private fun labelFor(thai: Boolean, eng: String, th: String): String =
        if (thai) "$th $eng" else eng

    fun number(order: Map<String, Any?>): String {
        val b = P.s(order, "booking_number")
        val base = if (b == "") P.s(order, "order_id") else b
        return "#$base"
    }

    private fun source(order: Map<String, Any?>): String =
        when (P.s(order, "source").lowercase()) {
            "pos" -> "DEVICE"
            "kiosk" -> "KIOSK"
            "table" -> ""
            else -> "ONLINE"
        }

    fun time(iso: String): String {
        val d = parseTime(iso) ?: return ""
        return fmt("", d).lowercase()
    }

    /**
     * Strict whole-string parse: each candidate pattern is tried non-leniently
     * and only a parse that consumes the whole string is accepted. `null` when
     * the input is blank or no pattern fits.
     */
    fun parseTime(raw: String): Date? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        val p = Regex("").replace(s, "$1")
        val z = Regex("").containsMatchIn(p)
        val pats = (if (z) listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ssXXX",
            "", "yyyy-MM-dd'T'HH:mm:ssXX", "yyyy-MM-dd HH:mm:ssXX")
        else listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"))
        for (pat in pats) {
            val f = SimpleDateFormat(pat, Locale.US).apply { timeZone = tz; isLenient = false }
            val pp = ParsePosition(0)
            val d = try { f.parse(p, pp) } catch (_: Exception) { null }
            if (d != null && pp.index == p.length) return d
        }
        return null
    }

    fun info(order: Map<String, Any?>): String {
        val service = P.s(order, "service").lowercase()
        val table = tableOf(order)
        // A takeaway table takes precedence over `service`.
        val type = when {
            isTakeaway(table) -> "TAKEAWAY"
            table != "" || service == "dinein" || service == "table" -> "DINE IN"
            service == "delivery" -> "DELIVERY"
            else -> "PICKUP"
        }
        val time = if (type == "DINE IN") "" else time(P.s(order, "service_time"))
        val timePart = if (time != "") " $time" else ""
        val paid = if (P.s(order, "payment_status") == "paid") "PAID" else "NOT PAID"
        return "$type$timePart - $paid"
    }

    private fun tableOf(order: Map<String, Any?>): String =
        if (P.s(order, "table_name") != "") P.s(order, "table_name") else P.s(order, "table")

    fun isTakeaway(table: String): Boolean = TAKEAWAY_RE.matches(table.trim())

    fun tableTitle(table: String): String {
        val s = table.trim()
        TAKEAWAY_RE.matchEntire(s)?.let { return "Takeaway ${it.groupValues[1]}" }
        return if (s.startsWith("table", ignoreCase = true)) s else "Table $s"
    }

    private fun lang(en: String, th: String, language: String, join: String): String {
        if (th.isBlank() || th == en) return en
        return when (language) { "" -> th; "both" -> "$en$join$th"; else -> en }
    }

    /**
     * The customer's free-text note: the lines of the order `notes`, trimmed,
     * without blank lines and without the website's structured-data lines,
     * each stripped of a leading `Note:` prefix and joined with spaces.
     */
    fun customerNote(order: Map<String, Any?>): String =
        P.s(order, "notes").replace("\r", "").split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() && !WEBSITE_LINE.containsMatchIn(it) }
            .joinToString(" ") { it.replace(NOTE_PREFIX, "") }

    // ---------------- slips ----------------

    fun booking(order: Map<String, Any?>): List<Block> {
        val b = P.obj(order, "booking") ?: emptyMap()
        val out = ArrayList<Block>()
        out += t("BOOKING #${P.s(b, "")}", 22, true, Align.CENTER)
        out += Block.Rule
        val date = P.s(b, "date")
        val timeS = P.s(b, "time")
        val raw = "$date $timeS"
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = tz; isLenient = false }
        val pp = ParsePosition(0)
        val parsed = try { f.parse(raw, pp) } catch (_: Exception) { null }
        val pretty = if (parsed != null && pp.index == raw.length) fmt("", parsed) else raw
        out += pair("When", pretty, 15, true)
        out += pair("People", P.s(b, "guests"), 15, true)
        out += pair("Name", P.s(b, "name"), 14)
        if (P.s(b, "phone") != "") out += pair("Phone", P.s(b, "phone"), 14)
        if (P.s(b, "table") != "") out += pair("Table", P.s(b, "table"), 14)
        if (P.s(b, "status") != "") out += pair("Status", P.s(b, "status"), 14)
        if (P.s(b, "notes") != "") {
            out += Block.Rule
            out += t("Notes: ${P.s(b, "notes")}", 14)
        }
        out += Block.Rule
        out += t("Printed " + fmt("", now()), 11, align = Align.CENTER)
        return out
    }

    fun kitchen(order: Map<String, Any?>, lines: List<Map<String, Any?>>? = null, language: String = ""): List<Block> {
        val out = ArrayList<Block>()
        val table = tableOf(order)
        val cust = P.s(order, "customer").trim()
        val named = cust != "" && !cust.equals("Guest", true) && !cust.equals("Kiosk customer", true)
        if (isTakeaway(table) && named) {
            out += t(cust, 26, true)
            out += t(tableTitle(table), 16, true)
        } else {
            out += t(if (table != "") tableTitle(table) else P.s(order, "customer"), 26, true)
        }
        out += t("Time: " + fmt("", now()), 11)
        out += t("Ticket Type: " + source(order), 15, true)
        out += t("Order No: " + number(order), 13)
        out += t(info(order), 16, true)
        if (P.s(order, "service").lowercase() == "delivery" && P.s(order, "address") != "") {
            out += t(P.s(order, "address"), 13)
        }
        out += Block.Rule
        for ((cat, grp) in (lines ?: P.l(order, "lines"))
            .groupBy { P.s(it, "category_name") }
            .entries.sortedBy { (_, g) -> g.minOf { P.n(it, "category_priority") } }) {
            if (cat != "") out += t(lang(cat, P.s(grp.first(), "category_th"), language, " / "), 13, true)
            for (l in grp) {
                val name = if (P.s(l, "kitchen_name") != "") P.s(l, "kitchen_name") else P.s(l, "name")
                val qty = P.qty(P.n(l, "quantity")) + ""
                val eng = P.s(l, "name")
                val th = P.s(l, "name_th")
                if (language == "both") {
                    val head = if (name.any { it.code in 0x0e00..0x0e7f }) eng.ifBlank { name } else name
                    val thai = th.ifBlank { if (name.any { it.code in 0x0e00..0x0e7f }) name else "" }
                    out += t("$qty$head", 16, true)
                    if (thai != "" && thai != head) out += t("      $thai", 16, true)
                } else {
                    out += t("$qty${lang(name, th, language, "")}", 16, true)
                }
                // chosen options, one `   * ` line each
                val thEng = P.raw(l, "kitchen_options")
                val opts = if (thEng.isEmpty()) P.raw(l, "options") else thEng
                val optsTh = P.raw(l, "kitchen_options_th")
                opts.forEachIndexed { k, opt ->
                    val o = opt.trim()
                    if (o == "" || o.startsWith("Collection:", ignoreCase = true)) return@forEachIndexed
                    out += t("   * " + lang(PRICE_SUFFIX.replace(o, ""), optsTh.getOrNull(k)?.trim().orEmpty(), language, " / "), 14)
                }
                val comment = P.s(l, "comment").replace("\r", "").split(*charArrayOf())
                    .map { it.trim() }
                    .filter { it != "" && !it.startsWith("Collection:", true) }
                    .joinToString(" ")
                if (comment != "") out += t("   * $comment", 14)
            }
            out += Block.Rule
        }
        // customer note, if any
        val note = customerNote(order)
        if (note != "") out += t(note, 16, true)
        return out
    }

    fun receipt(order: Map<String, Any?>, language: String = ""): List<Block> {
        val out = ArrayList<Block>()
        val tax = P.obj(order, "tax_invoice")
        val cur = P.s(order, "currency").uppercase()
        val thai = !(cur != "" && (tax == null || tax["thai"] != true))
        val sym = when (cur) {
            "" -> ""
            "" -> ""
            "" -> ""
            else -> "$"
        }

        if (P.s(order, "restaurant") != "")
            out += t(P.s(order, "restaurant"), 18, true, Align.CENTER)
        if (P.s(order, "restaurant_address") != "")
            out += t(P.s(order, "restaurant_address"), 11, align = Align.CENTER)
        if (P.s(order, "restaurant_phone") != "")
            out += t(labelFor(thai, "", "") + " " + P.s(order, "restaurant_phone"), 11, align = Align.CENTER)
        when {
            tax != null && P.s(tax, "gst_number") != "" -> {
                val lbl = P.s(tax, "tax_id_label").ifBlank { "" }
                out += t("$lbl: " + P.s(tax, "gst_number"), 11, align = Align.CENTER)
                if (P.s(tax, "title") != "")
                    out += t(P.s(tax, "title"), 12, true, Align.CENTER)
            }
            thai && tax != null && P.s(tax, "title") != "" ->
                out += t(P.s(tax, "title"), 12, true, Align.CENTER)
        }
        out += Block.Rule
        val now = now()
        out += pair(labelFor(thai, "Date:", "") + " " + fmt("dd/MM/yyyy", now),
            labelFor(thai, "Time:", "") + " " + fmt(if (thai) "" else "", now), 11)
        if (P.s(order, "customer") != "")
            out += t(labelFor(thai, "Name:", "") + " " + P.s(order, "customer"), 13)
        if (P.s(order, "phone") != "")
            out += t(labelFor(thai, "Phone:", "") + " " + P.s(order, "phone"), 13)
        if (P.s(order, "service").lowercase() == "delivery" && P.s(order, "address") != "")
            out += t(labelFor(thai, "Address:", "") + " " + P.s(order, "address"), 13)
        out += t(labelFor(thai, "Order No:", "") + " " + number(order), 13)
        out += t(info(order), 15, true)
        out += Block.Rule
        for (l in P.l(order, "lines")) {
            val qty = P.n(l, "quantity")
            val name = P.qty(qty) + "" + lang(P.s(l, "name"), P.s(l, "name_th"), if (thai && language == "") "both" else language, " / ")
            val total = P.n(l, "price").multiply(qty)
            out += pair(name, sym + P.money(total), 13)
            for (opt in P.strings(l, "options")) {
                if (opt.startsWith("Collection:", ignoreCase = true)) continue
                out += t("   * $opt", 12)
            }
        }
        out += Block.Rule
        for (tl in P.l(order, "totals")) {
            val code = P.s(tl, "code").lowercase()
            if (code == "total" || code == "order_total" || code == "") continue
            if (P.n(tl, "value").signum() == 0) continue
            out += pair(P.s(tl, "title"), sym + P.money(P.n(tl, "value")), 12)
        }
        out += pair(labelFor(thai, "TOTAL", ""), sym + P.money(P.n(order, "total_cents").divide(BigDecimal(100))), 18, true)
        for (payment in P.l(order, "payments")) {
            val amt = P.n(payment, "amount_cents")
            if (amt.signum() <= 0) continue
            out += pair(labelFor(thai, "Paid by", "") + " " + P.s(payment, "method").ifBlank { "Other" },
                sym + P.money(amt.divide(BigDecimal(100))), 12)
            val tend = P.n(payment, "tendered_cents")
            val chg = P.n(payment, "change_cents")
            if (tend > amt) out += pair("   " + labelFor(thai, "Given", ""), sym + P.money(tend.divide(BigDecimal(100))), 12)
            if (chg.signum() > 0) out += pair("   " + labelFor(thai, "Change", ""), sym + P.money(chg.divide(BigDecimal(100))), 12)
        }
        out += t(
            when (P.s(order, "payment_status")) {
                "paid" -> labelFor(thai, "PAID", "")
                "refunded" -> labelFor(thai, "REFUNDED", "")
                else -> labelFor(thai, "AMOUNT DUE", "") + " " + sym + P.money(P.n(order, "amount_due_cents").divide(BigDecimal(100)))
            }, 14, true)
        for (tl in P.l(order, "totals")) {
            if (P.s(tl, "code").lowercase() == "" && P.n(tl, "value").signum() != 0)
                out += pair(P.s(tl, "title"), sym + P.money(P.n(tl, "value")), 12)
        }
        out += Block.Rule
        // Footer rows from the order data: "-" is a rule, otherwise one or two columns.
        val footer = order["receipt_footer"]
        val footerLines = (footer as? Iterable<*>)?.mapNotNull { a ->
            (a as? Iterable<*>)?.map { P.text(it) }
        } ?: emptyList()
        if (footerLines.isNotEmpty()) {
            for (row in footerLines) {
                val left = row.getOrElse(0) { "" }
                val right = row.getOrElse(1) { "" }
                when {
                    left == "-" -> out += Block.Rule
                    right == "" -> out += t(left, 11)
                    else -> out += pair(left, right, 12)
                }
            }
            out += Block.Rule
        }
        out += t("Thank you", 13, align = Align.CENTER)
        return out
    }

    // ---------------- sample data ----------------

    fun sample(): Map<String, Any?> = linkedMapOf(
        "booking_number" to "TEST",
        "source" to "online",
        "service" to "pickup",
        "payment_status" to "paid",
        "service_time" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(now().time + 20 * 60_000)),
        "customer" to "Test Customer",
        "phone" to "",
        "restaurant" to "Online Order",
        "total_cents" to BigDecimal(3250),
        "amount_due_cents" to BigDecimal.ZERO,
        "notes" to "Test print - no peanuts",
        "lines" to arrayListOf(
            linkedMapOf<String, Any?>(
                "name" to "Pad Thai Chicken",
                "quantity" to BigDecimal.ONE,
                "price" to BigDecimal("19.5"),
                "category_name" to "Noodles",
                "category_th" to "",
                "name_th" to "",
                "options" to arrayListOf<Any?>("Hot"),
                "kitchen_options_th" to arrayListOf<Any?>(""),
            ),
            linkedMapOf<String, Any?>(
                "name" to "Spring Rolls",
                "quantity" to BigDecimal(2),
                "price" to BigDecimal("6.5"),
                "category_name" to "Starters",
                "category_th" to "",
                "name_th" to "",
            ),
        ),
    )

    fun sampleBooking(): Map<String, Any?> = linkedMapOf(
        "booking" to linkedMapOf(
            "" to "TEST",
            "name" to "Test Customer",
            "phone" to "",
            "date" to fmt("yyyy-MM-dd", now()),
            "time" to "19:00",
            "guests" to BigDecimal(4),
            "status" to "Confirmed",
            "notes" to "Test print",
        ),
    )

    companion object {
        /** Website auto-generated structured-data lines inside `notes`. */
        private val WEBSITE_LINE = Regex(
            """^(Note:\s*)?(Source|Sales Department|Price channel|Table|Booking Number|Ordered by staff\b[^:]*|Delivery address|Collection group\b[^:]*|Collection)\s*:""",
            RegexOption.IGNORE_CASE,
        )
        private val NOTE_PREFIX = Regex("""^Note:\s*""", RegexOption.IGNORE_CASE)

        private val PRICE_SUFFIX = Regex("")

        /** Human-readable dump of blocks. */
        fun plain(blocks: List<Block>): List<String> = blocks.map { b ->
            when (b) {
                is Block.Text -> b.text
                is Block.Columns -> "${b.left} | ${b.right}"
                Block.Rule -> "----"
                is Block.Qr -> "" + b.data
            }
        }
    }
}
