/*
 * Holds rewarded-ad creative data parsed from a JSON object passed in place of the ad view.
 * bindAdView hands that JSON and the rewarded config to parseAd and stores the creative id, JSON,
 * VAST XML and data type it returns. The data type, VAST until a parse sets it, then decides
 * whether data and adType give the JSON or the VAST form.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONObject
import java.lang.ref.WeakReference

class YandexRewardedAdInfo(
    private val config: RewardedConfig?
) : BaseAdData<Any>(), RewardedDataSource {

    private var jsonData: JSONObject? = null
    private var vastXml: String? = null
    private var creativeIdRef = ""
    private var adDataTypeRef: AdDataType = AdDataType.VAST

    override val creativeId: String
        get() = creativeIdRef

    override val templateType: AdContentType
        get() = AdContentType.VIDEO

    override val adType: AdContainer?
        get() = if (isJsonType) AdContainer.REWARDED_AD_JSON
        else AdContainer.REWARDED_AD_VAST

    override val data: Any?
        get() = if (isJsonType) jsonData else vastXml

    override fun reset() {}

    override fun clearAd() {
        vastXml = null
    }

    val isJsonType get() = adDataTypeRef == AdDataType.JSON

    override fun bindAdView(adView: WeakReference<Any>) {
        // Once VAST XML is held, binding is skipped. A result with only JSON leaves vastXml empty,
        // so parsing repeats on each call.
        if (!vastXml.isNullOrBlank()) return

        if (!AdUtils.isClassPresent("com.yandex.mobile.ads.rewarded.RewardedAd")) return
        val rawData = adView.get() as? JSONObject ?: return
        val rewardedConfig = config ?: return
        if (rewardedConfig.extractionRules() == null) return

        val extraction = parseAd(rawData.toString(), rewardedConfig)
        creativeIdRef = extraction.creativeId ?: ""
        jsonData = extraction.json
        vastXml = extraction.vast
        adDataTypeRef = extraction.adDataType
    }
}
