/*
 * Adapts a Yandex rewarded ad to the mediation layer. The load listener returned by getListener
 * receives the Yandex load callback, keeps a weak reference to the ad, attaches the private event
 * listener and builds AdMediatorData for it. A coroutine then creates the event callback and
 * passes the cached holder's ad reference to it, and the app's own load listener is told only
 * after that job finishes. Click, show and dismiss events reach adEventCallback only after the
 * load path has set it.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class RewardedAdAdapter(mediationParams: MediationParams) :
    AdapterBase<RewardedAd>(mediationParams) {
    /**
     * Holds the app's listener from the mediation params; the safe cast leaves it null when that
     * listener is another type, and each forward then does nothing.
     */
    var externalLoadListener: RewardedAdLoadListener? = null

    init {
        externalLoadListener = mediationParams.adListener as? RewardedAdLoadListener
        initialize()
    }

    val internalLoadListener: RewardedLoadListener = RewardedLoadListener()
    private val internalEventListener: RewardedEventListener = RewardedEventListener()

    override fun getListener(): RewardedAdLoadListener? = internalLoadListener

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {}



    inner class RewardedLoadListener : RewardedAdLoadListener {

        /**
         * Failures are only logged and passed on, and adViewRef and adEventCallback keep whatever
         * they held before.
         */
        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
            ErrorLogger.logError("Yandex onAdFailedToLoad -> ${adRequestError.code} | ${adRequestError.adUnitId}")
            externalLoadListener?.onAdFailedToLoad(adRequestError)
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            handleAdLoaded()

            // With a weak reference the ad can be collected once the app drops it, so later
            // adViewRef.get() calls may return null.
            adViewRef = WeakReference(rewardedAd)
            rewardedAd.setAdEventListener(internalEventListener)
            val adInfo: AdMediatorData = buildAdInfo(adViewRef.get(), null, null)

            val adNetworkParams = createAdNetworkParams(
                rewardedAd,
                adInfo,
                "YandexMediationAdapter"
            )
            // invokeOnCompletion runs once the job ends on any path, including the early return
            // below, so the app hears of the load even when the callback step is skipped.
            adNetworkParams.resourceHandle.launch {
                adEventCallback = ManipulatorFactory.createBannerManipulator(adNetworkParams)
                if (isValidAdFormat(
                        adHolder,
                        AdFormat.REWARDED
                    )
                ) return@launch
                adHolder = adHolder.getCachedHolder()
                adEventCallback?.onAdLoaded(adHolder.adReference)
            }.invokeOnCompletion {
                // Forward the load to the app's own listener on the main thread
                ScopeProvider.getLazyScope().launch(Dispatchers.Main) {
                    externalLoadListener?.onAdLoaded(rewardedAd)
                }
            }
        }
    }



    override fun buildAdInfo(
        adView: RewardedAd?,
        creativeId: String?,
        excludedData: Any?
    ): AdMediatorData {
        var adName:String? = null
        // The is check also fails for null, and info may itself be null, so adName stays null in
        // either case.
        if (adView is RewardedAd) {
            adName = adView.info?.adUnitId
        }
        // This writes the shared adUnitId field as a side effect, so each call replaces the value
        // left by the previous ad.
        adUnitId = adName

        return AdMediatorData(
            adSdk = AdSdk.YANDEX,
            adView = adView!!,
            adFormat = AdFormat.REWARDED,
            adUnitId = adUnitId
        )
    }



    private inner class RewardedEventListener : RewardedAdEventListener {
        override fun onAdClicked() {
            adEventCallback?.onAdClicked()
            ErrorLogger.log("Yandex onAdClicked")
        }

        override fun onAdShown() {
            // The ad comes through the weak reference, so this may pass null if the ad was already
            // collected.
            adEventCallback?.onAdShown(adViewRef.get())
            ErrorLogger.log("Yandex onAdShown")
        }

        override fun onAdDismissed() {
            adEventCallback?.onAdClosed()
            ErrorLogger.log("Yandex onAdDismissed")
        }

        /**
         * Impressions, rewards and show failures are only logged and reach neither adEventCallback
         * nor the app.
         */
        override fun onAdImpression(impressionData: ImpressionData?) {
            ErrorLogger.log("Yandex onAdImpression")
        }

        override fun onRewarded(reward: Reward) {
            ErrorLogger.log("Yandex onRewarded -> ${reward.amount} | ${reward.type}")
        }

        override fun onAdFailedToShow(adError: AdError) {
            ErrorLogger.log("Yandex onAdFailedToShow")
        }
    }

}
