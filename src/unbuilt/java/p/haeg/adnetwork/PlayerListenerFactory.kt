/*
 * Builds an ExoPlayer listener that reacts to one thing only: playback reaching the ready state.
 * Every other player callback is overridden with an empty body, so those events are ignored. Each
 * call to createPlayerListener returns a new listener object that holds the given onReady, and
 * nothing is shared between listeners.
 */
package p.haeg.adnetwork

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline

object PlayerListenerFactory {
    @JvmStatic
    fun createPlayerListener(
        onReady: () -> Unit
    ): Player.Listener = object : Player.Listener {
        // The state is checked inside CallbackRunner.execute, not before it. So every state change
        // hands CallbackRunner a block, even when that state is not STATE_READY.
        override fun onPlaybackStateChanged(playbackState: Int) {
            CallbackRunner.execute {
                // Only STATE_READY triggers onReady. Each new report of that state calls onReady
                // again.
                if (playbackState == Player.STATE_READY) {
                    onReady()
                }
            }
        }

        // These and the rest below do nothing, so errors, loading and position changes never reach
        // onReady.
        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
        override fun onEvents(player: Player, events: Player.Events) {}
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
        // This overload is separate from the single-argument onPositionDiscontinuity above and is
        // also ignored.
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
        }
    }
}
