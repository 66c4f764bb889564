/*
 * Extracts creative data from a Vungle ad object for one ad format. bindAdView reads the creative
 * id, gets the internal AdPayload by reflection, and marks the ad as video when the template holds
 * a video URL. Video ads get JSON built from template fields, and full-screen formats stop there.
 * Otherwise, NativeAd objects and the NATIVE format get JSON from the ad's text fields, and all
 * others get HTML from the payload's MRAID arguments. The getters expose what binding leaves
 * behind, and clearAd drops the payload, HTML and JSON.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import com.vungle.ads.internal.AdInternal
import com.vungle.ads.internal.model.AdPayload
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

class VungleAdInfo(private val adFormat: AdFormat) : BaseAdData<Any>() {
    private var adPayload: AdPayload? = null
    private var htmlString: String? = null
    private var jsonData: JSONObject? = null
    private var creativeIdRef = ""
    private var adTypeRef: AdContentType = AdContentType.UNKNOWN
    private var adDataTypeRef: AdDataType = AdDataType.UNKNOWN
    private var adUnitIdRef: String? = null

    override val creativeId: String
        get() = creativeIdRef

    override val templateType: AdContentType
        get() = adTypeRef

    override val dataType: AdDataType
        get() = adDataTypeRef

    override val adUnitId: String?
        get() = adUnitIdRef

    /**
     * Banner maps to the native container only after binding has set the data type to JSON, as for
     * a video banner or a NativeAd banner.
     */
    override val adType: AdContainer?
        get() = when (adFormat) {
            AdFormat.NATIVE -> AdContainer.NATIVE_AD
            AdFormat.INTERSTITIAL -> AdContainer.INTERSTITIAL_AD_JSON
            AdFormat.REWARDED -> AdContainer.REWARDED_AD_JSON
            AdFormat.BANNER -> if (adDataTypeRef == AdDataType.JSON) AdContainer.NATIVE_AD else null
            else -> null
        }

    override val data: JSONObject?
        get() = jsonData

    val isVideo: Boolean
        get() = adTypeRef == AdContentType.VIDEO

    override val html: String?
        get() = htmlString

    override fun reset() {}

    override fun bindAdView(adView: WeakReference<Any>) {
        // Skipped once a non-blank creative id has been read, and the class check keeps SDK types
        // untouched when the Vungle SDK is absent.
        if (creativeIdRef.isBlank() &&
            AdUtils.isClassPresent("com.vungle.ads.BaseAd") && adView.get() != null
        ) {
            try {
                val vungleAd = adView.get() as? BaseAd
                // A view that is not a BaseAd leaves the id blank, so a later call tries again.
                creativeIdRef = vungleAd?.creativeId ?: ""

                if (AdUtils.isClassPresent("com.vungle.ads.internal.AdInternal")) {
                    // If no AdInternal is found the payload stays null, and every later step copes
                    // with a null payload.
                    val adInternal = ReflectionUtils.getReflectedAd(
                        ReflectionId.VUNGLE_INTERNAL_AD_OBJECT,
                        AdInternal::class.java, vungleAd, 1
                    )
                    adPayload = adInternal?.advertisement
                }
                adUnitIdRef = adPayload?.adUnit()?.id

                var videoUrl =
                    adPayload?.adUnit()?.templateSettings?.normalReplacements?.get("ORIGINAL_VIDEO_URL")

                // MAIN_STREAM is the fallback when ORIGINAL_VIDEO_URL is missing or blank.
                if (videoUrl.isNullOrBlank()) {
                    videoUrl =
                        adPayload?.adUnit()?.templateSettings?.normalReplacements?.get("MAIN_STREAM")
                }

                // Example: with neither key set the ad is NORMAL, and with only MAIN_STREAM
                // holding a URL it is VIDEO.
                adTypeRef = if (videoUrl.isNullOrBlank()) AdContentType.NORMAL
                else AdContentType.VIDEO

                if (isVideo) {
                    buildNativeJson(adPayload, videoUrl)
                    adDataTypeRef = AdDataType.JSON
                    // Full-screen video returns with the video JSON; other formats go on below,
                    // where the NativeAd JSON may replace jsonData or the MRAID branch sets the
                    // data type to MRAID.
                    if (adFormat.isFullScreenFormat()) {
                        return
                    }
                }

                // The class check comes first so the NativeAd type test is never reached without
                // that class.
                val isNativeAd = AdUtils.isClassPresent("com.vungle.ads.NativeAd") &&
                        adView.get() is NativeAd

                if (adFormat == AdFormat.NATIVE || isNativeAd) {
                    adDataTypeRef = AdDataType.JSON
                    buildNativeAdJson(adView.get(), adPayload)
                } else {
                    adDataTypeRef = AdDataType.MRAID
                    buildMraidHtml(adPayload)
                }

            } catch (e: Exception) {
                // Failures are logged and swallowed, and fields set before the failure keep their
                // values.
                ErrorLogger.logError(e)
            }
        }
    }


    override fun clearAd() {
        htmlString = null
        jsonData = null
        adPayload = null
    }

    private fun buildNativeJson(
        adPayload: AdPayload?,
        videoUrl: String?
    ) {
        val adUnit = adPayload?.adUnit() ?: return
        val template = adUnit.templateSettings

        // Click URL order: CTA_BUTTON_URL, then the deeplink, then a store URL built from
        // APP_STORE_ID, with null and blank both falling through.
        val clickUrl = (template?.normalReplacements?.get("CTA_BUTTON_URL")
            .takeIf { !it.isNullOrBlank() }
            ?: adUnit.deeplinkUrl)
            .takeIf { !it.isNullOrBlank() }
            ?: AppStoreUtils.buildStoreUrl(template?.normalReplacements?.get("APP_STORE_ID"))

        // EC_IMAGE is used only when APP_ICON or its url is null.
        val imageUrl = template?.cacheableReplacements?.get("APP_ICON")?.url ?: template?.cacheableReplacements?.get("EC_IMAGE")?.url

        val impressionUrls = JSONArray().apply {
            // Every tpat URL list is flattened into one trackers array, and a null tpat leaves it
            // empty.
            adUnit.tpat?.values?.flatten()?.forEach { url ->
                put(url)
            }
        }

        val description = template?.normalReplacements?.get("APP_LONG_DESCRIPTION")

        // JSONObject.put removes a key given null, so missing values leave their keys out.
        jsonData = JSONObject().apply {
            put("landingPage", clickUrl)
            put("videoUrl", videoUrl)
            put("iconUrl", imageUrl)
            put("description", description)
            put("trackers", impressionUrls)
        }
    }

    private fun buildMraidHtml(adPayload: AdPayload?) {
        adPayload ?: return

        // Only the string "true" selects EC_HTML for decompression. Any other value uses ADM_HTML,
        // and blank markup leaves htmlString as it was.
        val compressHtml =
            adPayload.getMRAIDArgsInMap()["EC_HTML_COMPRESS"] as String?

        if (compressHtml == "true") {
            val ecHtml = adPayload.getMRAIDArgsInMap()["EC_HTML"] as String?
            htmlString = AdUtils.decompressHtml(ecHtml)
        } else {
            val admHtml = adPayload.getMRAIDArgsInMap()["ADM_HTML"] as String?
            if (!admHtml.isNullOrBlank()) {
                htmlString = AdUtils.normalizeHtml(admHtml)
            }
        }
    }

    /**
     * Acts only on a NativeAd. Title and body come from the ad itself, and the click URL falls
     * back only to the deeplink, with no store URL step.
     */
    private fun buildNativeAdJson(ad: Any?, adPayload: AdPayload?) {
        val adUnit = adPayload?.adUnit()
        val template = adUnit?.templateSettings
        val imageUrl = template?.cacheableReplacements?.get("APP_ICON")?.url

        (ad as? NativeAd)?.let { vungleAd ->

            val clickUrl = template?.normalReplacements?.get("CTA_BUTTON_URL")
                .takeIf { !it.isNullOrBlank() }
                ?: adUnit?.deeplinkUrl

            jsonData = JSONObject().apply {
                put("landingPage", clickUrl)
                put("description", vungleAd.adBodyText)
                put("title", vungleAd.adTitle)
                // image_link is added only when an icon URL exists.
                imageUrl?.let { put("image_link", it) }
            }
        }
    }
}
