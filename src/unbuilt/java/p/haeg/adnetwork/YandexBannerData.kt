/*
 * Pulls Yandex banner ad content out of a BannerAdView through configured data extraction. It
 * first tries structured data parsed by parseNativeAd and falls back to raw HTML when that yields
 * no object. contentFormat, set by whichever path succeeds, decides what getData returns and
 * whether getAdFormat reports a native banner. reset restores the empty state, so loadFromView
 * extracts again.
 */
package p.haeg.adnetwork

import com.yandex.mobile.ads.banner.BannerAdView
import java.lang.ref.WeakReference

class YandexBannerData(
    private val config: BannerConfig?
) : AdNetworkAdapter<Any>(), NativeJsonParser {

    override var creativeId = ""
    override var contentFormat = AdContentType.UNKNOWN

    private var cachedData: Any? = null
    private var htmlData: String? = null

    /**
     * HTML format returns the extracted HTML string; any other format returns the parsed object in
     * cachedData.
     */
    override fun getData(): Any? = if (isHtml()) htmlData else cachedData

    override fun getAdFormat(): AdTemplate? =
        if (contentFormat == AdContentType.NORMAL) AdTemplate.NATIVE_BANNER_AD else null

    override fun reset() {
        cachedData = null
        htmlData = null
        contentFormat = AdContentType.UNKNOWN
    }

    override fun release() {
    }

    fun isHtml() = contentFormat == AdContentType.HTML

    override fun loadFromView(adView: WeakReference<Any>) {
        // cachedData stays null when both paths find nothing, so later calls retry extraction.
        if (cachedData != null) return

        // Checked before the cast so BannerAdView is not touched when the Yandex classes are
        // absent at runtime.
        if (!ClassChecker.isClassPresent("com.yandex.mobile.ads.banner.BannerAdView")) return
        val banner = adView.get() as? BannerAdView ?: return

        config?.structureDataDetails()?.let { details ->
            DataExtractor.extractData(
                reflectionId = ReflectionId.YANDEX_BANNER_STRUCTURE_DATA,
                instance = banner,
                name = details.key,
                depth = details.md
            )?.dataValue?.let {
                // Sets all four fields even when result.json is null, in which case the fallback
                // below may overwrite htmlData and contentFormat.
                val result = parseNativeAd(it, config)
                htmlData = result.tag
                contentFormat = result.adMediaType
                cachedData = result.json
                creativeId = result.creativeId.orEmpty()
            }
        }

        if (cachedData == null) {
            config?.dataDetails()?.let { details ->
                // cachedData only marks that data is present; the extracted HTML is kept in htmlData
                cachedData = DataExtractor.extractData(
                    reflectionId = ReflectionId.YANDEX_BANNER_DATA,
                    instance = banner,
                    name = details.key,
                    depth = details.md
                )?.dataValue?.let {
                    htmlData = it
                    contentFormat = AdContentType.HTML
                }
            }
        }
    }
}
