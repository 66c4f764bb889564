/*
 * Picks an extractor for an ad session: subclasses supply a primary one for loaded sessions and a
 * fallback otherwise, either possibly null.
 */
package p.haeg.adnetwork

abstract class AdNetworkAdapter(
    val adNetworkParams: AdSession
) {
    fun selectExtractor(): AdNetworkExtractor<Any>? {
        return if (adNetworkParams.isLoaded) {
            createPrimaryExtractor()
        } else {
            createFallbackExtractor()
        }
    }

    abstract fun createPrimaryExtractor(): AdNetworkExtractor<Any>?
    abstract fun createFallbackExtractor(): AdNetworkExtractor<Any>?
}
