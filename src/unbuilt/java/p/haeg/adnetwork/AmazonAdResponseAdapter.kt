/*
 * Supplies Amazon banner data to the base banner adapter from the given params. Under MAX
 * mediation, the view passed on is a DTBAdResponse found by reflection inside the params' ad view.
 * Otherwise it is the ad view itself.
 */
package p.haeg.adnetwork

import com.amazon.device.ads.DTBAdResponse
import com.mibefen.sdk.engine.AdSdk

class AmazonAdResponseAdapter(
    private val adNetworkParams: AdNetworkParams,
) : BaseBannerAdapter() {

    override fun createParams() = adNetworkParams

    override fun createHolder(): AmazonAdDataHolder {
        return AmazonAdDataHolder(createParams())
    }

    override fun createAdView(): Any? {
        return when (createParams().mediatorExtraData.mediatorSdk) {
            AdSdk.MAX -> getDtbResponse()
            else -> createParams().adView
        }
    }

    override fun createListener(): Nothing? {
        return null
    }

    /**
     * Returns null without resolving DTBAdResponse when that class is not available at runtime.
     */
    fun getDtbResponse(): DTBAdResponse? = if (ClassChecker.isClassAvailable("com.amazon.device.ads.DTBAdResponse")) {
        ReflectionFinder.find(ReflectionId.UNCACHEABLE, DTBAdResponse::class.java, createParams().adView, 2)
    } else null
}
