package com.zallezo.suishenhao.gateway

/**
 * The carrier's delivery reports of one outgoing SMS. delivered is meaningful only once complete.
 */
data class DeliverySummary(
    val complete: Boolean,
    val delivered: Boolean,
    val detail: String,
)
