package p.haeg.adnetwork

import android.net.Uri
import com.mibefen.sdk.engine.AdBlockReason
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Wrapper class for Player Muter feature.
 * Handles two asynchronous flows: Ad Request Params and Player Info,
 * combines them using [combine], and sends a report when all data is available.
 *
 * @property coroutineScope The coroutine scope for asynchronous operations
 * @property eventBus The event bus for subscribing to [AdEvent]s
 * @property playerMuter The player muter instance for handling player-specific logic
 */
internal class PlayerMuterEventsWrapper(
    private val coroutineScope: CoroutineScope,
    private var eventBus: EventBus?,
    private var playerMuter: MyTargetAdInstance?
) : AdFeature() {

    /**
     * Job for collecting data from flows. Cancelled when resources are released.
     */
    private var dataJob: Job? = null

    /**
     * Backing flow to store Params.
     */
    private var paramsFlow: MutableStateFlow<Params?>? = MutableStateFlow(null)

    /**
     * Backing flow to store PlayerInfo.
     */
    private var playerInfoFlow: MutableStateFlow<PlayerInfo?>? = MutableStateFlow(null)

    /**
     * Exception handler for coroutine exceptions.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        ErrorLogger.log(exception)
        // Any failure inside the collecting coroutine ends the feature, so nothing stays
        // subscribed or holds the player.
        stop()
    }

    override fun create(onDoneCallback: () -> Unit): AdFeature? {
        return apply {
            if (!AdQualityRegistry.isBlocked() && PlayerSupport.isSupported() && playerMuter != null) {
                super.create(onDoneCallback)
            } else {
                // This returns from create, not from the apply block, so a blocked or unsupported
                // setup, or a null playerMuter, yields null instead of this.
                return null
            }
        }
    }

    override fun fillEventsData() {
        eventsData.add(EventBusParams(AdEvent.ON_AD_PLAYER_DATA_READY) { onPlayerDataReady(it) })
        eventsData.add(EventBusParams(AdEvent.ON_PARAMS_READY) { onParamsReady(it as Params?) })
        eventsData.add(EventBusParams(AdEvent.ON_AD_BLOCKED) { onAdBlocked(it as Array<AdBlockReason>?) })
        eventsData.add(EventBusParams(AdEvent.ON_AD_CLOSED) { onAdClosed(it) })
    }

    private fun onAdBlocked(reasons: Array<AdBlockReason>?) {
        stop()
    }

    private fun onAdClosed(data: Any?) {
        stop()
    }

    private fun onParamsReady(params: Params?) {
        paramsFlow?.value = params
    }

    override fun <T> prepareAction(data: Any?, onResult: ((T?) -> Unit)?) {
        requestPlayerInfo(data)
    }

    /**
     * Every field is nulled after use, so late callbacks or flow writes become no-ops and a second
     * stop only repeats null-safe steps.
     */
    override fun releaseResources() {
        dataJob?.cancel()
        dataJob = null
        playerMuter?.release()
        playerMuter = null
        paramsFlow = null
        playerInfoFlow = null
        eventBus = null
        finish()
    }

    override fun stop() {
        releaseResources()
    }

    private fun onPlayerDataReady(ad: Any?) {
        performAction(ad)
    }

    /**
     * Requests player information for the given ad object.
     *
     * @param ad The ad object (banner, interstitial, etc.) to request player info for
     */
    private fun requestPlayerInfo(ad: Any?) {
        if (ad == null) {
            stop()
            return
        }

        // A null playerMuter skips the request, and the trailing elvis stops the feature.
        playerMuter?.requestInfo(ad, object : PlayerInfoCallback {
            override fun onResult(playerInfo: PlayerInfo?) {
                if (playerInfo != null) {
                    // Duration is posted for any non-null info, muted or not.
                    eventBus?.post(AdEvent.ON_PLAYER_DURATION_READY, playerInfo.duration)
                    // Only an unmuted player goes on to the report; a muted one, or no info, ends
                    // the feature.
                    if (playerInfo.muteState == MuteState.UnMuted) {
                        playerInfoFlow?.value = playerInfo
                        collectDataFromFlows()
                    } else {
                        stop()
                    }
                } else {
                    stop()
                }
            }
        }) ?: stop()
    }

    /**
     * Collects data from both flows using [combine] and sends a report when both values are non-null.
     * Uses [first] to collect only the first non-null combined value, then calls [sendReport].
     */
    private fun collectDataFromFlows() {
        // Fields may already be nulled by an earlier stop.
        if (playerInfoFlow == null || paramsFlow == null) {
            stop()
            return
        }
        dataJob = coroutineScope.plus(exceptionHandler).launch {
            // Takes a local copy because releaseResources can null the field while this coroutine
            // runs.
            val nonNullInfoFlow = playerInfoFlow ?: return@launch
            // Bails out if stop cancelled the job before collection began.
            dataJob?.ensureActive()
            val dataPair = paramsFlow?.combine(nonNullInfoFlow) { params, playerInfo ->
                dataJob?.ensureActive()
                if (params != null && playerInfo != null) {
                    Pair(params, playerInfo)
                } else {
                    null
                }
            }?.distinctUntilChanged()?.first { it != null }
            JsonUtils.runCatching {
                // A null pair sends no report.
                dataPair?.let { (params, playerInfo) ->
                    if(isPlayableVideoUrl(playerInfo.videoUrl)) {
                        // A non-playable URL leaves the params' own videoUrl in place.
                        params.videoUrl = playerInfo.videoUrl
                    }
                    dataJob?.ensureActive()
                    sendReport(params)
                }
            }
        }

    }

    /**
     * Builds and sends the report with the collected params.
     *
     * @param params The collected ad request params
     */
    private fun sendReport(params: Params) {
        // Runs in coroutineScope, not in dataJob, so cancelling dataJob does not stop a send
        // already started; resources are released once it returns.
        coroutineScope.launch(Dispatchers.IO) {
            ReportSender.send(ReportRequest(params))
            stop()
        }
    }

    /**
     * A URL counts as playable when it has a non-blank scheme other than "file".
     */
    private fun isPlayableVideoUrl(videoUrl: String?): Boolean {
        if (videoUrl == null) return false

        val scheme = Uri.parse(videoUrl)?.scheme
        return scheme != null && !scheme.isBlank() && scheme != "file"
    }
}
