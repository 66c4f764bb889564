/*
 * Pulls creative details out of a Bigo Ads ad bound to a view: the creative id plus either VAST or
 * MRAID data, found by reflection lookups keyed by AdConfig and BigoRefIdParams. bindAdView
 * re-extracts on every bind until the creative id, asset type and data type are all known, then
 * stops. Banners look only for MRAID, while other formats try VAST first and fall back to MRAID.
 * adType stays the rewarded VAST template whatever the format.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import sg.bigo.ads.api.Ad

internal class BigoAdInfo(
    val adFormat: AdFormat,
    val config: AdConfig,
    val dataRefId: BigoRefIdParams,
) : BaseAdData<Any>() {

    override var vastData: String? = null
    override var mraidData: String? = null
    override var creativeId: String = ""
    override var assetType: AdContentType = AdContentType.UNKNOWN
    override var dataType: AdDataType = AdDataType.UNKNOWN
    override val adType: AdTemplate
        get() = AdTemplate.REWARDED_AD_VAST

    override fun reset() {}

    /**
     * No data object is ever exposed; callers read the string fields instead.
     */
    override fun getData(): Nothing? = null

    override fun bindAdView(adView: WeakReference<Any>) {
        // Only re-extract while any of the ad details is still missing
        if (creativeId.isBlank() || assetType == AdContentType.UNKNOWN || dataType == AdDataType.UNKNOWN) {
            adView.get()?.let {
                ClassChecker.checkClass("sg.bigo.ads.api.Ad")
                // A non-Bigo object makes the cast fail quietly, so every field is left unchanged.
                val ad = adView.get() as? Ad ?: return@let null

                // A null id becomes an empty string, which keeps the guard above true, so later
                // binds retry.
                creativeId = ad.creativeId ?: ""

                when (adFormat) {
                    AdFormat.BANNER -> {
                        loadMraidData(ad)
                    }

                    else -> {
                        // MRAID is tried only when VAST came back null or blank, and the Boolean
                        // result itself is discarded.
                        loadVastData(ad).takeIf { isSet -> isSet } ?: loadMraidData(ad)
                    }
                }
            }

        }
    }

    /**
     * Leaves creativeId, assetType and dataType set, so once all three are known the guard in
     * bindAdView will not refill the cleared data.
     */
    override fun clearData() {
        vastData = null
        mraidData = null
    }

    private fun loadVastData(ad: Ad): Boolean {
        vastData = extractData(
            refId = dataRefId.vastRefId,
            ad = ad,
            key = config.vastData.key,
            md = config.vastData.md
        )

        // The type fields change only on success; a failed lookup keeps their earlier values, even
        // though vastData itself is overwritten, possibly with null.
        return (!vastData.isNullOrBlank()).also {
            if (it) {
                assetType = AdContentType.VIDEO
                dataType = AdDataType.VAST
            }
        }
    }

    private fun loadMraidData(ad: Ad): Boolean {
        mraidData = extractData(
            refId = dataRefId.mraidRefId,
            ad = ad,
            key = config.data.key,
            md = config.data.md
        )

        // Fall back to the regex lookup when the key lookup found nothing
        if (mraidData.isNullOrBlank()) {
            // The same ref id and md are reused, and only the key is swapped for config.data.reg.
            mraidData = extractData(
                refId = dataRefId.mraidRefId,
                ad = ad,
                key = config.data.reg,
                md = config.data.md
            )
        }

        return (!mraidData.isNullOrBlank()).also {
            if (it) {
                assetType = AdContentType.HTML
                dataType = AdDataType.MRAID
            }
        }
    }

    /**
     * Returns null when DataExtractor finds nothing, and callers treat null and blank alike.
     */
    private fun extractData(refId: ReflectionId, ad: Ad, key: String, md: Int): String? {
        return DataExtractor.extract<String>(
            refId = refId,
            data = ad,
            dataKey = key,
            md = md
        )?.value
    }

}
