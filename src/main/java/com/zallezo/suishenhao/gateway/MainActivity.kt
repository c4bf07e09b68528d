package com.zallezo.suishenhao.gateway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * The gateway's own screen: the pairing, the traffic counts and the update state, with a button to
 * pair and one to check for an update. Opening it starts the gateway service.
 */
class MainActivity : Activity() {
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, REFRESH_MILLIS)
        }
    }
    private lateinit var repository: GatewayRepository
    private lateinit var queue: QueueDb
    private lateinit var updateManager: UpdateManager
    private lateinit var pairingText: TextView
    private lateinit var trafficText: TextView
    private lateinit var updateText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pairingText = findViewById(R.id.pairing_text)
        trafficText = findViewById(R.id.traffic_text)
        updateText = findViewById(R.id.update_text)
        repository = GatewayRepository(this)
        queue = QueueDb(this)
        updateManager = UpdateManager(this)
        GatewayService.start(this)
        findViewById<Button>(R.id.pair_button).setOnClickListener {
            worker.execute {
                val failure = runCatching { repository.startPairing() }.exceptionOrNull()
                runOnUiThread {
                    render()
                    if (failure != null) pairingText.text = "配对失败：${failure.message ?: failure.javaClass.simpleName}"
                }
            }
        }
        findViewById<Button>(R.id.check_update_button).setOnClickListener {
            worker.execute {
                updateManager.checkAndPrepare(allowDownload = true, autoInstall = true) { snapshot ->
                    runOnUiThread { showUpdate(snapshot) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        handler.post(refresh)
        val update = updateManager.snapshot()
        if (update.hasStagedUpdate && update.state in RESUMABLE_INSTALL_STATES) {
            if (packageManager.canRequestPackageInstalls()) {
                worker.execute { updateManager.installStaged { snapshot -> runOnUiThread { showUpdate(snapshot) } } }
            } else {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            }
        }
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun render() {
        pairingText.text = when {
            repository.isActive -> "已配对，网关正在转发"
            repository.sessionId != null -> "配对码 ${repository.pairingCode}：请在海外端确认"
            else -> "尚未配对"
        }
        val stats = queue.trafficStats()
        trafficText.text = "收到短信 ${stats.receivedSms} · 发送短信 ${stats.sentSms} · 来电 ${stats.incomingCalls} · 待上传 ${repository.pendingCount()}"
        showUpdate(updateManager.snapshot())
    }

    private fun showUpdate(snapshot: ClientUpdateSnapshot) {
        updateText.text = "系统更新：${snapshot.state} ${snapshot.availableVersion}\n${snapshot.detail}"
    }

    private companion object {
        const val REFRESH_MILLIS = 5_000L
        // A staged update waits here for the user's grant; once committed, the installer has it.
        val RESUMABLE_INSTALL_STATES = setOf("READY_TO_INSTALL", "INSTALL_PERMISSION_REQUIRED")
    }
}
