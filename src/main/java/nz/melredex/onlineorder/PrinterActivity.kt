/*
 * Lets the user edit one printer (a Station in the stored settings) or build a new one, then save,
 * test-print or remove it. onCreate loads the station by index, or makes a default one, into the
 * working object st and fills the form from it. The Bluetooth and food dialogs write straight into
 * st. read() checks the form and copies it into st, returning false with a toast on bad input.
 * save() then puts a copy of st into the settings list, replacing the entry at index or appending
 * one. Category names can be fetched from the shop's menu on a background thread, after which the
 * category dialog opens again.
 */
package nz.melredex.onlineorder

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText

import nz.melredex.onlineorder.core.AppSettings
import nz.melredex.onlineorder.core.Station

/**
 * Edits one printer (station), or adds a new one when no valid index is passed.
 */
class PrinterActivity : LockedActivity() {
    /**
     * Looked up from the app instance on every access, so each use gets the app's current store.
     */
    private val store: Store
        get() = OnlineOrderApp.instance.store

    /**
     * -1 means a new printer: save() appends instead of replacing, the title reads "Add printer"
     * and the remove button is hidden.
     */
    var index = -1
    /**
     * Working station. It starts as the listed entry or a new default. The dialogs and read()
     * change it, and save() writes a copy of it back.
     */
    private var st = Station()
    private lateinit var name: TextInputEditText
    private lateinit var host: TextInputEditText
    private lateinit var port: TextInputEditText
    private lateinit var width: TextInputEditText
    private lateinit var role: Spinner
    private lateinit var copies: Spinner
    private lateinit var language: Spinner
    private lateinit var textAsImage: SwitchMaterial
    private lateinit var newOrders: SwitchMaterial
    private lateinit var tillOrders: SwitchMaterial
    private lateinit var bookings: SwitchMaterial
    private lateinit var btDevice: TextView
    private lateinit var foodText: TextView
    /**
     * Role spinner position last handled. It is -1 until onCreate sets it, and it lets the
     * selection listener tell a user's change from the initial selection.
     */
    private var shownRole = -1

    // Spinner positions: 0 kitchen, 1 receipt, 2 bookings, 3 kiosk.
    private val roles = listOf(
        "Kitchen ticket (food, no prices)",
        "Receipt (with prices)",
        "Booking slips only",
        "Kiosk receipts (printer at the kiosk)",
    )

