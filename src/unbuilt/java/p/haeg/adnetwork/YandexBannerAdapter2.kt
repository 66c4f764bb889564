/*
 * Picks between two Yandex banner extractors by load state. When the params report loaded, the
 * primary JSON extractor is used and bound to the ad object. Otherwise the fallback banner
 * extractor is bound to the given view. Both are built from the banner config, which is looked up
 * once in the registry.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class YandexBannerAdapter2(adNetworkParams: AdNetworkParams) :
    AdNetworkAdapter(adNetworkParams = adNetworkParams) {

    private val adFormat = AdFormat.BANNER

    /**
     * Evaluated on first access, which happens while the extractor fields below are initialized,
     * and a missing or differently typed entry gives null.
     */
    private val lazyConfig = lazy { AdSdkRegistry.getInstance().getConfig(AdSdk.YANDEX,adFormat) as? BannerConfig }

    val yandexConfig: BannerConfig?
        get() = lazyConfig.value

    /**
     * Returns the stored instance, so repeated calls share one extractor.
     */
    override fun createPrimaryExtractor(): AdMetaDataExtractor<Any?>? {
        return primaryExtractor
    }

    override fun createFallbackExtractor(): AdMetaDataExtractor<Any?>? {
        return fallbackExtractor
    }

    /**
     * Both extractors are built at construction from yandexConfig, so a missing config reaches them as
     * null.
     */
    private var fallbackExtractor: AdMetaDataExtractor<Any?>? = YandexBannerData(yandexConfig)

    private var primaryExtractor: AdMetaDataExtractor<Any?>? = JsonAdData(yandexConfig)

    fun isReady(): Boolean {
        // Gives false when the chosen extractor is null or not of the expected class.
        return if (adNetworkParams.isLoaded()) createPrimaryExtractor()?.let { it as? JsonAdData }?.isHtml() == true
        else (createFallbackExtractor()?.let { it as? YandexBannerData })?.isHtml() == true
    }

    override fun bindView(adView: WeakReference<Any?>) {
        if (adNetworkParams.isLoaded()) {
            // The passed view is ignored here, and the ad object from the params is bound instead.
            createPrimaryExtractor()?.setAdView(WeakReference(adNetworkParams.adObject))
        } else {
            createFallbackExtractor()?.setAdView(adView)
        }
    }

}
