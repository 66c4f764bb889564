/*
 * Passes mediation parameters to the base adapter with a nullable Any ad type.
 */
package p.haeg.adnetwork

class MediationParamsAdapter(
    mediationParams: MediationParams
) : MediationAdapterBase<Any?>(mediationParams)
