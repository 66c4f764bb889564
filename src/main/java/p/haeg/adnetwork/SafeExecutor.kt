package p.haeg.adnetwork

/** Runs a block so that a fault in it is logged instead of reaching the caller. */
internal object SafeExecutor {
    fun execute(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            ErrorLogger.log(e)
        }
    }
}
