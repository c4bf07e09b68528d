package com.zallezo.suishenhao.gateway

import android.Manifest
import android.app.Activity.RESULT_OK
import android.database.sqlite.SQLiteConstraintException
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.SystemClock
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWifiInfo

/** The rules in QueueDb and the diagnostics that the gateway's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = QueueDb(app)

    private fun event(type: String) = JSONObject().put("event_type", type)

    @Test
    fun incomingKeysRefuseASecondCopyAndGoWithAFailedInsert() {
        assertTrue(db.insertIncoming("call:a", "e1", 1, event("CALL_EVENT"), "t"))
        assertFalse(db.insertIncoming("call:a", "e2", 2, event("CALL_EVENT"), "t"))
        assertThrows(SQLiteConstraintException::class.java) { db.insertIncoming("sms:b", "e3", 1, event("SMS_RECEIVED"), "t") }
        assertTrue(db.insertIncoming("sms:b", "e3", 2, event("SMS_RECEIVED"), "t"))
        assertEquals(listOf("e1", "e3"), db.pending().map { it.eventId })

        db.markAcked("e1", "t")
        assertEquals(1, db.pendingCount())
        assertEquals(0, db.removeSyncedEvent("e3"))
        assertEquals(1, db.removeSyncedEvent("e1"))
        assertEquals(GatewayTrafficStats(1, 0, 0), db.trafficStats())
    }

    @Test
    fun outgoingSmsOutcomesWaitForEveryPartAndTheFirstOneStays() {
        assertTrue(db.reserveOutgoing("c1", 3, "1234", "t"))
        assertFalse(db.reserveOutgoing("c1", 3, "1234", "t"))
        assertNull(db.markSentPart("c1", 0, RESULT_OK, "t"))
        assertNull(db.markSentPart("c1", 0, RESULT_OK, "t"))
        assertNull(db.markSentPart("c1", 1, 2, "t"))
        val failed = PendingCommandResult("c1", "FAILED", "系统 SENT 回调失败 2/3 段，结果码 2,4")
        assertEquals(failed, db.markSentPart("c1", 2, 4, "t"))
        db.failOutgoing("c1", "later", "t")
        assertEquals(listOf(failed), db.pendingCommandResults())
        db.markCommandResultPosted("c1")
        assertTrue(db.pendingCommandResults().isEmpty())

        assertEquals(DeliverySummary(false, false, "未知命令"), db.markDeliveredPart("c9", 0, RESULT_OK))
        assertEquals(DeliverySummary(false, false, "已收到 1/3 段投递回执"), db.markDeliveredPart("c1", 0, RESULT_OK))
        db.markDeliveredPart("c1", 1, RESULT_OK)
        assertEquals(DeliverySummary(true, false, "运营商 DELIVERED 回调失败 1/3 段"), db.markDeliveredPart("c1", 2, 5))
    }

    @Test
    fun deletedHistoryStaysDeletedAndAPurgeKeepsCalls() {
        db.insertIncoming("call:a", "e1", 1, event("CALL_EVENT"), "t")
        db.insertIncoming("sms:b", "e2", 2, event("SMS_RECEIVED"), "t")
        db.reserveOutgoing("c1", 1, "1234", "t")
        db.failOutgoing("c1", "no signal", "t")
        assertEquals(HistoryDeleteSummary(1, 1), db.applyHistoryDeletion(setOf("e1", "e9"), setOf("c1"), "t2"))
        assertFalse(db.reserveOutgoing("c1", 1, "1234", "t"))
        assertTrue(db.pendingCommandResults().isEmpty())
        assertFalse(db.insertIncoming("call:a", "e3", 3, event("CALL_EVENT"), "t"))

        db.insertIncoming("call:c", "e4", 4, event("CALL_EVENT"), "t")
        assertEquals(GatewayPurgeSummary(1, 1), db.purgeSmsData())
        assertTrue(db.insertIncoming("sms:b", "e5", 5, event("SMS_RECEIVED"), "t"))
        assertEquals(GatewayTrafficStats(1, 0, 1), db.trafficStats())
    }

    @Test
    fun uptimeCountsWholeSecondsAndAMarkerFromBeforeARebootStartsAgain() {
        GatewayRuntime.markStarted(app)
        ShadowSystemClock.advanceBy(Duration.ofMillis(61_500))
        assertEquals(61, GatewayRuntime.elapsedSeconds(app))
        app.getSharedPreferences("gateway_runtime", 0).edit()
            .putLong("service_started_elapsed", SystemClock.elapsedRealtime() + 10_000).commit()
        assertEquals(0, GatewayRuntime.elapsedSeconds(app))
    }

    @Test
    fun diagnosticsReportTheNetworkItsWifiDetailsAndTheLocationGrant() {
        val update = ClientUpdateSnapshot("UP_TO_DATE", "0.12.1-rc.1-debug", "", null, false)
        val cellular = DeviceDiagnostics(app).collect(3, update, true)
        assertEquals("CELLULAR", cellular.getString("network"))
        assertEquals(3, cellular.getInt("pending_events"))
        assertEquals(JSONObject.NULL, cellular.get("wifi_signal_dbm"))
        assertEquals("PERMISSION_REQUIRED", cellular.getString("location_source"))

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        connectTo(networkId = 3, rssi = -200)
        val onWifi = DeviceDiagnostics(app).collect(0, update, false)
        assertEquals("WIFI", onWifi.getString("network"))
        assertEquals("lab", onWifi.getString("wifi_ssid"))
        assertEquals(-127, onWifi.getInt("wifi_signal_dbm"))
    }

    @Test
    fun theWifiTimerRunsOnOneNetworkAndStartsAgainOnAnother() {
        val diagnostics = NetworkDiagnostics(app)
        connectTo(networkId = 3, rssi = -50)
        diagnostics.collect(true)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        assertEquals(30, diagnostics.collect(true).getLong("wifi_connection_duration_seconds"))
        connectTo(networkId = 4, rssi = -50)
        assertEquals(0, diagnostics.collect(true).getLong("wifi_connection_duration_seconds"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        val down = diagnostics.collect(false)
        assertEquals(JSONObject.NULL, down.get("wifi_connected_since"))
        assertEquals(0, diagnostics.collect(true).getLong("wifi_connection_duration_seconds"))
    }

    private fun connectTo(networkId: Int, rssi: Int) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setNetworkId(networkId)
        shadowOf(info).setRssi(rssi)
        shadowOf(info).setSSID("lab")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }
}
