/*
 * Polls mobile data use every 30 seconds through FlowMonitorHelper and compares it with the day,
 * week and month limits delivered in the start intent. onStartCommand stores the limits, onCreate
 * starts the polling thread, and onDestroy clears isRunning so the loop ends after its current
 * sleep. Each period keeps a stage counter, so a warning broadcast goes out once per threshold
 * crossed. The day check also copies use and overflow into FlowStats and turns the hotspot off
 * once the limit is passed. Bound clients reach the instance through FMBinder.
 */
package com.fenrorex.flow.monitor

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.util.Log
import com.fenrorex.flow.monitor.entity.ComboInfo
import java.lang.reflect.InvocationTargetException

@RequiresApi(Build.VERSION_CODES.M)
class FlowMonitorService : Service() {

    /**
     * A limit of -1 (or any value that is not positive) makes onMonitor skip that period entirely.
     */
    var dayFlowLimit: Long = -1
    private var weekFlowLimit: Long = -1
    private var monthFlowLimit: Long = -1
    /**
     * The polling thread writes these use values, while bound clients and notifyFlowWarning read
     * them without locking.
     */
    var dayFlowUse: Long = 0
    var weekFlowUse: Long = 0
    var monthFlowUse: Long = 0
    /**
     * dayFlowRemind is the remaining amount, in the same unit as use, below which the first day
     * warning fires; at -1 the range 0 until -1 is empty, so that warning never fires.
     */
    private var dayFlowRemind: Long = -1
    private var weekFlowRemind: Long = -1
    private var monthFlowRemind: Long = -1

    // reminder stage for the daily limit
    private var dayFlowRemindCount: Int = 0
    // reminder stages for the weekly and monthly limits
    private var weekFlowRemindCount: Int = 0
    private var monthFlowRemindCount: Int = 0

    /**
     * Volatile so that the write made in onDestroy on the main thread is seen by the polling
     * thread.
     */
    @Volatile
    private var isRunning = true

    // the day limit less today's use as last measured
    val dayResidueFlow: Long
        get() = dayFlowLimit - dayFlowUse

    // false once a positive day limit is passed, as FlowStats.isOverflow
    val isAllowHotspot: Boolean
        get() = !(dayFlowLimit > 0 && dayResidueFlow < 0)

