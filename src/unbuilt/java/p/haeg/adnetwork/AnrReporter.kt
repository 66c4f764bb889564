/*
 * Sorts ANR stack dumps into SDK or app ANRs and logs them, prefixed with the current ad
 * references. It also starts collecting ANRs. On Android R and later this goes through the log
 * extractor with AnrLogCallback, which calls sendAnr. On older versions a watchdog turns each
 * error cause into a stack trace string for sendAnr.
 */
package p.haeg.adnetwork

import android.os.Build
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import kotlinx.coroutines.CoroutineDispatcher

object AnrReporter {
    internal fun sendAnr(data: String, tag: String = "ANR") {
       logAnrReport(data, tag)
    }

    internal fun logAnrReport(data: String, tag: String) {
        // Splitting at the first closing parenthesis separates the thread header from the rest. A
        // dump with no parenthesis gives one part and is not logged.
        val parts = data.split(Regex("\\)"), limit = 2)

        // A dump whose header reads state = RUNNABLE or tid=1 Runnable is dropped.
        if (parts.size > 1 &&
            !parts[0].contains("state = RUNNABLE") &&
            !parts[0].contains("tid=1 Runnable")
        ) {
            val adReferences = if (SdkStateHolder.mediationInfo.isMediationIntegrated) {
                SdkStateHolder.mediationInfo.directMediationAdReferences.toString() + "\n\n" + data
            } else {
                SdkStateHolder.adReferences.toString() + "\n\n" + data
            }
            // Only the text after the header decides whether the ANR is logged as an SDK ANR or an
            // app ANR.
            if (parts[1].contains("p.haeg.w") || parts[1].contains("com.mibefen")) {
                Logger.log(LogType.SDK_ANR, tag, adReferences)
            } else {
                Logger.log(LogType.APP_ANR, tag, adReferences)
            }
        }
    }

    internal fun registerAnrListener(taskDispatcher: CoroutineDispatcher) {
        try {
            val appContext = MibeFen.getContext() ?: return
            // A missing context or a background app ends the call before any listener is set up.
            if (!ForegroundActivityManager.isInForeground) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AnrLogExtractor.extract(
                    context = appContext,
                    taskDispatcher = taskDispatcher,
                    anrLogExtractorCallback = AnrLogCallback
                )
            } else {
                AnrWatchDog.startWatchdog { reportedError ->
                    reportedError.cause?.let {
                        stackTraceToString(it)?.let {
                            sendAnr(it)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

}
