/*
 * Builds a JSON snapshot of the current Wi-Fi link: name, signal strength, link speed, frequency,
 * and when and how long ago this connection began. The start of a connection is tracked in private
 * preferences under a key made from the SSID and network id. It is reset when that key changes,
 * when the stored times are missing, or after a reboot. When Wi-Fi is off or any step throws, the
 * result has the same keys with null values, an empty SSID and a duration of 0.
 */
package com.zallezo.suishenhao.gateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.time.Instant

import org.json.JSONObject

class NetworkDiagnostics(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun collect(wifiConnected: Boolean): JSONObject {
        if (!wifiConnected) {
            // Clearing the stored connection means the next Wi-Fi link always starts a fresh
            // timer.
            prefs.edit().clear().apply()
            return emptyResult()
        }
        return runCatching {
            val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = manager.connectionInfo
            val canReadSsid = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // Without fine-location permission the SSID is left empty instead of being read.
            val ssid = if (canReadSsid) cleanSsid(info.ssid) else ""
            // For example, SSID Office and network id 3 give "Office|3". Without permission it is
            // "|3", so only a change of network id restarts the timer.
            val connectionKey = "${ssid}|${info.networkId}"
            val now = System.currentTimeMillis()
            val nowElapsed = SystemClock.elapsedRealtime()
            var startedWall = prefs.getLong(KEY_STARTED_WALL, 0L)
            var startedElapsed = prefs.getLong(KEY_STARTED_ELAPSED, 0L)
            val storedKey = prefs.getString(KEY_CONNECTION, null)
            // Restart the connection timer on a new network, missing data or after a reboot.
            if (storedKey != connectionKey || startedWall <= 0L || startedElapsed <= 0L || nowElapsed < startedElapsed) {
                startedWall = now
                startedElapsed = nowElapsed
                prefs.edit()
                    .putString(KEY_CONNECTION, connectionKey)
                    .putLong(KEY_STARTED_WALL, startedWall)
                    .putLong(KEY_STARTED_ELAPSED, startedElapsed)
                    .apply()
            }
            // Clamping keeps the value within -127..0 dBm. Asking for 101 levels maps it onto
            // 0..100, which is then clamped again.
            val rssi = info.rssi.coerceIn(-127, 0)
            JSONObject()
                .put("wifi_ssid", ssid)
                .put("wifi_signal_dbm", rssi)
                .put("wifi_signal_percent", WifiManager.calculateSignalLevel(rssi, 101).coerceIn(0, 100))
                .put("wifi_link_speed_mbps", info.linkSpeed.coerceAtLeast(0))
                .put("wifi_frequency_mhz", info.frequency.coerceAtLeast(0))
                .put("wifi_connected_since", Instant.ofEpochMilli(startedWall).toString())
                .put("wifi_connection_duration_seconds", ((nowElapsed - startedElapsed) / 1000L).coerceAtLeast(0L))
        }.getOrElse { emptyResult() }
    }

    /**
     * These are the same keys as a live result, so consumers always see one shape.
     */
    private fun emptyResult(): JSONObject = JSONObject()
        .put("wifi_ssid", "")
        .put("wifi_signal_dbm", JSONObject.NULL)
        .put("wifi_signal_percent", JSONObject.NULL)
        .put("wifi_link_speed_mbps", JSONObject.NULL)
        .put("wifi_frequency_mhz", JSONObject.NULL)
        .put("wifi_connected_since", JSONObject.NULL)
        .put("wifi_connection_duration_seconds", 0)

    /**
     * Removes the surrounding quotes the platform adds, so "\"Office\"" becomes Office. The
     * placeholder <unknown ssid> becomes empty.
     */
    private fun cleanSsid(raw: String?): String =
        raw.orEmpty().removePrefix("\"").removeSuffix("\"")
            .takeIf { !it.equals("<unknown ssid>", ignoreCase = true) }.orEmpty()

    private companion object {
        const val PREFS_NAME = "gateway_wifi_diagnostics"
        const val KEY_CONNECTION = "connection_key"
        const val KEY_STARTED_WALL = "started_wall"
        const val KEY_STARTED_ELAPSED = "started_elapsed"
    }
}