    // Shown language names; languageCodes holds the saved codes in the same order.
    private val languages = listOf("English", "ไทย (Thai)", "English + ไทย")
    /**
     * Indexes line up with languages, so spinner position 2 saves "both".
     */
    private val languageCodes = listOf("en", "th", "both")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer)

        index = intent.getIntExtra(EXTRA_INDEX, -1)
        val all = store.settings().stations
        // Example: the only existing station is a kitchen printer. The new one is named "Receipt",
        // its kind is "receipt" and newOrders is off.
        st = when {
            index in all.indices -> all[index]
            // A new printer prints new orders unless a kitchen printer already exists.
            else -> Station(
                name = defaultName(all),
                kind = if (all.any { it.isKitchen }) "receipt" else "kitchen",
                newOrders = all.none { it.isKitchen },
                language = "both",
            )
        }
        // Example: index 5 with three stations becomes -1 and is treated as a new printer.
        if (index !in all.indices) index = -1  // out of range means a new printer

        name = findViewById(R.id.name)
        host = findViewById(R.id.host)
        port = findViewById(R.id.port)
        width = findViewById(R.id.width)
        role = findViewById(R.id.role)
        copies = findViewById(R.id.copies)
        language = findViewById(R.id.language)
        textAsImage = findViewById(R.id.textAsImage)
        newOrders = findViewById(R.id.newOrders)
        tillOrders = findViewById(R.id.tillOrders)
        bookings = findViewById(R.id.bookings)
        btDevice = findViewById(R.id.btDevice)
        foodText = findViewById(R.id.foodText)
        findViewById<TextView>(R.id.title).text =
            if (index < 0) "Add printer" else st.name

        role.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, roles)
        copies.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, (1..5).map { it.toString() })
        language.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, languages)

        name.setText(st.name)
        host.setText(st.host)
        port.setText(st.port.toString())
        width.setText(st.widthMm.toString())
        // Any role other than the three named ones shows as Receipt, position 1.
        shownRole = when (st.role) {
            "Kitchen" -> 0
            "Bookings" -> 2
            "Kiosk" -> 3
            else -> 1
        }
        role.setSelection(shownRole)
        copies.setSelection(st.copies - 1)
        // A language code not in languageCodes gives indexOf -1, which is raised to 0 (English).
        language.setSelection(languageCodes.indexOf(st.language).coerceAtLeast(0))
        textAsImage.isChecked = st.textAsImage
        newOrders.isChecked = st.newOrders
        tillOrders.isChecked = st.tillOrders
        bookings.isChecked = st.bookings

        // Any connection value other than "bt" or "screen" selects TCP.
        findViewById<RadioButton>(
            when (st.connection) {
                "bt" -> R.id.connBt
                "screen" -> R.id.connScreen
                else -> R.id.connTcp
            }
        ).isChecked = true
        findViewById<RadioGroup>(R.id.connection).setOnCheckedChangeListener { _, _ ->
            showConnection()
        }
        role.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // A role change by the user presets the job switches for that role;
                // the initial selection leaves them as loaded.
                if (pos != shownRole && shownRole >= 0) {
                    when (pos) {
                        // Kitchen only turns newOrders on and leaves bookings as it is. Receipt,
                        // position 1, presets nothing.
                        0 -> newOrders.isChecked = true
                        2 -> { newOrders.isChecked = false; bookings.isChecked = true }
                        // A kiosk printer takes no new orders or bookings. It is
                        // named "Kiosk" when the name is blank or is still the
                        // default name of a new printer.
                        3 -> {
                            newOrders.isChecked = false
                            bookings.isChecked = false
                            val currentName = name.text
                            // For a new printer, st.name holds the default name until read()
                            // overwrites it during a test print. A name the user typed is
                            // therefore kept.
                            if (currentName.isNullOrBlank() || (currentName.toString() == st.name && index < 0)) {
                                name.setText("Kiosk")
                            }
                        }
                    }
                }
                // Later changes are compared with this position. showFood() then updates the rows
                // that depend on the role.
                shownRole = pos
                showFood()
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        findViewById<View>(R.id.chooseBt).setOnClickListener { chooseBluetooth() }
        findViewById<View>(R.id.chooseFood).setOnClickListener { chooseFood() }
        // Nothing is saved unless read() accepted the form.
        findViewById<View>(R.id.save).setOnClickListener { if (read()) save() }
        // Prints a copy of the form's settings without saving them.
        findViewById<View>(R.id.testPrint).setOnClickListener {
            // read() runs first, so st already holds the form's values. The test print gets a copy
            // rather than st itself.
            if (read()) SettingsActivity.testPrint(this, st.copy())
        }
        findViewById<View>(R.id.remove).apply {
            visibility = if (index < 0) View.GONE else View.VISIBLE
            setOnClickListener { remove() }
        }
        // Sets the first visibility of the connection and food rows, because the radio button was
        // checked before its listener was attached.
        showConnection()
        showFood()
    }

    /**
     * Examples: no stations gives "Kitchen"; only kitchen printers gives "Receipt"; [Kitchen,
     * Receipt] gives "Drinks"; [Kitchen, Drinks] gives "Printer 3".
     */
    private fun defaultName(all: List<Station>): String = when {
        all.isEmpty() -> "Kitchen"
        all.all { it.isKitchen } -> "Receipt"
        all.any { it.name.equals("Drinks", true) } -> "Printer ${all.size + 1}"
        else -> "Drinks"
    }

    private fun showConnection() {
        val bt = findViewById<RadioButton>(R.id.connBt).isChecked
        val screen = findViewById<RadioButton>(R.id.connScreen).isChecked
        // Host and port fields show only for TCP.
        findViewById<View>(R.id.tcpGroup).visibility = if (bt || screen) View.GONE else View.VISIBLE
        findViewById<View>(R.id.screenHelp).visibility = if (screen) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btGroup).visibility = if (bt) View.VISIBLE else View.GONE
        // The label comes from st, not the form, so it shows the device picked in
        // chooseBluetooth().
        btDevice.text = if (st.btAddress.isBlank()) "No Bluetooth printer chosen"
        else "${st.btName.ifBlank { "Printer" }} (${st.btAddress})"
    }

    private fun showFood() {
        // Uses the spinner's current position, so unsaved role changes decide which rows show.
        val kitchen = role.selectedItemPosition == 0
        findViewById<View>(R.id.foodRow).visibility = if (kitchen) View.VISIBLE else View.GONE
        tillOrders.visibility = if (role.selectedItemPosition == 1) View.VISIBLE else View.GONE
        newOrders.text =
            getString(if (kitchen) R.string.new_orders else R.string.new_online_orders)
        // Reads the text from a copy of st with kind set to "kitchen", leaving st's own kind as it
        // is until read() runs.
        foodText.text = "Food: " + st.copy(kind = "kitchen").foodText
    }

    /** Pulls the form into the station; false (with a toast) when incomplete. */
    private fun read(): Boolean {
        val typed = name.text?.toString()?.trim() ?: ""
        if (typed.isEmpty()) {
            toast("Enter a name, e.g. Kitchen.")
            return false
        }
        // Drops this printer's own slot. A new printer, index -1, is compared with all stations.
        // Names are trimmed and compared ignoring case, so "kitchen " clashes with "Kitchen".
        val others = store.settings().stations.filterIndexed { i, _ -> i != index }
        if (others.any { it.name.trim().equals(typed, true) }) {
            toast("Another printer is already called \"$typed\".")
            return false
        }
        val bt = findViewById<RadioButton>(R.id.connBt).isChecked
        val screen = findViewById<RadioButton>(R.id.connScreen).isChecked
        val addr = host.text?.toString()?.trim() ?: ""
        // Text that is not a number falls back to 9100 before the range check. So "abc" passes as
        // 9100, while "70000" is rejected.
        val portValue = port.text?.toString()?.toIntOrNull() ?: 9100
        if (!bt && !screen && addr.isEmpty()) {
            toast("Enter the printer's IP address.")
            return false
        }
        if (!bt && !screen && portValue !in 1..65535) {
            toast("The port is 1-65535 (usually 9100).")
            return false
        }
        if (bt && st.btAddress.isBlank()) {
            toast("Choose the Bluetooth printer.")
            return false
        }
        // A blank or non-numeric width becomes 0 and is rejected.
        val mm = width.text?.toString()?.toIntOrNull() ?: 0
        if (mm !in 30..120) {
            toast("Print width is 30-120 mm (72 for 80 mm paper, 48 for 58 mm).")
            return false
        }
        // Fields are assigned only after every check passes, so a rejected form leaves st's
        // form-backed fields unchanged.
        st.name = typed
        st.connection = if (screen) "screen" else if (bt) "bt" else "tcp"
        st.host = addr
        st.port = portValue.takeIf { it in 1..65535 } ?: 9100
        st.widthMm = mm
        // Only the kitchen position stores kind "kitchen". Receipt, booking and kiosk roles all
        // store "receipt", and kiosk is marked by the kiosk flag instead.
        st.kind = if (role.selectedItemPosition == 0) "kitchen" else "receipt"
        st.kiosk = role.selectedItemPosition == 3
        st.copies = copies.selectedItemPosition + 1
        // coerceIn keeps the index within languageCodes even if the spinner reports no selection
        // (-1).
        st.language = languageCodes[language.selectedItemPosition.coerceIn(0, 2)]
        st.textAsImage = textAsImage.isChecked
        st.newOrders = newOrders.isChecked
        // Stored as true only for the Receipt role, even if the hidden switch was left on.
        st.tillOrders = role.selectedItemPosition == 1 && tillOrders.isChecked
        st.bookings = bookings.isChecked
        st.clean()
        return true
    }

    private fun save() {
        // The index is checked again against the list being edited.
        store.edit { s ->
            when {
                index in s.stations.indices -> s.stations[index] =
                    st.copy(categories = ArrayList(st.categories))
                // With eight or more stations, a new printer is not added, though the toast still
                // says "Saved.".
                s.stations.size < AppSettings.MAX_STATIONS -> s.stations.add(st.copy(categories = ArrayList(st.categories)))
            }
        }
        // Starts the print service with the poll action after the settings change.
        PrintService.start(this, PrintService.POLL)
        toast("Saved.")
        finish()
    }

    private fun remove() {
        AlertDialog.Builder(this)
            .setMessage("Remove printer \"${st.name}\"?")
            .setPositiveButton(R.string.remove) { _, _ ->
                store.edit { s -> if (index in s.stations.indices) s.stations.removeAt(index) }
                // Closes even if the index no longer matched a station.
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- Bluetooth -----------------------------------------------------------

    private fun chooseBluetooth() {
        // From API 31, BLUETOOTH_CONNECT must be granted at runtime before paired devices can be
        // read. The request returns here, and onRequestPermissionsResult calls this method again.
        if (Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), BT_REQUEST)
            return
        }
        // Null when there is no BluetoothManager service or it has no adapter.
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        when {
            adapter == null -> toast("This device has no Bluetooth.")
            !adapter.isEnabled -> toast("Turn Bluetooth on, pair the printer in Android settings, then try again.")
            else -> {
                // Sorted by device name, or by address when the name is null.
                val paired = adapter.bondedDevices.toList().sortedBy { it.name ?: it.address }
                if (paired.isEmpty()) {
                    toast("No paired Bluetooth devices. Pair the printer in Android settings first.")
                    return
                }
                AlertDialog.Builder(this)
                    .setTitle(R.string.choose_bt)
                    .setItems(paired.map { "${it.name ?: "Device"}  (${it.address})" }.toTypedArray()) { _, i ->
                        st.btAddress = paired[i].address
                        // The choice goes straight into st, and the label is refreshed from it.
                        st.btName = paired[i].name ?: ""
                        showConnection()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. If permission is refused, nothing more happens.
        if (requestCode == BT_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            chooseBluetooth()
        }
    }

    // ---- which food ----------------------------------------------------------

    private fun chooseFood() {
        val options = arrayOf(
            "All food",
            "Only these categories (e.g. Drinks)",
            "Everything else (what no other printer takes)",
        )
        // Same order as options, so the tapped position maps to the saved food code.
        val codes = listOf("all", "only", "rest")
        AlertDialog.Builder(this)
            .setTitle("Food for ${name.text}")
            .setSingleChoiceItems(options, codes.indexOf(st.food).coerceAtLeast(0)) { dialog, which ->
                dialog.dismiss()
                // "only" does not set food here. It becomes "only" when the category dialog is
                // confirmed with at least one box ticked.
                if (codes[which] == "only") chooseCategories()
                else {
                    st.food = codes[which]
                    showFood()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A multi-choice list of the known categories plus those already on the
     * printer, without duplicates (ignoring case). "Load from website" adds
     * the menu's categories to the known ones and shows the list again.
     */
    private fun chooseCategories() {
        // Example: known ["Drinks", "Mains"] plus the printer's ["drinks ", "Dessert"] gives
        // ["Drinks", "Mains", "Dessert"]. The first spelling is kept.
        val names = (store.settings().knownCategories + st.categories)
            .map { it.trim() }
            .filter { it != "" }
            .distinctBy { it.lowercase(java.util.Locale.ROOT) }
        // A box starts ticked when the printer already has that category, ignoring case.
        val checked = BooleanArray(names.size) { st.categories.any { c -> c.equals(names[it], true) } }

        val dialog = AlertDialog.Builder(this).setTitle("Only these categories")
        // With no names there are no checkboxes, so OK only shows the "Tick at least one
        // category." toast.
        if (names.isEmpty()) {
            dialog.setMessage("No categories yet: press \"Load from website\".")
        } else {
            dialog.setMultiChoiceItems(names.toTypedArray(), checked) { _, which, on ->
                checked[which] = on
            }
        }
        dialog.setPositiveButton(android.R.string.ok) { _, _ ->
            val chosen = names.filterIndexed { i, _ -> checked[i] }
            if (chosen.isEmpty()) {
                toast("Tick at least one category.")
            } else {
                st.food = "only"
                // Saves the names as spelled in the list, replacing the printer's earlier
                // categories.
                st.categories = chosen.toMutableList()
                showFood()
            }
        }
        // Dismisses this dialog. loadCategories() opens a fresh one after loading.
        dialog.setNeutralButton("Load from website") { _, _ -> loadCategories() }
        dialog.setNegativeButton(android.R.string.cancel, null)
        dialog.show()
    }

    private fun loadCategories() {
        // toast() returns Unit, so this shows the message and leaves the method.
        if (!store.paired) return toast("Pair with the shop first.")
        toast("Loading categories…")
        // The network call and store edit run on a background thread. Toasts and dialogs go back
        // to the UI thread.
        Thread {
            val err = try {
                val loaded = store.client().menuCategories()
                store.edit { it.addCategories(loaded) }
                null
            } catch (e: Exception) {
                // Uses the exception's text when it has no message.
                e.message ?: e.toString()
            }
            runOnUiThread {
                if (err != null) toast("Could not load the menu: $err")
                // Reopens the list even after a failure, so existing names stay selectable, unless
                // the activity is closing.
                if (!isFinishing) chooseCategories()
            }
        }.start()
    }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        const val EXTRA_INDEX = "index"
        // Matches the request made in chooseBluetooth() to its result in
        // onRequestPermissionsResult().
        private const val BT_REQUEST = 7
    }
}
