/*
 * Runs the gateway as a foreground service with a status notification and a repeating work cycle.
 * onCreate stamps the start time, builds the repository and update manager, posts the
 * notification, and schedules cycleSafely every 15 seconds on one background thread. Each cycle
 * runs in a fixed order. It re-pairs if needed, flushes queued items and command results, and
 * handles browser link requests. It then posts a device status snapshot, runs polled commands and
 * checks for updates. onDestroy cancels the schedule and stops the thread.
 */
package com.zallezo.suishenhao.gateway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class GatewayService : Service() {
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private lateinit var repository: GatewayRepository
    private lateinit var updateManager: UpdateManager
    private var task: ScheduledFuture<*>? = null

    override fun onCreate() {
        super.onCreate()
        GatewayRuntime.markStarted(this)
        repository = GatewayRepository(this)
        updateManager = UpdateManager(this)
        createChannel()
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("随身号网关（真实 SIM）")
            .setContentText("正在等待并加密转发真实短信与来电")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .build()
        // This must follow startForegroundService in start quickly, or the system stops the app,
        // so it runs inside onCreate.
        startForeground(NOTIFICATION_ID, notification)
        // The first run starts at once, and each later run starts 15 seconds after the previous
        // one ends, so cycles never overlap.
        task = executor.scheduleWithFixedDelay(::cycleSafely, 0, 15, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system recreates the service after killing it, with a null intent that is never read
        // here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun cycleSafely() {
        // Any exception ends the current cycle early but is swallowed. Without this, one uncaught
        // throw would stop every later scheduled run.
        runCatching {
            // A pairing refresh is tried only when the repository holds a session id but is not
            // active.
            if (!repository.isActive && repository.sessionId != null) {
                repository.refreshPairing()
            }
            repository.flushPending()
            repository.flushCommandResults()
            repository.processBrowserLinkRequests()
            // Status is collected after the flushes, so the pending count it reports is what
            // remained after this cycle's flush attempt.
            val status = collectStatus()
            repository.postStatus(status)
            repository.pollAndExecuteCommands()
            // This passes true only when the status reports "WIFI" exactly. Any other value, or a
            // missing key, gives false.
            updateManager.checkIfDue(status.optString("network") == "WIFI")
        }
    }

    private fun collectStatus(): JSONObject {
        val update = updateManager.snapshot()
        return DeviceDiagnostics(this).collect(
            repository.pendingCount(),
            update,
            false
        )
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_gateway),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_gateway_desc)
        }
        manager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        task?.cancel(true)
        // Interrupting the running task and stopping the thread keeps work from continuing after
        // the service is gone.
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "suishenhao_gateway"
        const val NOTIFICATION_ID = 4101

        fun start(context: Context) {
            val intent = Intent(context, GatewayService::class.java)
            context.startForegroundService(intent)
        }
    }
}
