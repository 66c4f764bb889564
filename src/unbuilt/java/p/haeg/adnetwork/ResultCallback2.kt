package p.haeg.adnetwork

/**
 * Receives a single result, which may be null.
 */
internal interface ResultCallback2 {
    fun onResult(result: AdResult2?)
}
