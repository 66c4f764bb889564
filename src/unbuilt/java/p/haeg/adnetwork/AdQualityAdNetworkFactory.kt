/*
 * Builds the listener for an ad-quality network. It parses ad markup from the given properties and
 * stores the result on the network params. It then picks a VAST, JSON or default adapter by the
 * parsed content type.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.adformat.AdDataType
import java.lang.ref.WeakReference

internal class AdQualityAdNetworkFactory(
    private val adQualityProperties: AdQualityAdNetworkProperties
) : AdapterFactory {
    override fun createAdapter(adNetworkParams: AdNetworkParams): AdListener {
        val adMarkupData = AdMarkupData(adQualityProperties)
        adMarkupData.parseAdMarkup(WeakReference<Any>(adQualityProperties))
        // The markup data is set on the params before any adapter is built, so each adapter
        // receives params that already carry it.
        adNetworkParams.setAdMarkupData(adMarkupData)

        return when (adMarkupData.contentType) {
            AdDataType.VAST -> VastAdQualityAdapter(adQualityProperties, adNetworkParams)
            AdDataType.JSON -> JsonAdQualityAdapter(adQualityProperties, adNetworkParams)
            else -> DefaultAdQualityAdapter(adQualityProperties, adNetworkParams)
        }
    }
}
