package nz.melredex.onlineorder

import android.widget.ListView
import android.widget.TextView
import nz.melredex.onlineorder.core.JobLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun launcherOpensMainScreenWithUnpairedStateAndRecentJobs() {
        val store = OnlineOrderApp.instance.store
        store.recent.add(JobLine("12:30", "#41", "Kitchen", true, "Printed on Kitchen"))
        val app = OnlineOrderApp.instance
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val detail = activity.findViewById<TextView>(R.id.statusDetail).text.toString()
        assertTrue(detail, detail.endsWith("0 printers · not paired"))
        val list = activity.findViewById<ListView>(R.id.jobList)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("#41", row.findViewById<TextView>(R.id.jobOrder).text.toString())
    }
}
