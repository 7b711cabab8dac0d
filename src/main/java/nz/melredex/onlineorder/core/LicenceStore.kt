/*
 * Keeps a signed licence statement in a JSON file and turns it, together with stored clock marks,
 * into a print-allowed flag and a message. accept verifies an incoming statement against the
 * embedded RSA key and stores it unless the stored valid statement was issued later. state reloads
 * the file on every call, moves lastSeen forward, records firstRun once and records lockedAt when
 * the licence lapses, then saves. Both public methods are synchronized, and each call is a full
 * read-modify-write of the file through load and save. Read and write errors are swallowed, so an
 * unreadable file behaves like an empty one.
 */
package nz.melredex.onlineorder.core

import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Date
import kotlin.text.Charsets

/**
 * Stores the signed licence and computes the printing state. By default 30 days without a valid licence check are
 * tolerated, then a 24-hour countdown runs, then printing stops.
 */
class LicenceStore(private val file: File, private val now: () -> Date = { Date() }) {

    companion object {
        // RSA public key (modulus and exponent, base64) that verifies the signed licence statement.
        private const val MODULUS =
            "1bhgiwNrqlUYT6GAOdFLVqzZQsteULXc4dS/esXV0g7rGm7r9Q6VeZzzWYKJoOlv/2URedIMbyGDwFXdGlE/3DbHyidLUt6VjPz3O9PlsvAPd7vT9CHyYh93IzbUAvz7VeyuTu6dhzn4yvjdq6S/TeIageLXYNboZfwVeHZESV+gkIYfukelE83q7HU1KkEd1iSFfqvP9GvxB12IWPV+SP/QIcb8KpNg8HY+O/433VAU2nP6Syqxjdk73ZFkEawzo4x2GE2pgsCSIgxRXSi7398zbB6gnOP1y9CK3pQebdrOb5mWZDl2N8vI0iX4r6zf3h/L4WcDklCtuiXV9DI7Aw=="
        private const val EXPONENT = "AQAB"

        /** Milliseconds per hour and per day. */
        private const val HOUR: Double = 3_600_000.0
        /**
         * Doubles so fractional grace_days or finish_hours (e.g. 1.5 days) are multiplied without
         * truncation before the final toLong.
         */
        private const val DAY: Double = 86_400_000.0
    }

    /** The persisted licence statement, its signature and the clock marks. */
    private class Stored(
        var statement: String = "",
        var signature: String = "",
        var lastSeen: String = "",
        var lockedAt: String = "",
        var firstRun: String = "",
    )

    // A missing file, bad JSON or any exception yields a blank Stored, which state() treats as
    // unlicensed and starts counting grace from now.
    private fun load(): Stored = try {
        val j = AtomicFiles.read(file)
        val d = j?.let { Json.parseObject(it) }
        if (d == null) Stored() else Stored(
            P.s(d, "Statement"),
            P.s(d, "Signature"),
            P.s(d, "LastSeen"),
            P.s(d, "LockedAt"),
            P.s(d, "FirstRun"),
        )
    } catch (_: Exception) {
        Stored()
    }

    // A failed write is ignored, so a new lastSeen or lockedAt may not survive; the next call
    // recomputes from whatever the file still holds.
    private fun save(s: Stored) {
        try {
            AtomicFiles.write(
                file, Json.write(
                    linkedMapOf(
                        "Statement" to s.statement, "Signature" to s.signature,
                        "LastSeen" to s.lastSeen, "LockedAt" to s.lockedAt, "FirstRun" to s.firstRun
                    )
                )
            )
        } catch (_: Exception) {
        }
    }

    /** Verify and decode a statement. Returns null if invalid or for a different product. */
    private fun read(statement: String, signature: String): Map<String, Any?>? = try {
        // Empty fields and any decode, crypto or JSON exception below all end as null, the single
        // "not valid" result.
        if (statement.isEmpty() || signature.isEmpty()) {
            null
        } else {
            // The signature covers the decoded statement bytes, and only those same bytes are
            // parsed, so every field used later is one that was signed.
            val payload = Base64Lite.decode(statement)
            val pub: PublicKey = KeyFactory.getInstance("RSA").generatePublic(
                RSAPublicKeySpec(
                    BigInteger(1, Base64Lite.decode(MODULUS)),
                    BigInteger(1, Base64Lite.decode(EXPONENT))
                )
            )
            val sig = Signature.getInstance("SHA256withRSA").apply {
                initVerify(pub); update(payload)
            }
            if (!sig.verify(Base64Lite.decode(signature))) {
                null
            } else {
                val p = Json.parseObject(String(payload, Charsets.UTF_8))
                // A correctly signed statement for any product other than "desktop" is still
                // rejected.
                if (P.s(p, "product") == "desktop") p else null
            }
        }
    } catch (_: Exception) {
        null
    }

