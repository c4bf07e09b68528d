package com.zallezo.suishenhao.gateway

import org.json.JSONObject

/**
 * One event waiting in QueueDb for the server's ack.
 */
data class QueuedEvent(
    val eventId: String,
    val payload: JSONObject,
)
