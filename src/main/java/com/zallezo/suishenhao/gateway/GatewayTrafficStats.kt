/*
 * Immutable value holding three counts: received SMS, sent SMS and incoming calls.
 */
package com.zallezo.suishenhao.gateway

data class GatewayTrafficStats(
    val receivedSms: Int,
    val sentSms: Int,
    val incomingCalls: Int
)
