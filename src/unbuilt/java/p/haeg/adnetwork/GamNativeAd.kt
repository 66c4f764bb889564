/*
 * Holds data pulled from a GAM native ad. extractAdData uses the GAM native config's reflection
 * details to build a JSON object from the ad view. It then classifies that object as video or
 * normal, picks its image HTML and pulls a regex-matched value. The config is loaded at
 * construction and on reloadConfig. clear drops the data and the config, and until reloadConfig
 * runs again, every extraction step does nothing.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import org.json.JSONObject

class GamNativeAd(
    private val mediationSdk: AdSdk,
    private val adFormat: AdFormat,
    private val admobGamNativeAdReflectionIds: NativeAdTemplate,
) : BaseAdData<Any>() {

    private var nativeConfig: NativeAdConfig? = null
    private var adData: JSONObject? = null
    private var foundValue: String? = null
    private var imageHtml: String? = null
    private var assetType: AdContentType = AdContentType.UNKNOWN

    init {
        loadNativeConfig()
    }

    fun extractValue(objectToSearchIn: Any?) {
        // A non-empty value is kept for good. A failed regex is stored as an empty string, so the
        // next call tries again.
        if (!foundValue.isNullOrEmpty()) return
        nativeConfig?.extract(objectToSearchIn, mediationSdk, AdFormat.BANNER)?.let {
            foundValue = parseRegexValue(it).orEmpty()
        }
    }

    override val extractedValue: String
        get() = foundValue.orEmpty()

    override fun getAdContainer(): AdContainer = when (assetType) {
        AdContentType.VIDEO -> AdContainer.UNIFIED_NATIVE_AD_WITH_VIDEO
        else -> AdContainer.UNIFIED_NATIVE_AD
    }

    override fun getImageHtml(): String? = imageHtml
    override fun getImageHtml(adView: Any?): String? = imageHtml
    override fun clear() {
        adData = null
        imageHtml = null
        foundValue = null
        nativeConfig = null
    }

    override fun getData(): JSONObject? = adData

    override fun getDataType(): AdDataType = AdDataType.JSON

    override fun reloadConfig() {
        loadNativeConfig()
    }

    private fun parseAssetType(): JSONObject? =
        JsonUtils.runCatching {
            adData?.also { data ->
                assetType = if (data.has("video")) {
                    val videoObj = data.optJSONObject("video")
                    if (videoObj?.has("vast_xml") == true) {
                        AdContentType.VIDEO
                    } else {
                        AdContentType.NORMAL
                    }
                } else {
                    AdContentType.NORMAL
                }
            }
        }

    private fun parseRegexValue(from: String): String? =
        nativeConfig?.stringDetails?.let {
            // Takes the first regex match, splits it on "=", drops trailing empty parts and
            // returns the second piece; for example, a match "key=42" gives ["key","42"] and so
            // "42".
            Regex(it.reg).find(from)
                ?.groupValues?.get(0)?.split("=")?.dropLastWhile { part -> part.isEmpty() }
                ?.get(1)
        }

    private fun resolveImageHtml(): String? = JsonUtils.runCatching {
        // The single image object wins when its html is non-blank. Otherwise the images array is
        // scanned, stopping at the first non-blank html; if none is non-blank, the last html seen
        // stays in imageHtml.
        adData?.let { data ->
            data.optJSONObject("image")?.let { image ->
                if (image.has("html")) imageHtml = image.optString("html")
                imageHtml?.takeIf { it.isNotBlank() }?.let { return@runCatching it }
            }
            data.optJSONArray("images")?.let { images ->
                for (index in 0 until images.length()) {
                    val image = images.optJSONObject(index)
                    if (image != null && image.has("html")) {
                        imageHtml = image.optString("html")
                        if (imageHtml?.isNotBlank() == true) break
                    }
                }
                imageHtml
            }
        }
    }

    private fun loadNativeConfig() {
        nativeConfig = AdSdkRegistry.config().getConfig(
            AdSdk.GAM,
            AdFormat.NATIVE
        ) as NativeAdConfig
    }

    override fun extractAdData(adView: WeakReference<Any>) {
        // Runs once until clear: non-null data skips the whole method, including the asset type,
        // image and value steps.
        if (adData != null) return
        // Depth details are resolved for the mediation SDK and format given at construction.
        val details = nativeConfig?.details?.getActualMd(mediationSdk, adFormat)
        nativeConfig?.let { config ->
            adData = AdDataExtractor.extract(
                reflectionNames = admobGamNativeAdReflectionIds.getIds(),
                containerObject = adView.get(),
                methodFindStrategy = config.details.me,
                methodNameList = config.details.keys,
                details = details
            )
        }
        parseAssetType()
        resolveImageHtml()
        // The value is searched in the live view object, not in the extracted JSON.
        extractValue(adView.get())
    }

}
