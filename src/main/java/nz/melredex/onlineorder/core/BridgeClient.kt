/*
 * Talks to the shop website's bridge API with authenticated JSON POSTs and turns each reply into a
 * map or a typed exception. Every call goes through post, which builds the headers, encodes the
 * body, sends it through the injected HttpTransport and maps 401, 409 device_in_use and other
 * failures to exceptions. next long-polls for a kitchen job: it clamps the wait through waitFor
 * and pairs the wait header with a longer read timeout so the connection outlasts the server's
 * hold.
 */
package nz.melredex.onlineorder.core

import java.net.URLEncoder
import java.util.Locale

/**
 * The typed client for the website's bridge endpoints.
 *
 * Pure Kotlin: no Android, no UI. It takes the shop URL, licence key and
 * version, and reaches the network only through [HttpTransport].
 */
class BridgeClient(
    shopUrl: String,
    private val key: String,
    private val version: String,
    /** Defaults to [UrlConnectionTransport]. */
    private val http: HttpTransport = UrlConnectionTransport(),
    /** How this device reaches its printers, reported as both the kitchen and the receipt printer kind. */
    private val printerKind: String = "Android printers",
    /** An id for this device, sent in [INSTANCE_HEADER] when it is valid. */
    private val instance: String = "",
    /** Sends [PAYMENT_READY_HEADER] and shortens the longest wait to [PAYMENT_READY_MAX_WAIT]. */
    private val paymentReady: Boolean = false,
) : BridgeApi {

    /**
     * Worked out once from the shop URL; every request goes to this prefix plus the endpoint path,
     * such as base + "/next".
     */
    val base: String = ShopAddress.apiBase(shopUrl)

    /**
     * POST JSON and return the parsed reply. A blank successful reply is
     * returned as an empty map.
     *
     * Throws [NotPairedException] on 401, [DeviceInUseException] on a 409
     * `device_in_use`, and [IllegalStateException] on any other non-success
     * reply, carrying the website's own message.
     */
    fun post(path: String, body: Any?, extra: Map<String, String> = emptyMap(), readTimeoutMs: Int = READ_TIMEOUT_MS): Map<String, Any?> {
        val headers = linkedMapOf(
            "Authorization" to "Bearer $key",
            "Accept" to "application/json",
            "Content-Type" to "application/json; charset=utf-8",
            "User-Agent" to "GBOnlineOrder-Android/$version",
        )
        // An invalid instance id is not sent.
        if (InstanceId.valid(instance)) headers[INSTANCE_HEADER] = instance
        if (paymentReady) headers[PAYMENT_READY_HEADER] = "1"
        // Caller extras go in last, so an extra with the same name as a default header replaces
        // it; next uses this to add the wait header.
        headers.putAll(extra)

        // A null body is written as an empty map, and the JSON is encoded as UTF-8 to match the
        // Content-Type header.
        val payload = Json.write(body ?: emptyMap<String, Any>()).toByteArray(Charsets.UTF_8)
        val response = http.post(base + path, headers, payload, readTimeoutMs)

        // 401 is checked first and never reads the body.
        if (response.code == 401) {
            throw NotPairedException(
                "The website does not accept this device key. Pair this device again.",
            )
        }
        if (response.code in 200..299) {
            // Any 2xx counts as success, and a blank body becomes an empty map instead of being
            // parsed.
            return if (response.body.isBlank()) emptyMap() else Json.parseObject(response.body)
        }

        // Error bodies that are empty or not a JSON object fall back to an empty map, so the reply
        // code still produces one of the exceptions below rather than a parse error.
        val parsed = try { Json.parseObject(response.body) } catch (_: Exception) { emptyMap() }
        val message = P.s(parsed, "message")

        // The website's own message is shown when it gives one.
        if (response.code == 409 && P.s(parsed, "error") == "device_in_use") {
            // Both the 409 status and the device_in_use error code are needed; a 409 with any
            // other error falls through to the generic exception.
            throw DeviceInUseException(
                message.ifBlank {
                    "This device key is already used by another device. Pair this device with its own key, " +
                        "or press 'Move to this computer' on the website."
                },
            )
        }
        // For example a 500 with message "Down" reads "Website answered 500: Down", and a 503
        // without a message reads just "Website answered 503".
        throw IllegalStateException("Website answered ${response.code}${if (message.isEmpty()) "" else ": $message"}")
    }

    /**
     * The longest a poll asks the server to hold a request open: [requested]
     * clamped to [MAX_WAIT], or to [PAYMENT_READY_MAX_WAIT] when [paymentReady].
     */
    fun waitFor(requested: Int): Int =
        requested.coerceIn(0, if (paymentReady) PAYMENT_READY_MAX_WAIT else MAX_WAIT)

    /**
     * Fetch the next kitchen print job and return the `job` object.
     *
     * [waitSeconds] asks the server to hold an empty poll open up to that long;
     * 0 returns at once. It is clamped through [waitFor], and the read timeout
     * on the connection is stretched to match.
     */
    override fun next(
        printers: List<String>,
        waitSeconds: Int,
    ): Map<String, Any?> {
        // Blank names, names over 200 characters and names with control
        // characters are dropped rather than truncated; at most 100 are sent.
        val clean = printers
            .filter { name ->
                name.isNotBlank() && name.length <= 200 && name.none { it.isISOControl() }
            }
            .distinct()
            .take(100)

        val body = linkedMapOf<String, Any>(
            "report" to linkedMapOf(
                "version" to version,
                "kitchen" to printerKind,
                "receipt" to printerKind,
            ),
        )
        // The inventory is left out when no name survives the filter; age_ms is always sent as 0.
        if (clean.isNotEmpty()) body["printer_inventory"] = linkedMapOf("names" to clean, "age_ms" to 0)

        // Clamped here so the header and the read timeout below use the same number: 60 becomes
        // 25, or 10 for a payment-ready client, and a negative value becomes 0.
        val wait = waitFor(waitSeconds)
        return if (wait <= 0) {
            P.obj(post("/next", body), "job").orEmpty()
        } else {
            // The read timeout must exceed the server's hold: a 20 second wait gets 35 seconds
            // (the floor), and a 25 second wait gets 40 seconds.
            P.obj(
                post("/next", body, mapOf(WAIT_HEADER to wait.toString()), longPollReadTimeout(wait)),
                "job",
            ).orEmpty()
        }
    }

    /**
     * Report how a job went. The message is cut to [RETRY_MESSAGE_MAX]
     * characters for a `retry` status and to 1000 characters otherwise.
     */
    override fun result(
        jobId: String,
        status: String,
        message: String,
    ): Map<String, Any?> {
        val limit = if (status == "retry") RETRY_MESSAGE_MAX else 1000
        // The cut counts characters, not bytes: a 600-character retry message keeps its first 480.
        val trimmed = if (message.length > limit) message.substring(0, limit) else message
        // The job id is escaped so it stays one path segment, e.g. "a/b c" becomes "a%2Fb%20c".
        return post(
            "/jobs/${escape(jobId)}/result",
            linkedMapOf("status" to status, "message" to trimmed),
        )
    }

    /** The shop's own licence, as the website reports it. */
    override fun licence(): Map<String, Any?> = post("/license", linkedMapOf("version" to version))

    /** The enabled menu category names. */
    override fun menuCategories(): List<String> {
        // Categories whose status is present and zero are left out; names are
        // trimmed, blanks dropped, and duplicates removed case-insensitively.
        val rows = P.l(post("/menu", emptyMap<String, Any>()), "categories")
        // For example rows " Drinks " with status 1, "drinks" with no status and "Hidden" with
        // status 0 give just ["Drinks"]: a missing status keeps its row, a zero drops it, and the
        // first spelling wins the case-insensitive dedupe.
        return rows
            .filter { !it.containsKey("status") || P.n(it, "status").signum() != 0 }
            .map { P.s(it, "name").trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }
    }

    companion object {
        /**
         * Carries the clamped wait in seconds and is only sent on a poll whose wait is above zero.
         */
        const val WAIT_HEADER = "X-GB-Bridge-Wait"
        const val INSTANCE_HEADER = "X-GB-Bridge-Instance"
        /** Sent when the client is [paymentReady]. */
        const val PAYMENT_READY_HEADER = "X-GB-Bridge-Payment-Ready"
        const val PAYMENT_READY_MAX_WAIT = 10
        /** The longest wait an ordinary poll asks for, in seconds. */
        const val MAX_WAIT = 25
        /** The longest message sent with a `retry` result. */
        const val RETRY_MESSAGE_MAX = 480

        const val WAIT = 20

        /** Read timeout for an ordinary request. */
        const val READ_TIMEOUT_MS = 30_000

        /** The shortest read timeout for a long poll. */
        const val LONG_POLL_READ_TIMEOUT_MS = 35_000

        /**
         * The read timeout for a long poll: the wait plus 15 seconds of
         * headroom, never below [LONG_POLL_READ_TIMEOUT_MS].
         */
        fun longPollReadTimeout(wait: Int): Int = maxOf(LONG_POLL_READ_TIMEOUT_MS, (wait + 15) * 1000)

        /** URL-encode a path segment, with spaces as %20, '~' kept and '*' encoded. */
        fun escape(s: String): String = URLEncoder.encode(s, "UTF-8")
            .replace("+", "%20")
            .replace("%7E", "~")
            .replace("*", "%2A")
    }
}
