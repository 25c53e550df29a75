package com.fenrorex.bridge.entity

/**
 * The data plan the app hands to the flow monitor. Limits are in bytes.
 */
data class FlowComboParam(
    var startTime: Long = 0,
    var endTime: Long = 0,
    var dayLimit: Long = -1,
    var orderId: String? = null,
    var timeZone: String? = null,
    var userId: String? = null,
    var quantity: Int = 0,
    var planId: String? = null
)
