package p.haeg.adnetwork

/** The SDK's sound settings for ads that play by themselves; none is muted unless set. */
internal object AudioSettings {

    @Volatile
    private var autoPlaySoundMuted = false

    fun isAutoPlaySoundMuted(): Boolean = autoPlaySoundMuted
}
