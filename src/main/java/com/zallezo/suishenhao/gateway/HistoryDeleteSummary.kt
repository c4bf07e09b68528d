/*
 * Immutable pair of counts: event records and sent records, compared by value.
 */
package com.zallezo.suishenhao.gateway

data class HistoryDeleteSummary(
    val eventRecords: Int,
    val sentRecords: Int
)
