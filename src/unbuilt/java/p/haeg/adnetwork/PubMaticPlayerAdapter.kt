/*
 * Watches a PubMatic video player view inside an ad object and reports its mute state and duration
 * through a PlaybackCallback. Construction registers the extractor and release unregisters it.
 * observeView first checks the SDK gate and that the player view class exists. A player that is
 * already playing is reported at once; otherwise a PlayerListenerAdapter is installed that wraps
 * the player's own listener.
 */
package p.haeg.adnetwork

import com.pubmatic.sdk.video.player.POBVideoPlayer
import com.pubmatic.sdk.video.player.POBVideoPlayerView

internal class PubMaticPlayerAdapter(playerParams: PlayerParams) : PlayerExtractor(playerParams), MyTargetAdInstance {

    init {
        initialize()
    }

    override fun initialize() {
        register()
    }

    override fun observeView(
        adFormatObject: Any?,
        callback: PlaybackCallback,
    ) {
        if (!SdkGate.isEnabled()) return

        val isPlayerViewClassFound =
            AdUtils.isClassAvailable("com.pubmatic.sdk.video.player.POBVideoPlayerView")

        if (!isPlayerViewClassFound) return

        adFormatObject ?: return

        // invokeCallback is given the POBVideoPlayerView class to find in adFormatObject. A null
        // view is ignored, and the player calls run inside JsonUtils.runCatching.
        invokeCallback(POBVideoPlayerView::class.java, adFormatObject) { externalAdView ->
            externalAdView ?: return@invokeCallback
            JsonUtils.runCatching {
                if (externalAdView.playerState == POBVideoPlayer.VideoPlayerState.PLAYING) {
                    reportMuteState(externalAdView, callback)
                } else {
                    attachListener(externalAdView, callback)
                }
            }
        }
    }

    private fun attachListener(
        externalAdView: POBVideoPlayerView,
        playbackCallback: PlaybackCallback
    ) {

        // The player's existing listener is fetched through ReflectionUtils when its nested
        // listener class is present; otherwise the wrapper gets null in its place.
        val originalListener =
            if (AdUtils.isClassAvailable("com.pubmatic.sdk.video.player.POBVideoPlayerView\$POBVideoPlayerListener")) {
                ReflectionUtils.createInstance(
                    POBVideoPlayerView.POBVideoPlayerListener::class.java, externalAdView, 0
                )
            } else {
                null
            }

        externalAdView.setListener(
            PlayerListenerAdapter(
                originalListener,
                externalAdView,
                this,
                playbackCallback
            )
        )
    }


    private fun reportMuteState(
        externalAdView: POBVideoPlayerView,
        playbackCallback: PlaybackCallback,
    ) {
        // Reports the state the player had before this call: an unmuted player is muted and
        // reported as UnMuted, and an already muted one is reported as Muted.
        val muteState = if (!externalAdView.isMute) {
            externalAdView.mute()
            MuteState.UnMuted
        } else {
            MuteState.Muted
        }

        reportState(
            playbackCallback,
            muteState,
            externalAdView.mediaDuration
        )
    }

    private fun reportState(
        playbackCallback: PlaybackCallback,
        playbackState: MuteState,
        duration: Long,
    ) {
        playbackCallback.onResult(PlaybackResult(playbackState, true, duration))
    }

    override fun release() {
        unregister()
    }

}
