package nz.melredex.onlineorder

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import java.io.File

import nz.melredex.onlineorder.core.Align
import nz.melredex.onlineorder.core.Block
import nz.melredex.onlineorder.core.BridgeClient
import nz.melredex.onlineorder.core.Json
import nz.melredex.onlineorder.core.ShopAddress

import org.json.JSONArray
import org.json.JSONObject

/**
 * The till screen: the shop website's /pos pages in a full-screen WebView,
 * edge to edge. The app adds what the page cannot do by itself, through the
 * [TillBridge] object:
 *
 *  - printing kitchen tickets and reports on printers paired to this device,
 *  - Smartpay and the cash drawer,
 *  - a file-backed offline order list,
 *  - camera barcode scanning,
 *  - the manager options (printers and pairing, updates, reload the till,
 *    Smartpay, close the app), behind the PIN unless staff are signed in.
 */
class PosActivity : AppCompatActivity() {
    private val store: Store get() = OnlineOrderApp.instance.store
    private var web: WebView? = null
    private var offline: TextView? = null
    private var triedOffline = false
    // a main-frame load failed: its page-finished call leaves the offline panel up
    private var loadFailed = false
    private var gearView: TextView? = null
    private var pageAt = 0L

    // what the JS bridge last heard from the page; the gear follows these.
    @Volatile private var staffIn = false
    @Volatile private var heard = false
    @Volatile private var pageUrl: String? = null

    // The gear shows while staff are signed in, while the offline panel is up,
    // or when the page has not reported in 15 s after loading.
    private fun updateGear() {
        val g = gearView ?: return
        val missing = !heard && pageAt > 0L &&
            System.currentTimeMillis() - pageAt > 15_000L
        val show = staffIn || missing || offline?.visibility == View.VISIBLE
        g.visibility = if (show) View.VISIBLE else View.GONE
        if (show) g.bringToFront()
    }
    // guards till-queue.json between concurrent bridge calls
    private val queueLock = Any()
    companion object {
        // The one wording for "this is not the till".
        const val OTHER_SHOP = "Training or another shop: this tablet's EFTPOS terminal, cash drawer and offline list are only for the shop it is paired with. Nothing was charged."
    }
    // is the WebView currently on this shop's till?
    private fun ownTill(): Boolean {
        val shop = ShopAddress.normalize(store.settings().shopUrl)
        return ShopAddress.isShopPage(shop, pageUrl)
    }

    // Every navigation updates pageUrl; leaving the shop page relocks the PIN.
    private fun atPage(url: String?) {
        pageUrl = url
        if (url != null && staffIn && !ownTill()) {
            staffIn = false
            PinGate.lock()
            updateGear()
        }
    }

    // Loads /pos/device-launch with the device key; the manager gear and the
    // offline panel sit on top of the WebView.
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // a reopen clears the stopped flag
        store.stopped = false
        PrintService.start(this)

