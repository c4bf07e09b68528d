package com.zallezo.suishenhao.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.Executors

/**
 * Incoming SMS, delivered to the default SMS app, and the SENT and DELIVERED reports of the SMS that
 * the gateway sends.
 */
class GatewaySmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val commandId = intent.getStringExtra(EXTRA_COMMAND_ID)
        val partIndex = intent.getIntExtra(EXTRA_PART_INDEX, -1)
        when (intent.action) {
            Telephony.Sms.Intents.SMS_DELIVER_ACTION -> forward(context.applicationContext, intent)
            ACTION_SMS_SENT -> if (commandId != null) {
                QueueDb(context).markSentPart(commandId, partIndex, resultCode, Instant.now().toString())
            }
            ACTION_SMS_DELIVERED -> if (commandId != null) {
                GatewayRepository(context).recordDeliveryReport(commandId, partIndex, resultCode)
            }
        }
    }

    /**
     * The parts of one message arrive together and are joined. Class 0 is a flash SMS.
     */
    private fun forward(context: Context, intent: Intent) {
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        val first = messages.firstOrNull() ?: return
        val sender = first.originatingAddress.orEmpty()
        val body = messages.joinToString("") { it.messageBody.orEmpty() }
        val eventType = if (first.messageClass == SmsMessage.MessageClass.CLASS_0) "SMS_FLASH_RECEIVED" else "SMS_RECEIVED"
        // Built from the message alone, so the same SMS delivered twice gives the same key.
        val sourceKey = "sms:" + MessageDigest.getInstance("SHA-256")
            .digest("${first.timestampMillis}|$sender|$body".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val pending = goAsync()
        executor.execute {
            // As for calls, an unpaired gateway forwards nothing.
            runCatching {
                val repository = GatewayRepository(context)
                if (!repository.isActive) throw IllegalStateException("网关尚未完成配对")
                repository.enqueueIncomingSms(
                    eventType,
                    sender,
                    body,
                    Instant.ofEpochMilli(first.timestampMillis).toString(),
                    sourceKey,
                )
                repository.flushPending()
                GatewayService.start(context)
            }
            pending.finish()
        }
    }

    companion object {
        const val ACTION_SMS_SENT = "com.zallezo.suishenhao.gateway.action.SMS_SENT"
        const val ACTION_SMS_DELIVERED = "com.zallezo.suishenhao.gateway.action.SMS_DELIVERED"
        const val EXTRA_COMMAND_ID = "command_id"
        const val EXTRA_PART_INDEX = "part_index"
        private val executor = Executors.newSingleThreadExecutor()
    }
}
