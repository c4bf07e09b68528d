package com.zallezo.suishenhao.gateway

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telecom.Call
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers

class IncomingTest : GatewayTestBase() {
    private val screening by lazy { Robolectric.buildService(GatewayCallScreeningService::class.java).create().get() }

    private fun call(number: String, presentation: Int, createdAt: Long): Call.Details =
        CallDetailsBuilder.newBuilder()
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setHandle(Uri.fromParts("tel", number, null))
            .build()
            .also {
                ReflectionHelpers.setField(it, "mHandlePresentation", presentation)
                ReflectionHelpers.setField(it, "mCreationTimeMillis", createdAt)
            }

    private fun notificationTexts(count: Int): List<String> {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil("$count call notifications") { manager.allNotifications.size >= count }
        return manager.allNotifications.map { "${it.extras.get("android.title")} ${it.extras.get("android.text")}" }
    }

    @Test
    fun screenedCallsRingAndReachTheBrowserOnceWithTheirNumber() {
        pairAndLink()
        val details = call("13800001234", TelecomManager.PRESENTATION_ALLOWED, 1_000L)
        screening.onScreenCall(details)
        assertFalse(shadowOf(screening).lastRespondToCallInput.get().callResponse.disallowCall)
        assertEquals("随身号检测到来电 · 尾号 1234 已放行并加密转发到海外端", notificationTexts(1).single())
        screening.onScreenCall(details)
        notificationTexts(2)
        screening.onScreenCall(call("13800005678", TelecomManager.PRESENTATION_RESTRICTED, 2_000L))
        notificationTexts(3)

        val events = relay.events().map { it as Map<*, *> }
        assertEquals(listOf("13800001234", ""), events.map { it["caller_number"] })
        assertEquals(listOf("ALLOWED", "PRIVATE"), events.map { it["presentation"] })
        assertEquals("CALL_EVENT", events[0]["event_type"])
    }

    @Test
    fun anUnpairedGatewayForwardsNoCallAndSaysSo() {
        screening.onScreenCall(call("13800001234", TelecomManager.PRESENTATION_ALLOWED, 1_000L))
        assertEquals("随身号检测到来电 · 尾号 1234 已放行；转发将在网关恢复后重试", notificationTexts(1).single())
        assertEquals(0, QueueDb(app).trafficStats().incomingCalls)
    }

    @Test
    fun deliveredSmsReachTheBrowserJoinedAndFlashOnesMarked() {
        pairAndLink()
        deliver(pdu("+8613800001234", "第一段，", flash = false), pdu("+8613800001234", "第二段", flash = false))
        deliver(pdu("10086", "余额提醒", flash = true))
        waitUntil("both SMS reach the browser") { relay.events().size == 2 }

        val events = relay.events().map { it as Map<*, *> }
        assertEquals(listOf("SMS_RECEIVED", "SMS_FLASH_RECEIVED"), events.map { it["event_type"] })
        assertEquals(listOf("第一段，第二段", "余额提醒"), events.map { it["body"] })
        assertEquals("+8613800001234", events[0]["sender"])
        assertEquals(2, QueueDb(app).trafficStats().receivedSms)
    }

    private fun deliver(vararg pdus: ByteArray) {
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setPackage(app.packageName)
                .putExtra("pdus", arrayOf<Any>(*pdus))
                .putExtra("format", "3gpp"),
        )
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** A GSM SMS-DELIVER PDU in UCS-2, class 0 when flash. */
    private fun pdu(sender: String, text: String, flash: Boolean): ByteArray {
        val digits = sender.removePrefix("+")
        val address = (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val body = text.toByteArray(Charsets.UTF_16BE)
        val header = byteArrayOf(0x00, 0x04, digits.length.toByte(), if (sender.startsWith("+")) 0x91.toByte() else 0x81.toByte())
        val timestamp = byteArrayOf(0x62, 0x21, 0x10, 0x01, 0x00, 0x00, 0x00)
        return header + address + byteArrayOf(0x00, if (flash) 0x18 else 0x08) + timestamp + byteArrayOf(body.size.toByte()) + body
    }
}
