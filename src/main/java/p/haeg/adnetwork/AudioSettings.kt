package p.haeg.adnetwork

/** The SDK's sound settings for ads that play by themselves; nothing in the build mutes them. */
internal object AudioSettings {

    fun isAutoPlaySoundMuted(): Boolean = false
}
