package com.fenrorex.flow.monitor.entity

import java.io.Serializable

/**
 * The data plan as the monitor receives it, in the "FlowComboInfo" Intent extra. Limits are in bytes.
 */
class ComboInfo : Serializable {
    var startTime: Long = 0
    var endTime: Long = 0
    /**
     * Defaults to -1 when the plan sets no limit, as dayLimit does in FlowComboParam.
     */
    var dayFlowLimit: Long = -1
    var orderId: String? = null
    var timeZone: String? = null
    var userId: String? = null
    var quantity: Int = 0
    var planId: String? = null
}
