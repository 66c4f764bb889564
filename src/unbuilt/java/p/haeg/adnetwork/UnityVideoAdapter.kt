/*
 * Finds a Unity VideoPlayerView in an activity, mutes it and reports whether it had been audible,
 * along with its duration. The video listener is registered during construction.
 */
package p.haeg.adnetwork

import android.app.Activity
import com.unity3d.services.ads.video.VideoPlayerView

class UnityVideoAdapter
    (playerParams: PlayerParams) : PlayerExtractorBase(playerParams),
    MyTargetAdInstance {

    init {
        registerVideoListener()
    }

    override fun onStart() {}

    override fun reportVolume(nativeAd: Any?, callback: VolumeCallback) {
        // Each guard below returns without invoking the callback, so callers get no report when
        // any check fails.
        if (!SdkStatus.isEnabled()) return
        if (!AdUtils.isClassAvailable("com.unity3d.services.ads.video.VideoPlayerView")) return

        val activity = nativeAd as? Activity ?: return

        val videoPlayerView = ViewLookup
            .findView(activity, "com.unity3d.services.ads.video.VideoPlayerView") as? VideoPlayerView ?: return

        val volumeState = muteAndGetState(videoPlayerView)
        sendVolumeState(callback, volumeState, videoPlayerView.duration)
    }

    // Reports the state before muting. With volume 0.5 it sets 0 and returns UnMuted. With volume
    // 0 it changes nothing and returns Muted.
    fun muteAndGetState(player: VideoPlayerView): VolumeState {
        return if (player.volume != 0f) {
            player.volume = 0f
            VolumeState.UnMuted
        } else {
            VolumeState.Muted
        }
    }

    fun sendVolumeState(
        callback: VolumeCallback,
        playbackState: VolumeState,
        duration: Long
    ) {
        callback.onVolumeChanged(
            VolumeUpdate(
                playbackState, true, duration
            )
        )
    }

}
