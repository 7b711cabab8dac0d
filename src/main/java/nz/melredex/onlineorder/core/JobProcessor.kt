/*
 * Takes one job from the bridge server, decides which configured stations get which slips, sends
 * those slips to the output and reports a status back. handle is the entry point: an id already in
 * the ledger is only re-reported; otherwise print jobs go through plan and printOrder (orders) or
 * bookingTargets and printBooking (bookings). The result is then stored in the ledger and sent to
 * the client and events. A one-slot counter passed into the printing methods counts delivered
 * slips, so a printer found unreachable before any paper went out is handed back through retry
 * instead. reprint, printLocal and testPrint reuse the same routing without touching the ledger or
 * the client.
 */
package nz.melredex.onlineorder.core

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turns one bridge job into printed paper.
 */
class JobProcessor(
    private val settings: () -> AppSettings,
    private val ledger: DoneLedger,
    private val output: SlipOutput,
    private val licence: () -> Pair<Boolean, String>,
    private val slips: Slips = Slips(),
    private val events: JobEvents = object : JobEvents {},
    private val clock: () -> Date = { Date() },
    private val appName: String = "Online Order Android",
) {
    // Returns null when the ledger already knows the id, otherwise the JobLine that was logged;
    // the status sent is one of "error", "unknown", "spooled", or, via retry, whatever the server
    // settles.
    fun handle(client: BridgeApi, job: Map<String, Any?>): JobLine? {
        val id = P.s(job, "id")
        val kind = P.s(job, "kind")
        // Starts as "error", so any exception reaching the generic catch reports an error without
        // further work.
        var status = "error"
        val purpose = P.s(job, "purpose")
        val payload = P.obj(job, "payload").orEmpty()

        // Already done here? Report the remembered result and print nothing.
        ledger.get(id)?.let { remembered ->
            client.result(id, remembered.status, remembered.message)
            return null
        }

        // How many slips the printer actually received.
        val sent = intArrayOf(0)
        var what = kind
        var message: String
        try {
            val licensed = licence()
            val receipt = purpose == "receipt" || P.s(payload, "print_role") == "receipt"
            // Label for the job log; for example a print job with purpose "reprint" and no receipt
            // print_role becomes "Reprint".
            what = when {
                kind != "print" -> kind
                receipt -> "Receipt"
                purpose == "reprint" -> "Reprint"
                else -> "New order"
            }
            // Jobs of any other kind are never carried out, only answered with "unknown".
            if (kind != "print") {
                message = "$appName does not do $kind jobs (take payments and open the drawer at the counter)."
                status = "unknown"
            } else if (!licensed.first) {
                // The second half of the licence pair is shown as the reason; status stays
                // "error".
                message = licensed.second
            } else if (purpose != "booking") {
                learn(payload)
                val done = printOrder(payload, receipt, purpose == "auto", sent)
                message = if (done.isEmpty()) "Nothing to print on this device for this order."
                else "Printed on " + done.joinToString(", ") + " by " + appName + "."
                // The sound only plays for auto orders, and only after printing succeeded.
                if (purpose == "auto" && settings().sound) events.newOrder()
                status = "spooled"
            } else {
                what = "Booking"
                val targets = bookingTargets(payload)
                printBooking(payload, targets, sent)
                // No targets means nothing was printed, so the job is an error rather than
                // spooled.
                status = if (targets.isEmpty()) "error" else "spooled"
                message = if (targets.isEmpty()) {
                    "No printer set up in $appName."
                } else {
                    "Booking printed on " + targets.joinToString(", ") { it.label } + " by " + appName + "."
                }
            }
        } catch (e: PrinterUnreachableException) {
            // Nothing printed yet: the job can safely be tried again. Once some paper has gone
            // out, sending it back would print the work twice.
            message = e.message ?: e.toString()
            // Example: two kitchen copies print, then the till is unreachable; sent is 2, so the
            // job ends as an error instead of going back to the queue.
            if (sent[0] == 0) {
                status = "retry"
            } else {
                message = "Printed in part, then: $message"
                status = "error"
            }
            events.log("Job $id: $status: $message")
        } catch (e: Exception) {
            message = e.message ?: e.toString()
            events.log("Job $id failed: $e")
            // Drops any label chosen above so the log shows the raw kind; status keeps whatever
            // was set before the throw, normally "error".
            what = kind
        }
        // Applied after both catches so a non-print job is reported as "unknown" even if something
        // threw.
        if (kind != "print") {
            what = kind
            status = "unknown"
        }

        // Retried jobs skip the ledger, so the same id arriving again is processed afresh rather
        // than answered from memory; the message is cut to 480 characters.
        if (status == "retry") {
            // The printer was unreachable: send it back to the server.
            return retry(client, id, kind, purpose, payload, what, message.take(480))
        }

        // A failed ledger write is only logged; the result is still reported, but a redelivered
        // job would then print again.
        try {
            ledger.remember(id, status, message)
        } catch (e: Exception) {
            events.log("done.json: ${e.message}")
        }
        val done = line(id, kind, purpose, payload, what, status == "spooled", message)
        events.jobDone(done)
        client.result(id, status, message)
        return done
    }

    /** Bring the job back to the server's queue and record what happened here. */
    private fun retry(
        client: BridgeApi,
        id: String,
        kind: String,
        purpose: String,
        payload: Map<String, Any?>,
        what: String,
        message: String,
    ): JobLine {
        // The server's reply decides whether the job goes back to the queue or is settled now.
        val reply = client.result(id, "retry", message)
        val status = P.s(reply, "status")

        // A final status from the server settles the job here.
        if (status in FINAL) {
            try { ledger.remember(id, status, message) } catch (e: Exception) {
                events.log("done.json: ${e.message}")
            }
            val done = line(id, kind, purpose, payload, what,
                ok = status == "spooled",
                message = if (status == "error") "Gave up: $message" else message)
            events.jobDone(done)
            return done
        }

        // Example: retry_in of 30 gives "Will try again in 30 s: ..."; zero or less leaves the
        // delay out. Nothing is stored in the ledger here.
        val seconds = P.n(reply, "retry_in").toLong()
        val done = line(id, kind, purpose, payload, what, ok = false,
            message = "Will try again" + (if (seconds > 0) " in $seconds s" else "") + ": $message")
        events.jobDone(done)
        return done
    }

    private fun line(
        id: String,
        kind: String,
        purpose: String,
        payload: Map<String, Any?>,
        what: String,
        ok: Boolean,
        message: String,
    ): JobLine {
        // The log time is hours and minutes only; the full timestamp from a second clock call goes
        // in the last field.
        val time = SimpleDateFormat("HH:mm", Locale.US).format(clock())
        // Bookings are numbered by the booking's own id with a "#", orders by whatever Slips
        // derives from the payload.
        val number = if (purpose == "booking") {
            "#" + P.s(P.obj(payload, "booking"), "id")
        } else {
            slips.number(payload)
        }
        return JobLine(time, number, what, ok, message,
            id, kind, purpose,
            payload.takeIf { kind == "print" },
            clock().time)
    }

    /**
     * Print a job again from its stored payload.
     */
    @Throws(IOException::class, InterruptedException::class, PrinterUnreachableException::class)
    fun reprint(line: JobLine): String {
        // Only print jobs keep their payload (see line), so any other logged job cannot be printed
        // again.
        val payload = line.payload ?: error("This job cannot be printed again.")
        if (line.purpose == "booking") {
            val targets = bookingTargets(payload)
            if (targets.isEmpty()) error("No printer set up in $appName.")
            // Uses the default throwaway counter; reprint reports nothing to the ledger or the
            // server.
            printBooking(payload, targets)
            return "Printed again on " + targets.joinToString(", ") { it.label }
        }
        val done = printOrder(
            payload,
            receipt = line.purpose == "receipt"
                || P.s(payload, "print_role") == "receipt",
            auto = line.purpose == "auto",
        )
        return if (done.isEmpty()) "Nothing to print on this device."
        else "Printed again on " + done.joinToString(", ")
    }

    @Throws(IOException::class, InterruptedException::class, PrinterUnreachableException::class)
    private fun printBooking(payload: Map<String, Any?>, targets: List<Target>, sent: IntArray = intArrayOf(0)) {
        // The booking slip is built again for every copy on every target.
        for (target in targets) repeat(target.copies) {
            output.print(target.station, slips.booking(payload))
            sent[0]++
        }
    }

    /**
     * Print an order's slips here, as neither a receipt nor an auto order.
     */
    @Throws(IOException::class, InterruptedException::class, PrinterUnreachableException::class)
    fun printLocal(payload: Map<String, Any?>): List<String> = printOrder(payload, receipt = false, auto = false)

    /**
     * Print an order. Returns what went out, for the job log - "Printed on Kitchen, Till".
     */
    @Throws(IOException::class, InterruptedException::class, PrinterUnreachableException::class)
    private fun printOrder(
        payload: Map<String, Any?>,
        receipt: Boolean,
        auto: Boolean,
        sent: IntArray = intArrayOf(0),
    ): List<String> {
        val done = mutableListOf<String>()
        // Each copy counts in sent as soon as output.print returns, so a throw part-way leaves an
        // exact count.
        for (target in plan(payload, receipt = receipt, auto = auto)) {
            repeat(target.copies) {
                val slip = when {
                    target.receipt -> slips.receipt(payload, target.lang)
                    else -> slips.kitchen(payload, target.lines, target.lang)
                }
                output.print(target.station, slip)
                sent[0]++
            }
            // Example: two copies on Kitchen give "Kitchen x2"; one copy gives just "Kitchen".
            done.add(target.label + if (target.copies > 1) " x${target.copies}" else "")
        }
        return done
    }

    /** A slip to print on [station]: a receipt or a kitchen slip of [lines], in [lang]. */
    class Target(
        val label: String,
        val station: Station,
        val receipt: Boolean,
        val copies: Int,
        val lines: MutableList<Map<String, Any?>>,
        val lang: String,
    )

    // ---- Station selection -------------------------------------------------

    /** The configured stations, screens last. */
    private fun stations(): List<Station> = settings().stations.filter { it.configured }.sortedBy { it.isScreen }

    // Matches case-insensitively against the trimmed station name; callers trim the wanted name
    // themselves.
    private fun byName(list: List<Station>, name: String): Station? =
        list.firstOrNull { it.name.trim().equals(name, ignoreCase = true) }

    // Example: 0 becomes 1 and 9 becomes 5.
    private fun copiesOf(j: Map<String, Any?>): Int = P.n(j, "copies").toInt().coerceIn(1, 5)

    // ---- Bookings ----------------------------------------------------------

    fun bookingTargets(payload: Map<String, Any?>): List<Target> {
        val stations = stations()
        val targets = mutableListOf<Target>()
        // Each named print job must match a configured station or the whole booking fails; empty
        // names are skipped.
        for (j in P.l(payload, "print_jobs")) {
            val job = P.s(j, "job").trim()
            if (job.isEmpty()) continue
            val station = byName(stations, job)
                ?: throw IllegalStateException("Printer \"$job\" is not set up in $appName.")
            targets.add(Target(station.label, station, true, copiesOf(j), mutableListOf(), station.language))
        }
        if (targets.isEmpty()) {
            // A station answering Bookings gets them.
            targets.addAll(stations.filter { it.bookings }.map {
                // Every station with bookings set gets one copy.
                Target(it.label, it, true, 1, mutableListOf(), it.language)
            })
        }
        if (targets.isEmpty()) {
            // Last resort prefers a station that is neither kitchen nor kiosk, then any non-kiosk
            // one; kiosks never get bookings.
            val station = stations.firstOrNull { !it.isKitchen && !it.kiosk }
                ?: stations.firstOrNull { !it.kiosk }
            if (station != null) targets.add(Target(station.label, station, true, 1, mutableListOf(), station.language))
        }
        return targets
    }

    // ---- Orders ------------------------------------------------------------

    /** Report the category names an order's lines use. */
    private fun learn(payload: Map<String, Any?>) {
        // Blank category names are dropped and duplicates reported once.
        val categories = P.l(payload, "lines")
            .map { P.s(it, "category_name").trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        if (categories.isNotEmpty()) events.categoriesSeen(categories)
    }

    /**
     * Where an order goes.
     */
    fun plan(payload: Map<String, Any?>, receipt: Boolean, auto: Boolean): List<Target> {
        val stations = stations()
        // All stations, configured or not, are passed to takesCategory, while only configured ones
        // can be chosen.
        val all = settings().stations
        val lines = P.l(payload, "lines")
        val targets = mutableListOf<Target>()
        val kioskMode = P.s(payload, "receipt_mode") == "kiosk"

        // Explicit routing first: a print job naming a printer sends its slips there.
        val named = P.l(payload, "print_jobs")
        for (j in named) {
            val job = P.s(j, "job").trim()
            if (job.isEmpty()) continue
            // In kiosk receipt mode an unknown name falls back to the first kiosk, then the first
            // non-kitchen station, before failing.
            val station = byName(stations, job)
                ?: (if (kioskMode)
                        stations.firstOrNull { it.kiosk }
                            ?: stations.firstOrNull { !it.isKitchen } else null)
                ?: throw IllegalStateException("Printer \"$job\" is not set up in $appName.")
            val target = makeTarget(lines, all, station, copiesOf(j))
            // A kitchen target with no matching lines is dropped rather than printing an empty
            // slip.
            if (target.receipt || target.lines.isNotEmpty()) targets.add(target)
        }
        // Named routing, when it produced anything, replaces all automatic routing below.
        if (targets.isNotEmpty()) return targets

        // A receipt goes to the first station that is neither a kitchen nor a kiosk.
        if (receipt) {
            // With no such station the receipt falls through to the fallback at the end.
            stations.firstOrNull { !it.isKitchen && !it.kiosk }?.let {
                targets.add(makeTarget(lines, all, it, 1))
                return targets
            }
        } else {
            // Kitchen stations take every new order; others only auto ones, and orders from the
            // till only where they accept till orders.
            val fromTill = P.s(payload, "source").equals("pos", ignoreCase = true)
            for (station in stations.filter {
                // Example: an auto order from "pos" reaches a non-kitchen station only if it
                // accepts till orders; a non-auto order reaches kitchens only.
                it.newOrders && (it.isKitchen || (auto && (!fromTill || it.tillOrders)))
            }) {
                val target = makeTarget(lines, all, station, station.copies)
                if (target.receipt || target.lines.isNotEmpty()) targets.add(target)
            }

            // Lines no kitchen slip took would not print at all: fold them into the first
            // kitchen slip, or onto the first kitchen station.
            val printed = targets.filter { !it.receipt }
            // Compared by identity, not equality, because two lines with identical contents are
            // still separate lines to print.
            val leftover = lines.filter { ln -> printed.none { t -> t.lines.any { it === ln } } }
            if (leftover.isNotEmpty()) {
                val first = printed.firstOrNull()
                if (first == null) {
                    // No kitchen slip was made, so the leftovers become one slip on the first
                    // kitchen station, if any.
                    stations.firstOrNull { it.isKitchen }?.let {
                        targets.add(Target(it.label, it, receipt = false, it.copies, leftover.toMutableList(), it.language))
                    }
                } else {
                    // Example: Drinks and Mains lines, the only kitchen takes Mains; the Drinks
                    // line is appended to that kitchen slip.
                    first.lines.addAll(leftover)
                }
            }
            if (targets.isNotEmpty()) return targets
        }

        // Fall back to the named Windows printer, then the first non-kiosk station, then any.
        val chosen = P.s(payload, "windows_printer").let {
            if (it.isEmpty()) null else byName(stations, it)
        } ?: stations.firstOrNull { !it.kiosk }
            ?: stations.firstOrNull()
            ?: throw IllegalStateException("No printer is set up in $appName.")
        // The fallback prints every line, as a receipt only when the caller asked for one.
        targets.add(Target(chosen.label, chosen, receipt, 1, lines.toMutableList(), chosen.language))
        return targets
    }

    /** A kitchen station gets the lines in its categories; any other station prints a receipt of all lines. */
    private fun makeTarget(
        lines: List<Map<String, Any?>>,
        stations: List<Station>,
        station: Station,
        copies: Int,
    ): Target = Target(
        label = station.label,
        station = station,
        receipt = !station.isKitchen,
        copies = copies,
        lines = if (station.isKitchen) {
            // The filter keeps the original line maps, which the identity check in plan relies on.
            lines.filter { station.takesCategory(P.s(it, "category_name"), stations) }
                .toMutableList()
        } else {
            lines.toMutableList()
        },
        lang = station.language,
    )

    /** Print a test slip on a station: a sample booking for the Bookings role, else a sample order. */
    @Throws(IOException::class, InterruptedException::class, PrinterUnreachableException::class)
    fun testPrint(st: Station) {
        // The role must equal "Bookings" exactly for the sample booking.
        if (st.role == "Bookings") {
            output.print(st, slips.booking(slips.sampleBooking()))
            return
        }
        val job = slips.sample().toMutableMap()
        // Marks the sample with the station name so each test slip can be told apart.
        job["customer"] = "TEST " + st.name
        output.print(st, if (st.isKitchen) slips.kitchen(job, null, st.language) else slips.receipt(job, st.language))
    }

    companion object {
        /**
         * A reply status in this set settles a retried job and puts it in the ledger; any other
         * status means the server will hand it out again.
         */
        val FINAL: Set<String> = setOf("spooled", "tested", "error", "approved", "declined", "cancelled")
    }
}
