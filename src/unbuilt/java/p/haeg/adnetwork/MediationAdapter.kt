/*
 * Binds MediationAdapterBase to Any, adding nothing beyond forwarding its parameters.
 */
package p.haeg.adnetwork

class MediationAdapter(
    mediationParams: MediationParams
) : MediationAdapterBase<Any>(mediationParams)
