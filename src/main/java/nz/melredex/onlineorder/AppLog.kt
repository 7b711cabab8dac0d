/*
 * Sends each line to logcat, then appends it with a timestamp to app.log in the app files
 * directory while holding a lock.
 */
package nz.melredex.onlineorder

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a plain diagnostic line to [Log] (logcat) and a small rolling file.
 */
object AppLog {

    private const val MAX = 1024 * 1024   // roll the file at 1 MB
    private val lock = Any()

    fun write(text: String) {
        Log.i("OnlineOrder", text)
        try {
            synchronized(lock) {
                val f = File(OnlineOrderApp.instance.filesDir, "app.log")
                // Once the file passes 1 MB it is deleted whole and restarted, so the earlier
                // lines are lost. Any file error is swallowed.
                if (f.exists() && f.length() > MAX) f.delete()
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                f.appendText("$ts  $text\n")
            }
        } catch (_: Exception) {}
    }
}
