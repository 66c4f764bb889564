/*
 * Serves Prebid banner ads through BaseAdapter, with a feature manager built for the PREBID
 * network and the BANNER format and no configs. Network and player configs come from a
 * PrebidConfigProvider. Construction initializes the adapter with the session's ad view and copies
 * metadata from the session's ad instance. The bidding view is a PrebidAdView built from the
 * focused ad data, and its metadata extractor supplies the bid JSON. Release reloads the provider.
 */
package p.haeg.adnetwork

import android.view.ViewGroup
import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class PrebidBannerAdapter2(adNetworkParams: AdSession) : BaseAdapter(
    adNetworkParams,
    FeatureManager(
        AdRequestParams2(
            eventBus = adNetworkParams.eventBus,
            resourceHandle = adNetworkParams.resourceHandle,
            adNetwork = AdSdk.PREBID,
            configs = emptyList(),
            adFormat = AdFormat.BANNER,
            mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
            mediator = adNetworkParams.mediatorExtraData.mediatorName,
            eventTracker = AdEventTracker2(),
        )
    ),
    force = false
), PlayerConfigProvider {

    /**
     * Declared before the init block, so it is already set when initialize runs there.
     */
    private val configProvider: PrebidConfigProvider = PrebidConfigProvider(adNetworkParams)

    init {
        initialize(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null)
        metaDataHolder.setMetaData(adNetworkParams.adInstance?.getMetaData())
    }

    override fun getAdViewForBidding(view: Any?): Any? {
        return null
    }

    override fun setupMediatorExtra(
        adView: Any?,
        mediatorExtraData: MediatorExtraData?,
    ) {
        // Without bidding data on the focused ad, the bidding view becomes null. The focused ad
        // instance must be an AdNetworkAdapter3, or the cast throws.
        biddingAdView = focusedAdData.bidding?.let { bidding ->
            PrebidAdView(
                bidding = bidding,
                adView = null,
                adapterListener = focusedAdData.adInstance as AdNetworkAdapter3,
                adTemplate = AdTemplate.NATIVE_BANNER_AD,
                mediatorExtraData = mediatorExtraData,
                eventBus = eventBus,
            )
        }
    }

    override fun getBidData(data: Any): JSONObject? {
        // Gives null when there is no extractor or its data is not a JSONObject.
        return (biddingAdView.getMetaDataExtractor()?.getData() as? JSONObject)
    }

    override fun prepareWebView(view: Any?, adContent: String?): Any? {
        // A WebView found in the view hierarchy is used first. The reflective search needs a
        // generic config, and if neither path finds a WebView the holder stays unset. The given
        // view is returned unchanged in every case.
        val webView = ViewUtils.findWebView(view as? ViewGroup)
        if (webView != null) {
            webViewHolder.setWebView(webView)
        } else {
            // No WebView in the hierarchy: look it up inside the Prebid objects
            getAdapterConfig().genericConfig?.let { config ->
                ReflectionUtils.findObject(
                    id = ReflectionId.PREBID_GAM_BANNER_JSON_WEBVIEW,
                    targetClass = WebView::class.java,
                    targetObject = PrebidBridge.getPrebidObject(focusedAdData),
                    jsonMD = config.jsonMD,
                ) { foundWebView ->
                    webViewHolder.setWebView(foundWebView)
                }
            }
        }
        return view
    }

    override fun getAdapterConfig(): AdNetworkConfig3 {
        return configProvider.getConfig()
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner,
    ): RefPlayerConfigBase? {
        return configProvider.getPlayerConfig(adDataType, playerConfigOwner)
    }

    private fun reloadMediatorConfig() {
        configProvider.reload()
    }

    override fun release() {
        // The base release runs first, then the provider's config is reloaded for later lookups.
        super.release()
        reloadMediatorConfig()
    }
}
