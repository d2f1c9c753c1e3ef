/*
 * Starts the playback service and builds its notification, choosing the API path by SDK level
 * through PlaybackNotificationPolicy. Level 26 and up uses startForegroundService, a
 * low-importance channel and channel-bound builders. Older levels use startService and a builder
 * with low priority and no channel. Calls to level-26 APIs sit in the nested Modern object.
 */
package com.dorvinix.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

internal object PlaybackNotificationCompat {
    fun start(context: Context, intent: Intent) {
        PlaybackNotificationPolicy.start(Build.VERSION.SDK_INT,
            { context.startService(intent) },
            { Modern.start(context, intent) })
    }

    fun ensureChannel(
        context: Context,
        channelId: String,
        channelName: String,
        sdk: Int = Build.VERSION.SDK_INT
    ) {
        // Below level 26 there are no channels, so nothing is created.
        if (PlaybackNotificationPolicy.modern(sdk))
            Modern.ensureChannel(context, channelId, channelName)
    }

    fun builder(
        context: Context,
        channelId: String,
        sdk: Int = Build.VERSION.SDK_INT
    ): Notification.Builder =
        if (PlaybackNotificationPolicy.modern(sdk)) Modern.builder(context, channelId)
        else @Suppress("DEPRECATION") Notification.Builder(context).setPriority(Notification.PRIORITY_LOW)

    private object Modern {
        fun start(context: Context, intent: Intent) {
            context.startForegroundService(intent)
        }

        fun ensureChannel(context: Context, id: String, name: String) {
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(
                    id,
                    name,
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }

        fun builder(context: Context, id: String) = Notification.Builder(context, id)
    }
}
