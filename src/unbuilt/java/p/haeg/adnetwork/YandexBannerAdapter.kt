/*
 * Wraps a Yandex banner view for the mediation layer through one listener that feeds the internal
 * event callback and also forwards every Yandex event to the app's BannerAdEventListener. On load
 * it builds AdMediatorData from the view held in adViewRef and creates the event callback in a
 * coroutine. It tells the app only after that job completes. Clicks, leaving the app and returning
 * to it map onto the callback's clicked, closed and shown events.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class YandexBannerAdapter(mediationParams: MediationParams) :
    AdapterBase<BannerAdView>(mediationParams) {
    /**
     * This is null when the app's listener is not a BannerAdEventListener, and each forward then
     * does nothing.
     */
    var externalListener: BannerAdEventListener? = null

    init {
        externalListener = mediationParams.adListener as? BannerAdEventListener
        initialize()
    }

    val internalListener: InternalBannerListener = InternalBannerListener()

    override fun getListener(): BannerAdEventListener? = internalListener

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {}

    inner class InternalBannerListener : BannerAdEventListener {

        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            ErrorLogger.log("Yandex onAdFailedToShow")
            externalListener?.onAdFailedToLoad(adRequestError)
        }

        override fun onAdLoaded() {
            handleAdLoaded()

            // Unlike the rewarded path, this method does not set adViewRef, so it must already
            // hold the banner view; the !! below requires that.
            val adInfo: AdMediatorData = buildAdInfo(adViewRef.get(), null, null)

            val adNetworkParams = createAdNetworkParams(
                adViewRef.get()!!,
                adInfo,
                "YandexMediationAdapter"
            )
            // The completion handler runs on any outcome of the job, including the early return,
            // so the app's onAdLoaded is still delivered.
            adNetworkParams.resourceHandle.launch {
                adEventCallback = ManipulatorFactory.createBannerManipulator(adNetworkParams)
                if (isValidAdFormat(
                        adHolder,
                        AdFormat.BANNER
                    )
                ) return@launch
                adHolder = adHolder.getCachedHolder()
                adEventCallback?.onAdLoaded(adHolder.adReference)
            }.invokeOnCompletion {
                // Forward the load to the app's own listener on the main thread
                ScopeProvider.getLazyScope().launch(Dispatchers.Main) {
                    externalListener?.onAdLoaded()
                }
            }
        }

        override fun onAdClicked() {
            adEventCallback?.onAdClicked()
            ErrorLogger.log("Yandex onAdClicked")
            externalListener?.onAdClicked()
        }

        override fun onLeftApplication() {
            // Leaving the app is reported to the callback as the ad closing, and returning is
            // reported below as the ad being shown.
            adEventCallback?.onAdClosed()
            ErrorLogger.log("Yandex onLeftApplication")
            externalListener?.onLeftApplication()
        }

        override fun onReturnedToApplication() {
            adEventCallback?.onAdShown(adViewRef.get())
            ErrorLogger.log("Yandex onLeftApplication")
            externalListener?.onReturnedToApplication()

        }

        override fun onImpression(impressionData: ImpressionData?) {
            ErrorLogger.log("Yandex onAdImpression")
            externalListener?.onImpression(impressionData)
        }
    }



    override fun buildAdInfo(
        adView: BannerAdView?,
        creativeId: String?,
        excludedData: Any?
    ): AdMediatorData {

        // The unit id is a fixed value instead of one read from the view, and it overwrites the
        // shared adUnitId field.
        adUnitId = "demo-banner-yandex"
        return AdMediatorData(
            adSdk = AdSdk.YANDEX,
            adView = adView!!,
            adFormat = AdFormat.BANNER,
            adUnitId = adUnitId
        )
    }

}
