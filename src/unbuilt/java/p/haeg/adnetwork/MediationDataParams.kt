/*
 * Adapter base typed to Any that passes the mediation params straight through.
 */
package p.haeg.adnetwork

class MediationDataParams(mediationParams: MediationParams) : MediationAdapterBase<Any>(mediationParams)
