/*
 * Shows a scrollable Smartpay settings screen. Each field is filled from SmartPay.get when the
 * screen is built and written back with SmartPay.set, either on Save or just before pairing.
 * Pairing runs SmartPay.pair on a worker thread and posts its message back to the UI thread. Reset
 * pairing asks for confirmation before calling SmartPay.resetPairing. After each action, refresh
 * rebuilds the status line from the stored pairing state, so the views must already exist when it
 * runs.
 */
package nz.melredex.onlineorder

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Smartpay settings and terminal pairing screen: business, register,
 * vendor, credit fee, live-or-test, and pairing with a code from the terminal.
 */
class SmartPayActivity : AppCompatActivity() {
    /**
     * buildLayout must run before refresh, because refresh writes to status, a lateinit view that
     * only buildLayout assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildLayout())
        refresh()
    }

    private fun buildLayout(): ScrollView {
        // Converts 16 dp to pixels for padding; at density 2.0 this gives 32 px, and each label
        // uses half of it as top spacing.
        val p = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p, p, p)
        }
        // Returns to the till's home screen. Locks first, so returning
        // without the PIN still leaves the till locked.
        root.addView(Button(this).apply {
            text = "\u2039 Back to till"
            setOnClickListener {
                PinGate.lock()
                // Starts the app's own launch activity, where CLEAR_TOP with SINGLE_TOP brings an
                // existing instance forward instead of stacking a new one. A null launch intent
                // skips straight to finish.
                packageManager.getLaunchIntentForPackage(packageName)
                    ?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }
                finish()
            }
        })
        root.addView(TextView(this).apply {
            text = "Smartpay"
            textSize = 22f
        })
        status = TextView(this).apply { textSize = 15f }
        root.addView(status)

        // Each field is filled from SmartPay.get, with the given default passed for that key.
        business = field("business")
        registerName = field("register_name", "MELREDEX Android")
        vendor = field("vendor", "MELREDEX")
        fee = field("credit_fee", "1.5", decimal = true)
        live = CheckBox(this).apply {
            text = "Live (real payments). Off = Smartpay test server."
            isChecked = SmartPay.live(context)
        }
        root.addView(label("Business name (as on Smartpay)", p))
        root.addView(business)
        root.addView(label("Register name", p))
        root.addView(registerName)
        root.addView(label("Vendor name", p))
        root.addView(vendor)
        root.addView(label("Credit card fee % (used only when the terminal sends no fee)", p))
        root.addView(fee)
        root.addView(live)

        root.addView(Button(this).apply {
            text = "Save"
            setOnClickListener {
                SmartPay.set(context, "business", business.text.toString().trim())
                SmartPay.set(context, "register_name", registerName.text.toString().trim())
                // A blank vendor is stored as MELREDEX rather than as an empty string.
                SmartPay.set(context, "vendor", vendor.text.toString().trim().ifEmpty { "MELREDEX" })
                SmartPay.set(context, "credit_fee", fee.text.toString().trim())
                // The live flag is stored as the string 1 or 0, and SmartPay.live is read back
                // from it on the next build.
                SmartPay.set(context, "live", if (live.isChecked) "1" else "0")
                refresh()
            }
        })

        root.addView(label("Pairing", p))
        code = EditText(this).apply { hint = "Pairing code shown on the terminal" }
        root.addView(code)
        root.addView(Button(this).apply {
            text = "Pair with terminal"
            setOnClickListener {
                // Save the form first so the pairing uses what's shown.
                SmartPay.set(context, "business", business.text.toString().trim())
                SmartPay.set(context, "register_name", registerName.text.toString().trim())
                SmartPay.set(context, "vendor", vendor.text.toString().trim().ifEmpty { "MELREDEX" })
                SmartPay.set(context, "credit_fee", fee.text.toString().trim())
                SmartPay.set(context, "live", if (live.isChecked) "1" else "0")
                // The code is read on the UI thread before the worker starts, and it is passed
                // without trimming.
                val pairingCode = code.text.toString()
                status.text = "Pairing…"
                // SmartPay.pair runs off the UI thread, and its returned message is shown through
                // runOnUiThread, because views may only be touched on that thread.
                Thread {
                    val msg = SmartPay.pair(this@SmartPayActivity, pairingCode)
                    runOnUiThread {
                        status.text = msg
                        refresh()
                        // refresh replaces the status text, so the pairing message is appended
                        // after it and stays visible next to the paired state.
                        status.append("  $msg")
                    }
                }.start()
            }
        })
        // "Reset pairing": this tablet drops its register identity and must
        // re-pair with a new code. Confirmed, because it disconnects EFTPOS
        // until re-paired.
        root.addView(Button(this).apply {
            text = "Reset pairing"
            setOnClickListener {
                AlertDialog.Builder(this@SmartPayActivity)
                    .setTitle("Reset Smartpay pairing?")
                    .setMessage("This tablet gets a new register and is no longer paired. " +
                        "EFTPOS stops until you pair again with a new code from the terminal.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Reset") { _, _ ->
                        SmartPay.resetPairing(this@SmartPayActivity)
                        // The old code is cleared because, once reset, pairing needs a new code
                        // from the terminal.
                        code.setText("")
                        refresh()
                        status.append("  Pairing reset.")
                    }
                    .show()
            }
        })
        return ScrollView(this).apply { addView(root) }
    }

    private fun label(text: String, p: Int): TextView = TextView(this).apply {
        this.text = text
        textSize = 15f
        setPadding(0, p / 2, 0, 0)
    }

    /**
     * Setting decimal only switches the keyboard to digits with a decimal point; the text itself
     * is not checked here.
     */
    private fun field(key: String, default: String = "", decimal: Boolean = false): EditText =
        EditText(this).apply {
            setText(SmartPay.get(context, key, default))
            if (decimal) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

    private fun refresh() {
        // Shows only the first 8 characters of the register id; take(8) returns the whole id when
        // it is shorter than that.
        status.text = if (SmartPay.paired(this)) {
            "Paired (${if (SmartPay.live(this)) "LIVE" else "TEST"}). " +
                "Register ${SmartPay.registerId(this).take(8)}"
        } else {
            "Not paired."
        }
    }

    /**
     * These views are assigned in buildLayout and then read by the click handlers and by refresh.
     */
    private lateinit var status: TextView
    private lateinit var business: EditText
    private lateinit var registerName: EditText
    private lateinit var vendor: EditText
    private lateinit var fee: EditText
    private lateinit var live: CheckBox
    private lateinit var code: EditText
}
