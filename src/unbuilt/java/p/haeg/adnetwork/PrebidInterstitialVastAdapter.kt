/*
 * Adapts a Prebid interstitial VAST ad to the shared adapter base, registering request params with
 * the interstitial format and an ad activity class name. Network and player configuration come
 * from a PrebidConfigProvider delegate, which refresh reloads. When the ad loads, the base class
 * gets the Prebid object, and the view passed in is searched for the VAST WebView, which goes to
 * the WebView observer. Bidding tracking is set up only when in-app bidding params exist.
 */
package p.haeg.adnetwork

import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

/**
 * The activity list given here is read back in setupInAppBidding through featureManager's request
 * params.
 */
class PrebidInterstitialVastAdapter(
    adNetworkParams: AdNetworkParams
) : AbstractAdapter(
    adNetworkParams, FeatureManager(
        AdRequestParams2(
            adNetworkParams.eventBus,
            adNetworkParams.resourceHandle,
            AdSdk.PREBID,
            listOf("com.google.android.gms.ads.AdActivity"),
            AdFormat.INTERSTITIAL,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.mediatorAdUnit,
            AdEventTracker2(),
        )
    ), false
), PlayerConfigProvider {

    private val delegate = PrebidConfigProvider(adNetworkParams)

    init {
        startAnalysis(adNetworkParams.ad, adNetworkParams.mediatorExtraData, null)
        adDataHolder.setContent(adNetworkParams.adInstance?.content)
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner
    ): RefPlayerConfigBase? {
        return delegate.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun refresh() {
        super.refresh()
        // Reloading after super.refresh means later getConfig and getPlayerConfig calls read the
        // delegate's reloaded state.
        reloadDelegate()
    }

    override fun getConfig(): RefAdNetwork {
        return delegate.getConfig()
    }

    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }


    override fun onAdLoaded(adNetworkView: Any?) {
        // The base class gets the Prebid object from the params rather than adNetworkView, which
        // serves only as the root for the WebView search.
        super.onAdLoaded(PrebidBridge.getPrebidObject(adNetworkParams))
        val details = getConfig().details
        if (details != null) {
            PreBidUtils.getPrebidWebView(
                ViewLookupKey.PREBID_GAM_INTERSTITIAL_VAST_WEBVIEW,
                WebView::class.java,
                adNetworkView,
                details.vastMD,
                webViewObserver::onViewLoaded
            )
        }
    }

    fun reloadDelegate() {
        delegate.reload()
    }

    override fun setupInAppBidding(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        val bidding = adNetworkParams.inAppBidding
        // Starts null so that, without bidding params, any earlier tracker is cleared at the
        // assignment below.
        var tracker: PrebidBiddingTracker? = null
        if (bidding != null) {
            val activities = featureManager?.adRequestParams?.activities
            tracker = PrebidBiddingTracker(
                bidding,
                activities,
                adNetworkParams.adInstance as PrebidMetaDataExtractor,
                mediatorExtraData,
                BiddingAdType.INTERSTITIAL_VAST,
                eventBus
            )
        }
        inAppBiddingTracker = tracker
    }

    override fun setAdView(adView: Any?) {
        bindView(adView)
    }



}
