/*
 * Lets every screened call through unchanged. On a background thread it then records incoming
 * calls in GatewayRepository, flushes pending events and starts GatewayService. It finishes by
 * posting a notification that says whether forwarding succeeded. All instances share one
 * single-thread executor, so call reports run one at a time in arrival order.
 */
package com.zallezo.suishenhao.gateway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.TelecomManager
import androidx.core.app.NotificationCompat
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

class GatewayCallScreeningService : CallScreeningService() {
    /**
     * The response goes out first, before any slow work, so the call is never held. With every
     * flag false, ringing, the call log and the system notification proceed normally.
     */
    override fun onScreenCall(callDetails: Call.Details) {
        respondToCall(
            callDetails,
            CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSilenceCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build(),
        )
        executor.execute { reportIncomingCall(callDetails) }
    }

    private fun reportIncomingCall(details: Call.Details) {
        // Outgoing calls are allowed above but never reported.
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) return
        val presentation = when (details.handlePresentation) {
            TelecomManager.PRESENTATION_ALLOWED -> "ALLOWED"
            TelecomManager.PRESENTATION_PAYPHONE -> "PAYPHONE"
            TelecomManager.PRESENTATION_RESTRICTED -> "PRIVATE"
            TelecomManager.PRESENTATION_UNAVAILABLE -> "UNAVAILABLE"
            else -> "UNKNOWN"
        }
        // The number is kept only when presentation is ALLOWED; otherwise it is an empty string.
        val callerNumber = details.handle?.schemeSpecificPart?.takeIf { presentation == "ALLOWED" }.orEmpty()
        val observedAt = Instant.ofEpochMilli(details.creationTimeMillis).toString()
        // The key depends only on creation time, presentation and number, so the same call
        // screened twice produces the same key. The SHA-256 hex is 64 characters after the "call:"
        // prefix.
        val sourceKey = "call:" + MessageDigest.getInstance("SHA-256")
            .digest("${details.creationTimeMillis}|$presentation|$callerNumber".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val repository = GatewayRepository(applicationContext)
        // Any failure here, including an unpaired repository, makes forwarded false; the
        // notification is still shown.
        val forwarded = runCatching {
            if (!repository.isActive) throw IllegalStateException("网关尚未完成配对")
            val relayId = UUID.randomUUID().toString()
            // Caller verification status exists only from API 30; older releases send -1.
            val verificationStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                details.callerNumberVerificationStatus
            } else {
                -1
            }
            repository.enqueueIncomingCall(
                relayId = relayId,
                callerNumber = callerNumber,
                presentation = presentation,
                direction = "INCOMING",
                ringingState = "RINGING",
                verificationStatus = verificationStatus,
                observedAt = observedAt,
                sourceKey = sourceKey,
            )
            // Enqueueing before flushing means this call is included in the flush.
            repository.flushPending()
            GatewayService.start(applicationContext)
        }
        showRelayNotification(callerNumber, presentation, forwarded.isSuccess)
    }

    private fun showRelayNotification(
        callerNumber: String,
        presentation: String,
        forwarded: Boolean,
    ) {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel whose ID already exists leaves that channel in place, so calling this
        // on every notification is harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "随身号来电转发",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "提示来电已经由随身号加密转发到海外端" },
        )
        val title = when {
            // Only the last four digits are shown; "13800138000" gives "8000".
            callerNumber.isNotBlank() -> "尾号 ${callerNumber.takeLast(4)}"
            presentation == "PRIVATE" -> "隐藏号码"
            else -> "未知号码"
        }
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("随身号检测到来电 · $title")
            .setContentText(if (forwarded) "已放行并加密转发到海外端" else "已放行；转发将在网关恢复后重试")
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
        // Masking to 31 bits keeps the ID non-negative. Each report gets its own notification
        // unless two land in the same millisecond.
        val notificationId = (System.currentTimeMillis() and 0x7fffffffL).toInt()
        manager.notify(notificationId, notification)
    }

    companion object {
        /**
         * One thread shared by all service instances serializes the reports.
         */
        private val executor = Executors.newSingleThreadExecutor()
        private const val CHANNEL_ID = "suishenhao_incoming_calls"
    }
}
