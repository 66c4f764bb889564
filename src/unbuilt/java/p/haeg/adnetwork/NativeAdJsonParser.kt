/*
 * Turns a BidMachine NativeAd into flat JSON holding its texts, its video flag and its icon and
 * main-image URLs, and returns JSON already held by an AdContent.
 */
package p.haeg.adnetwork

import io.bidmachine.nativead.NativeAd
import org.json.JSONException
import org.json.JSONObject

class NativeAdJsonParser : JsonParser<JSONObject> {

    companion object {
        private const val JSON_TITLE = "title"
        private const val JSON_DESC = "description"
        private const val JSON_ACTION = "action"
        private const val JSON_IMAGE = "image"
        private const val JSON_ICON = "icon"
        private const val JSON_VIDEO = "has_video"
    }

    @Throws(JSONException::class)
    override fun toJsonObject(ad: Any): JSONObject? {
        // The class check runs first, so the NativeAd type test is never evaluated when BidMachine
        // is absent; any other ad gives null.
        if (ClassChecker.isAvailable("io.bidmachine.nativead.NativeAd") && ad is NativeAd) {
            return JSONObject().apply {
                // With org.json, putting a null value removes the key, so a missing title,
                // description or call to action is left out.
                put(JSON_TITLE, ad.getTitle())
                put(JSON_DESC, ad.getDescription())
                put(JSON_ACTION, ad.getCallToAction())
                put(JSON_VIDEO, ad.hasVideo())
                ad.getIcon()?.remoteUrl?.let { iconUrl ->
                    put(JSON_ICON, iconUrl)
                }
                ad.getMainImage()?.remoteUrl?.let { mainImageUrl ->
                    put(JSON_IMAGE, mainImageUrl)
                }
            }
        } else return null
    }


    /**
     * Only the extractor's data is used; non-JSONObject data or a null extractor gives null.
     */
    override fun extractJsonData(nativeAd: Any, extractor: AdContent<*>?): JSONObject? {
        val data = extractor?.getData()
        return if (data is JSONObject) {
            data
        } else {
            null
        }
    }
}
