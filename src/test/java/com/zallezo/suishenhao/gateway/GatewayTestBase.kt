package com.zallezo.suishenhao.gateway

import android.app.Application
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.RelayStandIn

/**
 * Each test gets its own relay stand-in on a free port, which the app reaches through
 * gateway.api_base_url, as the launch does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GatewayTestBase {
    protected lateinit var relay: RelayStandIn
    protected val app: Application
        get() = RuntimeEnvironment.getApplication()

    @Before
    fun startRelay() {
        relay = RelayStandIn(0)
        System.setProperty("gateway.api_base_url", "http://127.0.0.1:${relay.port()}/api")
    }

    @After
    fun stopRelay() = relay.stop()

    /**
     * Creates GatewayService, waits for the cycle that its creation schedules, then stops it. The
     * main looper is left as it is, so what the cycle posted to it is still to be delivered.
     */
    protected fun runCycle() {
        val controller = Robolectric.buildService(GatewayService::class.java).create()
        val executor = GatewayService::class.java.getDeclaredField("executor")
            .apply { isAccessible = true }
            .get(controller.get()) as ExecutorService
        executor.submit {}.get(60, TimeUnit.SECONDS)
        controller.get().onDestroy()
    }

    /** A pairing confirmed and a browser linked, as the owner does it, then one cycle. */
    protected fun pairAndLink() {
        relay.confirm(GatewayRepository(app).startPairing())
        relay.link()
        runCycle()
    }

    protected fun waitUntil(what: String, check: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
        fail("timed out waiting until $what")
    }
}
