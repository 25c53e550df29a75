/*
 * Writes info messages to Android's log under the tag "fenrorex".
 */
package com.fenrorex.logger

import android.util.Log

/**
 * The app's logger.
 */
object Logger {
    fun i(message: String) {
        Log.i("fenrorex", message)
    }
}
