/*
 * Adapts a Facebook banner ad to the AdInfo2 interface for a mediated placement. Identifiers,
 * size, container and mediator come from mediatorExtraData, while format, ad data, payload and
 * creative id come from the optional extractor. The ad view is held only through a weak reference.
 * release destroys the extractor but keeps it. destroy drops the extractor without destroying it,
 * so cleanup of the extractor depends on release running.
 */
package p.haeg.adnetwork

import android.app.Activity
import android.view.ViewGroup
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class FacebookBannerAd2(adView: Any, private val mediatorExtraData: MediatorExtraData, extractor: BaseAdData<*>?) :
    DefaultAdNetworkBase(), AdInfo2 {

    private val adViewRef: WeakReference<Any> = WeakReference(adView)
    private var extractor: BaseAdData<*>? = extractor

    override fun onActivityAvailable(activity: Activity) {}

    override fun getAdSdk(): AdSdk = AdSdk.FACEBOOK

    override fun release() {
        this.extractor?.destroy()
    }

    /**
     * Only a FacebookBannerAd3 extractor supplies a requestId; any other extractor, or none, gives
     * null.
     */
    override fun getNativeAdUrl(): String? = (extractor as? FacebookBannerAd3)?.requestId

    override fun getPlacementId(): String? = mediatorExtraData.placementId

    override fun getAdUnitId(): String = mediatorExtraData.adUnitId

    override fun onAdClosed() {}

    override fun getMediatorSdk(): AdSdk = mediatorExtraData.mediatorSdk

    override fun getExtractor(): BaseAdData<*>? = extractor

    override fun onAdLoaded(data: Any?) {}

    override fun getInterstitialAd(): Nothing? = null

    override fun getRewardedAd(): Nothing? = null

    override fun getBannerSize(): AdSlotSize = mediatorExtraData.getAdSize(AdFormat.BANNER)

    override fun getFormat(): AdContentType = extractor?.renderType ?: super.getFormat()

    override fun getAdData(): AdContainer? = extractor?.adContainer

    override fun getAdPayload(): String? = extractor?.markup

    override fun getAdContainer(): ViewGroup? = mediatorExtraData.getView() as? ViewGroup

    /**
     * A non-blank creative id from the mediator wins. Otherwise the extractor's id is used, and an
     * empty string when there is none. objectToSearch is not read.
     */
    override fun getCreativeId2(objectToSearch: Any?): String {
        val providedCreativeId: String? = mediatorExtraData.getCreativeId(getMediatorSdk(), getAdSdk())
        if (!providedCreativeId.isNullOrBlank()) {
            return providedCreativeId
        }
        return extractor?.creativeId ?: ""
    }

    override fun destroy() {
        adViewRef.clear()
        mediatorExtraData.clear()
        extractor = null
    }
}
