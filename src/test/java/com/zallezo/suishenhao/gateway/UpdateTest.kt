package com.zallezo.suishenhao.gateway

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSigningInfo

/**
 * UpdateManager downloads from https://updates.example as written: the JVM's proxy selector sends
 * that host through a local CONNECT tunnel to the stand-in's TLS port, whose certificate the JVM's
 * trust store names.
 */
class UpdateTest : GatewayTestBase() {
    private val previousProxies = ProxySelector.getDefault()
    private lateinit var tunnel: ServerSocket
    private val signer = Signature("0123456789abcdef")

    @Before
    fun reachUpdatesExample() {
        val password = "changeit".toCharArray()
        System.setProperty("javax.net.ssl.trustStore", keystore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val keys = KeyManagerFactory.getInstance("PKIX", "Conscrypt").apply {
            init(KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }, password)
        }
        val tlsPort = relay.startTls(SSLContext.getInstance("TLS", "Conscrypt").apply { init(keys.keyManagers, null, null) })
        tunnel = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!tunnel.isClosed) {
                val client = runCatching { tunnel.accept() }.getOrNull() ?: break
                val input = client.getInputStream()
                var headers = ""
                while (!headers.endsWith("\r\n\r\n")) headers += input.read().toChar()
                val server = Socket("127.0.0.1", tlsPort)
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                thread(isDaemon = true) { runCatching { input.copyTo(server.getOutputStream()) } }
                thread(isDaemon = true) { runCatching { server.getInputStream().copyTo(client.getOutputStream()) } }
            }
        }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "updates.example") listOf(Proxy(Proxy.Type.HTTP, tunnel.localSocketAddress)) else listOf(Proxy.NO_PROXY)

            override fun connectFailed(uri: URI, address: SocketAddress, error: java.io.IOException) = Unit
        })
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(signer)
    }

    @After
    fun restoreProxies() {
        ProxySelector.setDefault(previousProxies)
        tunnel.close()
    }

    private fun signedBy(signature: Signature) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signature))
    }

    /** Publishes version 16 and tells the host what the package holds, as it would read it. */
    private fun publish(signature: Signature = signer) {
        relay.publishUpdate("the package of 0.13.0".toByteArray(), 16, "0.13.0")
        val info = PackageInfo().apply {
            packageName = app.packageName
            versionName = "0.13.0"
            longVersionCode = 16
            signingInfo = signedBy(signature)
        }
        listOf("gateway-16.apk.part", "gateway-16.apk").forEach {
            shadowOf(app.packageManager).setPackageArchiveInfo(File(app.filesDir, "updates/$it").path, info)
        }
    }

    private fun onWifi() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    private val state get() = UpdateManager(app).snapshot().state

    @Test
    fun anUpdateSeenOffWifiWaitsWithoutDownloading() {
        publish()
        runCycle()
        assertEquals("WAITING_FOR_WIFI", state)
        assertTrue(File(app.filesDir, "updates").list().isNullOrEmpty())
    }

    @Test
    fun onWifiTheUpdateIsVerifiedStagedAndInstalled() {
        publish()
        onWifi()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        runCycle()
        assertEquals("INSTALLING", state)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        val callback = PendingIntent.getBroadcast(
            app,
            16,
            Intent(app, UpdateInstallReceiver::class.java).setAction(UpdateManager.ACTION_INSTALL_RESULT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        // An activity start from the background may be dropped without an error: the notification still asks.
        callback.send(
            app,
            0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")),
        )
        waitUntil("the confirmation is asked for") { state == "WAITING_FOR_CONFIRMATION" }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("确认随身号更新", notification.extras.getString("android.title"))
        assertEquals(
            "android.content.pm.action.CONFIRM_INSTALL",
            shadowOf(notification.contentIntent).savedIntent.action,
        )

        callback.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitUntil("the installer's answer is handled") { state == "INSTALLED" }
        assertFalse(UpdateManager(app).snapshot().hasStagedUpdate)
    }

    @Test
    fun aPackageThatFailsItsChecksIsNotKept() {
        publish(signature = Signature("fedcba9876543210"))
        onWifi()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.check_update_button).performClick()
        val screen = activity.findViewById<TextView>(R.id.update_text)
        waitUntil("the check fails") { screen.text.startsWith("系统更新：FAILED") }
        assertTrue(screen.text.endsWith("更新失败：更新包安装签名不匹配"))
        assertFalse(File(app.filesDir, "updates/gateway-16.apk").exists())

        relay.server.createContext("/api/v1/client-updates/latest") { exchange ->
            val manifest = JSONObject(relay.publishUpdate(ByteArray(21), 16, "0.13.0")).put("sha256", "0".repeat(64))
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(manifest.toString().toByteArray()) }
        }
        activity.findViewById<Button>(R.id.check_update_button).performClick()
        waitUntil("the check fails again") { screen.text.endsWith("更新失败：更新包 SHA-256 不匹配") }
        assertFalse(UpdateManager(app).snapshot().hasStagedUpdate)
    }

    @Test
    fun withoutTheInstallGrantTheUserIsAskedAndTheNextResumeInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        publish()
        onWifi()
        runCycle()
        assertEquals("INSTALL_PERMISSION_REQUIRED", state)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("随身号更新已准备好", notification.extras.getString("android.title"))

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(controller.get()).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        waitUntil("the staged update is committed") { app.packageManager.packageInstaller.allSessions.size == 1 }
    }

    private companion object {
        /** One key for updates.example, made with the JDK's keytool: the server's key and the client's trust. */
        val keystore: File by lazy {
            val file = File.createTempFile("updates-example", ".p12").apply { delete() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
            ).inheritIO().start()
            check(process.waitFor() == 0) { "keytool failed" }
            file
        }
    }
}
