/*
 * Tells whether the user currently allows this app to post notifications, using AndroidX
 * NotificationManagerCompat.
 */
package dev.tormelio.android.data.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

internal object NotificationManagerCompatBridge {
    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
