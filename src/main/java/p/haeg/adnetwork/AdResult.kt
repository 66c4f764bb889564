package p.haeg.adnetwork

/** The outcome of a config sync. */
enum class AdResult {
    SUCCESS,
    SUCCESS_PERIODIC,
    FAILURE,
    FAILURE_AND_STOP,
}
