package nz.melredex.onlineorder

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import nz.melredex.onlineorder.core.Json
import nz.melredex.onlineorder.core.Station
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app with Robolectric as its host, the way Android starts it (the Application,
 * the launcher activity from the manifest and the print service it starts), against the shop at
 * -Dshop (the stubs/ server on this machine), with a kitchen and a receipt screen printer. After
 * -Dseconds it writes what the screen shows and the recent jobs under target/start/.
 *
 *     mvn -B -q test -Dtest=Start -Dshop=http://127.0.0.1:8765/shop
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class Start {
    @Test
    fun run() {
        val app = OnlineOrderApp.instance
        app.store.edit {
            it.shopUrl = System.getProperty("shop") ?: "http://127.0.0.1:8765/shop"
            it.stations = mutableListOf(
                Station(name = "Kitchen", connection = Station.SCREEN),
                Station(name = "Receipt", connection = Station.SCREEN, kind = Station.RECEIPT),
            )
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(PrintService::class.java, started).create().startCommand(0, 1)
        val until = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "20").toLong()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(200)
        }
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()

        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File(out, "screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = allViews(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }
        File(out, "screen.txt").writeText(text.joinToString("\n") + "\n")
        File(out, "recent.json").writeText(Json.write(app.store.recent.all().map { it.toMap() }))
        TestPrints.files(app).forEach { it.copyTo(File(out, it.name)) }
        println("Screen:\n" + text.joinToString("\n") + "\nRecent jobs and prints: " + out.absolutePath)
    }
}
