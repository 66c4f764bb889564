/*
 * Parses a Prebid native ad JSON into an AdExtractionResult. The first ad's assets are walked in
 * order. A media asset whose HTML holds the configured key ends the walk and returns that HTML.
 * Otherwise the title, body and image fields are gathered, together with the link URL, into a JSON
 * object that is returned as a normal ad.
 */
package p.haeg.adnetwork

import android.util.Base64
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails
import org.json.JSONObject
import java.nio.charset.StandardCharsets

interface NativeJsonParser {

    class Decoder() {
        companion object {
            /**
             * Parses a Prebid native ad response ({"native": {"ads": [{"assets": [...]}]}})
             * and extracts its HTML tag or its native assets.
             */
            fun parseNativeAd(
                parser: NativeJsonParser,
                jsonString: String,
                cfg: BannerConfig,
            ): AdExtractionResult {

                val out = JSONObject()
                val src = JSONObject(jsonString)
                // Empty string when the ad has no id or the ads array is empty.
                val creativeId = (src.optJSONObject("native")
                    ?.optJSONArray("ads")
                    ?.opt(0) as? JSONObject)
                    ?.optString("id").orEmpty()


                // A missing native object, ads array, first ad or assets array yields
                // AdExtractionResult(null) instead of throwing.
                val nativeJSON = src.optJSONObject("native")
                    ?.optJSONArray("ads")?.opt(0) as? JSONObject ?: return AdExtractionResult(null)
                val assets = nativeJSON.optJSONArray("assets") ?: return AdExtractionResult(null)

                val count = assets.length()
                for (i in 0 until count) {
                    val asset = assets.optJSONObject(i) ?: continue
                    // Unknown asset names are ignored. Title and body use getString, so a title or
                    // body asset without a value throws JSONException out of this method.
                    when (asset.optString("name")) {
                        "title" -> out.put("title", asset.getString("value"))
                        "media" -> {
                            val assetValue = asset.optJSONObject("value") ?: continue
                            if (assetValue.has("media")) {
                                // The fields collected so far go out with the HTML, so a title
                                // appears only if it came before the media asset. HTML that fails
                                // the key check lets the walk continue.
                                val tag = extractHtml(parser, assetValue, cfg.details)
                                if (tag != null)
                                    return AdExtractionResult(
                                        adDataType = out,
                                        tag = tag,
                                        adMediaType = AdContentType.HTML,
                                        creativeID = creativeId
                                    )
                            } else {
                                // Copies the image's url, w and h. opt gives null for a missing
                                // size, and put with null removes the key, so imageW or imageH is
                                // then absent.
                                assetValue.optJSONObject("image")?.let { img ->
                                    out.put("image", img.optString("url"))
                                    out.put("imageW", img.opt("w"))
                                    out.put("imageH", img.opt("h"))
                                }
                            }
                        }

                        "body" -> out.put("description", asset.getString("value"))
                    }
                }

                // A missing link gives null, which leaves landing_page absent.
                out.put("landing_page", nativeJSON.optJSONObject("link")?.optString("url"))

                return AdExtractionResult(
                    adDataType = out,
                    tag = null,
                    adMediaType = AdContentType.NORMAL,
                    creativeID = creativeId
                )
            }

            private fun extractHtml(
                parser: NativeJsonParser,
                obj: JSONObject,
                details: RefStringConfigAdNetworksDetails,
            ): String? {
                val html = obj.optJSONObject("media")?.optString("html") ?: return null

                // With key k, the HTML "x k" is returned as is. The Base64 text of "x k" fails
                // this check, decodes to "x k" and is then returned decoded.
                if (html.contains(details.key)) return html

                // Raw HTML without the key is treated as Base64 (DEFAULT flags) and checked again.
                // Invalid Base64 gives null, so the asset is skipped.
                val decoded = runCatching { String(Base64.decode(html, Base64.DEFAULT), StandardCharsets.UTF_8) }.getOrNull() ?: return null
                return if (decoded.contains(details.key)) decoded else null
            }
        }
    }
}
