package com.zallezo.suishenhao.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the package installer's answer to a committed update.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == UpdateManager.ACTION_INSTALL_RESULT) {
            UpdateManager(context).handleInstallerResult(intent)
        }
    }
}
