/*
 * Exposes a flow-monitoring service through an ARouter route. startService packs the optional
 * combo parameters into an intent, then starts and binds FlowMonitorService, and the binding
 * callback stores the service that the getters read. Until the binding connects, or after it
 * drops, the getters return -1 for both limits and true for hotspot permission. destroy unbinds
 * through the context saved by startService, so it does nothing unless startService ran first.
 */
package com.fenrorex.flow.monitor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.util.Log
import com.alibaba.android.arouter.facade.annotation.Route
import com.fenrorex.bridge.entity.FlowComboParam
import com.fenrorex.bridge.flow.IFlowService
import com.fenrorex.flow.monitor.entity.ComboInfo
import com.fenrorex.logger.Logger

@RequiresApi(Build.VERSION_CODES.M)
@Route(path = "/flow/fenrorex/monitor")
class FlowService : IFlowService {


    /**
     * Non-null only while bound; all three getters read it.
     */
    private var mService: FlowMonitorService? = null

    override fun getDayFlowLimit(): Long {
        return mService?.dayFlowLimit ?: -1
    }

    override fun getDayResidueFlow(): Long {
        return mService?.dayResidueFlow ?: -1
    }

    override fun isAllowHotspot(): Boolean {
        // Hotspot use defaults to allowed when no service is bound.
        val result = mService?.isAllowHotspot ?: true
        Logger.i("isAllowHotspot : $result")
        return result
    }


    private val mConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Any binder other than FMBinder leaves the reference unchanged.
            if (service is FlowMonitorService.FMBinder)
                mService = service.getService()
        }

    }

    private var mContext: Context? = null

    override fun startService(context: Context, params: FlowComboParam?) {
        mContext = context
        context.run {
            val intent = Intent(context, FlowMonitorService::class.java)
            params?.let {
                // If copying fails, the stack trace is printed and the service still starts
                // without the extra.
                try {
                    val combo = ComboInfo()
                    combo.startTime = it.startTime
                    combo.endTime = it.endTime
                    combo.dayFlowLimit = it.dayLimit
                    combo.orderId = it.orderId
                    combo.timeZone = it.timeZone
                    combo.userId = it.userId
                    combo.quantity = it.quantity
                    combo.planId = it.planId
                    intent.putExtra("FlowComboInfo", combo)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            startService(intent)
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
            Log.d("fenrorex", "start flow moniter service")
        }
    }

    override fun init(context: Context?) {
        Log.d("fenrorex", "init flow service")
    }

    override fun destroy() {
        // Exceptions from unbinding, such as when no binding is registered, are caught and
        // printed.
        try {
            mContext?.run {
                unbindService(mConnection)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
