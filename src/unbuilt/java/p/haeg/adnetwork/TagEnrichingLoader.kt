/*
 * Supplies tag, creative-id and HTML values for a request through enrichAndEnqueue. When a
 * non-blank tag was set with setTag, the tag and creative id come from AdTagParser's parse of the
 * raw tag together with that tag. Otherwise they come straight from the request params.
 */
package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineDispatcher

class TagEnrichingLoader(
    val coroutineDispatcher: CoroutineDispatcher = AdConstants2.AdNetworkUtils.defaultDispatcher()
) : DataEnricherTask<Any>(coroutineDispatcher), DataEnricher<Any> {

    private var tag: String? = null
    private var cachedData: TagData? = null

    fun getTagValue(tag: String?): String? {
        return getOrCreateTagData(tag)?.getValue()?.let { value ->
            TagFormatter.format(value)
        }
    }

    fun setTag(tag: String?) {
        this.tag = tag
    }

    private fun hasValidTag(): Boolean {
        return !tag.isNullOrBlank()
    }

    private fun getOrCreateTagData(tag: String?): TagData? {
        // Parsed once and never reset, so later calls reuse the first result even if the raw tag
        // or the setTag value changes.
        if (cachedData == null) {
            cachedData = AdTagParser.parseAdTag(tag, this.tag)
        }
        return cachedData
    }

    override fun enrich(params: AdRequestParams, dataEnricherCallback: DataEnricherCallback) {
        // Each key is paired with a lambda, so the values are computed by enrichAndEnqueue rather
        // than here.
        enrichAndEnqueue(
            params, dataEnricherCallback, DataEnricherKey.TAG to {
                if (hasValidTag()) {
                    getTagValue(params.getRawTag())
                } else {
                    TagFormatter.format(params.getRawTag())
                }
            }, DataEnricherKey.CREATIVE_ID to {
                if (hasValidTag()) {
                    getOrCreateTagData(params.getRawTag())?.getCreativeId()
                } else {
                    params.creativeId
                }
            }, DataEnricherKey.HTML to {
                TagFormatter.format(params.getHtml())
            })
    }
}
