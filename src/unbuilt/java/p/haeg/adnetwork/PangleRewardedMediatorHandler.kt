/*
 * Drives Pangle rewarded loading through localAdListener. On load, that listener stores a weak
 * reference to the ad, attaches the interaction listener and builds AdMediatorData. In a coroutine
 * on mediatorParams it then creates a PangleRewardedAdapter and gives it onAdLoaded, and only
 * after that, on the main thread, calls the caller's own load listener. Errors go straight to the
 * caller's listener. Show, dismiss and click events are forwarded to adCallback, and the reward
 * callbacks do nothing.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PangleRewardedMediatorHandler(mediationParams: MediationParams) : AdapterBase<PAGRewardedAd>(mediationParams) {

    /**
     * The cast throws ClassCastException if adListener is not a PAGRewardedAdLoadListener.
     */
    private var loadListener = mediationParams.adListener as PAGRewardedAdLoadListener

    init {
        initialize()
    }

    private val localAdListener = object : PAGRewardedAdLoadListener {
        override fun onAdLoaded(rewardedAd: PAGRewardedAd) {
            onLoadComplete()
            // The ad is held weakly, so later reads through creativeRef can return null once it
            // has been collected.
            creativeRef = WeakReference(rewardedAd)
            rewardedAd.setAdInteractionListener(interactionListener)

            // buildMediatorData reads tag_id through creativeRef, so creativeRef must be assigned
            // before this call.
            val mediatorData = buildMediatorData(rewardedAd, null, null).also {
                it.mediatorSdk = AdSdk.PANGLE
            }

            // When mediatorParams is null, no adapter is created and the caller's listener never
            // hears of the load.
            mediatorParams?.let { scope ->
                scope.launch {

                    AdNetworkParams(
                        sessionTracker,
                        mediatorData,
                        rewardedAd,
                        eventBus,
                        ahListener,
                    ).let { adNetworkParams ->
                        adCallback = PangleRewardedAdapter(adNetworkParams)

                        adCallback?.onAdLoaded(rewardedAd)

                        // The caller is told on the main thread, only after the internal adapter
                        // has handled onAdLoaded.
                        withContext(Dispatchers.Main) {
                            loadListener.onAdLoaded(rewardedAd)
                        }
                    }
                }
            }
        }

        override fun onError(code: Int, message: String) {
            loadListener.onError(code, message)
        }
    }

    private val interactionListener = object :
        PAGRewardedAdInteractionListener {
        override fun onAdShowed() {
            // The session tracker is notified before the adapter.
            sessionTracker.onAdShown()

            // Plain let, not ?.let, so onAdDisplayed is still called, with null, when the weak
            // reference has been cleared.
            creativeRef?.get().let {
                adCallback?.onAdDisplayed(it)
            }
        }

        override fun onAdDismissed() {
            adCallback?.onAdClosed()
        }

        override fun onUserEarnedRewardFail(code: Int, message: String?) {
        }

        override fun onUserEarnedReward(rewardItem: PAGRewardItem?) {
        }

        override fun onAdClicked() {
            adCallback?.onAdClicked()
        }
    }

    override fun releaseResources() {
    }

    /**
     * tag_id is read from creativeRef, not from view, and becomes null when it is missing or is
     * not a String.
     */
    private fun buildMediatorData(
        view: PAGRewardedAd?,
        creativeId: String?,
        excludedData: Any?,
    ) = AdMediatorData(
        AdSdk.PANGLE,
        view ?: Any(),
        AdFormat.REWARDED,
        creativeRef?.get()?.mediaExtraInfo?.get("tag_id") as? String,
    )

    override fun provideLoadListener() = localAdListener

    override fun onPrepareAd() {
    }

    override fun onReleaseAd() {
    }
}
