/*
 * Appends a click URL comment to an ad's tag and HTML during data enrichment. Both entries go
 * through resolveTag. That method fills the cached click URL from the response's first ad entry,
 * checking the redirect URL key first and then click_url. If neither is found, it falls back to a
 * regex over the tag text. The response property has to be set before enrichment for the JSON
 * route to find anything; while it is null, only the regex route applies.
 */
package p.haeg.adnetwork

import eb.g1
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONArray
import org.json.JSONObject

class ClickUrlParser(
    val replaceFilePrefix: Boolean = true,
    coroutineDispatcher: CoroutineDispatcher = g1.a()
) : DataEnricherTask(coroutineDispatcher), DataEnricher {

    private val redirectUrlKey: String = "redirectUrl"

    var response: JSONObject? = null
    private var sdkClickUrl = ""

    override fun enrich(
        adRequestParams: AdRequestParams,
        dataEnricherCallback: DataEnricherCallback
    ) {
        enrichAndEnqueue(
            adRequestParams,
            dataEnricherCallback,
            DataEnricherKey.TAG to { resolveTag(if (replaceFilePrefix) EmptyAdSettings.TagFormatter.format(adRequestParams.tag) else adRequestParams.tag) },
            DataEnricherKey.HTML to { resolveTag(if (replaceFilePrefix) EmptyAdSettings.TagFormatter.format(adRequestParams.html) else adRequestParams.html) },
        )
    }

    private fun extractRedirectUrl(tag: String): String {
        // The match is non-greedy, so for "redirectUrl" : "x" the captured group is x, stopping at
        // the first closing quote.
        val regex = """"$redirectUrlKey"\s*:\s*"(.*?)"""".toRegex()
        val match = regex.find(tag)

        return match?.groupValues?.get(1) ?: ""
    }

    // Appends the resolved click URL to a non-blank tag as an HTML comment; the URL is looked up once and cached.
    private fun resolveTag(tag: String?): String? {
        return JsonUtils.runCatching {
            tag?.takeIf { it.isNotBlank() }?.let {
                // Lookups run only while the cached URL is blank, so a found URL is reused for
                // both TAG and HTML, and a blank result is retried on the next call.
                if (sdkClickUrl.isBlank()) {
                    sdkClickUrl = buildClickUrl()
                    if (sdkClickUrl.isBlank()) {
                        sdkClickUrl = extractRedirectUrl(it)
                    }
                }

                it + " <!-- sdkclickurl:$sdkClickUrl -->"
            }
        } ?: tag
    }

    private fun buildClickUrl(): String {
        response?.let { response ->
            (JsonUtils.findValue(response, "ads") as JSONArray?)?.optJSONObject(0)?.let { ad ->
                val clickUrl = JsonUtils.findValue(ad, redirectUrlKey) as String?
                if (clickUrl.isNullOrBlank()) {
                    JsonUtils.findValue(ad, "click_url") as String?
                } else {
                    clickUrl
                }?.let { clickUrl ->
                    return clickUrl
                }
            }
        }

        return ""
    }
}
