/*
 * Sets up the whole process. It publishes itself as the static instance, builds the shared Store,
 * creates the notification channels, tracks the resumed Activity and logs uncaught exceptions.
 * instance and store are valid only after onCreate has run.
 */
package nz.melredex.onlineorder

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import java.lang.ref.WeakReference

class OnlineOrderApp : Application() {
    lateinit var store: Store
        private set

    /** The Activity on screen right now, if any. */
    @Volatile private var visibleRef: WeakReference<Activity>? = null
    fun visible(): Activity? = visibleRef?.get()

    override fun onCreate() {
        super.onCreate()
        instance = this
        store = Store(this)
        Notifications.createChannels(this)
        // Track which Activity is currently on screen.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) {
                visibleRef = WeakReference(a)
            }
            override fun onActivityPaused(a: Activity) {
                // The identity check stops a pause or destroy of an Activity that is no longer
                // tracked, such as the old screen being destroyed after the next one resumed, from
                // clearing the current one.
                if (visibleRef?.get() === a) visibleRef = null
            }
            override fun onActivityDestroyed(a: Activity) {
                if (visibleRef?.get() === a) visibleRef = null
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })

        // Write every crash to the app log, then hand it on to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            AppLog.write("Crash on ${thread.name}: ${Log.getStackTraceString(error)}")
            // Passing the error on keeps the handling that was installed earlier; with no earlier
            // handler the crash is only logged.
            previous?.uncaughtException(thread, error)
        }
    }

    companion object {
        val VERSION: String
            get() = BuildConfig.VERSION_NAME + BuildConfig.VERSION_TAG

        lateinit var instance: OnlineOrderApp
            private set
    }
}
