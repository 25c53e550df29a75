package com.fenrorex.bridge.flow

import android.content.Context
import com.fenrorex.bridge.entity.FlowComboParam

/**
 * The app's bridge to the flow monitor, looked up by the route "/flow/fenrorex/monitor".
 */
interface IFlowService {
    fun init(context: Context?)

    fun getDayFlowLimit(): Long

    fun getDayResidueFlow(): Long

    fun isAllowHotspot(): Boolean

    /**
     * In FlowService a null plan still starts the monitor, with no plan extra in the Intent.
     */
    fun startService(context: Context, params: FlowComboParam?)

    fun destroy()
}
