/*
 * Declares an internal Prebid adapter that adds nothing to MediationAdapterBase.
 */
package p.haeg.adnetwork

internal class PrebidAdWrapper(mediationParams: MediationParams) :
    MediationAdapterBase<Any>(mediationParams)
