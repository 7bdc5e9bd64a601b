/*
 * Builds the low-importance notification that shows transfer progress and wraps it in a
 * ForegroundInfo so a WorkManager worker can run in the foreground. transferForegroundInfo calls
 * transferNotification, which calls ensureTransferChannel on every call so the channel exists
 * before the notification is built.
 */
package com.obranix.ogerfiles.core.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo

import com.obranix.ogerfiles.R

const val TRANSFER_CHANNEL_ID = "ogerfiles_transfers"

fun ensureTransferChannel(context: Context) {
    // If the NotificationManager is unavailable, the function returns without creating the
    // channel. Calling it again with the same ID does not fail.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.createNotificationChannel(
        NotificationChannel(
            TRANSFER_CHANNEL_ID,
            context.getString(R.string.transfer_channel),
            NotificationManager.IMPORTANCE_LOW,
        ),
    )
}

fun transferNotification(context: Context, title: String, percent: Int): Notification {
    ensureTransferChannel(context)
    val builder = NotificationCompat.Builder(context, TRANSFER_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(title)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

    // Only 0 to 99 adds a bar and percent text. 0 gives an indeterminate bar, 42 gives a bar at 42
    // with "42%", and 100 or any out-of-range value gives a notification with only a title.
    if (percent in 0..99) {
        builder.setProgress(100, percent.coerceIn(0, 100), percent <= 0)
        builder.setContentText("$percent%")
    }
    return builder.build()
}

fun transferForegroundInfo(
    context: Context,
    notificationId: Int,
    title: String,
    percent: Int,
): ForegroundInfo {
    val notification = transferNotification(context, title, percent)
    // From Android Q on, the data-sync foreground service type is attached. Older versions use the
    // constructor without a type.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
        ForegroundInfo(notificationId, notification)
    }
}
