/*
 * Nimbus bidding banner handler. Construction sets up the ad and the report's metadata source, and
 * verification is never awaited. On load, the in-app bidding object goes to the base, then the
 * Nimbus response is searched for a WebView, which is handed to the WebView listener. The ad
 * handler exists only when a bidding object is present.
 */
package p.haeg.adnetwork

import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class NimbusBannerAdNetwork(adNetworkParams: AdNetworkParams) : BiddingAdNetworkBase(
    adNetworkParams, AdNetworkSetup(
        AdNetworkSetupParams(
            adNetworkParams.adSession,
            adNetworkParams.coroutineScope,
            AdSdk.NIMBUS,
            emptyList(),
            AdFormat.BANNER,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.mediatorVersion,
            AdSetupOptions()
        )
    ), false
) {

    init {
        initAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
        adReport.setMetaDataSource(adNetworkParams.metaDataExtractor?.metaDataSource())
    }

    /**
     * View callbacks are ignored; the WebView comes from the response search in onAdLoaded
     * instead.
     */
    override fun onAdView(view: Any?) {}

    override fun verificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        // Without an in-app bidding object the load is dropped entirely, and the base handler is
        // not called either.
        adNetworkParams.inAppBidding ?: return

        // The base receives the bidding object, not the view passed to this method.
        super.onAdLoaded(adNetworkParams.inAppBidding)
        
        ObjectFinder.findWithCallback(
            WebView::class.java,
            NimbusResponseProvider.fromParams(adNetworkParams),
            10,
            webViewListener::onWebViewFound
        )
    }


    override fun createAdHandler(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // adHandler becomes null when there is no bidding object.
        adHandler = adNetworkParams.inAppBidding?.let { bidder ->
            NimbusAdHandler(
                bidder,
                adNetworkParams.metaDataExtractor as NimbusMetaDataExtractor,
                mediatorExtraData,
                NimbusAdType.NATIVE_BANNER_AD,
                currentAdSession(),
            )
        }
    }
}
