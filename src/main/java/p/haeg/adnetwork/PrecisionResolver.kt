package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk

internal object PrecisionResolver {

    enum class PrecisionType(val rawValue: Int) {
        UNKNOWN(0),
        ESTIMATED(1),
        PUBLISHER_PROVIDED(2),
        PRECISE(3);

        companion object {
            fun isPrecise(precisionString: String?): Boolean {
                // Only an exact integer string counts. "3" is precise, but " 3", "3.0" and null
                // are not.
                return precisionString?.toIntOrNull() == PRECISE.rawValue
            }
        }
    }

    /**
     * Returns the precision from the mediator extra data.
     * Only available for MAX and only when precision is present, not blank and not "0"
     */
    @JvmStatic
    fun getPrecisionString(mediationSdk: AdSdk, mediatorExtraData: MediatorExtraData?): String? {
        // Other mediation SDKs always get null.
        if (mediationSdk == AdSdk.MAX) {
            val precision = mediatorExtraData?.precision
            // Blank values and "0" are treated as no precision.
            if(!precision.isNullOrBlank() && precision != "0"){
                return precision
            }
        }
        return null
    }
}
