/*
 * Banner adapter that adds nothing to MediationAdapterBase over Any ad objects.
 */
package p.haeg.adnetwork

class BannerAdapter(mediationParams: MediationParams) : MediationAdapterBase<Any>(mediationParams)
