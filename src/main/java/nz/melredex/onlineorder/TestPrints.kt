/*
 * Stands in for the printer and cash drawer in test mode: slip() writes each slip bitmap to a
 * timestamped PNG in the app's files directory, trims that folder, then posts to the main thread
 * to display the result. show() uses an AlertDialog over the visible activity when it is still
 * alive, and otherwise a notification carrying a half-size copy of the image. The last dialog is
 * held weakly in open, so opening a new one first dismisses the previous one. showAll() reuses the
 * same dialog for the five newest saved files.
 */
package nz.melredex.onlineorder

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import nz.melredex.onlineorder.core.Station

/** Test mode: a slip is saved as a PNG and shown instead of being printed. */
object TestPrints {
    private const val DIR = "test-prints"
    private const val KEEP = 30
    private const val NOTE_ID = 7300
    /**
     * Toasts, dialogs and notifications are posted through this handler, so callers on any thread
     * reach the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Weak, so this singleton does not keep an old dialog, or the activity behind it, reachable.
     */
    private var open: WeakReference<AlertDialog>? = null

    /**
     * mkdirs runs on every call, so the folder exists before any listing or write.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }

    /**
     * listFiles returns null when the folder can't be read, and that case becomes an empty list.
     */
    fun files(ctx: Context): List<File> =
        (dir(ctx).listFiles { f -> f.isFile && f.name.endsWith(".png") } ?: emptyArray())
            .sortedByDescending { it.name } // timestamped names sort chronologically

    /** Save the slip bitmap as a PNG and show it. The job never hits a printer. */
    fun slip(ctx: Context, st: Station, bmp: Bitmap) {
        // Milliseconds keep two slips from the same second apart, and Locale.US keeps the digits
        // ASCII so names still sort by time.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
        // Each run of other characters becomes one underscore, so "Bar / Kitchen" becomes
        // "Bar_Kitchen", then the result is cut to 30 characters.
        val safe = st.name.replace(Regex("[^A-Za-z0-9]+"), "_").take(30)
        val out = File(dir(ctx), "$stamp-$safe.png")
        try {
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The newly written file counts toward the 30, and only older files past that point
            // are deleted.
            files(ctx).drop(KEEP).forEach { it.delete() } // keep the newest 30
        } catch (e: Exception) {
            AppLog.write("Test print not saved: ${e.message}")
            // Nothing is shown when the write fails, because the file may be missing or partial.
            return
        }
        show(ctx, "Test print: ${st.name} (not printed)", listOf(out))
    }

    /** Test mode: just a toast, no drawer opened. */
    fun drawer(ctx: Context, st: Station) {
        main.post {
            Toast.makeText(
                ctx.applicationContext,
                "Cash drawer (test): ${st.name} - no drawer opened.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    fun showAll(activity: Activity) {
        try {
            val files = files(activity).take(5)
            if (files.isEmpty()) {
                Toast.makeText(activity, "No test prints yet.", Toast.LENGTH_SHORT).show()
                return
            }
            dialog(activity, "Test prints (newest first)", files)
        } catch (t: Throwable) {
            AppLog.write("Test prints: ${t.message}")
        }
    }

    /** Open the dialog if we're in the foreground, else a notification with the image attached. */
    private fun show(ctx: Context, title: String, files: List<File>) {
        main.post {
            try {
                val a = OnlineOrderApp.instance.visible()
                if (a != null && !a.isFinishing && !a.isDestroyed) dialog(a, title, files)
                else notify(ctx, title, files.first())
            } catch (t: Throwable) {
                AppLog.write("Test print display: ${t.message}")
            }
        }
    }

    /** Bounds first, then subsample slips taller than 4000px. */
    private fun decode(f: File): Bitmap? {
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, b)
        return BitmapFactory.decodeFile(
            f.path,
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.RGB_565
                // For example, a 576x5000 slip decodes at 288x2500, and RGB_565 stores 2 bytes per
                // pixel.
                inSampleSize = if (b.outHeight > 4000) 2 else 1
            },
        )
    }

    private fun dialog(a: Activity, title: String, files: List<File>) {
        // Any earlier dialog is closed first, and a failure is ignored because its window may
        // already be gone.
        try { open?.get()?.dismiss() } catch (e: Exception) {}
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
        }
        for (f in files) {
            // A file that fails to decode is skipped, so if every file fails the dialog opens
            // empty.
            val bmp = try { decode(f) } catch (t: Throwable) { null } ?: continue
            // A filename caption is added only when several images are listed.
            if (files.size > 1) col.addView(
                TextView(a).apply {
                    text = f.name.removeSuffix(".png")
                    setPadding(0, 16, 0, 4)
                },
            )
            col.addView(
                ImageView(a).apply {
                    setImageBitmap(bmp)
                    adjustViewBounds = true
                    setBackgroundColor(Color.WHITE)
                    setPadding(8, 8, 8, 8)
                },
            )
        }
        val d = AlertDialog.Builder(a)
            .setTitle(title)
            .setView(ScrollView(a).apply { addView(col) })
            .setPositiveButton("Close", null)
            .show()
        open = WeakReference(d)
    }

    private fun notify(ctx: Context, title: String, file: File) {
        // Without a launch intent, tap stays null and the notification has no tap action.
        val tap = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            // The fixed request code together with FLAG_UPDATE_CURRENT reuses a single
            // PendingIntent.
            PendingIntent.getActivity(
                ctx, NOTE_ID, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // A failed decode degrades to a text notification instead of dropping it.
        val pic = try {
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 2 })
        } catch (t: Throwable) {
            null
        }
        val n = NotificationCompat.Builder(ctx, Notifications.ORDERS)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentTitle(title)
            .setContentText("Open the app to see it.")
            .setAutoCancel(true)
            .apply {
                if (pic != null) setStyle(NotificationCompat.BigPictureStyle().bigPicture(pic))
                if (tap != null) setContentIntent(tap)
            }
            .build()
        // Every test print posts under the same NOTE_ID, so a newer notification replaces the
        // previous one.
        try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTE_ID, n) }
        catch (e: Exception) { AppLog.write("Test print notification: ${e.message}") }
    }
}
