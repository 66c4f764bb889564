/*
 * A mediation adapter that only passes its params to MediationAdapterBase.
 */
package p.haeg.adnetwork

class GenericMediationAdapter(
    mediationParams: MediationParams
) : MediationAdapterBase<Any>(
    mediationParams = mediationParams
)
