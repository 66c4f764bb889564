package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import p.haeg.adnetwork.LazySupport.LazyFactory
import java.lang.ref.WeakReference

class YandexRewardedAdapter(adNetworkParams: AdNetworkParams) :
    AdNetworkAdapter(adNetworkParams = adNetworkParams) {

    private val adFormat = AdFormat.REWARDED
    /**
     * The safe cast yields null when the registry holds no RewardedConfig for Yandex rewarded ads.
     */
    private val lazyAdView = LazyFactory.create { AdSdkRegistry.getInstance().getConfig(AdSdk.YANDEX,adFormat) as? RewardedConfig }

    val yandexAd: RewardedConfig?
        get() = lazyAdView.value

    override fun createPrimaryExtractor(): AdMetaDataExtractor<Any?>? {
        return secondaryAd
    }

    override fun createFallbackExtractor(): AdMetaDataExtractor<Any?>? {
        return primaryAd
    }

    /**
     * Built at construction from yandexAd; a missing config reaches both extractors as null.
     */
    private var primaryAd: AdMetaDataExtractor<Any?>? = YandexRewardedData(yandexAd)

    private var secondaryAd: AdMetaDataExtractor<Any?>? = YandexRewardedAdInfo(yandexAd)

    fun isReady(): Boolean {
        // Loaded ads are checked with isJsonType and others with isJson; a null extractor or
        // failed cast gives false.
        return if (adNetworkParams.isLoaded()) (createPrimaryExtractor()?.let { it as? YandexRewardedAdInfo })?.isJsonType == true
        else (createFallbackExtractor()?.let { it as? YandexRewardedData })?.isJson() == true
    }

    override fun bindView(adView: WeakReference<Any?>) {
        // A loaded ad binds its own ad object instead of the supplied view.
        if (adNetworkParams.isLoaded()) {
            createPrimaryExtractor()?.setAdView(WeakReference(adNetworkParams.adObject))
        } else {
            createFallbackExtractor()?.setAdView(adView)
        }
    }

}
