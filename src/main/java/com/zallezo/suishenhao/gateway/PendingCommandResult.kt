/*
 * Immutable record of a command id with its status and detail text.
 */
package com.zallezo.suishenhao.gateway

data class PendingCommandResult(
    val commandId: String,
    val status: String,
    val detail: String
)
