package p.haeg.adnetwork

import android.util.Log

/** Logs the SDK's internal faults and notes. */
internal object ErrorLogger {
    private const val TAG = "MibeFen"

    fun log(throwable: Throwable) {
        Log.e(TAG, throwable.toString(), throwable)
    }

    fun log(message: String) {
        Log.e(TAG, message)
    }
}
