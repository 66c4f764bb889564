/*
 * Adapter for GAM banners. Its companion builds the FeatureManager that BaseAdapter receives, with
 * GAM as mediation SDK and banner as format, and init binds the view straight away. startAnalysis
 * wraps the view, the extra data, the current banner config and the params' ad instance into a
 * GamBannerAdInfo. extractJsonData then reads that GamBannerAdInfo for its container template and
 * its JSON content.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

class GamBannerAd(
    adNetworkParams: AdNetworkParams
) : BaseAdapter(
    adNetworkParams,
    buildParams(adNetworkParams),
    true
) {
    /**
     * Stays null until loadBannerConfig runs, either from refresh or from an outside call. The
     * init block does not load it, so an analysis started before the first refresh gets a null
     * config.
     */
    private var bannerConfig: GamBannerConfig? = null

    init {
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorData, null)
    }

    // Inside the members below, adNetworkParams is the params held by BaseAdapter.
    override fun startAnalysis(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // Without extra data no new ad info is built, and any earlier adInfo is kept.
        mediatorExtraData ?: return
        try {
            adInfo = GamBannerAdInfo(
                adView = adView,
                extraData = mediatorExtraData,
                bannerConfig = bannerConfig,
                baseAd = adNetworkParams.adInstance as BaseAdData<Any>,
                isFullScreenAd = adNetworkParams.isActive
            )
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    override fun refresh() {
        super.refresh()
        loadBannerConfig()
    }

    override fun getAdView(view: Any?): Nothing? = null

    fun loadBannerConfig() {
        bannerConfig = AdSdkRegistry.config().getConfig(
            AdSdk.GAM,
            AdFormat.BANNER
        ) as? GamBannerConfig
    }

    override fun extractJsonData(data: Any): JSONObject? {
        // The data argument is ignored. The ad info's container, if there is one, is set as the
        // template on adDataHolder before the content is returned, and content that is not a
        // JSONObject becomes null.
        adInfo?.container?.let { container ->
            adDataHolder?.setTemplate(container)
        }
        return adInfo?.adContent?.data as? JSONObject
    }

    /**
     * Both arguments are ignored; the result comes only from the params' ad instance.
     */
    override fun extractData(view: Any?, adContent: String?): Any? =
        adNetworkParams.adInstance?.data

    companion object {
        private fun buildParams(adNetworkParams: AdNetworkParams): FeatureManager {
            val params = AdRequestParams2(
                eventBus = adNetworkParams.eventBus,
                resourceHandle = adNetworkParams.resourceHandle,
                mediationSdk = AdSdk.GAM,
                facebookPlacements = emptyList<Any>(),
                adFormat = AdFormat.BANNER,
                mediatorSdk = adNetworkParams.mediatorData.mediatorSdk,
                adUnitId = adNetworkParams.mediatorData.mediatorId,
                adEventTracker = AdEventTracker2()
            )
            return FeatureManager(params)
        }
    }
}