        if (!store.paired) {
            // nothing can print from here, so do not sit here silently
            PinGate.unlock()
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        val root = FrameLayout(this)
        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            // identify the shell to the website's own scripts
            settings.userAgentString = settings.userAgentString +
                " MELREDEX-Android/1.0.32"
            CookieManager.getInstance().setAcceptCookie(true)
            // no third-party cookies in this WebView
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    atPage(url)
                }
                // the site's own pushState moves pageUrl inside a page
                override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                    atPage(url ?: pageUrl)
                }

                // Navigations outside the shop's origin open in the device browser.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val shop = origin() ?: return false
                    val next = request.url.toString()
                    if (next.startsWith(shop)) return false
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(next)))
                    } catch (_: Exception) { }
                    return true
                }

                // If /pos/device-launch cannot load, try /pos/staff once before
                // showing the offline panel.
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    if (!request.isForMainFrame) return
                    val shop = ShopAddress.normalize(store.settings().shopUrl)
                    if (!triedOffline && shop != null) {
                        val failing = request.url.toString()
                        if (failing.contains("/pos/device-launch")) {
                            triedOffline = true
                            view.post {
                                view.loadUrl(shop.trimEnd(*charArrayOf()) + "/pos/staff")
                            }
                            return
                        }
                    }
                    loadFailed = true
                    showOffline("No connection to the website. Check the Wi-Fi. Tap to try again.")
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    response: WebResourceResponse,
                ) {
                    if (!request.isForMainFrame) return
                    val code = response.statusCode
                    val unavailable = code == 502 || code == 503 || code == 504 ||
                        (code in 520..530)
                    if (!unavailable) return
                    val shop = ShopAddress.normalize(store.settings().shopUrl)
                    if (!triedOffline && shop != null) {
                        val failing = request.url.toString()
                        if (failing.contains("/pos/device-launch")) {
                            triedOffline = true
                            view.post {
                                view.loadUrl(shop.trimEnd(*charArrayOf()) + "/pos/staff")
                            }
                        }
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    pageUrl = url
                    if (!loadFailed) offline?.visibility = View.GONE
                    // check again later so the gear shows if the page never
                    // reported in
                    pageAt = System.currentTimeMillis()
                    updateGear()
                    view.postDelayed({ updateGear() }, 16_000L)
                }
            }
            addJavascriptInterface(TillBridge(), "")
        }
        root.addView(wv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        web = wv

        // the manager door: top right
        gearView = TextView(this).apply {
            text = ""
            textSize = 20f
            setTextColor(Color.argb(140, 90, 90, 90))
            setPadding(24, 8, 24, 8)
            setOnClickListener { manager() }
            visibility = View.GONE
        }
        root.addView(gearView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.END or android.view.Gravity.TOP,
        ))

        offline = TextView(this).apply {
            setBackgroundColor(Color.argb(235, 255, 255, 255))
            setTextColor(Color.rgb(60, 60, 60))
            textSize = 20f
            gravity = android.view.Gravity.CENTER
            visibility = View.GONE
            setPadding(48, 48, 48, 48)
            setOnClickListener { open() }
        }
        root.addView(offline, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        setContentView(root)
        open()
    }

    override fun onResume() {
        super.onResume()
        immersive()
        // A till app used all day still needs to discover updates.
        Updates.maybeCheck(this)
        if (store.paired && web?.url == null) open() // return from manager settings
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    // Back only steps back inside the WebView; it never leaves the app.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (web?.canGoBack() == true) web?.goBack()
    }

    // scheme://host[:port] of the paired shop
    private fun origin(): String? {
        val s = ShopAddress.normalize(store.settings().shopUrl) ?: return null
        return Regex("^(https?://[^/]+)").find(s)?.groupValues?.get(1)
    }

    private fun open() {
        val wv = web ?: return
        if (!store.paired) {
            showOffline("Pair this tablet with the shop first: tap ⚙ (top right).")
            return
        }
        val shop = ShopAddress.normalize(store.settings().shopUrl) ?: return
        offline?.visibility = View.GONE
        triedOffline = false
        loadFailed = false
        wv.loadUrl(
            shop.trimEnd(*charArrayOf()) + "/pos/device-launch",
            mapOf(
                "Authorization" to "Bearer " + store.secrets.deviceKey(),
                BridgeClient.INSTANCE_HEADER to store.instance,
            ),
        )
    }

    private fun showOffline(text: String) {
        offline?.text = text
        offline?.visibility = View.VISIBLE
        updateGear()
    }

    private fun immersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // ── the manager door ──────────────────────────────────────────────────
    private fun manager() {
        // signed-in staff skip the PIN
        if (staffIn) managerMenu() else
            MainActivity.askPin(this, "Manager: enter the PIN.") { managerMenu() }
    }

    private fun managerMenu() {
        val items = arrayOf(
            "Reload the till",
            "Printers and pairing",
            "Printed tickets",
            "Check for updates",
            "Smartpay",
            "Edit menu (website)",
            "Close the app",
        )
        AlertDialog.Builder(this)
            .setTitle("MELREDEX Android 1.0.32")
            .setItems(items) { _, i -> when (i) {
                0 -> open()
                1 -> { PinGate.unlock(); startActivity(Intent(this, SettingsActivity::class.java)) }
                2 -> startActivity(Intent(this, MainActivity::class.java))
                3 -> Updates.checkNow(this)
                4 -> startActivity(Intent(this, SmartPayActivity::class.java))
                5 -> { // the staff admin menu page, same session
                    val shop = ShopAddress.normalize(store.settings().shopUrl)
                    if (shop != null) web?.loadUrl(shop.trimEnd(*charArrayOf()) + "/pos/api/pos/staff-admin-menu")
                }
                6 -> askClose()
            } }
            .show()
    }

    private fun askClose() {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Close GB POS M?")
            .setMessage(
                "Kitchen tickets from staff phones and online orders will NOT " +
                    "print until you open the app again."
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Close") { _, _ ->
                PrintService.stop(this)
                finishAffinity()
            }
            .show()
    }

    // ── the bridge the till page calls ──
    inner class TillBridge {
        // Prints the order on this tablet's kitchen printers. Reply: the
        // printers used, joined by ", ", or "error:<why>".
        @JavascriptInterface
        fun printKitchen(json: String): String {
            return try {
                if (json.length > 200_000) return "error:Order too large."
                val stations = store.processor().printLocal(Json.parseObject(json))
                if (stations.isEmpty()) "error:No kitchen printer is set up on this tablet."
                else stations.joinToString(", ")
            } catch (e: Exception) {
                "error:" + (e.message ?: "The printer did not answer.")
            }
        }

        @JavascriptInterface
        fun version(): String = BuildConfig.VERSION_NAME

        // The page asks; the close is honoured only on this shop's till.
        @JavascriptInterface
        fun closeApp() {
            if (ownTill()) runOnUiThread { askClose() }
        }

        // The page reports staff signing in or out. A sign-in from anywhere but
        // the paired till is ignored.
        @JavascriptInterface
        fun staffSignedIn(on: Boolean) {
            if (on && !ownTill()) return
            heard = true
            staffIn = on
            if (on) PinGate.unlock() else PinGate.lock()
            runOnUiThread { updateGear() }
        }

        // "" on the paired till, "1" anywhere else.
        @JavascriptInterface
        fun training(): String = if (ownTill()) "" else "1"

        // Answers a refused call through the page's callback with the
        // "not this till" wording.
        private fun refuse(callback: String, status: String) {
            val payEvent = SmartPay.Result(
                status, message = OTHER_SHOP,
            ).json()
            runOnUiThread {
                web?.evaluateJavascript(
                    "window.$callback && window.$callback(${JSONObject.quote(payEvent)})",
                    null,
                )
            }
        }

        @JavascriptInterface
        fun smartpay(amountCents: String, requestId: String) {
            if (!ownTill()) { refuse("__gbSmartpay", "failed"); return }
            val amount = amountCents.toLongOrNull() ?: 0L
            val rid = requestId.take(64)
            val owner = this@PosActivity
            // the terminal call runs off the UI thread
            Thread {
                val out = SmartPay.purchase(owner, rid, amount)
                owner.runOnUiThread {
                    owner.web?.evaluateJavascript(
                        "window.__gbSmartpay && window.__gbSmartpay(${JSONObject.quote(out.json())})",
                        null,
                    )
                }
            }.start()
        }

        @JavascriptInterface
        fun smartpayReady(): Boolean = ownTill() && SmartPay.paired(this@PosActivity)

        // Asks again about a payment whose outcome is unknown; runs off the
        // UI thread.
        @JavascriptInterface
        fun smartpayCheck(requestId: String) {
            if (!ownTill()) { refuse("__gbSmartpayCheck", "declined"); return }
            val rid = requestId.take(64)
            val owner = this@PosActivity
            Thread {
                val out = try {
                    SmartPay.checkAgain(owner, rid)
                } catch (e: Exception) {
                    SmartPay.Result(
                        "unknown",
                        message = "Smartpay error (${e.message ?: ""}). Look at the terminal receipt.",
                    )
                }
                owner.runOnUiThread {
                    owner.web?.evaluateJavascript(
                        "window.__gbSmartpayCheck && window.__gbSmartpayCheck(${JSONObject.quote(out.json())})",
                        null,
                    )
                }
            }.start()
        }

        @JavascriptInterface
        fun smartpayRefund(amountCents: String, requestId: String) {
            if (!ownTill()) { refuse("__gbSmartpayRefund", "failed"); return }
            val amount = amountCents.toLongOrNull() ?: 0L
            val rid = requestId.take(64)
            val owner = this@PosActivity
            // the terminal call runs off the UI thread
            Thread {
                val out = try {
                    SmartPay.refund(owner, rid, amount)
                } catch (e: Exception) {
                    SmartPay.Result(
                        "unknown",
                        message = "Smartpay error (${e.message ?: ""}). Check the terminal.",
                    )
                }
                owner.runOnUiThread {
                    owner.web?.evaluateJavascript(
                        "window.__gbSmartpayRefund && window.__gbSmartpayRefund(${JSONObject.quote(out.json())})",
                        null,
                    )
                }
            }.start()
        }

        @JavascriptInterface
        fun smartpayRefundReady(): Boolean = ownTill() && SmartPay.paired(this@PosActivity)

        // "Clear pending": drops the terminal's pending transaction.
        @JavascriptInterface
        fun smartpayForget() {
            if (ownTill()) SmartPay.forgetPending(this@PosActivity)
        }

        // File-backed persistence for the offline order list, one file under
        // one lock.
        @JavascriptInterface // reply: the saved json, or "" to start empty
        fun queueLoad(): String = synchronized(queueLock) {
            if (!ownTill()) return@synchronized ""
            try { // the page treats "" as "no list"
                val f = File(filesDir, "till-queue.json")
                if (f.exists()) f.readText() else ""
            } catch (e: Exception) {
                ""
            }
        }

        @JavascriptInterface // reply: "" saved, or "error:<why>"
        fun queueSave(json: String): String = synchronized(queueLock) {
            if (!ownTill()) return@synchronized "error:$OTHER_SHOP"
            try {
                if (json.length > 5_000_000) return@synchronized "error:too big"
                // tmp then rename: a file read half-written is a list lost
                val f = File(filesDir, "till-queue.json")
                val tmp = File(filesDir, "till-queue.json.tmp")
                tmp.writeText(json)
                if (!tmp.renameTo(f)) { f.writeText(json); tmp.delete() }
                ""
            } catch (e: Exception) {
                "error:" + (e.message ?: "save failed")
            }
        }

        // Camera barcode scan through ML Kit; the result goes to window.__gbScan.
        @JavascriptInterface
        fun scanCode(requestId: String) {
            val rid = requestId.take(64)
            val owner = this@PosActivity
            owner.runOnUiThread {
                try {
                    val scanner = GmsBarcodeScanning.getClient(owner)
                    val task = scanner.startScan()
                    task.addOnSuccessListener { code ->
                        scanCodeReply(rid, owner, "", code.rawValue ?: "", "")
                    }.addOnCanceledListener {
                        scanCodeReply(rid, owner, "cancel", "", "")
                    }.addOnFailureListener { error ->
                        scanCodeReply(
                            rid, owner, "error", "",
                            error.message ?: "The camera could not read it.",
                        )
                    }
                } catch (e: Exception) {
                    scanCodeReply(
                        rid, owner, "error", "",
                        e.message ?: "The camera scan is not available on this tablet.",
                    )
                }
            }
        }

        private fun scanCodeReply(
            requestId: String,
            owner: PosActivity,
            status: String,
            code: String,
            message: String,
        ) {
            val out = JSONObject()
                .put("", requestId)
                .put("status", status)
                .put("code", code)
                .put("message", message)
            owner.runOnUiThread {
                owner.web?.evaluateJavascript(
                    "window.__gbScan && window.__gbScan(${JSONObject.quote(out.toString())})",
                    null,
                )
            }
        }

        // Shift reports: the page hands the slip as a JSON array of
        // [left, right, bold] rows; ["-", ...] is a rule, ["", value] a QR,
        // [text, ""] a line of text (the first two rows as centred headings),
        // anything else two columns. "" = printed on the receipt printer,
        // "error:<why>" otherwise.
        @JavascriptInterface
        fun printReport(json: String): String = try {
            val printers = store.settings().stations.filter { it.configured }
                .sortedBy { it.isScreen }
            val receipt = printers.firstOrNull { !it.isKitchen && !it.kiosk }
                ?: printers.firstOrNull { !it.kiosk }
            if (receipt == null || json.length > 300_000) {
                "error:No receipt printer is set up on this tablet."
            } else {
                val rows = JSONArray(json)
                val blocks = mutableListOf<Block>()
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONArray(i) ?: continue
                    val label = row.optString(0)
                    val value = row.optString(1)
                    val bold = row.optBoolean(2)
                    blocks += when {
                        label == "-" -> Block.Rule
                        label == "" && value != "" -> Block.Qr(value)
                        value == "" -> Block.Text(
                            label, if (i < 2) 15 else 12,
                            bold || i < 2, if (i < 2) Align.CENTER else Align.LEFT,
                        )
                        else -> Block.Columns(label, value, 11, bold)
                    }
                }
                AndroidSlipOutput(this@PosActivity).print(receipt, blocks)
                ""
            }
        } catch (e: Exception) {
            "error:" + (e.message ?: "The report did not print.")
        }

        // The cash drawer: sent to the receipt printer.
        @JavascriptInterface
        fun openDrawer(): String {
            // only on this shop's till
            if (!ownTill()) return "error:$OTHER_SHOP"
            return try {
                val printers = store.settings().stations.filter { it.configured }
                    .sortedBy { it.isScreen }
                val receipt = printers.firstOrNull { !it.isKitchen && !it.kiosk }
                    ?: printers.firstOrNull { !it.kiosk }
                if (receipt == null) "error:No receipt printer is set up on this tablet."
                else {
                    PrinterLink.send(this@PosActivity, receipt, byteArrayOf())
                    ""
                }
            } catch (e: Exception) {
                "error:" + (e.message ?: "The drawer did not open.")
            }
        }
    }
}
