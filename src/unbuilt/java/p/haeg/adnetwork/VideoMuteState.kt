/*
 * Mutes Fyber video ads once, and only when InneractiveAdManager is on the classpath; muteFlag()
 * records the mute so later calls return early.
 */
package p.haeg.adnetwork

import com.fyber.inneractive.sdk.external.InneractiveAdManager

class VideoMuteState {
    object MuteVideoAction : (() -> Unit) {
        override fun invoke() {
            muteVideo()
        }

        private fun muteVideo() {
            if (muteFlag().get()) {
                return
            }
            if (ClassChecker.isClassAvailable("com.fyber.inneractive.sdk.external.InneractiveAdManager")) {
                InneractiveAdManager.setMuteVideo(true)
                // Set only after the mute call, so runs without the class can retry.
                muteFlag().set(true)
            }
        }
    }
}
