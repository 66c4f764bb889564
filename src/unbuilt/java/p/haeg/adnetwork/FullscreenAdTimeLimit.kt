/*
 * Enforces a time limit on a displayed fullscreen ad. Showing the ad or its dialog arms a
 * countdown of timeLimitSeconds; when it runs out, either a running AnalysisTracker takes over or
 * performAction runs. Foreground-activity events pause the countdown when a matching activity
 * stops and restart it when one returns, waiting only for the remaining time. A combine of
 * displayedFlow and closedFlow writes an IntegrationStatus once the ad activity was found.
 * Closing, blocking or stopping goes through releaseResources, which unregisters listeners,
 * cancels jobs and calls finish.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.app.Dialog

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

internal abstract class FullscreenAdTimeLimit(
    eventBus: EventBus?,
    val coroutineScope: CoroutineScope,
    val mediation: AdSdk,
    val adNetwork: AdSdk,
    private val adFormat: AdFormat,
    private val classNameList: List<String>,
    private var getForegroundClosableObject: (() -> Any?)?,
) : AdFeature() {

    /**
     * Held in a mutable property so releaseResources can drop it; the timer takes whatever value
     * it holds when startTimer first runs.
     */
    private var eventBus: EventBus? = eventBus

    val sdkSettings: SdkSettings = SettingsProvider.sdkSettings

    /**
     * Read from countdown coroutines and from the log text. A value of zero or less makes start a
     * no-op, and releaseResources resets it to zero for that reason.
     */
    @Volatile
    var timeLimitSeconds: Long = 0L

    private var timeLimitJob: Job? = null
    private var stoppedJob: Job? = null
    private var closeJob: Job? = null
    private var displayJob: Job? = null

    /**
     * Milliseconds already waited across cancelled countdowns, subtracted from the limit before
     * each new delay.
     */
    private var elapsedMillis = AtomicLong(0)
    /**
     * Set only by listener.onActivityFound; until then the status collector ignores every emitted
     * pair.
     */
    private val adDisplayed = AtomicBoolean(false)
    /**
     * Neither flow replays, so a value emitted before onAdDisplay starts collecting is lost.
     */
    private val displayedFlow = MutableSharedFlow<Boolean>()
    private val closedFlow = MutableSharedFlow<Boolean>()

    open fun onAdDisplayActivity(activity: Activity?) {
    }

    /**
     * Returns this only when the feature config supports this format and network and classNameList
     * is not empty; otherwise super.create is skipped and null comes back.
     */
    override fun create(onDoneCallback: () -> Unit): AdFeature? {
        if (AdQualityRegistry.featureConfig.isSupported(adFormat, adNetwork) && classNameList.isNotEmpty()) {
            super.create(onDoneCallback)
            tracker = AnalysisTracker(eventBus, adFormat, mediation, adNetwork)
            return this
        }
        return null
    }

    override fun fillEventsData() {
        // Maps each ad lifecycle event to its handler; the foreground-activity events are
        // registered later, in onAdDisplay.
        eventsData.add(EventBusParams(AdEvent.ON_AD_DISPLAYED, this::onAdDisplay))
        eventsData.add(EventBusParams(AdEvent.ON_AD_ACTIVITY_DISPLAYED, this::onAdDisplayActivity))
        eventsData.add(EventBusParams(AdEvent.ON_AD_DIALOG_DISPLAYED, this::onAdDisplayDialog))
        eventsData.add(EventBusParams(AdEvent.ON_AD_CLOSED, this::onAdClosed))
        eventsData.add(EventBusParams(AdEvent.ON_AD_BLOCKED, this::onAdBlocked))
    }

    private fun unregisterStoppedListener() {
        AdQualityRegistry.eventBus.unregister(
            AdEvent.APP_ON_FOREGROUND_ACTIVITY_STOPPED,
            ::onForegroundActivityStopped
        )
    }

    private fun unregisterChangedListener() {
        AdQualityRegistry.eventBus.unregister(
            AdEvent.APP_ON_FOREGROUND_ACTIVITY_CHANGED,
            ::onForegroundActivityChanged
        )
    }

    private fun unregisterForegroundListeners() {
        unregisterStoppedListener()
        unregisterChangedListener()
    }

    /**
     * A blocked ad takes the same teardown path as stop.
     */
    open fun onAdBlocked(reasons: Array<AdBlockReason>?) {
        stop()
    }

    open fun onAdClosed(ad: Any?) {
        closeJob?.cancel()
        // emit suspends, so it runs in its own coroutine. displayedFlow and closedFlow keep no
        // replay, so a value emitted while nothing collects is lost. Unconfined, like displayJob,
        // so the emit and its collection finish before stop() cancels both jobs.
        closeJob = coroutineScope.launch(Dispatchers.Unconfined) {
            closedFlow.emit(true)
        }
        stop()
        finish()
    }

    /**
     * Ignores data and onResult and only creates or restarts the timer.
     */
    override fun <T> prepareAction(data: Any?, onResult: ((T) -> Unit)?) {
        startTimer()
    }

    /**
     * Unregisters first so a late foreground event cannot restart the countdown, then zeroes
     * timeLimitSeconds so any start call that slips through returns at once.
     */
    override fun releaseResources() {
        unregisterForegroundListeners()
        timeLimitSeconds = 0L
        getForegroundClosableObject = null
        dialogRef?.clear()
        cancelForceCloseJob()
        eventBus = null
        stoppedJob?.cancel()
        stoppedJob = null
        closeJob?.cancel()
        closeJob = null
        displayJob?.cancel()
        displayJob = null
        timer?.stop()
        timer = null
        tracker?.stop()
        tracker = null
        finish()
    }

    override fun stop() {
        releaseResources()
    }

    private fun start() {
        if (timeLimitSeconds <= 0) return
        // Cancels with TimeLimitCancellationException so the replaced job's completion handler
        // does not call finish.
        cancelForceCloseJob(TimeLimitCancellationException())
        val newJob = coroutineScope.launch {
            delayWithCancellationTracking()
            // Guards against cancellation arriving just as the delay returns.
            if (isActive) {
                // While the tracker is running it receives the limit and performAction is skipped.
                tracker?.let {
                    if (it.isRunning()) {
                        it.start(timeLimitSeconds)
                        return@launch
                    }
                }
                performAction()
            }
        }
        timeLimitJob = newJob
        // Finish runs on normal completion or plain cancellation, as from releaseResources, but
        // not when a new countdown replaces this one.
        newJob.invokeOnCompletion { cause ->
            if (cause !is TimeLimitCancellationException) {
                finish()
            }
        }
    }

    /**
     * A null cause is used by releaseResources, so the completion handler still calls finish.
     */
    private fun cancelForceCloseJob(cause: CancellationException? = null) {
        timeLimitJob?.cancel(cause)
        timeLimitJob = null
    }

    // Keeps the time already waited, so a restarted countdown only waits for the remainder.
    private suspend fun delayWithCancellationTracking() {
        val start = System.currentTimeMillis()
        try {
            // Example: a limit of 10 s with 4000 ms already counted waits 6000 ms. If the elapsed
            // time is larger, the delay is not positive and returns at once.
            delay(TimeUnit.SECONDS.toMillis(timeLimitSeconds) - elapsedMillis.get())
        } catch (e: CancellationException) {
            // Elapsed time is only added on cancellation, because a finished delay never needs a
            // remainder.
            elapsedMillis = AtomicLong(elapsedMillis.get() + System.currentTimeMillis() - start)
            throw e
        }
    }

    private var dialogRef: WeakReference<Dialog>? = null

    /**
     * Handed to TimeLimitTimer, which reports through it whether the ad activity could be found.
     */
    private val listener: TimeLimitListener = object : TimeLimitListener {
        override fun onActivityFound(activity: WeakReference<Activity>) {
            // Once the ad activity is found, the pause and restart handling is no longer needed.
            unregisterForegroundListeners()
            adDisplayed.set(true)
        }

        override fun onActivityNotFound() {
            Logger.log(
                LogLevel.TL_ACTIVITY_NOT_FOUND,
                buildLogInfo("Can not extract Ad Activity in time limit")
            )
        }

        override fun onActivityMismatch(
            mainInfo: String, extractedActivityClassName: String
        ) {
            Logger.log(
                LogLevel.TL_ACTIVITY_NOT_FOUND,
                buildLogInfo("$mainInfo [${extractedActivityClassName}]")
            )
        }

        // Collects the expected classes, the foreground activity, the limit and the elapsed time
        // for the log.
        private fun buildLogInfo(additionalInfo: String): String {
            return additionalInfo + "\nForeground Activity: " +
                    "${ForegroundActivityManager.getForegroundActivity()?.javaClass?.name}" +
                    "\nExpected Activities" +
                    "[${classNameList.joinToString(",")}]\n" +
                    "Mediation [${mediation}]\n" +
                    "AdNetwork [${adNetwork}]\n" +
                    "AdFormat [${adFormat}]\n" +
                    "PublisherTimeout [${timeLimitSeconds}]\n" +
                    "TotalDuration [${elapsedMillis}]"
        }
    }

    open fun onAdDisplayDialog(dialog: Dialog?) {
        // A null dialog keeps any earlier reference, and the countdown starts either way.
        dialog?.let { this.dialogRef = WeakReference(it) }
        start()
    }

    /**
     * Only an activity whose class is in classNameList restarts the countdown, so it resumes with
     * the remaining time.
     */
    private fun onForegroundActivityChanged(weakRefActivity: WeakReference<Activity>?) {
        val foregroundActivity = weakRefActivity?.get() ?: return
        if (ForegroundActivityManager.isAdNetworkActivity(
                foregroundActivity,
                classNameList
            )
        ) start()
    }

    private fun onForegroundActivityStopped(weakRefActivity: WeakReference<Activity>?) {
        val foregroundActivity = weakRefActivity?.get() ?: return
        if (ForegroundActivityManager.isAdNetworkActivity(
                foregroundActivity,
                classNameList
            )
        ) {
            // Pauses the countdown without finishing, keeps the elapsed time, and reports the stop
            // to the status collector.
            cancelForceCloseJob(TimeLimitCancellationException())
            stoppedJob?.cancel()
            stoppedJob = coroutineScope.launch {
                displayedFlow.emit(true)
            }
        }
    }

    private var timer: TimeLimitTimer<Long>? = null
    private var tracker: AnalysisTracker? = null

    open fun onAdDisplay(adObject: Any?) {
        // Replaces any earlier collector, so a repeated display does not write the status twice.
        displayJob?.cancel()
        displayJob = coroutineScope.launch(Dispatchers.Unconfined) {
            // Reports the integration status once both the stop and the close of the ad were seen.
            combine(displayedFlow, closedFlow) { displayed, closed ->
                displayed to closed
            }.collect { (displayed, closed) ->
                if (!adDisplayed.get()) return@collect
                // combine emits only after both flows have emitted at least once, then again on
                // each new value.
                val status = when {
                    displayed && closed -> IntegrationStatus.SUCCESS_TIME_LIMIT
                    else -> IntegrationStatus.FAILURE_TIME_LIMIT
                }
                DashboardData.integrationStatuses[adFormat] = status
            }
        }
        // These listeners stay registered until the ad activity is found or resources are
        // released.
        AdQualityRegistry.eventBus.register(
            AdEvent.APP_ON_FOREGROUND_ACTIVITY_STOPPED,
            ::onForegroundActivityStopped
        )
        AdQualityRegistry.eventBus.register(
            AdEvent.APP_ON_FOREGROUND_ACTIVITY_CHANGED,
            ::onForegroundActivityChanged
        )
        start()
    }

    open fun startTimer() {
        // Created once and reused. The event bus and the closable-object supplier are captured
        // here, so later changes to them do not reach the timer.
        if (timer == null) {
            timer = TimeLimitTimer(
                eventBus = eventBus,
                coroutineScope = coroutineScope,
                classNameList = classNameList,
                timerOutAction = AdEvent.BEFORE_AD_FORCE_CLOSED_TIME_LIMIT,
                timeoutEvent = AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                listener = listener,
                getForegroundClosableObject = getForegroundClosableObject
            )
        }
        // Called on every prepareAction, with the current limit and the dialog reference, which
        // may be null.
        timer?.start(timeLimitSeconds, dialogRef)
    }
}
