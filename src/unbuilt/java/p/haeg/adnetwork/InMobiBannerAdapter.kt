/*
 * Adapts an InMobi banner in a mediated session to the shared adapter base, built with a feature
 * manager for an INMOBI banner request and flagged to use a preloaded id. On construction it reads
 * the registered InMobi banner config, then attaches ad info for the session's view. That ad info
 * later supplies the container and the JSON content that extraction hands back.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

internal class InMobiBannerAdapter(
    adNetworkParams: AdSession,
) : BaseAdapter(
    adNetworkParams, createRequest(adNetworkParams),
    usesPreloadedId = true
) {

    companion object {
        /**
         * This sits in the companion because the request must exist when the superclass
         * constructor runs, before any instance state is set up.
         */
        private fun createRequest(adNetworkParams: AdSession): FeatureManager {
            return FeatureManager(
                AdRequestParams2(
                    adNetworkParams.eventBus,
                    adNetworkParams.resourceHandle,
                    AdSdk.INMOBI,
                    emptyList(),
                    AdFormat.BANNER,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.adUnitId,
                    AdEventTracker2()
                )
            )
        }
    }

    private var bannerConfig: InMobiBannerConfig? = null

    init {
        // The config is read first, then ad info is attached for the session's view with null as
        // the third argument.
        loadConfig()
        initAdInfo(adNetworkParams.adView, adNetworkParams.mediatorExtraData, null)
    }

    override fun extractData(data: Any?): JSONObject? {
        // When a container is present it is copied into the data holder before the content is
        // read.
        adInfo?.getAdContainer()?.let { container ->
            adDataHolder?.setAdContainer(container)
        }
        return adInfo?.getAdContent()?.data as? JSONObject
    }

    override fun releaseView(view: Any?): Nothing? = null

    override fun onAdLoaded(adNetworkView: Any?) {
        // The loaded flag is set only for an active session or JSON-typed ad info, and the base
        // handling runs in every case.
        if (getAdSession().isActive || adInfo?.getDataType() == AdDataType.JSON) {
            loaded = true
        }
        super.onAdLoaded(adNetworkView)
    }

    private fun loadConfig() {
        bannerConfig = AdSdkRegistry.getInstance().getConfig(
            AdSdk.INMOBI, AdFormat.BANNER
        ) as InMobiBannerConfig
    }

    override fun attachAd(adView: Any?, mediatorExtraData: MediatorExtraData?) {
        // Without mediator extra data nothing is attached, and the ad instance is passed only when
        // it is a BaseAdData.
        mediatorExtraData?.let {
            SafeRunner.execute {
                adInfo = InMobiBannerAdInfo(
                    adView,
                    mediatorExtraData,
                    getAdSession().adInstance as? BaseAdData<*>
                )
            }
        }
    }

    /**
     * Both arguments are ignored, and this returns the data held by the session's ad instance, or
     * null when there is no instance.
     */
    override fun resolveAdData(view: Any?, adContent: String?): Any? {
        return getAdSession().adInstance?.data
    }

}
