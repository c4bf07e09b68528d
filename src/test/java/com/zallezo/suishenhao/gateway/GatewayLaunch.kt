package com.zallezo.suishenhao.gateway

import android.app.Activity
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.RelayStandIn

/**
 * The start, not a test (surefire's default names leave it out): plays the host for
 * launch.seconds, with the relay stand-in on launch.port, and prints what MainActivity shows.
 * Run: mvn -q test -Dtest=GatewayLaunch [-Dlaunch.seconds=300] [-Dlaunch.port=8080]
 */
@RunWith(RobolectricTestRunner::class)
class GatewayLaunch {
    @Test
    fun run() {
        val relay = RelayStandIn(Integer.getInteger("launch.port", 8080))
        System.setProperty("gateway.api_base_url", "http://127.0.0.1:${relay.port()}/api")
        println("relay stand-in on port ${relay.port()}: the gateway side under /api, the browser side under /browser")
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(GatewayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The owner at the phone asks for a pairing; the code is confirmed on the browser side.
        activity.findViewById<Button>(R.id.pair_button).performClick()
        val views = listOf(R.id.pairing_text, R.id.traffic_text, R.id.update_text).map { activity.findViewById<TextView>(it) }
        @Suppress("DEPRECATION")
        val radio = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId()))
        var shown = ""
        for (second in 0 until Integer.getInteger("launch.seconds", 120)) {
            Thread.sleep(1000)
            // The radio's part: every SMS sent is reported sent and delivered.
            radio.lastSentMultipartTextMessageParams?.let { sent ->
                radio.clearLastSentMultipartTextMessageParams()
                (sent.sentIntents + sent.deliveryIntents).forEach { it.send(app, Activity.RESULT_OK, null) }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val screen = views.joinToString("\n") { it.text }
            if (screen != shown || second % 15 == 0) println("[${second}s] MainActivity:\n$screen\n")
            shown = screen
        }
        relay.stop()
    }
}
