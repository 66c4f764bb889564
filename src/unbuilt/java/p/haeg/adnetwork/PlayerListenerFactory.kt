package p.haeg.adnetwork

import player.MediaItem
import player.MediaMetadata
import player.PlaybackException
import player.PlaybackParameters
import media.player.PlayerEventSource
import player.Timeline

/**
 * Builds listeners that react to a single playback state and ignore every other player event.
 */
object PlayerListenerFactory {
    @JvmStatic
    fun createPlayerListener(
        onReady: () -> Unit
    ): PlayerEventSource.PlayerEventListener = object : PlayerEventSource.PlayerEventListener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // The lambda captures playbackState from this call, so the check sees that value even
            // if the runner executes it later.
            CallbackRunner.execute {
                // Only state 3 triggers onReady. Each new report of that state calls onReady
                // again.
                if (playbackState == 3) {
                    onReady()
                }
            }
        }

        // Every other callback is an empty body, so those events have no effect.
        override fun onAvailableCommandsChanged(availableCommands: PlayerEventSource.Commands) {}
        override fun onEvents(player: PlayerEventSource, events: PlayerEventSource.Events) {}
        override fun onIsLoadingChanged(isLoading: Boolean) {}
        override fun onIsPlayingChanged(isPlaying: Boolean) {}
        override fun onLoadingChanged(isLoading: Boolean) {}
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
        override fun onPlayerError(error: PlaybackException) {}
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
        override fun onPositionDiscontinuity(reason: Int) {}
        override fun onRepeatModeChanged(repeatMode: Int) {}
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
        override fun onPositionDiscontinuity(
            oldPosition: PlayerEventSource.PositionInfo,
            newPosition: PlayerEventSource.PositionInfo,
            reason: Int
        ) {
        }
    }
}
