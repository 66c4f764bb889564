/*
 * Attaches a listener to an ExoPlayer passed in as player data, and its callback runs
 * releasePlayer, which detaches the listener, stops the player and clears its media items. A new
 * player first clears the listener left on the previous one, and release4 stops tracking, releases
 * the event router and detaches.
 */
package p.haeg.adnetwork

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

class ExoPlayerTracker(eventBus: EventBus, params: PlayerParams) : PlayerExtractor(params) {
	private var player: ExoPlayer? = null
	private var playerListener: Player.Listener? = null

	val eventSource = EventRouter(eventBus, params, ::block)

	private fun detachListeners() {
		try {
			playerListener?.let {
				player?.removeListener(it)
			}
		} catch (e: Throwable) {
			// failures while removing the listener are ignored
		}
		// The fields are cleared even if removal threw, so a later call does not try to remove
		// from the old player again.
		playerListener = null
		player = null
	}

	override fun block(playerData: Any?) {
		playerData ?: return
		// This check comes before invokeCallback so that ExoPlayer::class.java is not referenced
		// when the library is absent.
		if (!AdUtils.isClassAvailable("com.google.android.exoplayer2.ExoPlayer")) return
		 invokeCallback(ExoPlayer::class.java, playerData) { exoPlayer: ExoPlayer? ->
			 exoPlayer?.let {
				// Clears any listener left on the previously tracked player before this one is
				// stored in the field.
				releasePlayer(it)
				if(AdUtils.isClassAvailable("com.google.android.exoplayer2.Player")){
					try {
						player = it
						playerListener = PlayerListenerFactory.createPlayerListener {
							releasePlayer(it)
						}
						playerListener?.let { listener ->
							it.addListener(listener)
						}
					} catch (e: Exception) {
						ErrorLogger.log(e)
					}
				}
			}
		}
	}
	private fun releasePlayer(player: ExoPlayer){
		detachListeners()
		player.stop()
		player.clearMediaItems()
	}

	override fun release4() {
		stopTracking()
		eventSource.release()
		detachListeners()
	}
}
