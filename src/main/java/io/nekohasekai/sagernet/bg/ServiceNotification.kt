/*
 * The foreground notification of a running service, titled with the profile name, on its own
 * channel. Creating it puts the service in the foreground; destroy() takes it out again.
 */
package io.nekohasekai.sagernet.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import androidx.core.app.NotificationCompat
import io.nekohasekai.sagernet.R

class ServiceNotification(
    private val service: BaseService.Interface,
    title: String,
    channel: String,
    visible: Boolean = false,
) {
    init {
        service as Service
        if (Build.VERSION.SDK_INT >= 26) {
            service.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    channel,
                    service.getString(R.string.app_name),
                    if (visible) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_MIN,
                )
            )
        }
        service.startForeground(
            1,
            NotificationCompat.Builder(service, channel)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setOngoing(true)
                .setPriority(if (visible) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MIN)
                .build(),
        )
    }

    fun destroy() {
        @Suppress("DEPRECATION")
        (service as Service).stopForeground(true)
    }
}
