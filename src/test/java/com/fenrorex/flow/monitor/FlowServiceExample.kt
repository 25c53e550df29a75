package com.fenrorex.flow.monitor

import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import com.fenrorex.bridge.entity.FlowComboParam
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.NetStatsStub

/**
 * Runs the module as the app and Android do, and prints what the app sees. Asserts nothing.
 * Started with: mvn -B test -Dtest=FlowServiceExample
 */
@RunWith(RobolectricTestRunner::class)
class FlowServiceExample {
    @Test
    fun run() {
        // Log lines such as "disable ap" then print with the rest.
        ShadowLog.stream = System.out
        NetStatsStub.install()
        val app = RuntimeEnvironment.getApplication()
        val mib = 1024L * 1024

        // Android's part: the service that a bind reaches, and a phone with a hotspot
        val service = Robolectric.buildService(FlowMonitorService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(null, service.get().onBind(null))
        app.getSystemService(WifiManager::class.java)!!.setWifiApConfiguration(WifiConfiguration())

        // the app's part: a plan of 50 MiB a day
        val flow = FlowService()
        flow.init(app)
        flow.startService(app, FlowComboParam(dayLimit = 50 * mib))
        // The start that startService recorded is delivered here as the real one.
        service.withIntent(shadowOf(app).nextStartedService).create().startCommand(0, 0)
        // Running the main looper lets the bind connect before any reading.
        shadowOf(Looper.getMainLooper()).idle()

        // 60 MiB of mobile data used a second ago; the service's next check comes within 30 s
        NetStatsStub.record(System.currentTimeMillis() - 1000, 40 * mib, 20 * mib)
        // Waits just past the 30 s check interval.
        Thread.sleep(31_000)
        println("getDayFlowLimit()=${flow.getDayFlowLimit()} getDayResidueFlow()=${flow.getDayResidueFlow()} " +
                "isAllowHotspot()=${flow.isAllowHotspot()}")
        println("FlowStats: flowUse=${FlowStats.flowUse} flowLimit=${FlowStats.flowLimit} isOverflow=${FlowStats.isOverflow}")
        val warnings = shadowOf(app).broadcastIntents.filter { it.action == "com.fenrorex.flow.montor.FlowWarning" }
        println("FlowWarning broadcasts: ${warnings.size}")
        warnings.forEach { println("  ${it.extras}") }

        // The provider unbinds while the service still exists.
        flow.destroy()
        service.destroy()
    }
}
