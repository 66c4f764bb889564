/*
 * Enriches the content JSON of GAM native ads. enrich hands enrichAndEnqueue a CONTENT task that
 * edits adRequestParams.content in place, first through injectClickThroughUrl and then through
 * rewriteClickUrls. The task yields what rewriteClickUrls returns. For video ads the first step
 * cuts click_actions down to one chosen action, so the second step rewrites only that one.
 */
package p.haeg.adnetwork

import android.text.TextUtils
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class GamNativeDataEnricher(coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default) : DataEnricherTask(coroutineDispatcher),
    DataEnricher {

    /**
     * Read once at construction. The as cast throws if the registry returns anything other than a
     * GamNativeConfig, null included.
     */
    private var gamNativeConfig: GamNativeConfig =
        ConfigRegistry.getInstance().getConfig(AdSdk.GAM, AdFormat.NATIVE) as GamNativeConfig

    override fun enrich(adRequestParams: AdRequestParams, dataEnricherCallback: DataEnricherCallback) {
        enrichAndEnqueue(adRequestParams, dataEnricherCallback, DataEnricherKey.CONTENT to {
            injectClickThroughUrl(adRequestParams.content)
            rewriteClickUrls(adRequestParams.content)
        })
    }

    /**
     * Replaces each click action URL that the tracking pattern does not match anywhere with the
     * store URL for that action's app_package_id. A missing url reads as an empty string and is
     * tested like any other. Without a pattern the JSON is left as it is. An exception is logged
     * and ends the loop, leaving later actions unchanged. The same content object is returned in
     * every case.
     */
    private fun rewriteClickUrls(content: JSONObject?): JSONObject? {
        try {
            content?.let { json ->
                val pattern = ConfigRegistry.getInstance().getTrackingUrlPattern() ?: return json

                json.optJSONObject("tracking_urls_and_actions")
                    ?.optJSONArray("click_actions")?.let { clickActions ->
                        for (j in 0 until clickActions.length()) {
                            val clickActionObject = clickActions.getJSONObject(j)
                            val clickActionUrl = clickActionObject.optString("url")
                            val matcher = pattern.matcher(clickActionUrl)
                            if (!matcher.find()) {
                                val storeUrl = StoreUrlProvider.getStoreUrl(clickActionObject.optString("app_package_id"))
                                clickActionObject.put("url", storeUrl)
                            }
                        }
                    }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        return content
    }

    /**
     * inject ClickThrough content
     */
    private fun injectClickThroughUrl(jsonData: JSONObject?): JSONObject? {
        return jsonData?.let { data ->
            try {
                if (!data.has("video")) return data
                if (!data.has("tracking_urls_and_actions")) return data
                if (!data.getJSONObject("tracking_urls_and_actions").has("click_actions")) return data
                val clickActions =
                    data.getJSONObject("tracking_urls_and_actions").getJSONArray("click_actions")
                if (clickActions.length() < 1) return data // got arrays but no content

                // Picks the first action that has a url and whose type (0 when absent) equals
                // clickThroughType, or else the last action with a url. Example: with type 1 url A
                // and type 2 url B, a clickThroughType of 2 picks B, and 5 also picks B as the
                // last one with a url.
                var url: String? = null
                var clickAction = JSONObject()
                for (i in 0 until clickActions.length()) {
                    val action = clickActions.getJSONObject(i)
                    if (action.has("url")) {
                        clickAction = action
                        if (clickAction.optInt("type", 0) == gamNativeConfig.clickThroughType) {
                            url = clickAction.optString("url")
                            break
                        } else {
                            url = clickAction.optString("url")
                        }
                    }
                }
                // Returns unchanged when no action had a url or the chosen url is empty.
                if (TextUtils.isEmpty(url)) return data // No click through uri

                // The array is trimmed to the chosen action before the VAST is inspected, so this
                // happens even when the VAST already has a ClickThrough or cannot be edited.
                data.getJSONObject("tracking_urls_and_actions")
                    .put("click_actions", JSONArray().put(clickAction))


                // get VAST and add a ClickThrough with the chosen url
                val video: JSONObject = data.getJSONObject("video")

                if (video.has("vast_xml")) {
                    val videoString: String = video.getString("vast_xml")

                    // a ClickThrough is already there, nothing to inject
                    if (videoString.contains("<ClickThrough")) {
                        return data
                    }

                    // VideoClicks exists, so the ClickThrough goes inside it
                    if (videoString.contains("<VideoClicks>")) {
                        // Splitting at the first </VideoClicks> places the new ClickThrough just
                        // before that closing tag. Without the closing tag the size is 1 and the
                        // VAST stays unchanged.
                        val parsed: Array<String> = videoString.split("</VideoClicks>", limit = 2).toTypedArray()
                        if (parsed.size > 1) {
                            val sBuilder = StringBuilder(parsed[0])
                                .append("<ClickThrough><![CDATA[")
                                .append(url)
                                .append("]]></ClickThrough>")
                                .append("</VideoClicks>")
                                .append(parsed[1])
                            data.getJSONObject("video").put("vast_xml", sBuilder.toString())
                            return data
                        }
                    } else {
                        // Only an exact <VideoClicks> opening tag leads to the branch above.
                        // Otherwise a whole VideoClicks block goes before the first </Linear>, and
                        // with no </Linear> nothing is added.
                        val parsed: Array<String> = videoString.split("</Linear>", limit = 2).toTypedArray()
                        if (parsed.size > 1) {
                            val sBuilder = StringBuilder(parsed[0])
                                .append("<VideoClicks>")
                                .append("<ClickThrough><![CDATA[")
                                .append(url)
                                .append("]]></ClickThrough>")
                                .append("</VideoClicks>")
                                .append("</Linear>")
                                .append(parsed[1])
                            data.getJSONObject("video").put("vast_xml", sBuilder.toString())
                            return data
                        }
                    }
                }
                data
            } catch (e: JSONException) {
                ErrorLogger.log(e)
                data
            }
        }
    }
}
