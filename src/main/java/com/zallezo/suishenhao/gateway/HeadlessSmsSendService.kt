/*
 * Declares a started service that takes no action. Each start request stops the service at once,
 * without reading the intent, and the service is not restarted.
 */
package com.zallezo.suishenhao.gateway

import android.app.Service
import android.content.Intent
import android.os.IBinder

class HeadlessSmsSendService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
