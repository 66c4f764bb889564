/*
 * Work runs through BaseDataEnricher: enrich queues injectClickThrough under the CONTENT key. That
 * method edits the report JSON in place and returns the same object. The click URL comes from
 * ah_meta_data.native.link.url, and only the first asset holding a video object is considered. Any
 * missing piece, an empty URL or an existing ClickThrough leaves the JSON untouched, and JSON
 * errors are printed and swallowed.
 */
package p.haeg.adnetwork

import android.text.TextUtils
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Adds the native link URL as a ClickThrough element to the VAST tag of the first video asset
 * found in ah_meta_data, unless the tag already has one.
 */
class VastDataEnricher(coroutineDispatcher: CoroutineDispatcher = eb.g1.a()) : BaseDataEnricher(coroutineDispatcher), DataEnricher {
    override fun enrich(params: AdReportParams, dataEnricherCallback: DataEnricherCallback) {
        // jsonData() is read when the lambda is invoked, not when it is built.
        enrichAndEnqueue(params, dataEnricherCallback, DataEnrichmentKey.CONTENT to { injectClickThrough(params.jsonData()) })
    }

    fun injectClickThrough(jsonData: JSONObject?): JSONObject? {
        // Null input returns null; every other path returns the object it was given.
        jsonData ?: return null
        try {
            val metaData: JSONObject = jsonData.optJSONObject("ah_meta_data") ?: return jsonData
            val nativeObject: JSONObject = metaData.optJSONObject("native") ?: return jsonData
            val link: JSONObject = nativeObject.optJSONObject("link") ?: return jsonData

            val hasUrl = link.has("url")
            // Without a url key, nothing is changed.
            if (hasUrl) {
                val clickTrackingUrl: String = link.getString("url")
                if (TextUtils.isEmpty(clickTrackingUrl)) {
                    return jsonData
                }
                var targetedVideo: JSONObject? = null
                val assets: JSONArray = nativeObject.optJSONArray("assets") ?: return jsonData

                // Only the first asset with a video object is used; later video assets are never
                // edited.
                var videoIndex: Int = 0
                // Search in the assets array to find the one with a 'video' object
                while (videoIndex < assets.length()) {
                    // If an element is not an object, this throws JSONException, which ends the
                    // search before any edit is made.
                    val asset: JSONObject = assets.getJSONObject(videoIndex)
                    if (asset.has("video")) {
                        targetedVideo = asset.getJSONObject("video")
                        break
                    }
                    videoIndex++
                }

                if (targetedVideo != null) {
                    if (targetedVideo.has("vasttag")) {
                        val vasttag: String = targetedVideo.getString("vasttag")
                        // Only the opening of the tag is matched, so a ClickThrough with
                        // attributes also counts as present.
                        if (vasttag.contains("<ClickThrough")) {
                            return jsonData
                        }
                        // CDATA keeps characters such as & in the URL from breaking the XML.
                        val clickThroughElement: String = "<ClickThrough><![CDATA[$clickTrackingUrl]]></ClickThrough>"
                        val newVasttagBuilder: StringBuilder = StringBuilder()
                        // Example: <VideoClicks><ClickTracking/></VideoClicks> becomes
                        // <VideoClicks><ClickTracking/><ClickThrough>…</ClickThrough></VideoClicks>.
                        // With limit 2, only the first closing tag is used.
                        if (vasttag.contains("</VideoClicks>")) {
                            val split: List<String> = vasttag.split("</VideoClicks>", limit = 2)
                            if (split.size < 2) {
                                return jsonData
                            }
                            newVasttagBuilder.append(split[0]).append(clickThroughElement).append("</VideoClicks>").append(split[1])
                        } else {
                            // With no VideoClicks block, a new one is inserted just before the
                            // first MediaFiles tag, or failing that, before the first closing
                            // Linear tag.
                            val newVideoClicksElement: String = "<VideoClicks>$clickThroughElement</VideoClicks>"
                            if (vasttag.contains("<MediaFiles")) {
                                val split: List<String> = vasttag.split("<MediaFiles", limit = 2)
                                if (split.size < 2) {
                                    return jsonData
                                }
                                newVasttagBuilder.append(split[0]).append(newVideoClicksElement).append("<MediaFiles").append(split[1])
                            } else {
                                val split: List<String> = vasttag.split("</Linear>", limit = 2)
                                // When </Linear> is absent too, split returns a single part and
                                // the tag is left as is.
                                if (split.size < 2) {
                                    return jsonData
                                }
                                newVasttagBuilder.append(split[0]).append(newVideoClicksElement).append("</Linear>").append(split[1])
                            }
                        }
                        // Writes into the nested video object, so the change appears in jsonData
                        // itself.
                        targetedVideo.put("vasttag", newVasttagBuilder.toString())
                    }
                }
            }
        } catch (e: JSONException) {
            // The error is printed and the JSON is returned as it stands, without the new
            // ClickThrough.
            e.printStackTrace()
        }
        return jsonData
    }
}
