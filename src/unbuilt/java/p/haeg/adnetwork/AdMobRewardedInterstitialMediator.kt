package p.haeg.adnetwork

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.admob.rewardedinterstitial.AHAdmobRewardedInterstitialAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdMobRewardedInterstitialMediator(private val mediationParams: MediationParams) :
    AdapterBase<AHAdmobRewardedInterstitialAd>(mediationParams) {

    /**
     * Fully replaced [RewardedInterstitialAdLoadCallback] that can be used as a callback
     * for [RewardedInterstitialAd] object.
     */
    private val adMobLoadCallback = AdMobLoadCallback()

    /**
     * The ad's original [FullScreenContentCallback], taken from the loaded ad before
     * it is replaced by [fullScreenListener].
     */
    var fullScreenCallback: FullScreenContentCallback? = null

    /**
     * A [PaidEventForwarder] helper used for forwarding paid events.
     */
    private var paidEventHelper: PaidEventForwarder? = null

    private val fullScreenListener: FullScreenContentListener = FullScreenContentListener()

    override fun onInitialize() {
    }

    override fun attachFullScreenCallback() {
        // The ad keeps its own full-screen callback unless a rewardListener was set during
        // loading.
        if (rewardListener != null) {
            val mediatorView = adReference.get() as AHAdmobRewardedInterstitialAd?
            val rewardedInterstitialAd = mediatorView?.rewardedInterstitialAd
            rewardedInterstitialAd?.fullScreenContentCallback = fullScreenListener
        }
    }

    public override val adLoadCallback: RewardedInterstitialAdLoadCallback
        get() = loadCallback

    override val loadCallback: RewardedInterstitialAdLoadCallback
        get() {
            return adMobLoadCallback
        }

    /**
     * Can be called more than once. After the first call the helper is null and clear is skipped.
     */
    fun releasePaidEventHelper() {
        paidEventHelper?.clear()
        paidEventHelper = null
    }

    override fun onReset() {

    }

    override fun buildAdInfo(
        view: AHAdmobRewardedInterstitialAd,
        creativeId: String?,
        excludedData: Any?
    ): MediatorExtraData {
        val rewardedInterstitialAd = view.rewardedInterstitialAd
        adUnitId = rewardedInterstitialAd?.adUnitId

        // Requires the view to already hold an ad. Otherwise the !! throws. This also updates
        // adUnitId as a side effect.
        return MediatorExtraData(
            AdSdk.ADMOB,
            rewardedInterstitialAd!!,
            AdFormat.REWARDED_INTERSTITIAL,
            rewardedInterstitialAd.adUnitId
        )
    }

    /**
     * The original callback is dropped first, so ad events arriving during release are not
     * forwarded to it.
     */
    override fun release() {
        fullScreenCallback = null
        super.release()

        releasePaidEventHelper()
    }

    /**
     * Fully replaced [RewardedInterstitialAdLoadCallback] that can be used as a callback
     * for [RewardedInterstitialAd] object.
     */
    private inner class AdMobLoadCallback : RewardedInterstitialAdLoadCallback() {
        private fun createPaidEventHelper(ad: RewardedInterstitialAd) {
            // The helper reads and replaces the ad's paid-event listener only through these two
            // lambdas.
            paidEventHelper =
                PaidEventForwarder(
                    { ad.onPaidEventListener },
                    { listener: OnPaidEventListener? -> ad.onPaidEventListener = listener },
                    coroutineScope,
                    adConfig
                )
        }

        /**
         * Load failures and successful loads both go to adListener.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            (mediationParams.adListener as? RewardedInterstitialAdLoadCallback)?.onAdFailedToLoad(loadAdError)
        }

        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            super.onAdLoaded(ad)
            // The verification reason is read before notifyCleared resets any state for this load.
            val verificationError = AdQualityRegistry.instance.notVerifyReason()
            notifyCleared()

            // With no wrapper view, or when verification is unavailable, the publisher gets the
            // raw ad through adListener. Nothing is wrapped, forwarded or tracked for this ad.
            if (adReference.get() == null || verificationError != null) {
                (mediationParams.adListener as? RewardedInterstitialAdLoadCallback)?.onAdLoaded(ad)
                if (verificationError != null) {
                    adHandler.reportNotVerified(
                        adReference.get(),
                        AdFormat.REWARDED_INTERSTITIAL,
                        AdSdk.NONE,
                        ad.adUnitId,
                        verificationError,
                        publisherEvents
                    )
                }

                return
            }

            (adReference.get() as AHAdmobRewardedInterstitialAd?)?.setRewardedInterstitialAd(ad)

            // First adapter that answered without an error, AdMob itself otherwise
            val adNetworkName = ad.getResponseInfo().getAdapterResponses()
                .firstOrNull { adapterResponseInfo ->
                    adapterResponseInfo.adError == null && !TextUtils.isEmpty(
                        adapterResponseInfo.adapterClassName
                    )
                }?.adapterClassName ?: AdSdk.ADMOB.getName()

            coroutineScope.launch {
                val mediatorView = adReference.get() as AHAdmobRewardedInterstitialAd
                val mediatorExtraData: MediatorExtraData =
                    buildAdInfo(mediatorView, null, null)

                AdMobResponseInfoHelper.notifyResponseIdReceived(ad.responseInfo, mediatorExtraData)

                AdMobResponseInfoHelper.applyAdNetworkName(ad, mediatorExtraData, adNetworkName)

                val adListener = (mediationParams.adListener as? RewardedInterstitialAdLoadCallback)

                // Dispatch verification event
                dispatchVerification(
                    ad,
                    mediatorExtraData,
                    adNetworkName
                )

                // When this returns false the block stops here, so rewardListener, adListener and
                // the callback hookup below are skipped for this load.
                if (!isFormatVerified(adResponse, AdFormat.REWARDED_INTERSTITIAL)) {
                    return@launch
                }

                // Prepare for callback's delivery
                rewardListener = adResponse?.cachedHolder

                rewardListener?.onAdLoaded(adResponse?.adReference)
                // Publisher callbacks, paid-event hookup and callback replacement all run on the
                // main thread, after the background verification work.
                withContext(Dispatchers.Main) {
                    adListener?.onAdLoaded(ad)

                    createPaidEventHelper(ad)
                    notifyLoaded()

                    // The ad's own callback must be read before attachFullScreenCallback replaces
                    // it. Reversed, this would capture fullScreenListener itself, and every event
                    // would forward back into it.
                    fullScreenCallback = ad.getFullScreenContentCallback()
                    attachFullScreenCallback()
                }
            }
        }
    }

    /**
     * Fully replaced [FullScreenContentCallback] that can be used as a callback
     * for [RewardedInterstitialAd] object.
     */
    private inner class FullScreenContentListener : FullScreenContentCallback() {

        /**
         * Detaches fullScreenListener and drops the ad from the view, so a dismissed or failed ad
         * is not shown or forwarded again.
         */
        private fun clearAdReferences() {
            (adReference.get() as AHAdmobRewardedInterstitialAd?)?.rewardedInterstitialAd?.let { rewardedInterstitialAd ->
                rewardedInterstitialAd.setFullScreenContentCallback(null)
            }
            (adReference.get() as AHAdmobRewardedInterstitialAd?)?.setRewardedInterstitialAd(null)
        }

        /** Called by FullScreenContentCallback when an ad was clicked  */
        override fun onAdClicked() {
            super.onAdClicked()

            rewardListener?.onAdClicked()
            fullScreenCallback?.onAdClicked()
        }

        // Called by FullScreenContentCallback when an ad was dismissed
        override fun onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent()

            rewardListener?.onAdClosed()

            // The dismissal callback is posted, so it may run after clearAdReferences below has
            // already removed the ad from the view.
            adConfig.processEventsSync(arrayOf<AdEvent>()) {
                notifyCleared()
                TaskRunner.post {
                    fullScreenCallback?.onAdDismissedFullScreenContent()
                    notifyDismissed()
                }

                // remove object's reference to the existing rewarded interstitial ad
                clearAdReferences()
            }
        }

        // Called by FullScreenContentCallback when an ad failed to display
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            super.onAdFailedToShowFullScreenContent(adError)

            fullScreenCallback?.onAdFailedToShowFullScreenContent(adError)

            //remove object's reference to the existing rewarded interstitial ad
            clearAdReferences()

            // Reported only after the ad has been detached from the view.
            notifyFailedToShow()
        }

        // Called by FullScreenContentCallback when an impression was recorded
        override fun onAdImpression() {
            super.onAdImpression()

            fullScreenCallback?.onAdImpression()
        }

        // Called by FullScreenContentCallback when an ad opened an overlay that
        // covers the screen.
        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()

            adHandler.onFullScreenShown()

            rewardListener?.onAdDisplayed(
                (adReference.get() as AHAdmobRewardedInterstitialAd?)?.rewardedInterstitialAd
            )
            fullScreenCallback?.onAdShowedFullScreenContent()
            notifyShown()
        }
    }
}
