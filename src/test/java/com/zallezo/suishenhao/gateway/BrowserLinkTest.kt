package com.zallezo.suishenhao.gateway

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowserLinkTest : GatewayTestBase() {
    @Test
    fun aBrowserThatLinksAfterEventsWereSentReadsThemDecrypted() {
        relay.confirm(GatewayRepository(app).startPairing())
        runCycle()
        GatewayRepository(app).enqueueIncomingSms("SMS_RECEIVED", "10086", "验证码 123456", "2026-12-01T00:00:00Z", "sms:k1")
        runCycle()
        relay.link()
        assertFalse(relay.isLinked)
        runCycle()
        assertTrue(relay.isLinked)
        assertEquals("验证码 123456", (relay.events().single() as Map<*, *>)["body"])
    }

    @Test
    fun noLinkRequestIsAnsweredBeforeTheSessionIsActive() {
        val repository = GatewayRepository(app)
        relay.confirm(repository.startPairing())
        relay.link()
        repository.processBrowserLinkRequests()
        assertFalse(relay.isLinked)
        repository.refreshPairing()
        repository.processBrowserLinkRequests()
        assertTrue(relay.isLinked)
    }
}
