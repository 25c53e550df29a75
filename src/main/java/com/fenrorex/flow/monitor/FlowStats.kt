/*
 * Process-wide copy of day use, limit and overflow, written by FlowMonitorService.
 */
package com.fenrorex.flow.monitor

object FlowStats {
    var isOverflow: Boolean = false
    var flowUse: Long = -1
    var flowLimit: Long = -1
}
