/*
 * Switches between two modes by enabling or disabling the app's GatewayHomeAlias component and
 * storing a matching flag in private preferences. Operator mode disables the alias, and guard mode
 * enables it. isOperatorMode reads only the stored flag, so it reflects the last successful call,
 * not the live component state.
 */
package com.zallezo.suishenhao.gateway

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

class HomeGuardController(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )
    private val homeAlias = ComponentName(
        context.packageName,
        "${context.packageName}.GatewayHomeAlias"
    )

    val isOperatorMode: Boolean
        get() = prefs.getBoolean(KEY_OPERATOR_MODE, false)

    fun enterOperatorMode() {
        // DONT_KILL_APP keeps the process alive when the state changes. The flag is written after
        // this call, so if it throws, the stored mode stays as before.
        setHomeAlias(PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
        // commit writes synchronously, so isOperatorMode sees the new value as soon as this
        // returns.
        prefs.edit().putBoolean(KEY_OPERATOR_MODE, true).commit()
    }

    fun restoreGuardMode() {
        setHomeAlias(PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        prefs.edit().putBoolean(KEY_OPERATOR_MODE, false).commit()
    }

    private fun setHomeAlias(state: Int) {
        context.packageManager.setComponentEnabledSetting(
            homeAlias,
            state,
            PackageManager.DONT_KILL_APP
        )
    }

    companion object {
        private const val PREFS_NAME = "gateway_home_guard"
        private const val KEY_OPERATOR_MODE = "operator_mode"
    }
}
