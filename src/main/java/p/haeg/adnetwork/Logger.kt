package p.haeg.adnetwork

import android.util.Log

/** What the SDK logs, each kind with its log priority. */
enum class LogLevel(val priority: Int) {
    INTEGRATION_DASHBOARD_INFO(Log.INFO),
}

/** The SDK's log. */
internal object Logger {
    private const val TAG = "MibeFen"

    fun log(level: LogLevel, message: String) {
        Log.println(level.priority, TAG, "$level: $message")
    }
}
