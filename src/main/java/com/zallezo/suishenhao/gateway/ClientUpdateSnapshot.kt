package com.zallezo.suishenhao.gateway

/**
 * The update state that UpdateManager keeps, as the status and the app's screen show it.
 */
data class ClientUpdateSnapshot(
    val state: String,
    val availableVersion: String,
    val detail: String,
    val lastCheckAt: String?,
    val hasStagedUpdate: Boolean,
)
