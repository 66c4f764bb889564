/*
 * Finds the ExoPlayer inside an ad view, mutes it and reports through the callback whether it had
 * sound. A player that is already playing is reported at once. Otherwise a listener from
 * PlayerListenerFactory is attached and reports later. Each report detaches that listener first,
 * so one registration gives one report. The player and listener fields hold the registration only
 * until it is detached or destroyed.
 */
package p.haeg.adnetwork

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

class ExoPlayerMuteController(
    playerParams: PlayerParams,
) : PlayerExtractor(playerParams), MyTargetAdInstance {

    /**
     * Set only on the listener path, so that detachPlayerListener can remove the listener from the
     * right player.
     */
    private var player: ExoPlayer? = null
    private var playerListener: Player.Listener? = null

    init {
        initialize()
    }

    override fun observeExoPlayer(
        adView: Any?,
        callback: MuteStateCallback
    ) {
        // Any failed guard returns silently, and the callback is never called.
        if (!PlayerFeatureGate.isEnabled()) return
        if (adView == null) return
        if (!AdUtils.isClassAvailable("com.google.android.exoplayer2.ExoPlayer")) return
        findPlayer(ExoPlayer::class.java, adView) { foundPlayer ->
            if (foundPlayer != null) {
                // Mutes straight away, so the ad is silent even before playback starts; the state
                // found here is kept for delivery.
                val initialState = muteAndGetState(foundPlayer)
                if (foundPlayer.isPlaying) {
                    observePlayer(foundPlayer, callback, initialState)
                } else {
                    // The listener path also needs the Player class, which is checked by name
                    // before any listener is built.
                    if (!AdUtils.isClassAvailable("com.google.android.exoplayer2.Player")) return@findPlayer
                    try {
                        player = foundPlayer
                        playerListener = PlayerListenerFactory.createPlayerListener {
                            observePlayer(foundPlayer, callback, initialState)
                        }
                        playerListener?.let {
                            foundPlayer.addListener(it)
                        }
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                }
            }
        }
    }

    private fun observePlayer(
        player: ExoPlayer,
        callback: MuteStateCallback,
        initialState: MuteState
    ) {
        // Mutes again in case the volume was raised since; sound found either time gives UnMuted.
        val state = muteAndGetState(player)
        // If either mute found sound, UnMuted is reported. For example, a volume of 0.5 at
        // discovery gives UnMuted; the second call then sees 0 and gives Muted, but initialState
        // UnMuted is still delivered.
        deliverState(callback, if (state == MuteState.UnMuted) state else initialState, player.duration)
    }

    // Mutes the player and reports whether it had sound before
    private fun muteAndGetState(player: ExoPlayer): MuteState {
        var state = MuteState.Muted
        if (player.volume != 0f) {
            player.volume = 0f
            state = MuteState.UnMuted
        }
        return state
    }

    private fun deliverState(
        callback: MuteStateCallback,
        playbackState: MuteState,
        mediaDuration: Long
    ) {
        // The listener is detached before the callback runs, so later player events cannot deliver
        // again.
        detachPlayerListener()
        callback.onMuteState(
            PlaybackStateEvent(
                state = playbackState,
                isCompleted = true,
                mediaDuration = mediaDuration
            )
        )
    }

    override fun destroy() {
        release()
        detachPlayerListener()
    }

    private fun detachPlayerListener() {
        try {
            // Errors from removal are swallowed, and the fields are cleared whatever happens.
            playerListener?.let { player?.removeListener(it) }
        } catch (ignored: Throwable) {
        }


        playerListener = null
        player = null
    }

    companion object
}
