package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import p.haeg.adnetwork.LazySupport.LazyFactory
import java.lang.ref.WeakReference

class YandexBannerAdapter2(adNetworkParams: AdNetworkParams) :
    AdNetworkAdapter(adNetworkParams = adNetworkParams) {

    private val adFormat = AdFormat.BANNER

    /**
     * The safe cast yields null when the registry holds no BannerConfig for Yandex banners.
     */
    private val lazyAdView = LazyFactory.create { AdSdkRegistry.getInstance().getConfig(AdSdk.YANDEX,adFormat) as? BannerConfig }

    val yandexAd: BannerConfig?
        get() = lazyAdView.value

    override fun createPrimaryExtractor(): AdMetaDataExtractor<Any?>? {
        return secondaryAd
    }

    override fun createFallbackExtractor(): AdMetaDataExtractor<Any?>? {
        return primaryAd
    }

    /**
     * Both extractors are built at construction from yandexAd, so a missing config reaches them as
     * null.
     */
    private var primaryAd: AdMetaDataExtractor<Any?>? = YandexBannerData(yandexAd)

    private var secondaryAd: AdMetaDataExtractor<Any?>? = JsonAdData(yandexAd)

    fun isReady(): Boolean {
        // A null extractor or a failed cast makes the comparison false, so the ad reports not
        // ready.
        return if (adNetworkParams.isLoaded()) createPrimaryExtractor()?.let { it as? JsonAdData }?.isHtml() == true
        else (createFallbackExtractor()?.let { it as? YandexBannerData })?.isHtml() == true
    }

    override fun bindView(adView: WeakReference<Any?>) {
        // A loaded ad binds its own ad object and ignores the passed view.
        if (adNetworkParams.isLoaded()) {
            createPrimaryExtractor()?.setAdView(WeakReference(adNetworkParams.adObject))
        } else {
            createFallbackExtractor()?.setAdView(adView)
        }
    }

}
