/*
 * Carries one extraction result: nullable JSON, with tag, VAST, creative ID and both types left
 * null or UNKNOWN unless given.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONObject

data class YandexExtractionResult(
    val json: JSONObject?,
    val tag: String? = null,
    val vast: String? = null,
    val adMediaType: AdContentType = AdContentType.UNKNOWN,
    val adDataType: AdDataType = AdDataType.UNKNOWN,
    val creativeID: String? = null,
)
