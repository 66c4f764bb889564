/*
 * Connects a Pangle interstitial load to the monitoring pipeline. The SDK reports to
 * localAdListener, which createLoadListener hands out. On success it keeps a weak reference to the
 * ad, attaches interactionListener and builds MediatorExtraData. Inside coroutineScope it then
 * creates an AdSession and AdLoadedListenerImpl, and only after that tells the publisher's
 * listener on the main thread. Clicks, dismissals and shows reach adListener through
 * interactionListener, so they are forwarded only once a load has set adListener.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

internal class PangleInterstitialHandler(mediationParams: MediationParams) :
    AdapterBase<PAGInterstitialAd>(mediationParams) {

    /**
     * The publisher's listener comes from mediationParams through an unchecked cast, so a listener
     * of any other type throws ClassCastException at construction.
     */
    private var adLoadListener: PAGInterstitialAdLoadListener = mediationParams.adListener as PAGInterstitialAdLoadListener

    init {
        initAd()
    }

    private var localAdListener = object : PAGInterstitialAdLoadListener {
        override fun onAdLoaded(interstitialAd: PAGInterstitialAd) {
            onAdLoadedInternal()
            // Must be set before createMediatorAd, which reads tag_id from adReference rather than
            // from its argument.
            adReference = WeakReference(interstitialAd)
            interstitialAd.setAdInteractionListener(interactionListener)
            val mediatorExtraData = createMediatorAd(interstitialAd, null, null)
            mediatorExtraData.adSdk = AdSdk.PANGLE
            // With a null scope nothing below runs, so neither the internal listener nor the
            // publisher's listener hears of the load.
            coroutineScope?.launch {
                val adSession = AdSession(
                    mediatorSession,
                    mediatorExtraData,
                    interstitialAd,
                    eventBus,
                    ahListener,
                )
                adListener = AdLoadedListenerImpl(adSession)
                adListener?.onAdLoaded(interstitialAd)
                // The publisher's own listener is notified on the main thread
                withContext(Dispatchers.Main) {
                    adLoadListener.onAdLoaded(interstitialAd)
                }
            }
        }

        // Errors skip the internal pipeline and reach the publisher on whatever thread the SDK
        // calls from.
        override fun onError(code: Int, message: String) {
            adLoadListener.onError(code, message)
        }
    }

    override fun onPrepare() {}
    override fun onRelease() {}

    override fun createLoadListener(): PAGInterstitialAdLoadListener {
        return localAdListener
    }

    override fun onCleanup() {}

    fun createMediatorAd(
        view: PAGInterstitialAd?, creativeId: String?, excludedData: Any?
    ): MediatorExtraData {
        return MediatorExtraData(
            adSdk = AdSdk.PANGLE,
            ad = view ?: Any(),
            adFormat = AdFormat.INTERSTITIAL,
            adStringObject = adReference?.get()?.mediaExtraInfo?.get("tag_id") as? String
        )
    }

    private val interactionListener = object : PAGInterstitialAdInteractionListener {

        override fun onAdClicked() {
            adListener?.onAdClicked()
        }

        override fun onAdDismissed() {
            adListener?.onAdClosed()
        }

        override fun onAdShowed() {
            // The show is recorded on the session before the listener gets the ad, which is null
            // if the weak reference has been cleared.
            mediatorSession.trackShown()
            adListener?.onAdShown(adReference?.get())
        }
    }
}
