/*
 * Pulls a creative identifier and a crid out of a Chartboost banner `Ad` that is found by
 * reflection inside the ad view. `processAdView` locates the `Ad` and reads a configured data
 * field from it. `parseCrid` fills `crid` from that field, and `extractFromAd` fills it from the
 * `bannerCrid` JSON settings when it is still blank. Last, `parseAdData` decodes ad markup from a
 * parent field, which may overwrite `creativeId`. A non-blank `crid` stops later runs, so
 * extraction happens only until one succeeds.
 */
package p.haeg.adnetwork

import com.chartboost.sdk.ads.Ad
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class ChartboostBannerData(val config: ChartboostBannerConfig) : BaseAdData<Any>() {

    override var crid: String = ""
    override var creativeId: String? = null

    override fun processAdView(adView: WeakReference<Any>) {
        // Once a crid has been found, later calls do nothing.
        if (crid.isNotBlank()) return
        if (!ClassChecker.isClassAvailable("com.chartboost.sdk.ads.Ad")) return
        val type = ReflectionId.CHARTBOOST_BANNER_DATA_OBJ
        val target = adView.get()
        val md = config.adObject.md
        val ad = ReflectionUtils.findObject(type, Ad::class.java, target, md) ?: return
        val stringConfig = config.creativeId

        val cridData = DataExtractor.extract(ReflectionId.CHARTBOOST_BANNER_DATA, ad, stringConfig.key, stringConfig.md)
            ?: return
        // `parseCrid` sets `crid` as a side effect; it returns the raw string only when the JSON
        // parse fails.
        creativeId = parseCrid(cridData.value)
        if (crid.isBlank()) {
            crid = extractFromAd(ad).orEmpty()
        }
        // When `rawCidRawData` is null the field key "post_video" is used; decoded markup replaces
        // any `creativeId` set above.
        parseAdData(
            DataExtractor.extract(
                ReflectionId.CHARTBOOST_BANNER_DATA_PARENT,
                ad,
                stringConfig.rawCidRawData ?: "post_video",
                stringConfig.md
            )
        )
    }

    override fun getData(): Nothing? = null
    override fun clearCreativeId() {
        creativeId = null
    }

    override fun onReset() {}

    /**
     * Gives null when `bannerCrid` is not configured or the JSON lacks the value; any exception is
     * logged and also yields null.
     */
    fun extractFromAd(ad: Ad): String? = try {
        config.bannerCrid?.run {
            JsonExtractor.extract(ReflectionId.CHARTBOOST_BANNER_CRID, ad, me, keys, md)?.optString(value)
        }
    } catch (e: Exception) {
        ErrorLogger.log(e)
        null
    }

    /**
     * Whole-string JSON sets `crid` and returns null. Otherwise the last regex group is wrapped in
     * braces and parsed; for example a group `"crid":"abc"` becomes `{"crid":"abc"}`, which sets
     * `crid` to "abc".
     */
    fun parseCrid(data: Any?): String? {
        if (data !is String) return null
        try {
            crid = JSONObject(data).optString("crid")
        } catch (e: JSONException) {
            val regex = config.creativeId.reg.toRegex()
            val matchResult = regex.find(data)
            var json = matchResult?.groups?.last()?.value
            json?.let {
                try {
                    crid = JSONObject("{$it}").optString("crid")
                } catch (e: JSONException) {
                    ErrorLogger.log(e)
                }
            }
            return data
        }
        return null
    }

    /**
     * The owner must be a `Map`; a missing or non-string markup entry throws on the cast and is
     * only logged. A null encoding becomes "", while a non-string one becomes null.
     */
    fun parseAdData(adData: FieldHolder<String>?) {
        val rawData =
            adData?.owner as? Map<*, *> ?: return
        try {
            val message = rawData["{% adm %}"] as String
            val rawEncoding = rawData["{% encoding %}"]
            val encoding = if (rawEncoding != null) rawEncoding as? String else ""
            creativeId = AdMarkupDecoder.decode(encoding, message)
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }
}
