/*
 * Runs a repeating configuration sync in the background. Each round runs the blocklist config
 * first and then every enabled service, each as an async task, and waits for the whole group
 * before moving on. It then reports the result to the callback and waits for the shortest service
 * period or a wake-up signal before the next round. The top-level job, wait job, result and signal
 * are shared by all callers. A FAILURE_AND_STOP result from a service ends the loop, and the
 * exception handler logs it and reports FAILURE_AND_STOP.
 */
package p.haeg.adnetwork

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private var synchronizeJob: Job? = null
var wakeUpJob: Job? = null
var syncResult: AdResult = AdResult.SUCCESS

/**
 * No replay or buffer, so a signal emitted while the loop is not waiting in first() is dropped.
 */
val wakeUpSignal = MutableSharedFlow<Unit>()

fun cancelSynchronization() {
    synchronizeJob?.cancel()
}

fun wakeUpConfigSync() {
    ScopeProvider.getDefaultScope().launch {
        wakeUpSignal.emit(Unit)
    }
}

private suspend fun createTasks(
    scope: CoroutineScope,
    configServiceList: Array<out ConfigService>,
    ahCallback: ResultCallback2,
): List<Deferred<Unit>> {
    val deferredTasks: MutableList<Deferred<Unit>> = ArrayList()
    for (configService in configServiceList) {
        if (configService.isEnabled) {
            val task = scope.async {
                val adResult = configService.start(ahCallback)
                if (adResult == AdResult.FAILURE_AND_STOP) {
                    throw DownloadException("Was not able to download ${configService.javaClass.simpleName} correctly")
                }
            }
            // Runs on success (throwable null) and on any other failure or cancellation, but not
            // after a DownloadException.
            task.invokeOnCompletion { throwable ->
                if (throwable !is DownloadException) {
                    configService.onTaskCompleted()
                }
            }
            deferredTasks.add(task)
        }
    }
    return deferredTasks
}

// Smallest positive period among enabled services, or 0 when none has one
private fun computeMinPeriod(configServiceList: Array<out ConfigService>): Long {
    val serviceIntervals: MutableList<Long> = ArrayList()
    for (configService in configServiceList) {
        val period = configService.period
        if (configService.isEnabled && period > 0) {
            serviceIntervals.add(period)
        }
    }
    // Periods 60000, 0 and 30000 from enabled services give 30000, and an empty list gives 0.
    return serviceIntervals.minOrNull() ?: 0L
}

fun synchronizeConfigCoroutines(
    serviceCoroutineDispatcher: CoroutineDispatcher,
    callbackCoroutineDispatcher: CoroutineDispatcher,
    ahCallback: ResultCallback2,
    blocklistConfig: BlocklistConfig,
    vararg ahServices: ConfigService,
) {
    val exceptionHandler = createExceptionHandler(callbackCoroutineDispatcher, ahCallback)
    // Stops any earlier loop, so a second call replaces the previous sync job stored here.
    cancelSynchronization()
    synchronizeJob = ScopeProvider.getDefaultScope().launch(serviceCoroutineDispatcher + exceptionHandler) {
        if (!isActive) {
            return@launch
        }
        // The blocklist group finishes before any service starts, and awaitAll rethrows the first
        // task failure, ending the loop.
        createTasks(this, arrayOf(blocklistConfig), ahCallback).awaitAll()
        createTasks(this, ahServices, ahCallback).awaitAll()
        while (true) {
            // syncResult starts as SUCCESS, so the first report is SUCCESS and later reports are
            // SUCCESS_PERIODIC.
            invokeCallback(callbackCoroutineDispatcher, ahCallback, syncResult, *ahServices)
            var minInterval = computeMinPeriod(ahServices)
            if (minInterval <= 0) {
                // two hours
                minInterval = 7200000L
            }
            syncResult = AdResult.SUCCESS_PERIODIC
            try {
                // Wait for the period to pass or for a wake-up signal, whichever comes first
                wakeUpJob = launch {
                    withTimeoutOrNull(minInterval) {
                        wakeUpSignal.first()
                    }
                }
                wakeUpJob?.join()
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
            if (!isActive) {
                return@launch
            }
            createTasks(this, arrayOf(blocklistConfig), ahCallback).awaitAll()
            createTasks(this, ahServices, ahCallback).awaitAll()
        }
    }
}

fun invokeCallback(
    callbackCoroutineDispatcher: CoroutineDispatcher,
    ahCallback: ResultCallback2,
    result: AdResult,
    vararg ahServices: ConfigService,
) {
    for (configService in ahServices) {
        // Resets every passed service before the callback is queued, whether or not it is enabled.
        configService.reset()
    }
    ScopeProvider.getDefaultScope().launch(callbackCoroutineDispatcher) {
        ahCallback.onResult(result)
    }
}

private fun createExceptionHandler(
    callbackCoroutineDispatcher: CoroutineDispatcher,
    ahCallback: ResultCallback2,
): CoroutineExceptionHandler {
    return object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            ErrorLogger.log(exception)
            // No services are passed, so none is reset on failure.
            invokeCallback(callbackCoroutineDispatcher, ahCallback, AdResult.FAILURE_AND_STOP)
        }
    }
}
