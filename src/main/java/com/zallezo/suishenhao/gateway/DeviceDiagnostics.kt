/*
 * Builds one flat JSON snapshot of device, network, battery, memory, role, update and app state.
 * collect() reads the system services, maps platform codes to string labels and merges Wi-Fi
 * fields from NetworkDiagnostics. When asked, it then appends location through addLocation.
 * processCpuLoadPercent keeps its previous sample in the "device_diagnostics" preferences, so each
 * call measures CPU use since the previous call; callers share that state across instances and
 * process restarts.
 */
package com.zallezo.suishenhao.gateway

import android.Manifest
import android.app.ActivityManager
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.io.File
import java.time.Instant
import org.json.JSONObject

class DeviceDiagnostics(private val context: Context) {
    /**
     * pendingEvents and the update snapshot are copied into the result as given; includeLocation
     * alone decides whether location fields are added.
     */
    fun collect(pendingEvents: Int, update: ClientUpdateSnapshot, includeLocation: Boolean): JSONObject {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val roleManager = context.getSystemService(RoleManager::class.java)
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A missing active network gives null capabilities, which is reported as OFFLINE.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Wi-Fi is tested before cellular, so a network carrying both transports reports WIFI.
        val network = when {
            capabilities == null -> "OFFLINE"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            else -> "OTHER"
        }
        // Every SIM state not listed here, such as not-ready or permanently disabled, collapses to
        // UNKNOWN.
        val simState = when (telephony.simState) {
            TelephonyManager.SIM_STATE_READY -> "READY"
            TelephonyManager.SIM_STATE_ABSENT -> "ABSENT"
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> "PIN_REQUIRED"
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> "PUK_REQUIRED"
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "NETWORK_LOCKED"
            else -> "UNKNOWN"
        }
        // Missing Wi-Fi keys are dropped from the result: opt() yields null and put() with null
        // removes the key, while optString gives "" and optLong gives 0.
        val wifi = NetworkDiagnostics(context).collect(network == "WIFI")
        val memory = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        // totalPss is in KiB, so div(1024) gives MiB; for example 153600 KiB becomes 150. An
        // exception or an empty result falls back to 0.
        val appMemoryMb = runCatching {
            activityManager.getProcessMemoryInfo(intArrayOf(Process.myPid())).firstOrNull()?.totalPss?.div(1024)
        }.getOrNull() ?: 0
        // A lower importance value means a more important process, so the thresholds are tested
        // from most to least important and the first match wins. If this pid is not in the list,
        // the state is UNKNOWN.
        val processState = activityManager.runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }
            ?.let { process ->
                when {
                    process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "FOREGROUND"
                    process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "VISIBLE"
                    process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "SERVICE"
                    else -> "BACKGROUND"
                }
            } ?: "UNKNOWN"
        // JSONObject.put returns the same object, so every field lands in one map. JSONObject.NULL
        // keeps a key present with a null value instead of dropping it. coerceIn clamps whatever
        // the battery property returns to 0..100.
        return JSONObject()
            .put("observed_at", Instant.now().toString())
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("android_version", Build.VERSION.RELEASE)
            .put("api_level", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("battery_level", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).coerceIn(0, 100))
            .put("charging", batteryManager.isCharging)
            .put("sim_state", simState)
            .put("network", network)
            .put("wss_state", "HTTPS_ACTIVE")
            .put("default_sms", roleManager.isRoleHeld(RoleManager.ROLE_SMS))
            .put("default_home", roleManager.isRoleHeld(RoleManager.ROLE_HOME))
            .put("call_screening", roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING))
            .put("pending_events", pendingEvents)
            .put("simulation_mode", BuildConfig.SIMULATION_MODE)
            .put("real_sms_enabled", BuildConfig.REAL_SMS_ENABLED)
            .put("line_number_mask", BuildConfig.LINE_NUMBER_MASK)
            .put("wifi_ssid", wifi.optString("wifi_ssid"))
            .put("wifi_signal_dbm", wifi.opt("wifi_signal_dbm"))
            .put("wifi_signal_percent", wifi.opt("wifi_signal_percent"))
            .put("wifi_link_speed_mbps", wifi.opt("wifi_link_speed_mbps"))
            .put("wifi_frequency_mhz", wifi.opt("wifi_frequency_mhz"))
            .put("wifi_connected_since", wifi.opt("wifi_connected_since"))
            .put("wifi_connection_duration_seconds", wifi.optLong("wifi_connection_duration_seconds"))
            .put("unlock_password_set", UnlockPasswordStore(context).isConfigured())
            .put("operator_mode", HomeGuardController(context).isOperatorMode)
            .put("update_state", update.state)
            .put("update_available_version", update.availableVersion)
            .put("last_update_check_at", update.lastCheckAt ?: JSONObject.NULL)
            .put("carrier_name", runCatching { telephony.networkOperatorName }.getOrDefault(""))
            .put("network_operator", runCatching { telephony.networkOperator }.getOrDefault(""))
            .put("total_memory_mb", memory.totalMem.bytesToMb())
            .put("available_memory_mb", memory.availMem.bytesToMb())
            .put("app_memory_mb", appMemoryMb.coerceAtLeast(0))
            .put("system_load_1m", loadAverage() ?: JSONObject.NULL)
            .put("app_cpu_load_percent", processCpuLoadPercent())
            .put("device_uptime_seconds", SystemClock.elapsedRealtime() / 1000L)
            .put("app_uptime_seconds", GatewayRuntime.elapsedSeconds(context))
            .put("app_process_state", processState)
            .put("service_state", "RUNNING")
            .put(
                "auto_delete_after_sync",
                context.getSharedPreferences("gateway_state", Context.MODE_PRIVATE).getBoolean("auto_delete_after_sync", false),
            )
            .put("process_id", Process.myPid())
            .also { if (includeLocation) addLocation(it) }
    }

    /**
     * Each call writes location_source: PERMISSION_REQUIRED, UNAVAILABLE or the provider name of
     * the chosen fix.
     */
    private fun addLocation(result: JSONObject) {
        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            result.put("location_source", "PERMISSION_REQUIRED")
            return
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Newest last-known fix across all enabled providers.
        val location = runCatching {
            // Each provider is read separately, so one that throws is skipped rather than aborting
            // the rest. maxByOrNull returns null for an empty list, which leads to UNAVAILABLE.
            locationManager.getProviders(true)
                .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
                .maxByOrNull { it.time }
        }.getOrNull()
        if (location == null) {
            result.put("location_source", "UNAVAILABLE")
            return
        }
        result
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("location_accuracy_m", location.accuracy.toDouble())
            .put("location_observed_at", Instant.ofEpochMilli(location.time).toString())
            .put("location_source", location.provider ?: "UNKNOWN")
    }

    /**
     * The first field of /proc/loadavg is the one-minute average; "0.52 0.41 0.30 ..." gives 0.52.
     * A read or parse failure gives null, emitted as JSON null.
     */
    private fun loadAverage(): Double? = runCatching { File("/proc/loadavg").readText().trim().substringBefore(' ').toDouble() }.getOrNull()

    /**
     * Returns CPU time as a percentage of one core, so a busy multi-core process can exceed 100.
     * The new sample is saved before computing, so the next call measures against this one.
     */
    private fun processCpuLoadPercent(): Double {
        val prefs = context.getSharedPreferences("device_diagnostics", Context.MODE_PRIVATE)
        val now = SystemClock.elapsedRealtime()
        val processCpu = Process.getElapsedCpuTime()
        val lastElapsed = prefs.getLong("cpu_sample_elapsed", 0L)
        val lastCpu = prefs.getLong("cpu_sample_process", 0L)
        prefs.edit().putLong("cpu_sample_elapsed", now).putLong("cpu_sample_process", processCpu).apply()

        val elapsedDelta = now - lastElapsed
        val processDelta = processCpu - lastCpu
        // The first call ever has lastElapsed 0 and takes the fallback. A negative CPU delta does
        // the same. Example: 300 ms of CPU over 1000 ms elapsed gives 30.0.
        val raw = if (lastElapsed > 0L && elapsedDelta > 0L && processDelta >= 0L) {
            processDelta * 100.0 / elapsedDelta
        } else {
            // No usable previous sample: average over the process lifetime.
            val uptime = (now - Process.getStartElapsedRealtime()).coerceAtLeast(1L)
            processCpu * 100.0 / uptime
        }
        // The cap is cores × 100, e.g. 800 for 8 cores. Scaling, truncating and dividing by ten
        // keeps one decimal: 12.345 becomes 123.45, then 123, then 12.3.
        val maximum = Runtime.getRuntime().availableProcessors().coerceAtLeast(1) * 100.0
        return (raw.coerceIn(0.0, maximum) * 10.0).toInt() / 10.0
    }

    /**
     * Integer division by 1_048_576 bytes gives whole MiB; for example 3_221_225_472 bytes becomes
     * 3072. The value is clamped into Int range.
     */
    private fun Long.bytesToMb(): Int = (this / 1_048_576L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
}
