/*
 * Vungle banner adapter whose data getters read from the holder's metadata extractor. getJsonData
 * returns that data as a JSONObject, getContentData returns it raw, and getViewData returns
 * nothing. attachAd builds a VideoAdInfo only when mediator data exists and the extractor is a
 * VungleAdInfo.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

class VungleBannerAdapter constructor(
    adNetworkParams: AdNetworkParams
) : BaseAdapter(
    adNetworkParams,
    createAdController(adNetworkParams),
    true
) {
    init {
        bindAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    override fun getJsonData(data: Any): JSONObject? {
        // Re-selects the current template on the holder before reading; the data argument is not
        // used.
        adContext?.currentTemplate?.also { currentAd ->
            adHolder?.selectTemplate(currentAd)
        }
        // Gives null when there is no context or extractor, or when the data is not a JSONObject.
        return adContext?.metaDataExtractor?.data as? JSONObject
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
    }

    override fun getViewData(adView: Any?): Void? = null

    override fun attachAd(adView: Any?, mediatorExtraData: AdMediatorData?) {
        // Both guards return without assigning adContext.
        if (mediatorExtraData == null) return
        val adInfo = holder.metaDataExtractor as? VungleAdInfo ?: return
        JsonUtils.runSafely {
            adContext = VideoAdInfo(
                adView = adView,
                activity = null,
                adInfo = holder.mediatorExtraData,
                adFormat = AdFormat.BANNER,
                templateType = adInfo,
                eventTracker = holder.eventTracker
            )
        }
    }

    override fun getContentData(adView: Any?, adContent: String?): Any? {
        // Ignores both arguments and reads from the holder instead of adContext.
        return holder.metaDataExtractor?.data
    }

    companion object {
        private fun createAdController(adParams: AdNetworkParams): AbstractAdFeature {
            return AbstractAdFeature(
                AdRequestParams(
                    eventBus = adParams.eventTracker,
                    adInfo = adParams.adInfo,
                    adSdk = AdSdk.VUNGLE,
                    additionalClasses = listOf(),
                    adFormat = AdFormat.BANNER,
                    mediatedAdSdk = adParams.mediatorExtraData.mediatorSdk,
                    mediatedAdSdkVersion = adParams.mediatorExtraData.mediatorVersion,
                    playerConfigProvider = AdEventTracker()
                )
            )
        }
    }
}
