/*
 * Chooses a Yandex rewarded extractor by load state. Loaded ads use the ad info extractor bound to
 * the params' ad object, and others use the rewarded data extractor bound to the given view.
 * Readiness checks the JSON flag of whichever extractor is chosen.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

class YandexRewardedAdapter(adNetworkParams: AdNetworkParams) :
    AdNetworkAdapter(adNetworkParams = adNetworkParams) {

    private val adFormat = AdFormat.REWARDED
    /**
     * Evaluated on first access, during initialization of the extractor fields below, and a
     * missing or differently typed entry gives null.
     */
    private val lazyConfig = lazy { AdSdkRegistry.getInstance().getConfig(AdSdk.YANDEX,adFormat) as? RewardedConfig }

    val yandexConfig: RewardedConfig?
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
     * Built at construction from yandexConfig; a missing config reaches both extractors as null.
     */
    private var fallbackExtractor: AdMetaDataExtractor<Any?>? = YandexRewardedData(yandexConfig)

    private var primaryExtractor: AdMetaDataExtractor<Any?>? = YandexRewardedAdInfo(yandexConfig)

    fun isReady(): Boolean {
        // isJsonType is read as a property on the primary and isJson() is called on the fallback,
        // and a null or mismatched extractor gives false.
        return if (adNetworkParams.isLoaded()) (createPrimaryExtractor()?.let { it as? YandexRewardedAdInfo })?.isJsonType == true
        else (createFallbackExtractor()?.let { it as? YandexRewardedData })?.isJson() == true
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