    override fun onBind(intent: Intent?): IBinder = FMBinder()

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        // isRunning is checked only between polls, so one onMonitor may still run after onDestroy.
        Thread {
            while (isRunning) {
                onMonitor()
                // monitor per 30s
                sleep(30_000)
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start replaces all six values, and a missing extra becomes -1; for example, an
        // intent with only DayFlowLimit turns week and month monitoring off.
        intent?.let {
            // A plan handed through FlowService carries the day limit.
            dayFlowLimit = (it.getSerializableExtra("FlowComboInfo") as? ComboInfo)?.dayFlowLimit
                    ?: it.getLongExtra("DayFlowLimit", -1)
            weekFlowLimit = it.getLongExtra("WeekFlowLimit", -1)
            monthFlowLimit = it.getLongExtra("MonthFlowLimit", -1)

            dayFlowRemind = it.getLongExtra("DayFlowRemind", -1)
            weekFlowRemind = it.getLongExtra("WeekFlowRemind", -1)
            monthFlowRemind = it.getLongExtra("MonthFlowRemind", -1)

            // Mirrors the day limit so code without a binding can read it.
            FlowStats.flowLimit = dayFlowLimit
        }
        Log.i("fenrorex", "onStartCommand, " +
                "dayFlowLimit=$dayFlowLimit, weekFlowLimit=$weekFlowLimit, monthFlowLimit=$monthFlowLimit, " +
                "dayFlowRemind=$dayFlowRemind, weekFlowRemind=$weekFlowRemind, monthFlowRemind=$monthFlowRemind")
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * An interrupt only cuts one sleep short, since the exception is swallowed; the loop stops
     * only through isRunning.
     */
    private fun sleep(timeMs: Long) {
        try {
            Thread.sleep(timeMs)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private fun onMonitor() {
        if(dayFlowLimit > 0) dayFlowMonitor()
        if(weekFlowLimit > 0) weekFlowMonitor()
        if(monthFlowLimit > 0) monthFlowMonitor()
    }

    /**
     * Day stages are 0 (none), 1 (warned below remind) and 2 (warned over limit, hotspot off).
     * With a limit of 100 MB and remind of 20 MB, use of 85 MB gives a surplus of 15 MB, moving
     * stage 0 to 1; use of 105 MB gives -5 MB, moving stage 1 to 2. A jump from stage 0 straight
     * past the limit sends nothing.
     */
    private fun dayFlowMonitor() {
        dayFlowUse = FlowMonitorHelper.getTodayMobileFlow(this)
        FlowStats.flowUse = dayFlowUse

        val dayFlowSurplus = dayFlowLimit - dayFlowUse


        if (dayFlowLimit > 0) {
            FlowStats.isOverflow = dayFlowSurplus < 0
        }

        // The else branch covers a surplus at or above dayFlowRemind, such as after use drops on a
        // new day, and re-arms both warnings.
        when(dayFlowSurplus) {
            // lt 0
            in Long.MIN_VALUE until 0L -> {
                when(dayFlowRemindCount) {
                    1 -> {
                        dayFlowRemindCount = 2
                        notifyFlowWarning()
                        disableAP()
                    }
                }
            }
            // lt dayFlowRemind
            in 0L until dayFlowRemind -> {
                when(dayFlowRemindCount) {
                    0 -> {
                        dayFlowRemindCount = 1
                        notifyFlowWarning()
                    }
                }
            }
            else -> {
                dayFlowRemindCount = 0
            }
        }
    }

    private fun weekFlowMonitor() {
        weekFlowUse = FlowMonitorHelper.getWeekMobileFlow(this)

        val weekFlowSurplus = weekFlowLimit - weekFlowUse

        // The stage is passed by value, so the returned stage has to be stored back.
        weekFlowRemindCount = remainCheckAndNotify(weekFlowSurplus, weekFlowRemindCount)
    }

    private fun monthFlowMonitor() {
        monthFlowUse = FlowMonitorHelper.getMonthMobileFlow(this)

        val monthFlowSurplus = monthFlowLimit - monthFlowUse

        monthFlowRemindCount = remainCheckAndNotify(monthFlowSurplus, monthFlowRemindCount)
    }

    /**
     * Week and month each keep their own stage: this takes it and returns it as the remainder moves it.
     */
    private fun remainCheckAndNotify(remain: Long, stage: Int): Int {
        var flowRemindCount = stage
        // Bands are in bytes. From stage 0, remain of 25 MB moves to 1, then 15 MB to 2, 5 MB to 3
        // and -1 to 4. Each band fires only from the stage just before it, so falling from 25 MB
        // to 5 MB in one poll sends nothing.
        when(remain) {
            // lt 30M ge 20M
            in 20L*1024*1024 until 30L*1024*1024 -> {
                when(flowRemindCount) {
                    0 -> {
                        flowRemindCount = 1
                        notifyFlowWarning()
                    }
                }
            }
            // lt 20M ge 10M
            in 10L*1024*1024 until 20L*1024*1024 -> {
                when(flowRemindCount) {
                    1 -> {
                        flowRemindCount = 2
                        notifyFlowWarning()
                    }
                }
            }
            // lt 10M ge 0
            in 0L until 10L*1024*1024 -> {
                when(flowRemindCount) {
                    2 -> {
                        flowRemindCount = 3
                        notifyFlowWarning()
                    }
                }
            }
            // lt 0
            in Long.MIN_VALUE until 0L -> {
                when(flowRemindCount) {
                    3 -> {
                        flowRemindCount = 4
                        notifyFlowWarning()
                    }
                }
            }
            else -> {
                // Reached when remain is 30 MB or more, which resets the stage.
                flowRemindCount = 0
            }
        }
        return flowRemindCount
    }

    /**
     * Sends every period's limit and its last-read use; use for a period that is not monitored
     * stays 0. Receivers must register this exact action string.
     */
    private fun notifyFlowWarning() {
        val intent = Intent("com.fenrorex.flow.montor.FlowWarning")
        intent.putExtra("DayFlowLimit", dayFlowLimit)
        intent.putExtra("WeekFlowLimit", weekFlowLimit)
        intent.putExtra("MonthFlowLimit", monthFlowLimit)

        intent.putExtra("DayFlowUse", dayFlowUse)
        intent.putExtra("WeekFlowUse", weekFlowUse)
        intent.putExtra("MonthFlowUse", monthFlowUse)
        Log.i("fenrorex", "notify flow warning: $this")
        sendBroadcast(intent)
    }

    override fun toString(): String {
        return "FlowMonitorService(dayFlowLimit=$dayFlowLimit, weekFlowLimit=$weekFlowLimit, monthFlowLimit=$monthFlowLimit, dayFlowUse=$dayFlowUse, weekFlowUse=$weekFlowUse, monthFlowUse=$monthFlowUse, dayFlowRemind=$dayFlowRemind, weekFlowRemind=$weekFlowRemind, monthFlowRemind=$monthFlowRemind, weekFlowRemindCount=$weekFlowRemindCount, monthFlowRemindCount=$monthFlowRemindCount, isRunning=$isRunning)"
    }


    /**
     * Returns the live instance, so clients can read dayResidueFlow and isAllowHotspot directly.
     */
    inner class FMBinder : Binder() {
        fun getService(): FlowMonitorService = this@FlowMonitorService
    }

    /**
     * Calls the WifiManager access-point methods by reflection: it reads the current AP
     * configuration and passes it back with false. The listed exceptions are only printed.
     */
    private fun disableAP() {
        try {
            Log.i("fenrorex", "disable ap")
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val getWifiApConfiguration = wifiManager.javaClass.getMethod("getWifiApConfiguration")
            getWifiApConfiguration.isAccessible = true
            val config = getWifiApConfiguration.invoke(wifiManager) as WifiConfiguration?
            val setWifiApEnabled = wifiManager.javaClass.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.java)
            setWifiApEnabled.invoke(wifiManager, config, false)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }

    }
}
