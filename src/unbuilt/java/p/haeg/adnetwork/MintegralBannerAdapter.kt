/*
 * Adapts a Mintegral banner for data extraction. Construction builds a FeatureManager for a
 * Mintegral banner request, loads the Mintegral banner config, then binds the session's ad view
 * and mediator data. Load and display callbacks run the WebView extractor against the loaded view
 * or the foreground activity. extractData returns the JSON content of the MintegralAdInfo that
 * attachAd built.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.entities.adnetworks.MintegralBannerConfig
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import java.lang.ref.WeakReference
import org.json.JSONObject

class MintegralBannerAdapter(adNetworkParams: AdSession) : BaseAdapter(
    adNetworkParams,
    buildParams(adNetworkParams),
    supportWebViewExtraction = true
) {

    private lateinit var config: MintegralBannerConfig

    init {
        // Runs before bindAd so the lateinit config is set before later reads, since reading it
        // unset throws.
        loadConfig()
        bindAd(adNetworkParams.adView, adNetworkParams.mediatorData, null)
    }

    companion object {
        /**
         * A companion function, so it can be called in the superclass constructor argument before
         * the instance exists.
         */
        private fun buildParams(adNetworkParams: AdSession): FeatureManager {
            return FeatureManager(
            AdRequestParams(
                adNetworkParams.getEventBus(),
                adNetworkParams.getResourceHandle(),
                AdSdk.MINTEGRAL,
                emptyList(),
                AdFormat.BANNER,
                adNetworkParams.getMediatorData().mediatorSdk,
                adNetworkParams.getMediatorData().mediatorId,
                AdRequestExtras()
            )
            )
        }
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // reportLoaded is set only when the session is active or the ad data is JSON; otherwise it
        // keeps its prior value.
        if (adSession.isActive() || adInfo?.adDataType == AdDataType.JSON) {
            reportLoaded = true
        }
        reportEvent(adNetworkView, "onAdLoaded")
    }


    override fun onAdDisplayed(view: Any?) {
        super.onAdDisplayed(view)
        reportEvent(ForegroundActivityManager.foregroundActivity, "onAdDisplayed")
    }

    /**
     * Extraction is capped by the config's md value, or by 5 when md is null.
     */
    private fun reportEvent(from: Any?, funcName: String) {
        webViewDataExtractor.extract(
            WebViewExtractorParams(
                resourceManager = adSession.getResourceHandle(),
                adReference = ReflectionId.MINTEGRAL_NATIVE_BANNER_WEBVIEW,
                mainAdObjectRef = WeakReference(from),
                adLimit = config.settings.md ?: 5,
                listenerRef = listenerRef,
                valueObject = MintegralBannerAdapter::class.java,
                funcName = funcName,
                sizes = dataHolder?.requestParams
            )
        )
    }

    override fun extractData(data: Any): JSONObject? {
        // Copies any ad container onto the data holder first; content that is not a JSONObject
        // yields null.
        adInfo?.adContainer?.let { container ->
            dataHolder?.adContainer = container
        }
        return adInfo?.adContent?.data as? JSONObject
    }

    private fun loadConfig() {
        config = AdSdkRegistry.getInstance()
            .getConfig(AdSdk.MINTEGRAL, AdFormat.BANNER) as MintegralBannerConfig
    }

    override fun createView(view: Any?): Nothing? {
        return null
    }

    override fun attachAd(adObject: Any?, mediatorData: AdMediatorData?) {
        // Without mediator data no MintegralAdInfo is built, so adInfo keeps its prior value.
        if (mediatorData == null) return
        JsonUtils.runCatching {
            adInfo = MintegralAdInfo(
                adObject = adObject,
                mediatorData = mediatorData,
                settings = config
            )
        }
    }

    override fun getAdData(view: Any?, adContent: String?): Any? {
        return adSession.adInstance?.data
    }
}
