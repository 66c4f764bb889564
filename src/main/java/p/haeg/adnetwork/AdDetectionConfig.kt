/*
 * Describes how ads are spotted: an on switch, URL fragments, script identifiers, and regular
 * expressions for container markup and creative ids, all parsed from a JSONObject with short keys.
 * The companion's fromJSONObject reads e, u, aid, acr, c, cir and rcir and passes them to the
 * constructor in declared order.
 */
package p.haeg.adnetwork

import org.json.JSONObject

class AdDetectionConfig(
    val enabled: Boolean = false,
    val urls: List<String> = listOf("aritypmp.com", "serve."),
    val arityAdIdentifierList: List<String> = listOf("window.arityTag"),
    val arityAdContainerRegex: String =
        "(?s)<(div|a|iframe)\\s+[^>]*id=[\"'](arity_display_div|arity-adm-container|arity_display_a)[\"'][^>]*>.*?</\\1>",
    val creativeIdentifier: String = "creativeIdentifier",
    val crIdRegex: String = "creativeIdentifier\\s*:\\s*['\"](.+?)['\"]",
    val redundancyCrIdRegex: String = "(?:creative_?id|acid)\\s*(?:[:=]|\\\\u003d|%3D)\\s*['\"]?(\\d+)"
) {

    companion object : JSONObjectParser<AdDetectionConfig> {
        override fun fromJSONObject(jsonObject: JSONObject?): AdDetectionConfig {
            val enabled = jsonObject?.optBoolean("e") ?: false
            // Missing urls fall back to an empty list here, not to the constructor default
            val urls = jsonObject?.optJSONArray("u")?.let { JsonUtils.toStringList(it) }
                ?: emptyList()
            val arityAdIdentifierList = jsonObject?.optJSONArray("aid")?.let { JsonUtils.toStringList(it) }
                ?: listOf("window.arityTag")
            // When the object is non-null, optString supplies the value even for an absent key, so
            // these literal fallbacks apply only when jsonObject is null.
            val arityAdContainerRegex = jsonObject?.optString("acr")
                ?: "(?s)<(div|a|iframe)\\s+[^>]*id=[\"'](arity_display_div|arity-adm-container|arity_display_a)[\"'][^>]*>.*?</\\1>"
            val creativeIdentifier = jsonObject?.optString("c") ?: "creativeIdentifier"
            val crIdRegex = jsonObject?.optString("cir") ?: "creativeIdentifier\\s*:\\s*['\"](.+?)['\"]"
            // For example, acid=42 or creative_id%3D7 captures the digits 42 or 7 as group 1.
            val redundancyCrIdRegex = jsonObject?.optString("rcir")
                ?: "(?:creative_?id|acid)\\s*(?:[:=]|\\\\u003d|%3D)\\s*['\"]?(\\d+)"
            return AdDetectionConfig(
                enabled,
                urls,
                arityAdIdentifierList,
                arityAdContainerRegex,
                creativeIdentifier,
                crIdRegex,
                redundancyCrIdRegex
            )
        }
    }
}
