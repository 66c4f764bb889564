/*
 * Builds the ad data JSON for a Facebook banner from the Facebook banner config held in the SDK
 * registry and the ad view. The accessors read the content type, request id and markup from that
 * JSON. The config is loaded at construction and again on reloadConfig, while clearData drops only
 * the built JSON.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import org.json.JSONObject

class FacebookBannerAd3(val mediationSdk: AdSdk) : BaseAdData<Any>() {

    var bannerConfig: FacebookBannerConfig? = null
    var adData: JSONObject? = null

    init {
        loadBannerConfig()
    }

    /**
     * Does nothing when no config is loaded. If the view has been collected, adView.get() returns
     * null and that null is passed on.
     */
    override fun prepareAdData(adView: WeakReference<Any>) {
        bannerConfig?.let {
            adData = AdDataBuilder.create(
                AdNetworkType.FACEBOOK_BANNER_JSON,
                adView.get(),
                it.getConfigDetails().me,
                it.getConfigDetails().keys,
                it.getConfigDetails().getActualMd(mediationSdk, AdFormat.BANNER)
            )
        }
    }

    override fun reloadConfig() {
        loadBannerConfig()
    }
    override fun getAdDataType(): AdDataType {
        return AdDataType.MRAID
    }

    override fun getRenderType(): AdContentType {
        return AdContentType.HTML
    }

    /**
     * Gives an empty string when there is no data, whereas getRequestId and getMarkup return null
     * in that case.
     */
    override fun getContentType(): String {
        return adData?.optString("ct") ?: ""
    }

    override fun getRequestId(): String? {
        return adData?.optString("request_id")
    }

    override fun getMarkup(): String? {
        return adData?.optString("markup")
    }

    override fun getData(): JSONObject? {
        return adData
    }

    override fun clearData() {
        adData = null
    }

    /**
     * The cast throws if the registry returns null or a different config type.
     */
    fun loadBannerConfig() {
        bannerConfig = AdSdkRegistry.getInstance().getAdNetworkConfig(AdSdk.FACEBOOK, AdFormat.BANNER) as FacebookBannerConfig
    }
}
