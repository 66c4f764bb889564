/*
 * Rewarded adapter that adds nothing to MediationAdapterBase over Any ad objects.
 */
package p.haeg.adnetwork

class RewardedAdapter(mediationParams: MediationParams) : MediationAdapterBase<Any>(mediationParams)
