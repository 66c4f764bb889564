/*
 * Connects a Prebid interstitial ad unit to the SDK's tracking and hands GAM-rendered ads to the
 * GAM path. The init block loads the Prebid config, picks the publisher listener, builds
 * internalAdListener and then calls initialize(). On load, the internal listener forwards the ad
 * and reports the reason when the quality registry gives one. If Prebid rendered the ad, it
 * registers the ad and creates the ad handler. Otherwise it finds the inner GAM interstitial by
 * reflection and passes it to a GamAdDisplayer with GAM callbacks. Display, click and close go to
 * the handler first and then to the publisher.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.gam.interstitial.AHGamInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.InterstitialAdUnit
import org.prebid.mobile.api.rendering.listeners.InterstitialAdUnitListener
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialEventHandler

internal class PrebidInterstitialAdapter(private val mediationParams: MediationParams) :
        AdapterBase<InterstitialAdUnit>(mediationParams) {

    override fun updatePublisherListener() {

    }

    override fun cleanUp() {

    }

    override fun release() {

    }

    override fun getInternalAdListener(): InterstitialAdUnitListener {
        return internalAdListener
    }

    /**
     * Set through a safe cast, so it is null whenever the registry returns nothing of this type;
     * the metadata lookups then pass null into ReflectionUtils.
     */
    private var prebidConfig: PrebidAdHandler? = null
    private lateinit var internalAdListener: InterstitialAdUnitListener
    /**
     * Publisher listener, set in init from mediationParams and null when the passed listener is
     * not an InterstitialAdUnitListener.
     */
    private var listener: InterstitialAdUnitListener? = null

    /**
     * Order matters here. The Prebid config is loaded first because the GAM path and createAdInfo
     * read it. The internal listener is a lateinit field that throws if read unset, so it is built
     * before initialize().
     */
    init {
        loadPrebidConfig()
        listener = mediationParams.adListener as? InterstitialAdUnitListener
        initInternalListener()
        initialize()
    }

    private fun initInternalListener() {
        internalAdListener = object : InterstitialAdUnitListener {
            override fun onAdLoaded(interstitialAdUnit: InterstitialAdUnit?) {
                markAdLoaded()
                // This check runs before the null check, so the publisher still gets onAdLoaded,
                // possibly with null, and no handler is created for that ad.
                val reason = AdQualityRegistry.getNotVerifyReason()
                if (reason != null) {
                    // The ad can't be verified: pass it on and report the reason
                    listener?.onAdLoaded(interstitialAdUnit)
                    eventTracker.reportNotVerified(
                            adViewRef.get(),
                            AdFormat.INTERSTITIAL,
                            AdSdk.NONE,
                            mediationParams.mediationUnitId ?: "",
                            reason,
                            ahListener
                    )
                    return
                }

                // A null unit that passed the verification check ends here without any callback to
                // the publisher.
                interstitialAdUnit ?: return

                // processLoadedAd runs first, so any handler it creates is set before the
                // publisher is told of the load.
                if (AdValidator.isPrebidRendered(interstitialAdUnit)) {
                    processLoadedAd(interstitialAdUnit)
                    listener?.onAdLoaded(interstitialAdUnit)
                } else {
                    // Rendered through GAM: hand the inner GAM ad to the GAM handler
                    val innerObjectMD = prebidConfig?.getGamDetails()?.md
                    // Locates the GAM ad inside the unit using the metadata from the GAM details;
                    // the result can be null, in which case createGamCallback sets no full-screen
                    // callback.
                    val internalAdObject = ReflectionUtils.findInnerObject(
                            AdManagerInterstitialAd::class.java, interstitialAdUnit, innerObjectMD
                    )

                    val gamCallback = createGamCallback(interstitialAdUnit, internalAdObject)
                    // This local copy shadows the field: it carries a GAM ad object and a load
                    // callback built with this adapter and the Prebid unit, so GAM events are tied
                    // back to them rather than to the original listener.
                    val mediationParams = mediationParams.copy(
                            adObject = AHGamInterstitialAd(), adListener = gamCallback
                    )
                    val displayer = GamAdDisplayer(mediationParams)

                    displayer.handleLoadedAd(internalAdObject)
                }
            }

            private fun processLoadedAd(interstitialAdUnit: InterstitialAdUnit) {
                try {
                    val data = createAdInfo(
                            view = interstitialAdUnit, creativeId = null, excludedData = null
                    )

                    registerLoadedAd(interstitialAdUnit, data, "PrebidInterstitialAdapter")

                    // When shouldSkipAd says so, the method returns after registration and leaves
                    // adHandler unchanged.
                    if (shouldSkipAd(prebidResult, AdFormat.INTERSTITIAL)) return

                    prebidResult?.let { ad ->
                        adHandler = ad.getAdHandler()
                        adHandler?.onAdLoaded(ad.getAdObject())
                    }
                } catch (exception: Exception) {
                    ErrorLogger.log(exception)
                }
            }

            private fun createGamCallback(
                    prebidAd: InterstitialAdUnit, internalAdObject: AdManagerInterstitialAd?
            ): AdManagerInterstitialAdLoadCallback {
                // Set on the GAM ad itself so its full-screen events reach this adapter; the
                // returned load callback goes into the copied params.
                internalAdObject?.fullScreenContentCallback = GamFullScreenCallback(
                        this@PrebidInterstitialAdapter, prebidAd
                )
                return GamAdLoadCallback(this@PrebidInterstitialAdapter, prebidAd)
            }

            override fun onAdFailed(
                    interstitialAdUnit: InterstitialAdUnit?, adException: AdException?
            ) {
                listener?.onAdFailed(interstitialAdUnit, adException)
            }

            override fun onAdDisplayed(interstitialAdUnit: InterstitialAdUnit?) {
                eventTracker.onAdShown()
                adHandler?.onAdDisplayed(interstitialAdUnit)
                listener?.onAdDisplayed(interstitialAdUnit)
            }

            override fun onAdClicked(interstitialAdUnit: InterstitialAdUnit?) {
                adHandler?.onAdClicked()
                listener?.onAdClicked(interstitialAdUnit)
            }

            override fun onAdClosed(interstitialAdUnit: InterstitialAdUnit?) {
                adHandler?.onAdClosed()
                adHandler?.onStop()
                listener?.onAdClosed(interstitialAdUnit)
            }
        }
    }

    private fun loadPrebidConfig() {
        prebidConfig =
                ConfigRegistry.getInstance()
                        .getConfig(AdSdk.PREBID, AdFormat.INTERSTITIAL) as? PrebidAdHandler
    }

    override fun refreshConfig() {
        super.refreshConfig()
        // Reloads the config so later loads and lookups use the refreshed values.
        loadPrebidConfig()
    }

    override fun createAdInfo(
            view: InterstitialAdUnit, creativeId: String?, excludedData: Any?
    ): AdMediatorData {
        // Finds the Prebid event handler inside the unit by reflection using the event-handler
        // metadata; when it is not found, adSource becomes null rather than an empty string.
        val innerMD = prebidConfig?.getEventHandlerDetails()?.md
        val googleHandlerAd = ReflectionUtils.findInnerObject(
                InterstitialEventHandler::class.java, view, innerMD
        )
        adSource = googleHandlerAd?.let { AdValidator.getAdSource(it) }
        return AdMediatorData(
                AdSdk.PREBID, view, AdFormat.INTERSTITIAL,
                adSource
        )
    }

}
