// Stand-in for androidx.core's NotificationCompat, which the registries here do not serve: only the
// members that the gateway calls, each handed on to the framework's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class NotificationCompat private constructor() {
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }

        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }

        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

        fun build(): Notification = builder.build()
    }
}
