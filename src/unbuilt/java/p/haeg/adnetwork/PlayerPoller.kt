/*
 * Repeatedly calls a supplier on a coroutine until it returns non-null, the attempt limit is
 * reached or the maximum duration runs out, then passes the result, or null, to a callback on the
 * callback dispatcher. The wait before the first call comes from a DurationStore read from local
 * storage when a storage key is set, and a successful run's duration is added to that store and
 * written back. A watchdog coroutine cancels the polling job just after the maximum duration as a
 * backstop. Factory.create builds and starts the poller in one step.
 */
package p.haeg.adnetwork

import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PlayerPoller<T> private constructor(val params: DynamicPollerParams) {
    private var pollingJob: Job? = null
    private var watchdogJob: Job? = null

    private var attemptCounter = AtomicInteger(0)

    /**
     * Starts at initialDelay, is replaced by the restored value when polling starts, and then
     * grows through computeNextDelay between attempts.
     */
    private var pollingDelay: Long = params.initialDelay

    private var storageKey: String? = null
    /**
     * Stays null until restoreDuration assigns it, and saveDuration skips saving while it is null.
     */
    private var durations: DurationStore? = null

    init {
        params.sharedPrefKey?.let {
            storageKey = "dynamic_poller_durations_$it"
        }
    }

    companion object Factory {
        fun <T> create(
            dynamicPollerParams: DynamicPollerParams,
            content: () -> T,
            callback: (T?) -> Unit
        ): PlayerPoller<T> {
            return PlayerPoller<T>(dynamicPollerParams).start(content, callback)
        }
    }

    fun cancelPolling() {
        pollingJob?.cancel()
        pollingJob = null
        cancelWatchdog()
    }

    fun start(content: () -> T, callback: (T?) -> Unit): PlayerPoller<T> {
        pollingJob = params.coroutineScope.launch(params.pollerDispatcher) {
            // Capped 100 ms below maxDuration so the first delay ends before the timeout: with
            // maxDuration 3000 the delay is at most 2900.
            pollingDelay = restoreDuration().coerceAtMost(params.maxDuration - 100)
            val result = startPollingAndMeasureDuration(content)
            supervisorScope {
                // With matching dispatchers the callback runs in the current context without
                // switching.
                if (params.pollerDispatcher == params.callbackDispatcher) {
                    deliverResult(result.first, result.second, callback)
                } else {
                    withContext(params.callbackDispatcher) {
                        deliverResult(result.first, result.second, callback)
                    }
                }
            }
            // Throws if the job was cancelled while the callback ran, so no duration is saved
            // after cancelPolling.
            ensureActive()
            saveDuration(result.second)
        }

        return this
    }

    private fun deliverResult(result: T?, duration: Long, callback: (T?) -> Unit) {
        checkResult(result, duration)
        callback(result)
    }

    // Hook for inspecting a polling result; it currently does nothing.
    fun <T> checkResult(result: T?, pollingDuration: Long) {
        result?.let {

        }
    }

    private fun saveDuration(pollingDuration: Long) {
        // A duration of -1 marks a run with no result and is never stored.
        if (pollingDuration >= 0 && storageKey?.isNotBlank() == true) {
            durations?.also {
                it.add(pollingDuration)
                val json = it.toJSON().toString()
                LocalStorage.instance().putString(storageKey!!, json)
            }
        }
    }

    private fun restoreDuration(): Long {
        storageKey?.also {
            if (it.isBlank()) return pollingDelay
            LocalStorage.instance().getString(it, null).let { jsonString ->
                DurationStore.fromJson(jsonString)?.let { store ->
                    durations = store
                    return store.restore(pollingDelay)
                } ?: run {
                    // A fresh store is used when fromJson gives null, so the next successful
                    // duration can still be saved.
                    durations = DurationStore()
                    return pollingDelay
                }
            }
        }
        return pollingDelay
    }

    private suspend fun startPollingAndMeasureDuration(content: () -> T): Pair<T?, Long> {
        var pollingDuration = System.currentTimeMillis()
        val result = startPollingWithTimeout(content)
        pollingDuration = System.currentTimeMillis() - pollingDuration
        cancelWatchdog()
        // The duration is -1 on timeout, cancellation or hitting the attempt limit.
        return Pair(result, if (result != null) pollingDuration else -1)
    }

    suspend fun startPollingWithTimeout(content: () -> T): T? {
        return withTimeoutOrNull(timeMillis = params.maxDuration) {
            startWatchdog()
            if (!isActive) return@withTimeoutOrNull null
            delay(pollingDelay)
            while (true) {
                val result = content()
                if (result != null) return@withTimeoutOrNull result
                pollingDelay = computeNextDelay(pollingDelay, params.delayMultiplier)
                // Checked after each null result, so maxIteration 3 allows three calls to content
                // before giving up.
                if (isMaxAttemptsReached() || !isActive) return@withTimeoutOrNull null
                delay(pollingDelay)
            }
            null
        }
    }

    // Every delayMultiplier-th attempt doubles the delay (or starts it from the attempt count when zero).
    private fun computeNextDelay(currentDelay: Long, delayMultiplier: Int): Long {
        attemptCounter.incrementAndGet()
        var nextValue = currentDelay
        // With delayMultiplier 2 and a delay of 100, attempt 1 keeps 100, attempt 2 gives 200 and
        // attempt 4 gives 400; a zero delay at attempt 2 becomes 2.
        if (attemptCounter.get() % delayMultiplier == 0) {
            nextValue = when (currentDelay) {
                0L -> attemptCounter.get().toLong()
                else -> currentDelay * 2
            }
        }
        return nextValue
    }

    fun cancelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    private fun isMaxAttemptsReached(): Boolean {
        val counter = attemptCounter.get()
        // A maxIteration of zero or below gives an empty range, so the attempt limit never
        // applies.
        return params.maxIteration in 1..counter
    }

    // Cancels the polling job shortly after the maximum duration has passed.
    private
    fun startWatchdog() {
        watchdogJob = params.coroutineScope.launch {
            // The extra 2 ms lets withTimeoutOrNull fire first in the normal case.
            delay(params.maxDuration + 2)
            pollingJob?.cancel()
        }
    }

    @WorkerThread
    @Throws(IllegalStateException::class)
    fun waitHereToFinish(ignoreIfCalledFromUIThread: Boolean = true) {
        // On the main thread this returns at once, or throws when ignoreIfCalledFromUIThread is
        // false, and never blocks.
        if (isMainThread()) {
            check(ignoreIfCalledFromUIThread) { "waitHereToFinish() cannot be called from main thread as it would block the UI and cause ANR. Use a background thread instead!" }
            return
        }
        // Any exception from blocking on join is swallowed, so this returns even if the wait
        // fails.
        JsonUtils.runCatching {
            runBlocking {
                pollingJob?.join()
            }
        }
    }
}
