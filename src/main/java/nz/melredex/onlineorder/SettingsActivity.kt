/*
 * Shows the settings screen: each control is loaded from one snapshot of the store's settings in
 * onCreate and writes changes back through store.edit as soon as the user changes it. Pairing
 * sends a typed six-digit code to the website on a worker thread. Back on the UI thread it saves
 * the returned device key into the store's secrets and the shop address into settings, then starts
 * the print service with the POLL action. The printer list is rebuilt from the stored stations on
 * every onResume. Test prints run on a worker thread, add a line to the store's recent jobs and
 * report back with a toast.
 */
package nz.melredex.onlineorder

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import nz.melredex.onlineorder.core.AppSettings
import nz.melredex.onlineorder.core.JobLine
import nz.melredex.onlineorder.core.Json
import nz.melredex.onlineorder.core.ShopAddress
import nz.melredex.onlineorder.core.Station
import nz.melredex.onlineorder.core.UrlConnectionTransport

/**
 * Settings screen: every value is read from and written to Store.
 */
class SettingsActivity : LockedActivity() {

    /**
     * A getter, not a stored field: each use reads the application's store again rather than
     * holding one captured when the activity was built.
     */
    private val store get() = OnlineOrderApp.instance.store

    /**
     * These three are lateinit and assigned in onCreate, so pairWithCode, saveConnect and
     * showPrinters depend on onCreate having run first.
     */
    private lateinit var shopUrl: TextInputEditText
    private lateinit var deviceKey: TextInputEditText
    private lateinit var printerList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        shopUrl = findViewById(R.id.shopUrl)
        deviceKey = findViewById(R.id.deviceKey)
        printerList = findViewById(R.id.printerList)

        // One snapshot seeds all the controls below; listeners that need the current value call
        // store.settings() again instead of using it.
        val settings = store.settings()
        shopUrl.setText(settings.shopUrl)
        // The key is never echoed back; the field says whether one is saved.
        if (store.paired) {
            // Only the helper text changes when paired; the key field itself stays empty.
            findViewById<TextInputLayout>(R.id.deviceKeyLayout).helperText =
                getString(R.string.device_key_saved)
        }
        // Shop address and device key are not shown: hide the whole container
        // of the address field and the manual key controls.
        (generateSequence(shopUrl as View) { it.parent as? View }
            .firstOrNull { it is TextInputLayout })?.visibility = View.GONE
        // The statement above walks up from shopUrl through its parent views and hides the first
        // TextInputLayout it finds; if there is none, the ?. leaves everything visible. Listeners
        // are still attached below to the views hidden here.
        listOf(R.id.deviceKeyLayout, R.id.deviceKeyHelp, R.id.saveConnect).forEach {
            findViewById<View>(it).visibility = View.GONE
        }

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        findViewById<View>(R.id.lockButton).setOnClickListener {
            PinGate.lock()
            finish()
        }

        findViewById<View>(R.id.saveConnect).setOnClickListener { saveConnect() }
        findViewById<View>(R.id.pairConnect).setOnClickListener { pairWithCode() }
        findViewById<View>(R.id.addPrinter).setOnClickListener {
            // The cap of 8 is checked against the live store, not the onCreate snapshot, because
            // printers may have been added since; showPrinters also disables this button at 8.
            if (store.settings().stations.size >= AppSettings.MAX_STATIONS) {
                Toast.makeText(this, "At most 8 printers.", Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(this, PrinterActivity::class.java))
            }
        }

        findViewById<SwitchMaterial>(R.id.soundSwitch).apply {
            isChecked = settings.sound
            // Each toggle is written at once; there is no separate save step for these switches.
            setOnCheckedChangeListener { _, on -> store.edit { it.sound = on } }
        }
        findViewById<SwitchMaterial>(R.id.soundLoud).apply {
            isChecked = settings.soundLoud
            setOnCheckedChangeListener { _, on -> store.edit { it.soundLoud = on } }
        }

