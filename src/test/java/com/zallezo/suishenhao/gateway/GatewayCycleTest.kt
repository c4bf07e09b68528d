package com.zallezo.suishenhao.gateway

import android.widget.Button
import android.widget.TextView
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GatewayCycleTest : GatewayTestBase() {
    @Test
    fun pairingButtonShowsTheCodeAndTheNextCycleActivatesTheConfirmedSession() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pairing = activity.findViewById<TextView>(R.id.pairing_text)
        activity.findViewById<Button>(R.id.pair_button).performClick()
        waitUntil("the code shows") { pairing.text.startsWith("配对码") }
        val repository = GatewayRepository(app)
        assertTrue(pairing.text.contains(repository.pairingCode!!))

        runCycle()
        assertFalse(repository.isActive)
        relay.confirm(repository.pairingCode)
        runCycle()
        assertTrue(repository.isActive)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("已配对，网关正在转发", pairing.text.toString())
    }

    @Test
    fun queuedEventReachesTheBrowserDecryptedAndIsAckedThenAutoDeleted() {
        pairAndLink()
        app.getSharedPreferences("gateway_state", 0).edit().putBoolean("auto_delete_after_sync", true).commit()
        val repository = GatewayRepository(app)
        repository.enqueueIncomingCall("relay-1", "13800001234", "ALLOWED", "INCOMING", "RINGING", 1, "2026-12-01T00:00:00Z", "call:k1")
        assertEquals(1, QueueDb(app).trafficStats().incomingCalls)
        runCycle()

        val event = relay.events().single() as Map<*, *>
        assertEquals("CALL_EVENT", event["event_type"])
        assertEquals("13800001234", event["caller_number"])
        assertEquals(0, repository.pendingCount())
        assertEquals(0, QueueDb(app).trafficStats().incomingCalls)
    }

    @Test
    fun statusArrivesWithTheDiagnosticsFields() {
        pairAndLink()
        HomeGuardController(app).enterOperatorMode()
        runCycle()
        val status = relay.lastStatus()
        assertEquals(0L, status["pending_events"])
        assertEquals(true, status["operator_mode"])
        assertEquals("UP_TO_DATE", status["update_state"])
    }

    @Test
    fun unauthorizedAnswerMakesTheSessionInactiveUntilRefreshFindsItActive() {
        pairAndLink()
        val repository = GatewayRepository(app)
        relay.server.createContext("/api/v1/gateway/status") { it.sendResponseHeaders(401, -1); it.close() }
        runCycle()
        assertFalse(repository.isActive)
        relay.server.removeContext("/api/v1/gateway/status")
        runCycle()
        assertTrue(repository.isActive)
    }
}
