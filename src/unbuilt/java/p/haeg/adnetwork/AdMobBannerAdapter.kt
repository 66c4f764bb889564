/*
 * Connects AdMob banners to the analysis pipeline. The companion builds the FeatureManager passed
 * to the base class, and init loads the banner config from the registry before preparing the ad.
 * startAnalysis creates the session that extractJsonData later reads. The config is read again on
 * every refresh.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

class AdMobBannerAdapter(
    adNetworkParams: AdNetworkParams,
) : BaseAdNetworkAdapter2(
    adNetworkParams,
    buildAdParams(adNetworkParams),
    shouldValidate = true
) {


    private var adMobBannerConfig: AdMobBannerConfig? = null

    override fun startAnalysis(
        adView: Any?,
        mediatorExtraData: MediatorExtraData?
    ) {
        try {
            // Without mediator data no session is created, and an exception while building one is
            // logged, leaving analysisSession at its prior value.
            mediatorExtraData ?: return
            analysisSession = AdAnalysisSession(
                adView = adView,
                mediatorExtraData = mediatorExtraData,
                networkSdk = analysisParams.isEnabled(),
                dataExtractor = analysisParams.dataExtractor as AdMetaDataExtractor<Any>
            )
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    override fun refresh() {
        super.refresh()
        // Runs after the base refresh, so the registry entry is read again for the refreshed ad.
        loadConfig()
    }


    override fun getAdView(view: Any?): Nothing? = null

    /**
     * Property initializers above run first, so adMobBannerConfig starts as null and is set here
     * before prepareAd.
     */
    init {
        loadConfig()
        prepareAd(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null)
    }


    fun loadConfig() {
        // A missing entry or one of another type leaves the config null.
        adMobBannerConfig = AdSdkRegistry.getInstance().getConfig(AdSdk.ADMOB, AdFormat.BANNER) as? AdMobBannerConfig
    }


    /**
     * The data argument is not read. The session's adInfo, when present, goes to sessionListener,
     * and the extractor's data is returned only if it is a JSONObject.
     */
    override fun extractJsonData(data: Any): JSONObject? {
        analysisSession?.adInfo?.let { sessionListener?.onAdInfo(it) }
        return analysisSession?.metaDataExtractor?.data as? JSONObject
    }

    /**
     * Both arguments are ignored, and the result is whatever the configured extractor holds, or
     * null.
     */
    override fun extractData(view: Any?, adContent: String?): Any? {
        return analysisParams.dataExtractor?.data
    }

    companion object {

        /**
         * Lives in the companion because it is evaluated inside the superclass constructor call,
         * before any instance member exists.
         */
        private fun buildAdParams(adNetworkParams: AdNetworkParams): FeatureManager {
            val analysisEnabler = AdEventTracker2()
            val requestParams =
                AdRequestParams2(
                    eventBus = adNetworkParams.eventBus,
                    dataRepository = adNetworkParams.resourceHandle,
                    adSdk = AdSdk.ADMOB,
                    filters = emptyList(),
                    adFormat = AdFormat.BANNER,
                    extractedJsonData = adNetworkParams.mediatorExtraData.mediatorSdk,
                    externalResourceHints = adNetworkParams.mediatorExtraData.adUnitId,
                    analysisEnabler = analysisEnabler
                )

            return FeatureManager(requestParams)
        }
    }
}
