package p.haeg.adnetwork

import android.media.AudioTrack
import java.util.concurrent.TimeUnit

/**
 * Base class for extracting and using AudioTrack from various ad SDK views.
 * Manages polling, configuration, and lifecycle of AudioTrack retrieval.
 *
 * @param playerParams Configuration for player behavior and reflection.
 */
open class AudioTrackPlayerAdNetwork(private val playerParams: PlayerParams) :
    PlayerExtractorBase(playerParams), MyTargetAdInstance {

    private var audioTrackRequest: DynamicPoller<AudioTrack>? = null

    init {
        attachToMediator()
    }

    /**
     * Loads and attempts to extract an AudioTrack from the given view.
     * Applies volume reset and delay logic via polling.
     *
     * @param view The ad object containing ad media.
     * @param callback Callback triggered once lookup completes.
     */
    override fun loadAudioTrack(view: Any?, callback: AudioTrackCallback) {
        // A negative audioTrackMD disables the lookup. The callback still fires, with null, so
        // callers never wait.
        if (isAudioTrackDisabled() || view == null) {
            callback.onComplete(null)
            return
        }

        prepareView(view)

        // A new call replaces the stored poller without cancelling the previous one.
        audioTrackRequest = DynamicPoller.start(
            DynamicPollerParams(
                initialDelay = playerConfig().audioTrackInitialDelay,
                maxDuration = TimeUnit.SECONDS.toMillis(playerConfig().audioTrackTimeout),
                delayMultiplier = playerConfig().audioTrackDelayMultiplayer,
                coroutineScope = playerParams.coroutineScope,
                pollerDispatcher = playerParams.playerExtractorDispatcher,
                callbackDispatcher = playerParams.callbackDispatcher,
                sharedPrefKey = playerParams.sharedPrefKeyForStats,
                description = playerParams.sharedPrefKeyForStats
            ),
            callReason = {
                findAudioTrack(view)
            },
            androidCallbacks = { audioTrack ->
                reportAudioTrack(audioTrack)
                try {
                    // The found track is muted. Callers never receive it, because onComplete
                    // always gets null.
                    audioTrack?.setVolume(0f)
                } catch (e: Throwable) {
                    ExceptionReporter.report(e)
                } finally {
                    // In finally so the callback fires even when setVolume throws or no track was
                    // found.
                    callback.onComplete(null)
                }
            }
        )
    }

    /**
     * Runs before polling begins; currently does nothing for any reflection id.
     *
     * @param view The ad object to prepare.
     */
    fun prepareView(view: Any?) {
        when (playerParams.reflectionId) {
            ReflectionId.ADCOLONY_BANNER_WEBVIEW -> {
            }

            else -> {}
        }
    }

    /**
     * Checks whether AudioTrack extraction is disabled based on configuration.
     *
     * @return `true` if AudioTrack extraction should be skipped.
     */
    fun isAudioTrackDisabled() = playerConfig().audioTrackMD < 0

    /**
     * Attempts to locate the AudioTrack using reflection.
     *
     * @param view The source view.
     * @return Found AudioTrack or `null`.
     */
    fun findAudioTrack(view: Any?): AudioTrack? {
        // This reflection id is searched without the deepSearch argument; all other ids pass it.
        return if (playerParams.reflectionId == ReflectionId.APPLOVIN_REWARDED_JSON_AUDIO_TRACK) {
            ReflectionUtils.find(
                playerParams.reflectionId,
                AudioTrack::class.java,
                view,
                playerConfig().audioTrackMD
            )
        } else {
            ReflectionUtils.find(
                playerParams.reflectionId,
                AudioTrack::class.java,
                view,
                playerConfig().audioTrackMD,
                playerConfig().deepSearch
            )
        }
    }

    /**
     * Receives the result of the AudioTrack lookup, which may be `null`; does nothing.
     *
     * @param audioTrack The AudioTrack instance.
     */
    fun <T> reportAudioTrack(audioTrack: T) {}

    /**
     * Cancels any ongoing AudioTrack polling operation.
     * Should be called during ad lifecycle cleanup (e.g. onDestroy).
     */
    override fun release() {
        // Setting the field to null afterwards makes a repeated release a no-op.
        audioTrackRequest?.cancelPolling()
        audioTrackRequest = null
    }
}
