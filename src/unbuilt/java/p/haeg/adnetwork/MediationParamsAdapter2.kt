/*
 * Passes mediation params to the base adapter, with Any as the type argument.
 */
package p.haeg.adnetwork

class MediationParamsAdapter2(
    mediationParams: MediationParams
) : MediationAdapterBase<Any>(mediationParams)
