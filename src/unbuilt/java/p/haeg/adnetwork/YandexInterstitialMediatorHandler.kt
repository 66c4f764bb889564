/*
 * Sits between the Yandex interstitial loader and the publisher. The publisher's load listener is
 * kept from mediationParams, and internalListener, handed out by getInternalLoadListener, receives
 * the load result. On load, the ad is wrapped weakly and given internalEventListener. An adapter
 * is then built from a new session in that session's scope. The publisher hears onAdLoaded only
 * after that work ends. Click, dismiss and shown events go to adListener, which is taken from the
 * built adapter.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import eb.g1
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class YandexInterstitialMediatorHandler(mediationParams: MediationParams) :
    AdapterBase<InterstitialAd>(mediationParams) {

    private var loadListener: InterstitialAdLoadListener? = null

    init {
        // A listener of another type leaves loadListener null, so the publisher is never told
        // about loads or failures.
        this.loadListener = mediationParams.adListener as? InterstitialAdLoadListener
        initAdapter()
    }

    private val internalListener = object : InterstitialAdLoadListener {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            onInternalAdLoaded()
            // A weak reference keeps this handler from holding the ad alive after the publisher
            // drops it.
            adViewRef = WeakReference(interstitialAd)
            // The event listener is attached before the adapter work starts, so events during that
            // work still reach adListener.
            interstitialAd.setAdEventListener(internalEventListener)
            val mediatorData =
                buildMediatorData(adViewRef?.get(), null, null)
            val adSession = createAdNetworkParams(interstitialAd, mediatorData, "YandexMediationAdapter")
            val job = adSession.resourceHandle.launch {
                objectCache = AdNetworkFactory.createAdapter(adSession)
                // An ignored ad leaves adListener unchanged, so later events go to its earlier
                // value.
                if (shouldIgnoreAd(objectCache, AdFormat.INTERSTITIAL)) return@launch
                adListener = objectCache?.cachedHolder
                adListener?.onAdLoaded(objectCache?.adReference)
            }

            // The publisher's listener is notified only after the ad has been processed
            job.invokeOnCompletion {
                InternalScope.scope.launch(g1.c()) {
                    loadListener?.onAdLoaded(interstitialAd)
                }
            }
        }

        // Failures skip all adapter work and go straight to the publisher.
        override fun onAdFailedToLoad(error: AdRequestError) {
            loadListener?.onAdFailedToLoad(error)
        }
    }

    private val internalEventListener = object : InterstitialAdEventListener {
        override fun onAdClicked() {
            adListener?.onAdClicked()
        }

        override fun onAdDismissed() {
            adListener?.onAdClosed()
        }

        override fun onAdFailedToShow(adError: AdError) {

        }

        override fun onAdImpression(impressionData: ImpressionData?) {
        }

        // The ad is read from the weak reference, so null is passed if it has already been
        // collected.
        override fun onAdShown() {
            adListener?.onAdShown(adViewRef?.get())
        }
    }

    override fun onAdShowStart() {
    }

    override fun onAdShowEnd() {
    }

    override fun getInternalLoadListener(): InterstitialAdLoadListener? {
        return internalListener
    }

    override fun onAdDismissed2() {
    }

    fun buildMediatorData(
        view: InterstitialAd?,
        creativeId: String?,
        excludedData: Any?
    ): MediatorExtraData {
        // As a side effect, adUnitId is overwritten, becoming null when the view or its info is
        // null.
        adUnitId = view?.info?.adUnitId
        return MediatorExtraData(
            mediatorSdk = AdSdk.YANDEX,
            mediatorAdView = view!!,
            adFormat = AdFormat.INTERSTITIAL,
            adUnitId = adUnitId
        )
    }
}
