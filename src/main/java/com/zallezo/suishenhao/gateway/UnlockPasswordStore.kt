package com.zallezo.suishenhao.gateway

import android.content.Context

/**
 * Where the owner's unlock password is kept, as a hash.
 */
class UnlockPasswordStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isConfigured(): Boolean = !prefs.getString(KEY_PASSWORD_HASH, null).isNullOrEmpty()

    private companion object {
        const val PREFS_NAME = "gateway_unlock"
        const val KEY_PASSWORD_HASH = "password_hash"
    }
}
