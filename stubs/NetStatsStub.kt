// Stand-in for the device's usage record: the system's "netstats" service, which Robolectric
// does not publish. It keeps the mobile traffic that a test records and answers a device summary
// for a mobile template with the bytes recorded in the asked period, so that the real
// NetworkStatsManager.querySummaryForDevice runs over it. Test code only.
package stubs

import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkTemplate
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

object NetStatsStub {
    private class Traffic(val time: Long, val rxBytes: Long, val txBytes: Long)

    private val traffic = CopyOnWriteArrayList<Traffic>()

    fun record(time: Long, rxBytes: Long, txBytes: Long) {
        traffic.add(Traffic(time, rxBytes, txBytes))
    }

    /** Publishes the service with nothing recorded; Robolectric drops it after each test. */
    fun install() {
        traffic.clear()
        val session = proxy(INetworkStatsSession::class.java) { name, args ->
            if (name != "getDeviceSummaryForNetwork") return@proxy null
            val start = args[1] as Long
            val end = args[2] as Long
            val mobile = (args[0] as NetworkTemplate).matchRule == NetworkTemplate.MATCH_MOBILE
            val period = traffic.filter { mobile && it.time >= start && it.time < end }
            NetworkStats(0, 1).insertEntry("rmnet0", period.sumOf { it.rxBytes }, 0, period.sumOf { it.txBytes }, 0)
        }
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService::class.java,
                proxy(INetworkStatsService::class.java) { name, _ -> if (name == "openSessionForUsageStats") session else null })
    }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                answer(method.name, args ?: emptyArray())
            })
}