    // Missing or non-numeric fields read as 0.0, so a statement without "issued" counts as issued
    // at epoch zero.
    private fun number(f: Map<String, Any?>, k: String): Double =
        P.s(f, k).toDoubleOrNull() ?: 0.0

    /** Verifies an incoming licence answer and stores it unless an older issue would replace a newer one. Returns false if invalid. */
    @Synchronized
    fun accept(answer: Map<String, Any?>?): Boolean {
        if (answer == null || !answer.containsKey("statement") || !answer.containsKey("signature")) return false
        val rawS = P.s(answer, "statement")
        val rawG = P.s(answer, "signature")
        val fresh = read(rawS, rawG) ?: return false
        val s = load()
        val current = read(s.statement, s.signature)
        // An unverifiable stored statement is always replaced, and an equal issue time also
        // replaces. Example: stored issued 1000, fresh 900 keeps the stored one.
        if (current == null || number(current, "issued") <= number(fresh, "issued")) {
            s.statement = rawS
            s.signature = rawG
            save(s)
        }
        // Returns true for any verified answer, including one skipped as older.
        return true
    }

    // Whole values print without a decimal part: 30.0 gives "30", 1.5 gives "1.5".
    private fun num(d: Double): String =
        if (d == kotlin.math.floor(d)) d.toLong().toString() else d.toString()

    /** Whether printing is allowed, with the message to show: grace period, then countdown, then stop. */
    @Synchronized
    fun state(): Pair<Boolean, String> {
        val s = load()
        val clock = now()
        var seen = clock
        // Never let the clock run backwards behind the last time seen.
        Iso.parse(s.lastSeen)?.let { if (it.after(seen)) seen = it }
        // seen is the later of the clock and the saved lastSeen, so setting the clock back two
        // days still measures from the stored later time.
        s.lastSeen = Iso.format(seen)
        // Set only once; with no valid statement this first-run time acts as the issue time, so
        // the default grace counts from first use.
        if (Iso.parse(s.firstRun) == null) s.firstRun = Iso.format(seen)

        val f = read(s.statement, s.signature)
        val status: String
        val issued: Date
        var graceDays = 30.0
        var finishHours = 24.0
        if (f != null) {
            status = P.s(f, "status")
            // issued is in seconds since the epoch; multiplying by 1000 gives milliseconds for
            // Date.
            issued = Date((number(f, "issued") * 1000).toLong())
            // Only positive values override the defaults; zero, negative or missing keep 30 days
            // and 24 hours.
            if (number(f, "grace_days") > 0) graceDays = number(f, "grace_days")
            if (number(f, "finish_hours") > 0) finishHours = number(f, "finish_hours")
        } else {
            status = "active"
            // The non-null assertion relies on firstRun having just been filled in above.
            issued = Iso.parse(s.firstRun)!!
        }

        // With 30 grace days the limit is issued + 2,592,000,000 ms, and seen must be strictly
        // past it.
        val expired = seen.time > issued.time + (graceDays * DAY).toLong()
        if (status == "active" && !expired) {
            // Clearing lockedAt while healthy means a later lapse starts a fresh countdown.
            s.lockedAt = ""
            save(s)
            return true to ""
        }

        // Set only at the first lapsed call and kept afterwards, so repeated calls do not restart
        // the countdown.
        if (Iso.parse(s.lockedAt) == null) s.lockedAt = Iso.format(seen)
        save(s)
        // With 24 finish hours the deadline is lockedAt + 86,400,000 ms.
        val deadline = Iso.parse(s.lockedAt)!!.time + (finishHours * HOUR).toLong()

        // Any status other than stopped or disabled, including active past its grace, gets the
        // no-check message.
        val reason = when {
            status == "stopped" -> "Printing has been stopped by the licence administrator."
            status == "disabled" -> "The licence is turned off."
            else -> "The licence could not be checked for ${num(graceDays)} days (no internet)."
        }
        // A stopped status blocks printing at once, with no countdown.
        return if (status != "stopped" && seen.time < deadline) {
            // Rounded up: 90 minutes left is 1.5 and shows as 2 h.
            val hours = kotlin.math.ceil((deadline - seen.time) / HOUR).toLong()
            true to "$reason Printing stops in $hours h. Contact MELREDEX support."
        } else {
            false to "$reason Orders are not printed. Contact MELREDEX support."
        }
    }
}
