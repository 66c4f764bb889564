/*
 * Finds the newest ANR exit record of this app's process and reports its trace through a callback.
 * extract resolves the ActivityManager, extractFromActivityManager reads exit records on a
 * background coroutine, and parseTrace reads and cuts the trace. When the cut works, parseTrace
 * sends the main thread's section plus the pid as "ANR". When it fails, it sends the whole trace
 * as "ANR_TRACE_TOTAL". The in-memory flag and the stored timestamp are shared across calls and
 * stop the same ANR from being reported twice.
 */
package p.haeg.adnetwork

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.mibefen.sdk.engine.MibeFen
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.Collectors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

@RequiresApi(Build.VERSION_CODES.R)
object AnrLogExtractor {

    /**
     * Set only after a main-thread cut succeeds, so the fallback path never blocks a later
     * attempt. The reported ANR's timestamp is also stored, so a later launch skips that record.
     */
    private val extracted = AtomicBoolean(false)

    /**
     * Re-read from MibeFen.getContext() on each access; when that is null, the timestamp is
     * neither checked nor stored.
     */
    private val preferences
        get() = MibeFen.getContext()?.getSharedPreferences("mibefen_sdk", Context.MODE_PRIVATE)

    @RequiresApi(Build.VERSION_CODES.R)
    fun extract(
        context: Context,
        taskDispatcher: CoroutineDispatcher,
        anrLogExtractorCallback: (text: String, name: String) -> Unit
    ) {
        extractFromActivityManager(
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager,
            taskDispatcher,
            anrLogExtractorCallback
        )
    }

    fun extractFromActivityManager(
        activityService: ActivityManager,
        taskDispatcher: CoroutineDispatcher,
        anrLogExtractorCallback: (text: String, name: String) -> Unit
    ) {

        // A quick check before launching; parseTrace checks again because several launches may
        // already be queued.
        if (extracted.get()) {
            return
        }

        ScopeProvider.lazyScope.launch(taskDispatcher) {
            // Cancels the read after 60 s; the timeout is a CancellationException, so the launched
            // job simply ends.
            withTimeout(60_000) {
                try {
                    // A null package selects the caller's own package, and zero pid and count
                    // return all records, newest first, so first() below picks the latest ANR.
                    val historicalProcessExitReasons =
                        activityService.getHistoricalProcessExitReasons(null, 0, 0)

                    val anr = historicalProcessExitReasons.first { anrInfo ->
                        anrInfo.reason == ApplicationExitInfo.REASON_ANR
                    }

                    parseTrace(anr, anrLogExtractorCallback)
                } catch (e: NoSuchElementException) {
                    // ignored
                }
            }
        }
    }

    fun parseTrace(
        applicationExitInfo: ApplicationExitInfo,
        anrLogExtractorCallback: (text: String, name: String) -> Unit
    ) {
        try {
            // A missing preference reads as 0L, and a null preferences object makes the comparison
            // false, so the record is still processed.
            if (extracted.get() || preferences?.getLong("ge_anr_ts", 0L) == applicationExitInfo.timestamp) {
                return
            }

            // Null when the system kept no trace for this exit.
            val trace = applicationExitInfo.traceInputStream ?: return

            trace.use { traceStream ->
                InputStreamReader(traceStream).use { inputStreamReader ->
                    BufferedReader(inputStreamReader).use { bufferedReader ->
                        val stringTrace = bufferedReader.lines().collect(Collectors.joining("\n"))

                        try {
                            // Finds the first line containing "main" in quotes, which is the main
                            // thread's header, and keeps the text from there on.
                            val mainTag = stringTrace.split("\n")
                                .first { line -> line.contains("\"main\"") }
                            val mainTagPosition = stringTrace.indexOf(mainTag)
                            // the main thread's section, cut before the line that precedes its first blank line
                            val mainTraceText = stringTrace.substring(mainTagPosition)
                            val mainTrace = mainTraceText
                                .split("\n")
                            // Example: header, group, "  at a", "  at b", "", … gives index 4 for
                            // the blank line, so lastLine is "  at b" and the cut drops it. With
                            // no blank line the index is -2, which throws and takes the fallback.
                            val lastLine =
                                mainTrace[mainTrace.indexOfFirst { it.isEmpty() } - 1]
                            val cutMainTrace = mainTraceText.substring(
                                0,
                                mainTraceText.indexOf(lastLine)
                            )
                            anrLogExtractorCallback(
                                cutMainTrace + "ProcessId = ${applicationExitInfo.pid}" + "\n",
                                "ANR"
                            )
                            extracted.set(true)
                            preferences?.edit()?.putLong("ge_anr_ts", applicationExitInfo.timestamp)?.apply()
                        } catch (e: Exception) {
                            anrLogExtractorCallback(
                                stringTrace,
                                "ANR_TRACE_TOTAL"
                            )
                            e.logError()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Reading or closing the trace stream failed; the error is logged and nothing is
            // reported.
            e.logError()
        }
    }
}
