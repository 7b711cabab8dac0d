/*
 * Registers the app's two notification channels: a low-importance service channel without a badge,
 * and a high-importance orders channel with its sound cleared.
 */
package nz.melredex.onlineorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object Notifications {
    const val SERVICE = "service"
    const val ORDERS = "orders"

    fun createChannels(ctx: Context) {
        // Notification channels exist only from API 26, so older versions return without creating
        // any.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = ctx.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(SERVICE, ctx.getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) },
        )
        manager.createNotificationChannel(
            NotificationChannel(ORDERS, ctx.getString(R.string.channel_orders), NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null) },
        )
    }
}
