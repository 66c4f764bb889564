/*
 * Registers the player on construction and silences a given player object on request, while
 * refresh only releases. Silencing does nothing when players are unsupported or the object is
 * null, and it otherwise goes through reflection to an object exposing setIsQuiet.
 */
package p.haeg.adnetwork

class PlayerAdHandler(playerParams: PlayerParams) : PlayerExtractor(playerParams),
    MyTargetAdInstance {

    init {
        registerPlayer()
    }

    override fun refresh() {
        release()
    }

    override fun setPlayerQuiet(playerObject: Any?, callback: PlayerCallback) {
        if (!PlayerUtils.isPlayerSupported()) {
            return
        }
        if (playerObject != null) {
            val player = ReflectionUtils.findObjectWithMethod("setIsQuiet", playerObject, 4)
            if (player != null) {
                try {
                    // Calls the first method named setIsQuiet with true; any exception from the
                    // call is caught, leaving the player as it was.
                    player.javaClass.methods.filter {
                        it.name == "setIsQuiet"
                    }.getOrNull(0)?.invoke(player, true)
                } catch (e: Exception) {
                }
            }
        }
    }
}