        // The chime plays for a fixed number of repeats (or until tapped).
        // Index 0..9 = 1..10 times; 10 = "Until tapped" (stored as 0).
        val repeatValues = (1..10).map { if (it == 1) "1 time" else "$it times" } + "Until tapped"
        // repeatValues has 11 entries: "1 time", "2 times" through "10 times", and "Until tapped"
        // at index 10.
        findViewById<Spinner>(R.id.soundRepeat).run {
            adapter = ArrayAdapter(
                this@SettingsActivity,
                android.R.layout.simple_spinner_dropdown_item,
                repeatValues,
            )
            // Maps the stored count to an index: 3 selects index 2 ("3 times"), 0 or any negative
            // selects 10 ("Until tapped"), and any value above 10 is clamped to index 9.
            setSelection(
                if (settings.soundRepeat > 0) (settings.soundRepeat - 1).coerceIn(0, 9) else 10
            )
            // A Spinner can report its preset selection through onItemSelected; the comparison
            // below keeps such a call from writing the value it already holds.
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // Inverse of the mapping above: index 2 stores 3, and index 10 stores 0 for
                    // "Until tapped".
                    val stored = if (pos >= 10) 0 else pos + 1
                    if (store.settings().soundRepeat != stored) {
                        store.edit { it.soundRepeat = stored }
                    }
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }

        findViewById<SwitchMaterial>(R.id.awakeSwitch).apply {
            isChecked = settings.keepAwakeCharging
            // The setting is written before the service is started, so the new value is already
            // stored when the POLL action is sent.
            setOnCheckedChangeListener { _, on ->
                store.edit { it.keepAwakeCharging = on }
                // Nudge the print service so it applies the new setting.
                PrintService.start(this@SettingsActivity, PrintService.POLL)
            }
        }

        findViewById<View>(R.id.batteryButton).setOnClickListener {
            MainActivity.askBattery(this)
        }

        findViewById<View>(R.id.stopButton).setOnClickListener { stopApp() }

