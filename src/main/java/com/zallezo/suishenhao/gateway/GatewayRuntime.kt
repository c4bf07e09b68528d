/*
 * Records when the gateway service started and reports how long ago that was, in whole seconds.
 * The start time is kept in private preferences on the elapsed-since-boot clock.
 * GatewayService.onCreate writes it with markStarted, and elapsedSeconds reads it, repairing it
 * first if needed.
 */
package com.zallezo.suishenhao.gateway

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

object GatewayRuntime {
    private const val PREFS_NAME = "gateway_runtime"
    private const val KEY_STARTED_ELAPSED = "service_started_elapsed"

    fun markStarted(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_STARTED_ELAPSED, SystemClock.elapsedRealtime())
            .apply()
    }

    fun elapsedSeconds(context: Context): Long {
        val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = SystemClock.elapsedRealtime()
        var startedAt = preferences.getLong(KEY_STARTED_ELAPSED, 0L)
        // A missing marker or one from before a reboot is reset to now.
        if (startedAt <= 0L || startedAt > now) {
            startedAt = now
            preferences.edit().putLong(KEY_STARTED_ELAPSED, startedAt).apply()
        }
        // Integer division drops partial seconds, so a gap of 125400 ms gives 125.
        return ((now - startedAt) / 1000L).coerceAtLeast(0L)
    }
}
