/*
 * Reads the creative id, the content type and a JSON data map out of a BidMachine NativeAd, using
 * the native config from AdSdkRegistry. The config is loaded at construction and again on reset.
 * bindAdView fills the fields once, and clear empties the id and the data so a later bind can run
 * again.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import io.bidmachine.nativead.NativeAd
import org.json.JSONObject
import java.lang.ref.WeakReference

internal class BidMachineNativeAdapter(

) : BaseAdData<Any?>() {

    private var config: NativeStoreDetails? = null
    private var data: JSONObject? = null
    private var creativeId: String = ""
    private var adType: AdContentType = AdContentType.NORMAL

    init {
        loadConfig()
    }

    override fun bindAdView(adView: WeakReference<Any?>) {

        // A non-blank id means an ad was already bound, and only clear() reopens binding; clear
        // does not reset adType.
        if (creativeId.isNotBlank()) {
            return
        }

        if (!ClassChecker.isAvailable("io.bidmachine.nativead.NativeAd")) {
            return
        }

        val ad = adView.get() ?: return

        if (ad is NativeAd) {

            creativeId = ad.auctionResult?.creativeId.orEmpty()

            adType = if (ad.hasVideo()) AdContentType.VIDEO else AdContentType.NORMAL

            extractData(ad)
        }
    }


    override fun reset() {
        loadConfig()
    }

    override fun getAdType(): AdContentType {
        return adType
    }

    override fun getCreativeId(): String {
        return creativeId
    }

    override fun getNetworkType(): AdTemplate {
        return AdTemplate.NATIVE_AD
    }

    override fun clear() {
        data = null
        creativeId = ""
    }

    override fun getData(): JSONObject? {
        return data
    }

    private fun loadConfig() {
        config = AdSdkRegistry.instance().getConfig(
            adNetwork = AdSdk.BID_MACHINE,
            adFormat = AdFormat.NATIVE
        ) as? NativeStoreDetails
    }

    private fun extractData(ad: NativeAd) {
        val details: List<RefStringConfigAdNetworksDetails?> =
            listOf(config?.details, config?.getTitleData(), config?.getStoreUrlData())

        // Tries the details in list order and keeps the first non-empty map. Null details are
        // skipped, and any exception in a lookup moves on to the next detail. For example, if
        // details yields an empty map but the title lookup finds entries, the title map becomes
        // data; if none succeeds, data ends up null.
        for (detail in details.filterNotNull()) {
            try {
                val dataMap = findDataMap(ad, detail.key, detail.md.toInt())

                if (!dataMap.isNullOrEmpty()) {
                    data = JsonConverter.toJson(dataMap)
                    return
                }
            } catch (ignored: Exception) {
            }
        }

        data = null
    }

    private fun findDataMap(ad: NativeAd, key: String, maxDeep: Int): Map<*, *>? {
        val fieldHolder = DataExtractor.extract(ad, key, maxDeep)
        return fieldHolder?.value as? Map<*, *>
    }
}