        // The ledger count is read once when the screen is created and is not refreshed on resume.
        findViewById<TextView>(R.id.versionText).text =
            "Online Order ${OnlineOrderApp.VERSION} · device ledger ${store.ledger.size()} jobs"
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than in onCreate keeps the list current after returning from
        // PrinterActivity, where stations may have been added or edited.
        showPrinters()
    }

    /**
     * Pairs with the website: a 6-digit code is exchanged for the shop address
     * and the device key.
     */
    private fun pairWithCode() {
        // Keep only the digits of the typed code.
        val codeField = findViewById<TextInputEditText>(R.id.pairCode)
        // Separators are dropped, so "123-456" or "123 456" becomes "123456"; exactly six digits
        // must remain.
        val code = codeField.text?.toString().orEmpty().filter { it.isDigit() }
        if (code.length != 6) {
            alert("Type the 6-digit code shown on the website after Register computer.")
            return
        }
        // Claim at the origin of the current shop address, else at the default site.
        val pasted = ShopAddress.normalize(
            shopUrl.text?.toString()
        )
        // Keeps only the scheme and host (with any port) of the normalized address and drops its
        // path; if the field is empty or normalize returns null, the fixed default origin is used.
        val origin = pasted
            ?.let { Regex("^(https?://[^/]+)").find(it)?.groupValues?.get(1) }
            ?: "https://order.shop.example"
        val button = findViewById<View>(R.id.pairConnect)
        // Stays disabled until the UI-thread callback re-enables it, so a second tap cannot start
        // a parallel claim.
        button.isEnabled = false
        Toast.makeText(this, "Connecting…", Toast.LENGTH_SHORT).show()
        // Off the main thread: the request can take seconds and the UI must stay live.
        Thread {
            // Written only by the worker thread and read only in the runOnUiThread block it posts
            // when it finishes.
            var error: String? = null
            var url: String? = null
            var key: String? = null
            try {
                val transport = UrlConnectionTransport()
                val response = transport.post(
                    "$origin/bridge-code/claim",
                    mapOf(
                        "Content-Type" to "application/json",
                        "Accept" to "application/json",
                    ),
                    Json.write(mapOf("code" to code)).toByteArray(Charsets.UTF_8),
                    20_000,
                )
                // A body that is not a JSON object becomes an empty map, so a non-2xx status still
                // gets the generic message below instead of throwing.
                val answer: Map<String, Any?> = try { Json.parseObject(response.body) } catch (e: Exception) { mutableMapOf() }
                // On a 2xx status both shop_url and device_key must pass normalization; if either
                // is missing or rejected, error is set and nothing is saved.
                if (response.code in 200..299) {
                    url = ShopAddress.normalize(answer["shop_url"]?.toString())
                    key = ShopAddress.normalizeKey(answer["device_key"]?.toString())
                    if (url == null || key == null) {
                        error = "The website's answer was not complete. Register the device again."
                    }
                } else {
                    // On any other status the server's message field is preferred, else the code
                    // is shown, e.g. "That code did not work (404)."
                    error = answer["message"]?.toString() ?: "That code did not work (${response.code})."
                }
            } catch (e: Exception) {
                // Transport and network exceptions land here, and their message is shown to the
                // user as it is.
                error = "No connection to the website: ${e.message}"
            }
            runOnUiThread {
                button.isEnabled = true
                // Local copies of the captured vars let the null checks smart-cast them to
                // non-null String.
                val newUrl = url
                val newKey = key
                if (error == null && newUrl != null && newKey != null) {
                    // The key is stored before the address; if storing fails, the method returns
                    // without changing the shop address, clearing the fields or starting the
                    // service.
                    if (!store.secrets.setDeviceKey(newKey)) {
                        alert("The device key could not be saved on this device.")
                        return@runOnUiThread
                    }
                    store.edit { it.shopUrl = newUrl }
                    shopUrl.setText(newUrl)
                    codeField.setText("")
                    deviceKey.setText("")
                    findViewById<TextInputLayout>(R.id.deviceKeyLayout).helperText =
                        getString(R.string.device_key_saved)
                    // Starts the service with the POLL action so it picks up the new address and
                    // key.
                    PrintService.start(this, PrintService.POLL)
                    Toast.makeText(this, "Connected to $newUrl", Toast.LENGTH_LONG).show()
                } else {
                    alert(error ?: "That code did not work.")
                }
            }
        }.start()
    }

    private fun saveConnect() {
        // Same normalization as pairing; null means the typed text is not accepted as a shop
        // address.
        val address = ShopAddress.normalize(shopUrl.text?.toString())
        if (address == null) {
            alert("Enter the shop address like https://order.shop.example/s/your-shop")
            return
        }
        val keyInput = deviceKey.text?.toString().orEmpty()
        // Blank means "keep the saved key" once the device is paired.
        if (keyInput.isNotBlank() || !store.paired) {
            val normalizedKey = ShopAddress.normalizeKey(keyInput)
            // A null result rejects the input before anything is written, so both the stored key
            // and the address stay unchanged.
            if (normalizedKey == null) {
                alert("The device key is 64 characters (0-9, a-f).")
                return
            }
            if (!store.secrets.setDeviceKey(normalizedKey)) {
                alert("The device key could not be saved on this device.")
                return
            }
            deviceKey.setText("")
            findViewById<TextInputLayout>(R.id.deviceKeyLayout).helperText =
                getString(R.string.device_key_saved)
        }
        // The address is stored only after any key change has succeeded; on a key failure the
        // method has already returned and the old address remains.
        store.edit { it.shopUrl = address }
        shopUrl.setText(address)

        // Reconnect right away with the new address.
        PrintService.start(this, PrintService.POLL)
        Toast.makeText(this, "Saved. Connecting…", Toast.LENGTH_SHORT).show()
    }

    private fun showPrinters() {
        // Clears and rebuilds every row each time, so removed stations disappear and each row's
        // index matches the current list.
        printerList.removeAllViews()
        val stations = store.settings().stations
        if (stations.isEmpty()) {
            printerList.addView(TextView(this).apply {
                text = "No printers yet: press + Add printer."
                setTextColor(getColor(R.color.gb_muted))
            })
        }
        stations.forEachIndexed { index, station ->
            val row = layoutInflater.inflate(R.layout.item_printer, printerList, false)
            row.findViewById<TextView>(R.id.printerName).text = station.name
            // Joins the non-null parts with " · ", e.g. role, address, "80 mm", "text"; copies
            // appear only above 1, and the Food part only for kitchen stations.
            row.findViewById<TextView>(R.id.printerInfo).text = listOf(
                station.role,
                if (station.configured) station.address else "no address",
                "${station.widthMm} mm",
                if (station.copies > 1) "${station.copies} copies" else null,
                if (station.textAsImage) "image" else "text",
                if (station.isKitchen) "Food: ${station.foodText}" else null,
            ).filterNotNull().joinToString(" · ")
            row.findViewById<View>(R.id.printerEdit).setOnClickListener {
                // Passes the station's position in the stored list as "index" for PrinterActivity.
                startActivity(Intent(this, PrinterActivity::class.java).putExtra(PrinterActivity.EXTRA_INDEX, index))
            }
            row.findViewById<View>(R.id.printerTest).setOnClickListener { testPrint(this, station) }
            printerList.addView(row)
        }
        // Only with a Screen printer: a link that shows the test prints on screen.
        if (stations.any { it.isScreen }) {
            printerList.addView(TextView(this).apply {
                text = "Show test prints (Screen printer)"
                setPadding(0, 24, 0, 24)
                setTextColor(getColor(R.color.gb_orange_dark))
                setOnClickListener { TestPrints.showAll(this@SettingsActivity) }
            })
        }
        // Mirrors the 8-station cap checked in the add button's listener.
        findViewById<View>(R.id.addPrinter).isEnabled = stations.size < AppSettings.MAX_STATIONS
    }

    private fun stopApp() {
        AlertDialog.Builder(this)
            .setTitle(R.string.stop_app)
            .setMessage(
                "New orders will NOT print while Online Order is stopped. " +
                    "It starts again when the app is opened."
            )
            .setPositiveButton("Stop") { _, _ ->
                store.stopped = true
                // store.stopped is set before the service stops, and the posted status tells UiBus
                // listeners that printing has stopped.
                PrintService.stop(this)
                UiBus.post(
                    UiBus.Status(
                        false,
                        "Stopped - orders are not printed. Open the app to start again.",
                        0L,
                    )
                )
                // finishAffinity closes every activity of this task, not only the settings screen.
                finishAffinity()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Shared by pairing and saving to show one-button messages.
     */
    private fun alert(text: String) = AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, null)
        .show()

    companion object {
        /** Prints on the printer without creating an order. */
        fun testPrint(activity: AppCompatActivity, st: Station) {
            // Unconfigured stations return here, before any thread starts.
            if (!st.configured) {
                Toast.makeText(activity, "Enter the printer's address first.", Toast.LENGTH_SHORT).show()
                return
            }
            Toast.makeText(activity, "Printing a test on ${st.name}…", Toast.LENGTH_SHORT).show()
            // Off the main thread: printing can block for seconds.
            Thread {
                val store = OnlineOrderApp.instance.store
                // Any exception from the processor becomes a failed result carrying its message,
                // or toString() when the message is null.
                val (ok, message) = try {
                    store.processor().testPrint(st)
                    true to if (st.isScreen) "Shown on the screen (test, not printed)"
                    else "Sent to ${st.address} (${st.widthMm} mm, ${if (st.textAsImage) "image" else "text"})"
                } catch (e: Exception) {
                    false to (e.message ?: e.toString())
                }
                // Success and failure are both logged as a JobLine numbered "TEST" with id
                // "test" and a 24-hour HH:mm time, after which jobsChanged is posted.
                val recent = store.recent
                recent.add(JobLine(
                    at = SimpleDateFormat("HH:mm", Locale.US).format(Date()),
                    order = "TEST",
                    what = "Test ${st.name}",
                    ok = ok,
                    message = message,
                    id = "test",
                ))
                UiBus.jobsChanged()
                // The worker thread cannot show a toast itself, so the result is handed to the UI
                // thread of the activity that was passed in.
                activity.runOnUiThread {
                    Toast.makeText(activity, (if (ok) "✓ " else "✗ ") + message, Toast.LENGTH_LONG).show()
                }
            }.start()
        }
    }
}
