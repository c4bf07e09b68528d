/*
 * Immutable pair of counts: event records and sent records, compared by value.
 */
package com.zallezo.suishenhao.gateway

data class GatewayPurgeSummary(
    val eventRecords: Int,
    val sentRecords: Int
)
