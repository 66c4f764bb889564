/*
 * Wraps a myTarget interstitial so the SDK sees its events before the publisher does. The inner
 * listener object receives the ad's callbacks. It reports load, click, display and dismiss to the
 * ad handler or event tracker, then forwards them to the publisher listener held in `listener`. On
 * load it keeps a weak reference to the ad and builds AdMediatorData tagged with the network. It
 * then creates the ad handler inside the coroutine scope before the publisher's onLoad runs on the
 * main thread. updatePublisherListener chooses which publisher listener gets the forwarded calls.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.my.target.ads.InterstitialAd
import com.my.target.common.models.IAdLoadingError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

internal class MyTargetInterstitialAdapter(private val mediationParams: MediationParams) :
        AdapterBase<InterstitialAd>(mediationParams) {

    /**
     * Publisher listener for forwarded callbacks; it stays null unless updatePublisherListener
     * finds one, and while it is null every forward is skipped by the safe calls.
     */
    private var listener: InterstitialAd.InterstitialAdListener? = null

    override fun getInternalAdListener(): Any {
        return adCallback
    }

    override fun release() {

    }

    init {
        initialize()
    }

    private val adCallback = getAdListener()

    override fun cleanUp() {

    }

    override fun updatePublisherListener() {
        val adListener = mediationParams.adListener
        // Prefers the listener passed in mediationParams; if that is not a myTarget interstitial
        // listener, it falls back to the listener already set on the ad held by adViewRef, which
        // is null before onLoad has stored the ad.
        listener = (adListener as? InterstitialAd.InterstitialAdListener) ?: adViewRef.get()?.listener
    }

    private fun getAdListener(): InterstitialAd.InterstitialAdListener {
        return object : InterstitialAd.InterstitialAdListener {

            override fun onLoad(ad: InterstitialAd) {
                // Load state is marked before the async work, so it is set even when scope is null
                // and nothing is launched.
                markAdLoaded()

                // A weak reference keeps the adapter from holding the ad alive; onDisplay and
                // updatePublisherListener read it back.
                adViewRef = WeakReference(ad)
                val adMediatorData = createAdInfo(view = ad, creativeId = null, excludedData = null)
                adMediatorData.registerAdNetwork(AdSdk.MYTARGET)

                // Handler creation and the publisher's onLoad share this coroutine: with a null
                // scope neither happens, and the publisher hears of the load only after
                // adHandler.onAdLoaded.
                scope?.launch {
                    adHandler = AdHandlerFactory().create(
                            createAdNetworkParams(ad, adMediatorData, "MyTargetMediationAdapter")
                    )
                    adHandler.onAdLoaded(ad)

                    // The publisher's listener is called on the main thread
                    withContext(Dispatchers.Main) {
                        listener?.onLoad(ad)
                    }
                }
            }

            override fun onNoAd(error: IAdLoadingError, ad: InterstitialAd) {
                listener?.onNoAd(error, ad)
            }

            override fun onClick(ad: InterstitialAd) {
                adHandler?.onAdClicked()
                listener?.onClick(ad)
            }

            override fun onDismiss(ad: InterstitialAd) {
                adHandler?.onAdClosed()
                adHandler?.onStop()
                listener?.onDismiss(ad)
            }

            override fun onDisplay(ad: InterstitialAd) {
                eventTracker.onAdShown()
                adHandler?.onAdDisplayed(adViewRef.get())
                listener?.onDisplay(ad)
            }

            override fun onVideoCompleted(ad: InterstitialAd) {
                listener?.onVideoCompleted(ad)
            }

            fun onFailedToShow(ad: InterstitialAd) {
            }
        }
    }


    override fun createAdInfo(
            view: InterstitialAd, creativeId: String?, excludedData: Any?
    ): AdMediatorData {
        // adSource is stored on the adapter as well as in the returned data; an ad without a
        // source gives an empty string.
        adSource = getAdSource(view)
        return AdMediatorData(
                AdSdk.MYTARGET, view, AdFormat.INTERSTITIAL, adSource
        )
    }


    private fun getAdSource(ad: InterstitialAd?): String {
        return ad?.adSource ?: ""
    }

}
