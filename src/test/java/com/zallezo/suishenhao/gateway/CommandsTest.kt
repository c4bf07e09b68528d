package com.zallezo.suishenhao.gateway

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CommandsTest : GatewayTestBase() {
    @Suppress("DEPRECATION")
    private val sms get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId()))

    private fun result(commandId: String) = relay.commandResults()[commandId] as Map<*, *>

    private fun sendSms(commandId: String, sentCodes: List<Int>) {
        relay.queueCommand(mapOf("command_id" to commandId, "type" to "SEND_SMS", "to" to "+8613800001234", "body" to "长短信".repeat(60)))
        runCycle()
        val sent = sms.lastSentMultipartTextMessageParams
        assertEquals("+8613800001234", sent.destinationAddress)
        assertEquals(sent.parts.size, sentCodes.size)
        sent.sentIntents.zip(sentCodes).forEach { (intent, code) -> intent.send(app, code, null) }
        shadowOf(Looper.getMainLooper()).idle()
        runCycle()
    }

    @Test
    fun longSmsGoesOutInPartsAndItsReportsReachTheOwner() {
        pairAndLink()
        sendSms("sms-1", listOf(Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK))
        assertEquals("APPLIED", result("sms-1")["status"])

        sms.lastSentMultipartTextMessageParams.deliveryIntents.forEach { it.send(app, Activity.RESULT_OK, null) }
        shadowOf(Looper.getMainLooper()).idle()
        runCycle()
        val status = relay.events().map { it as Map<*, *> }.single { it["event_type"] == "SMS_OUTBOUND_STATUS" }
        assertEquals("sms-1", status["command_id"])
        assertEquals(true, status["delivered"])

        sms.clearLastSentMultipartTextMessageParams()
        relay.queueCommand(mapOf("command_id" to "sms-1", "type" to "SEND_SMS", "to" to "+8613800001234", "body" to "again"))
        runCycle()
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test
    fun oneFailedPartFailsTheSmsWithItsCode() {
        pairAndLink()
        sendSms("sms-2", listOf(Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE, Activity.RESULT_OK))
        assertEquals("FAILED", result("sms-2")["status"])
        assertEquals("系统 SENT 回调失败 1/3 段，结果码 1", result("sms-2")["detail"])
    }

    @Test
    fun historyPurgeAndClearCommandsReportTheirCounts() {
        pairAndLink()
        val repository = GatewayRepository(app)
        repository.enqueueIncomingCall("relay-1", "13800001234", "ALLOWED", "INCOMING", "RINGING", 1, "2026-12-01T00:00:00Z", "call:k1")
        repository.enqueueIncomingSms("SMS_RECEIVED", "10086", "一", "2026-12-01T00:00:01Z", "sms:k2")
        repository.enqueueIncomingSms("SMS_RECEIVED", "10086", "二", "2026-12-01T00:00:02Z", "sms:k3")
        QueueDb(app).reserveOutgoing("sms-old", 1, "1234", "2026-12-01T00:00:00Z")
        runCycle()
        val callId = relay.events().map { it as Map<*, *> }.single { it["event_type"] == "CALL_EVENT" }["event_id"]

        val delete = relay.queueCommand(mapOf("type" to "DELETE_HISTORY", "event_ids" to listOf(callId), "sent_command_ids" to listOf("sms-old")))
        runCycle()
        assertEquals("已删除 1 条事件记录、1 条发送记录", result(delete)["detail"])
        assertEquals(GatewayTrafficStats(2, 1, 0), QueueDb(app).trafficStats())
        QueueDb(app).readableDatabase.rawQuery("SELECT target_tail FROM outgoing_commands", null).use {
            it.moveToFirst()
            assertEquals("****", it.getString(0))
        }

        val purge = relay.queueCommand(mapOf("type" to "PURGE_SMS"))
        runCycle()
        assertEquals("已删除 2 条事件记录、1 条发送记录", result(purge)["detail"])
        repository.enqueueIncomingCall("relay-2", "13800005678", "ALLOWED", "INCOMING", "RINGING", 1, "2026-12-01T00:00:03Z", "call:k4")
        val clear = relay.queueCommand(mapOf("type" to "CLEAR_COMMUNICATION_DATA"))
        runCycle()
        assertEquals("APPLIED", result(clear)["status"])
        assertEquals("已删除 1 条事件记录、0 条发送记录", result(clear)["detail"])
    }

    @Test
    fun modeCommandsSwitchTheHomeAliasAndTheSettingsAndUnknownOnesFail() {
        pairAndLink()
        val alias = ComponentName(app.packageName, "${app.packageName}.GatewayHomeAlias")
        relay.queueCommand(mapOf("type" to "ENTER_OPERATOR_MODE"))
        relay.queueCommand(mapOf("type" to "SET_AUTO_DELETE_AFTER_SYNC", "enabled" to true))
        val unknown = relay.queueCommand(mapOf("type" to "REBOOT"))
        runCycle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertEquals("FAILED", result(unknown)["status"])
        runCycle()
        assertEquals(true, relay.lastStatus()["operator_mode"])
        assertEquals(true, relay.lastStatus()["auto_delete_after_sync"])

        relay.queueCommand(mapOf("type" to "RESTORE_GUARD_MODE"))
        runCycle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        runCycle()
        assertEquals(false, relay.lastStatus()["operator_mode"])
    }
}
