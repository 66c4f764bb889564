package p.haeg.adnetwork

import java.util.concurrent.ConcurrentMap
import org.json.JSONObject

/**
 * Utility object for applying enriched data values to [AdRequestParams] based on supported [DataEnricherKey]s.
 *
 * This object abstracts the logic of copying data from a map into specific fields of [AdRequestParams].
 */
object DataEnricherApplier {
    @JvmStatic
    fun applyEnrichedData(
        param: AdRequestParams,
        dataEnricherKeys: List<DataEnricherKey>,
        enrichedDataMap: ConcurrentMap<DataEnricherKey, Any>,
    ) {
        // Only keys listed in dataEnricherKeys are applied. Keys missing from the map leave fields
        // unchanged, and other key kinds are ignored.
        dataEnricherKeys.forEach { key ->
            when (key) {
                // Each cast throws ClassCastException if the stored value has a different type.
                DataEnricherKey.HTML -> enrichedDataMap[key]?.let { param.html = it as String }
                DataEnricherKey.TAG -> enrichedDataMap[key]?.let { param.tag = it as String }
                DataEnricherKey.CONTENT -> enrichedDataMap[key]?.let { param.content = it as JSONObject }
                DataEnricherKey.CREATIVE_ID -> enrichedDataMap[key]?.let { param.creativeId = it as String }
                else -> Unit
            }
        }
    }
}
