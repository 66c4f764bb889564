/*
 * Native adapter with no members beyond those of MediationAdapterBase over Any.
 */
package p.haeg.adnetwork

class NativeAdapter2(mediationParams: MediationParams) : MediationAdapterBase<Any>(mediationParams)
