package com.zallezo.suishenhao.gateway

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppStartTest : GatewayTestBase() {
    @Test
    fun launchingMainActivityStartsTheGatewayServiceInTheForeground() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val started = shadowOf(app).nextStartedService
        assertEquals(GatewayService::class.java.name, started.component?.className)

        val controller = Robolectric.buildService(GatewayService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(GatewayService.CHANNEL_ID, notification.channelId)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(GatewayService.CHANNEL_ID)
        assertEquals(app.getString(R.string.channel_gateway), channel.name)
        assertEquals("随身号网关服务", channel.name)
        assertEquals(app.getString(R.string.channel_gateway_desc), channel.description)
        controller.destroy()
    }

    @Test
    fun headlessSmsSendServiceStopsItselfAtOnce() {
        val controller = Robolectric.buildService(HeadlessSmsSendService::class.java).create().startCommand(0, 7)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
