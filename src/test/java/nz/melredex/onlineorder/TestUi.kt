package nz.melredex.onlineorder

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every view under [v], depth first, [v] included. */
fun allViews(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

private val mainLooper get() = shadowOf(Looper.getMainLooper())

/** Runs the main looper until [done] or [ms] have passed; answers whether [done] came. */
fun waitUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
    val until = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < until) {
        mainLooper.idle()
        Thread.sleep(50)
    }
    return done()
}

/** The dialog shown last, once the main looper has run (so its show listener has). */
fun latestDialog(): AlertDialog {
    mainLooper.idle()
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/** Presses button [which] of [dialog] and runs what the press posts. */
fun press(which: Int, dialog: AlertDialog = latestDialog()) {
    dialog.getButton(which).performClick()
    mainLooper.idle()
}
