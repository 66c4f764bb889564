/*
 * Chooses a Mintegral banner adapter for an active session and a media rewarded adapter otherwise.
 */
package p.haeg.adnetwork

class DefaultAdapterFactory : AdapterFactory2 {
    override fun createAdapter(adNetworkParams: AdSession): AdNetworkAdapter2 {
        return if(adNetworkParams.isActive())
            MintegralBannerAdapter(adNetworkParams)
        else
            MediaRewardedAdapter(adNetworkParams)
    }
}
