/*
 * Extracts a Yandex rewarded ad's payload from a RewardedAd through configured data extraction and
 * parses it into JSON or VAST. loadFromView stores the parsed creative id, JSON, VAST text and
 * data type. getData and getAdFormat then choose by that type, falling back to the VAST variants
 * until a load says otherwise.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import com.yandex.mobile.ads.rewarded.RewardedAd
import org.json.JSONObject
import java.lang.ref.WeakReference

class YandexRewardedData(
    private val config: RewardedConfig?
) : AdNetworkAdapter<Any>(), RewardedDataSource {

    override var creativeId: String = ""
    var jsonData: JSONObject? = null
    var vastContent: String? = null
    /**
     * The VAST default makes an unloaded instance report REWARDED_AD_VAST and return vastContent,
     * which is null.
     */
    var adDataType: AdDataType = AdDataType.VAST

    override fun getData(): Any? {
        return if (adDataType == AdDataType.JSON) {
            jsonData
        } else {
            vastContent
        }
    }

    override fun getAdFormat(): AdTemplate? {
        return if (isJson()) {
            AdTemplate.REWARDED_AD_JSON
        } else {
            AdTemplate.REWARDED_AD_VAST
        }
    }

    fun isJson() = adDataType == AdDataType.JSON

    /**
     * Reports VIDEO even when the parsed payload is JSON.
     */
    override val contentFormat: AdContentType
        get() = AdContentType.VIDEO

    override fun reset() {
        // Clears only vastContent; jsonData, adDataType and creativeId keep their values until the
        // next successful load replaces them.
        vastContent = null
    }

    override fun loadFromView(adView: WeakReference<Any>) {
        // The guard checks vastContent alone, so a JSON ad with no VAST text is extracted and
        // parsed again on every call.
        if (!vastContent.isNullOrBlank()) return

        if (!ClassChecker.isClassPresent("com.yandex.mobile.ads.rewarded.RewardedAd")) return
        val rewarded = adView.get() as? RewardedAd ?: return

        config?.dataDetails()?.let { details ->

            val dynamicData = DataExtractor.extractData(
                reflectionId = ReflectionId.YANDEX_REWARDED_DATA,
                instance = rewarded,
                name = details.key,
                depth = details.md
            )?.dataValue
            dynamicData?.let {
                val adExtractionResult = parseNativeAd(it, config)
                creativeId = adExtractionResult.creativeId.orEmpty()
                jsonData = adExtractionResult.json
                vastContent = adExtractionResult.vast
                adDataType = adExtractionResult.adDataType
            }
        }
    }

    override fun release() {

    }
}
