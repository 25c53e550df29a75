package com.fenrorex.flow.monitor

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.support.annotation.RequiresApi
import java.util.Calendar

/**
 * Mobile data use, received plus sent bytes, from the start of a period until now.
 */
@RequiresApi(Build.VERSION_CODES.M)
object FlowMonitorHelper {

    fun getTodayMobileFlow(context: Context): Long = getMobileFlowSince(context, startOfToday())

    fun getWeekMobileFlow(context: Context): Long {
        val start = startOfToday()
        // Steps back to the locale's first day of the week. On a Sunday (1) with Monday (2) first:
        // (1 - 2 + 7) % 7 = 6 days back. The +7 keeps the remainder from going negative.
        start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) - start.firstDayOfWeek + 7) % 7))
        return getMobileFlowSince(context, start)
    }

    fun getMonthMobileFlow(context: Context): Long {
        val start = startOfToday()
        // The time is already midnight, so the period starts at 00:00 on the 1st.
        start.set(Calendar.DAY_OF_MONTH, 1)
        return getMobileFlowSince(context, start)
    }

    /**
     * Uses the default time zone and locale, which also set the first day of the week.
     */
    private fun startOfToday(): Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun getMobileFlowSince(context: Context, start: Calendar): Long {
        val manager = context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        // A null subscriber id asks for all mobile networks, as apps must from API 29 on.
        val bucket = manager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, null,
                start.timeInMillis, System.currentTimeMillis())
        // Use counts both directions: received plus sent.
        return bucket.rxBytes + bucket.txBytes
    }
}
