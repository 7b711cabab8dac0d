/*
 * Runs the tablet's main screen: it shows the connection state, the printer count and recent jobs,
 * and puts the settings screen behind a PIN dialog. onCreate wires the views, starts PrintService
 * and may ask for notification permission, for the battery exemption and, on an unpaired tablet,
 * open the settings. While the screen is resumed, a listener on UiBus calls refresh, which redraws
 * everything from UiBus.status and the store. Reprints run on a background thread after a licence
 * check. The companion holds battery and PIN helpers that take their context or activity as a
 * parameter.
 */
package nz.melredex.onlineorder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import nz.melredex.onlineorder.core.JobLine

/**
 * The main screen: whether the tablet is connected, how many printers are set
 * up, and a log of recent jobs with a reprint button. The settings are reached
 * through the PIN.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Looked up on each access from the application singleton, so it relies on
     * OnlineOrderApp.onCreate having run first.
     */
    private val store get() = OnlineOrderApp.instance.store

    /**
     * Held in a field so that onPause removes the same instance that onResume added.
     */
    private val listener: () -> Unit = { refresh() }

    private lateinit var statusDot: View
    private lateinit var statusText: TextView
    private lateinit var statusDetail: TextView
    private lateinit var emptyText: TextView
    private lateinit var batteryCard: View
    private val adapter = JobsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusDot = findViewById(R.id.statusDot)
        statusText = findViewById(R.id.statusText)
        statusDetail = findViewById(R.id.statusDetail)
        emptyText = findViewById(R.id.emptyText)
        batteryCard = findViewById(R.id.batteryCard)
        findViewById<ListView>(R.id.jobList).adapter = adapter
        // Shows the version; a tap checks for updates.
        findViewById<TextView>(R.id.versionText).apply {
            text = "Online Order ${OnlineOrderApp.VERSION}  ·  tap to check for updates"
            setOnClickListener { Updates.checkNow(this@MainActivity) }
        }

        findViewById<View>(R.id.settingsButton).setOnClickListener { openSettings() }
        findViewById<View>(R.id.batteryButton).setOnClickListener { askBattery(this) }

        store.stopped = false
        PrintService.start(this)
        // POST_NOTIFICATIONS needs a runtime grant only from API 33, so earlier versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // Ask for the battery exemption on a fresh start.
        if (savedInstanceState == null && !ignoringBattery(this)) askBattery(this)

        // A tablet that is not paired yet goes straight to the settings.
        if (savedInstanceState == null && !store.paired) openSettings()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Someone is standing at the tablet: stop the alert.
        Alerts.stop()
    }

    override fun onResume() {
        super.onResume()
        // The PIN lapses whenever this screen comes back.
        PinGate.lock()
        UiBus.add(listener)
        refresh()
        Updates.maybeCheck(this, opened = true)
    }

    override fun onPause() {
        // Removed before super.onPause, so bus notifications no longer reach refresh while the
        // screen is paused.
        UiBus.remove(listener)
        super.onPause()
    }

    private fun refresh() {
        // Runs on every refresh, so each bus notification and each resume reaches Updates.offer.
        Updates.offer(this)

        val s = UiBus.status
        statusText.text = s.text
        statusDot.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, if (s.connected) R.color.gb_ok else R.color.gb_bad),
        )
        // Counts only stations marked configured; e.g. three stations with two configured shows "2
        // printers".
        val printers = store.settings().stations.count { it.configured }
        statusDetail.text = buildString {
            // A lastPoll of zero or less means no check has happened yet, so the time part is left
            // out; e.g. with no poll, one printer and no pairing the text reads "1 printer · not
            // paired".
            if (s.lastPoll > 0) append("Last check ${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(s.lastPoll))} · ")
            append("$printers printer${if (printers == 1) "" else "s"}")
            if (!store.paired) append(" · not paired")
        }
        // Checked again on every refresh, so the card hides once the exemption is granted and this
        // screen resumes.
        batteryCard.visibility = if (ignoringBattery(this)) View.GONE else View.VISIBLE

        val recent = store.recent
        // The adapter shows whatever list all() returns until the next refresh replaces it.
        adapter.lines = recent.all()
        adapter.notifyDataSetChanged()
        // Set after the new lines are assigned, so the empty message matches the list now shown.
        emptyText.visibility = if (adapter.lines.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openSettings() {
        // Before the tablet is paired the settings open without the PIN.
        if (!store.paired) {
            // Both branches open the gate before starting the settings screen; onResume here locks
            // it again when the user comes back.
            PinGate.unlock()
            startActivity(Intent(this, SettingsActivity::class.java))
            return
        }
        askPin(this, "Enter the PIN to change the settings.") {
            PinGate.unlock()
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private fun reprint(line: JobLine) {
        AlertDialog.Builder(this)
            .setTitle("Print again?")
            .setMessage("${line.order} ${line.what} is printed again on this device's printers.")
            .setPositiveButton(R.string.reprint) { _, _ ->
                // Printing happens off the UI thread; the result comes back as a toast.
                Thread {
                    // The licence state is a pair: when its first value is false, its second is
                    // shown in place of a print result. Otherwise the processor's reprint result
                    // is shown, and any exception becomes a "Not printed" message, so the thread
                    // always posts a toast.
                    val printed = try {
                        val licence = store.licence.state()
                        if (!licence.first) licence.second else store.processor().reprint(line)
                    } catch (e: Exception) {
                        "Not printed: ${e.message}"
                    }
                    // The toast is posted back to the UI thread because this code runs on the
                    // worker thread.
                    runOnUiThread { Toast.makeText(this, printed, Toast.LENGTH_LONG).show() }
                }.start()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Rows are recycled through convertView, so every field, including the button's visibility and
     * click handler, is set again on each call to clear values from an earlier row.
     */
    private inner class JobsAdapter : BaseAdapter() {
        var lines: List<JobLine> = emptyList()
        override fun getCount() = lines.size
        override fun getItem(position: Int) = lines[position]
        /**
         * The position serves as the id, so ids change when refresh replaces the list.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_job, parent, false)
            val line = lines[position]
            v.findViewById<TextView>(R.id.jobTime).text = line.at
            v.findViewById<TextView>(R.id.jobOrder).text = line.order
            v.findViewById<TextView>(R.id.jobWhat).text = line.what

            val result = v.findViewById<TextView>(R.id.jobResult)
            // e.g. a failed job with message "Timeout" shows "✗ Timeout" in the bad colour.
            result.text = (if (line.ok) "✓ " else "✗ ") + line.message
            result.setTextColor(ContextCompat.getColor(this@MainActivity, if (line.ok) R.color.gb_ok else R.color.gb_bad))

            // Only jobs with a stored payload can be printed again.
            val reprint = v.findViewById<MaterialButton>(R.id.jobReprint)
            reprint.visibility = if (line.payload == null) View.GONE else View.VISIBLE
            // The listener captures this row's line and replaces any handler left by a recycled
            // row.
            reprint.setOnClickListener { reprint(line) }
            return v
        }
    }

    companion object {
        /**
         * True when the system already exempts this package from battery optimisation.
         */
        fun ignoringBattery(ctx: Context): Boolean {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isIgnoringBatteryOptimizations(ctx.packageName)
        }

        fun askBattery(ctx: Context) {
            if (ignoringBattery(ctx)) {
                // Already off: say so and open the app's settings.
                Toast.makeText(
                    ctx,
                    "Battery optimisation is already off for Online Order ✓",
                    Toast.LENGTH_LONG,
                ).show()
                openAppSettings(ctx)
                return
            }
            // The per-app request names this package; the second intent opens the list of all
            // apps.
            val intents = listOf(
                Intent(
                    "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    Uri.parse("package:${ctx.packageName}"),
                ),
                // The system-wide battery settings if the per-app request fails.
                Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"),
            )
            // startActivity throws when no activity handles an intent, so a failure falls through
            // to the next intent; the first one that starts ends the method.
            for (intent in intents) {
                try {
                    ctx.startActivity(intent)
                    return
                } catch (_: Exception) {
                    // try the next one
                }
            }
            // Last resort: open the app info page so the user can tap Battery.
            Toast.makeText(
                ctx,
                "Open Battery in this app's settings and choose \"Unrestricted\" / \"Don't optimise\".",
                Toast.LENGTH_LONG,
            ).show()
            openAppSettings(ctx)
        }

        /**
         * Failures are ignored, because the callers have no further fallback.
         */
        private fun openAppSettings(ctx: Context) {
            try {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}"),
                    ),
                )
            } catch (_: Exception) {
            }
        }

        /** Asks for the built-in PIN and runs [ok] once it is entered correctly. */
        fun askPin(activity: AppCompatActivity, text: String, ok: () -> Unit) {
            val field = EditText(activity).apply {
                // A number keypad with the password variation masks the digits as they are typed.
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                textSize = 22f
                textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            // The positive button gets no listener here, because the default handler would close
            // the dialog even after a wrong PIN.
            val dialog = AlertDialog.Builder(activity)
                .setTitle("PIN")
                .setMessage(text)
                .setView(field)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            dialog.setOnShowListener {
                // The dialog's buttons exist only once it is shown, so the check is attached in
                // the show listener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // The entered text must equal PinGate.PIN exactly; a wrong entry clears the
                    // field and leaves the dialog open for another try.
                    if (field.text.toString() == PinGate.PIN) {
                        dialog.dismiss()
                        // Dismissed before ok runs, so the callback happens with the dialog
                        // already closed.
                        ok()
                    } else {
                        field.setText("")
                        Toast.makeText(activity, "Wrong PIN.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            dialog.show()
        }
    }
}
