/*
 * Logs a throwable, with its stack trace, at error priority.
 */
package com.mibefen.unity.mediation.utils

import android.util.Log

/** The Unity plug-in's log. */
internal object Logger {
    fun e(throwable: Throwable) {
        Log.e("AHUnity", throwable.toString(), throwable)
    }
}
