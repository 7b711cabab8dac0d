/*
 * The Smartpay EFTPOS client used by the till page and the Smartpay screen. Settings, the register
 * id, the pairing flag and pending transactions live in the "smartpay" preferences. Pairing and
 * transactions go to the Smartpay cloud service (test or live, by the "live" setting; the "url"
 * setting points both at another address): a transaction is started on the paired terminal and
 * its polling address is kept under the till's request id until the outcome is known, so
 * checkAgain can ask about it later.
 */
package nz.melredex.onlineorder

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import nz.melredex.onlineorder.core.Json
import nz.melredex.onlineorder.core.P

/**
 * purchase, refund and checkAgain block the calling thread while they poll, for up to WAIT_MS plus
 * the time of the last request.
 */
object SmartPay {
    private const val PREFS = "smartpay"
    private const val TEST_URL = "https://api-dev.smart-connect.cloud/POS"
    private const val LIVE_URL = "https://api.smart-connect.cloud/POS"
    /** How long a transaction is waited for before its outcome is reported as unknown. */
    private const val WAIT_MS = 180_000L
    /**
     * Gap between polls of one transaction. Because each GET can also take up to 30 s, 180 s
     * allows at most about 180 rounds.
     */
    private const val POLL_MS = 1_000L

    /** One outcome: approved, declined, failed or unknown. */
    class Result(
        val status: String,
        val requestId: String = "",
        val amountCents: Long = 0L,
        val message: String = "",
    ) {
        /**
         * linkedMapOf keeps the keys in this fixed order in the written JSON.
         */
        fun json(): String = Json.write(linkedMapOf(
            "status" to status, "request_id" to requestId,
            "amount_cents" to amountCents, "message" to message,
        ))
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Only a missing key falls back to the default; a stored empty string comes back as it is.
     */
    fun get(ctx: Context, key: String, default: String = ""): String =
        prefs(ctx).getString(key, null) ?: default

    fun set(ctx: Context, key: String, value: String) {
        prefs(ctx).edit().putString(key, value).apply()
    }

    /**
     * Flags are stored as the string "1"; any other value, or none, reads as false.
     */
    fun live(ctx: Context): Boolean = get(ctx, "live") == "1"

    fun paired(ctx: Context): Boolean = get(ctx, "paired") == "1"

    /**
     * Synchronized so that two first callers can't each create and store a different id. The first
     * call stores a new UUID, and later calls read it back.
     */
    @Synchronized
    fun registerId(ctx: Context): String = get(ctx, "register_id").ifEmpty {
        UUID.randomUUID().toString().also { set(ctx, "register_id", it) }
    }

    /**
     * A fresh register id means the next pairing registers as a new register. Dropping pending
     * makes checkAgain report no pending payment.
     */
    fun resetPairing(ctx: Context) {
        prefs(ctx).edit().remove("paired").remove("pending")
            .putString("register_id", UUID.randomUUID().toString()).apply()
    }

    /**
     * Drops every pending entry, not only one.
     */
    fun forgetPending(ctx: Context) {
        prefs(ctx).edit().remove("pending").apply()
    }

    /**
     * A non-blank "url" setting replaces both built-in addresses. Trailing slashes are trimmed so
     * the paths added later join with a single slash.
     */
    private fun base(ctx: Context): String =
        get(ctx, "url").ifBlank { if (live(ctx)) LIVE_URL else TEST_URL }.trimEnd('/')

    /**
     * Sent with every pairing and transaction form; registerId creates the id on first use, and
     * unset names take these defaults.
     */
    private fun register(ctx: Context): Map<String, String> = linkedMapOf(
        "POSRegisterID" to registerId(ctx),
        "POSRegisterName" to get(ctx, "register_name", "MELREDEX Android"),
        "POSBusinessName" to get(ctx, "business"),
        "POSVendorName" to get(ctx, "vendor", "MELREDEX"),
    )

    /** Pairs this register with the code shown on the terminal; returns the message to show. */
    fun pair(ctx: Context, code: String): String = try {
        // A blank code returns a prompt and sends no request. Otherwise the code is trimmed and
        // form-encoded into the path.
        if (code.isBlank()) "Enter the pairing code shown on the terminal."
        else {
            val (status, body) = http("POST", "${base(ctx)}/Pairing/${enc(code.trim())}", register(ctx))
            // Any 2xx reply marks the register paired. Other statuses leave the flag as it was and
            // show the reason.
            if (status in 200..299) {
                set(ctx, "paired", "1")
                "Paired with the terminal."
            } else {
                "Pairing failed: " + reason(body, status)
            }
        }
    } catch (e: Exception) {
        "Pairing failed: ${e.message ?: e}"
    }

    fun purchase(ctx: Context, requestId: String, amountCents: Long): Result =
        transaction(ctx, requestId, amountCents, "Card.Purchase")

    fun refund(ctx: Context, requestId: String, amountCents: Long): Result =
        transaction(ctx, requestId, amountCents, "Card.Refund")

    private fun transaction(ctx: Context, requestId: String, amountCents: Long, type: String): Result {
        // Both guards run before any network call, so refunds also need a positive amount.
        if (!paired(ctx)) return Result("failed", requestId, amountCents, "Smartpay is not paired.")
        if (amountCents <= 0) return Result("failed", requestId, amountCents, "No amount to pay.")
        val polling = try {
            // The register fields plus the transaction fields, sent together as one form.
            val (status, body) = http("POST", "${base(ctx)}/Transaction", register(ctx) + mapOf(
                "TransactionMode" to "ASYNC", "TransactionType" to type,
                "AmountTotal" to amountCents.toString(), "RequestId" to requestId,
            ))
            if (status !in 200..299) {
                // This returns from transaction itself, so no pending entry is written for a
                // rejected start.
                return Result("failed", requestId, amountCents, "Smartpay: " + reason(body, status))
            }
            P.s(P.obj(Json.parseObject(body), "data"), "PollingUrl")
        } catch (e: Exception) {
            // A failed request and an unreadable reply both give "failed".
            return Result("failed", requestId, amountCents, "Smartpay could not be reached (${e.message ?: e}).")
        }
        // Saved before polling starts, so after a timeout checkAgain can find the polling address
        // again by request id.
        setPending(ctx, requestId, polling)
        return outcome(ctx, requestId, amountCents, polling)
    }

    /** Asks again about a transaction whose outcome was not known. */
    fun checkAgain(ctx: Context, requestId: String): Result {
        val polling = pending(ctx)[requestId] as? String
            ?: return Result("unknown", requestId, message = "No pending Smartpay payment for this sale.")
        // Passes 0 as the amount, so the result's amount is the reply's AmountTotal when that is
        // positive and 0 otherwise.
        return outcome(ctx, requestId, 0L, polling)
    }

    private fun outcome(ctx: Context, requestId: String, amountCents: Long, polling: String): Result {
        val until = System.currentTimeMillis() + WAIT_MS
        var error = ""
        // Each round makes one GET and then sleeps POLL_MS, until the deadline set just above.
        while (System.currentTimeMillis() < until) {
            try {
                val (status, body) = http("GET", polling, emptyMap())
                if (status in 200..299) {
                    val answer = Json.parseObject(body)
                    // Only COMPLETED ends the loop; any other status keeps polling.
                    if (P.s(answer, "transactionStatus").equals("COMPLETED", ignoreCase = true)) {
                        val data = P.obj(answer, "data")
                        // Compared after uppercasing, so "ok-accepted" also gives approved. A
                        // completed reply with an unlisted result gives unknown but still clears
                        // its pending entry.
                        val result = when (P.s(data, "TransactionResult").uppercase()) {
                            "OK-ACCEPTED" -> "approved"
                            "OK-DECLINED", "CANCELLED" -> "declined"
                            "FAILED" -> "failed"
                            else -> "unknown"
                        }
                        setPending(ctx, requestId, null)
                        // A reply with AmountTotal 1250 gives 1250; a value of 0 or below falls
                        // back to the amount passed in.
                        val cents = P.n(data, "AmountTotal").toLong().takeIf { it > 0 } ?: amountCents
                        return Result(result, requestId, cents, P.s(data, "Result").ifBlank { result })
                    }
                } else {
                    // Errors don't end the loop; only the last one is kept, for the timeout
                    // message.
                    error = reason(body, status)
                }
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
            // The sleep is outside the try, so an interrupt here ends outcome with
            // InterruptedException.
            Thread.sleep(POLL_MS)
        }
        // A timeout leaves the pending entry in place for checkAgain.
        return Result("unknown", requestId, amountCents,
            "No answer from the terminal${if (error.isEmpty()) "" else " ($error)"}. Look at the terminal receipt.")
    }

    /**
     * Stored text that won't parse is treated as no pending transactions.
     */
    private fun pending(ctx: Context): Map<String, Any?> =
        try { Json.parseObject(get(ctx, "pending", "{}")) } catch (e: Exception) { emptyMap() }

    /**
     * Synchronized because this reads the whole map, changes it and writes it back; two unguarded
     * callers could lose each other's entry.
     */
    @Synchronized
    private fun setPending(ctx: Context, requestId: String, polling: String?) {
        val all = LinkedHashMap(pending(ctx))
        if (polling == null) all.remove(requestId) else all[requestId] = polling
        set(ctx, "pending", Json.write(all))
    }

    /**
     * Uses the reply's "error" field. A body that isn't JSON, or has a blank error, gives for
     * example "HTTP 502".
     */
    private fun reason(body: String, status: Int): String =
        try { P.s(Json.parseObject(body), "error") } catch (e: Exception) { "" }.ifBlank { "HTTP $status" }

    /**
     * Form encoding, so a space becomes '+'.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** One request with a form body (POST) or none (GET); returns the status and the reply text. */
    private fun http(method: String, url: String, form: Map<String, String>): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            if (method == "POST") {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { out ->
                    out.write(form.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }.toByteArray())
                }
            }
            val status = c.responseCode
            // Statuses of 400 and up are read from errorStream, which may be null; in that case
            // the body is "".
            val stream = if (status >= 400) c.errorStream else c.inputStream
            return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // Runs on every path, including a failed connect or a failed read.
            c.disconnect()
        }
    }
}
