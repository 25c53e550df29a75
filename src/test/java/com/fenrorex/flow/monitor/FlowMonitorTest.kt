/*
 * Drives the flow monitor service under Robolectric against traffic recorded in NetStatsStub, then
 * reads its use figures, FlowWarning broadcasts, FlowStats and log. Each test records bytes,
 * builds the service with limit extras, and either waits for the service thread's periodic check
 * or runs one check at once through the private onMonitor. The provider tests route binds to the
 * service's binder and start it from the intent FlowService recorded, so FlowService answers from
 * the running monitor.
 */
package com.fenrorex.flow.monitor

import android.content.Intent
import android.os.Looper
import com.fenrorex.bridge.entity.FlowComboParam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import stubs.NetStatsStub
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FlowMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mib = 1024L * 1024
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        // Clears recorded traffic so no test sees another's bytes.
        NetStatsStub.install()
    }

    /**
     * Midnight in the default zone as epoch millis, the same instant the Calendar-based period
     * starts use.
     */
    private fun startOf(day: LocalDate) = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Bytes stamped at midnight fall inside the day, week and month periods alike.
     */
    private fun useToday(bytes: Long) = NetStatsStub.record(startOf(today), bytes, 0)

    private fun service(vararg extras: Pair<String, Long>): ServiceController<FlowMonitorService> {
        val intent = Intent(app, FlowMonitorService::class.java)
        extras.forEach { (name, value) -> intent.putExtra(name, value) }
        return Robolectric.buildService(FlowMonitorService::class.java, intent)
    }

    /** Waits for the monitor thread's next check, 30 s after the first. */
    private fun awaitTick(checked: () -> Boolean) {
        // 45 s covers the 30 s interval with margin; on timeout it just returns, and the next
        // assertion fails.
        val end = System.currentTimeMillis() + 45_000
        while (!checked() && System.currentTimeMillis() < end) Thread.sleep(100)
    }

    /** One check, as the monitor thread runs it. */
    private fun check(service: ServiceController<FlowMonitorService>) {
        // Runs the check on the test thread, so its results are in place when this returns.
        FlowMonitorService::class.java.getDeclaredMethod("onMonitor").apply { isAccessible = true }.invoke(service.get())
    }

    private fun warnings() = shadowOf(app).broadcastIntents.filter { it.action == "com.fenrorex.flow.montor.FlowWarning" }

    @Test
    fun mobileUseCountsFromEachPeriodsStart() {
        val starts = listOf(today, today.with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).firstDayOfWeek)),
                today.withDayOfMonth(1))
        // Each period owns three bits: a marker of 1 one millisecond before its start, then 2
        // received and 4 sent at its start; 1+2+4 = 7 never carries, so masking with 7 shl 3i
        // reads 6 only if the marker was left out.
        starts.forEachIndexed { i, day ->
            NetStatsStub.record(startOf(day) - 1, 1L shl 3 * i, 0)
            NetStatsStub.record(startOf(day), 2L shl 3 * i, 4L shl 3 * i)
        }
        val service = service("DayFlowLimit" to mib, "WeekFlowLimit" to mib, "MonthFlowLimit" to mib).create().startCommand(0, 0)
        awaitTick { service.get().monthFlowUse != 0L }
        // Day use comes from FlowStats.flowUse; the week reads use and 56 = 48, whatever day bits
        // it also holds.
        listOf(FlowStats.flowUse, service.get().weekFlowUse, service.get().monthFlowUse).forEachIndexed { i, use ->
            assertEquals(6L shl 3 * i, use and (7L shl 3 * i))
        }
        service.destroy()
    }

    @Test
    fun dayCheckWarnsInTheRemindWindowThenPastTheLimit() {
        useToday(95)
        // 95 of 100 lies in the window of 10 below the limit.
        val service = service("DayFlowLimit" to 100, "DayFlowRemind" to 10).create().startCommand(0, 0)
        awaitTick { warnings().isNotEmpty() }
        assertEquals(95, warnings()[0].getLongExtra("DayFlowUse", 0))
        assertFalse(FlowStats.isOverflow)
        // At 105 the two checks add one warning between them, set overflow and log the hotspot
        // being disabled.
        useToday(10)
        check(service)
        check(service)
        assertEquals(2, warnings().size)
        assertTrue(FlowStats.isOverflow)
        assertTrue(ShadowLog.getLogsForTag("fenrorex").any { it.msg == "disable ap" })
        // above the window the stage goes back to 0, so the window warns again
        service.withIntent(Intent().putExtra("DayFlowLimit", 200L).putExtra("DayFlowRemind", 10L)).startCommand(0, 0)
        check(service)
        // 105 sits inside 100..110, so a third warning follows and overflow clears.
        service.withIntent(Intent().putExtra("DayFlowLimit", 110L).putExtra("DayFlowRemind", 10L)).startCommand(0, 0)
        check(service)
        assertEquals(3, warnings().size)
        assertFalse(FlowStats.isOverflow)
        service.destroy()
    }

    @Test
    fun weekCheckWarnsOneStageAtATime() {
        // 75 of 100 MiB sends the first warning; each further 10 MiB adds exactly one.
        useToday(75 * mib)
        val service = service("WeekFlowLimit" to 100 * mib).create().startCommand(0, 0)
        awaitTick { warnings().isNotEmpty() }
        val warning = warnings()[0]
        assertEquals(100 * mib, warning.getLongExtra("WeekFlowLimit", 0))
        assertEquals(75 * mib, warning.getLongExtra("WeekFlowUse", 0))
        // An unset month limit reaches the broadcast as -1.
        assertEquals(-1, warning.getLongExtra("MonthFlowLimit", 0))
        for (stage in 2..4) {
            useToday(10 * mib)
            check(service)
            assertEquals(stage, warnings().size)
        }
        check(service)
        assertEquals(4, warnings().size)
        service.destroy()
    }

    @Test
    fun monthCheckSkipsNoStageAndKeepsItsOwnStage() {
        useToday(95 * mib)
        // Started without create(); a first check at 95 of 100 MiB sends no warning.
        val jump = service("MonthFlowLimit" to 100 * mib).startCommand(0, 0)
        check(jump)
        assertEquals(0, warnings().size)
        // the week, checked first and above every band, leaves the month's stage alone
        val both = service("WeekFlowLimit" to 200 * mib, "MonthFlowLimit" to 120 * mib).startCommand(0, 0)
        check(both)
        check(both)
        // 95 of 120 MiB gives one month warning over two checks.
        assertEquals(1, warnings().size)
        assertEquals(95 * mib, warnings()[0].getLongExtra("MonthFlowUse", 0))
    }

    @Test
    fun providerStartsTheMonitorAndAnswersFromIt() {
        val flow = FlowService()
        flow.init(app)
        // Before any bind the provider reports -1 for limit and residue and allows the hotspot.
        assertEquals(listOf(-1L, -1L), listOf(flow.getDayFlowLimit(), flow.getDayResidueFlow()))
        assertTrue(flow.isAllowHotspot())
        // Android's part: the service whose binder the bind gets, created from the recorded start
        val service = Robolectric.buildService(FlowMonitorService::class.java)
        // Any bindService call now receives the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(null, service.get().onBind(null))
        flow.startService(app, FlowComboParam(dayLimit = 100))
        service.withIntent(shadowOf(app).nextStartedService).create().startCommand(0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(100, flow.getDayFlowLimit())
        useToday(60)
        // Residue is limit minus day use: 100 - 60 = 40, later 100 - 110 = -10, which refuses the
        // hotspot.
        awaitTick { flow.getDayResidueFlow() == 40L }
        assertEquals(40, flow.getDayResidueFlow())
        assertTrue(flow.isAllowHotspot())
        useToday(50)
        check(service)
        assertEquals(-10, flow.getDayResidueFlow())
        assertFalse(flow.isAllowHotspot())
        flow.destroy()
        // destroy() unbinds the one connection it made.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        service.destroy()
    }

    @Test
    fun providerStartsWithoutAPlanAndAbsorbsADestroyWithNothingBound() {
        // destroy() with nothing bound must not throw.
        FlowService().destroy()
        FlowService().startService(app, null)
        val started = shadowOf(app).nextStartedService
        assertFalse(started.hasExtra("FlowComboInfo"))
        // Without the plan extra the day limit keeps its -1 default.
        assertEquals(-1, Robolectric.buildService(FlowMonitorService::class.java, started).startCommand(0, 0).get().dayFlowLimit)
    }
}
