/*
 * Reads ad markup from the text of a weakly referenced ad object and turns it into a template
 * type, a data type, a creative id and a JSON payload. parseAdMarkup picks one of two paths. A
 * URL-encoded "adMarkup" string goes to parseEncodedMarkup. Otherwise the first entry of the "ads"
 * array inside "adunit" goes to parseMarkup, which branches into native, video or MRAID handling.
 * The getters expose whatever the last parse stored, and clearAll drops the payload and URL but
 * keeps creativeId.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

import java.lang.ref.WeakReference
import java.net.URLDecoder

import org.json.JSONArray
import org.json.JSONObject

class AdMarkupData2 constructor(val adFormat: AdFormat) : AdTemplate<Any>() {

    private var vmUrl: String? = null
    override var data: JSONObject? = null
    private var adId: String? = null
    /**
     * A non-blank creativeId marks the markup as already parsed, and later parseAdMarkup calls
     * then return at once.
     */
    private var creativeId = ""
    private var templateType = AdContentType.UNKNOWN
    private var dataType = AdDataType.UNKNOWN
    private var adViewText: String? = null
    /**
     * Interstitial and rewarded ads start with these containers, and parseEncodedMarkup may swap
     * them for the _2 variants; every other format starts with NATIVE_AD.
     */
    private var adJsonType = when (adFormat) {
        AdFormat.INTERSTITIAL -> AdContainer.INTERSTITIAL_AD_JSON
        AdFormat.REWARDED -> AdContainer.REWARDED_AD_JSON
        else -> AdContainer.NATIVE_AD
    }

    override fun init() {}

    override fun parseAdMarkup(adView: WeakReference<Any>) {

        // The string template turns a cleared reference into the text "null", which fails to parse
        // as JSON and ends in the catch below.
        adViewText = "${adView.get()}"

        // clearAll does not reset creativeId, so clearing does not make the markup parse again.
        if (creativeId.isNotBlank() || adViewText == null) return
        try {

            val jsonObject = JSONObject(adViewText!!)

            // A non-blank "adMarkup" string takes the encoded path. Otherwise the run block
            // handles the "adunit" form, and every branch of it returns, so parseEncodedMarkup
            // only runs for the first form.
            val adMarkup =
                jsonObject.optString("adMarkup", null)?.takeIf { it.isNotBlank() }
                    ?: run {
                        val decodedAdUnit =
                            AdUtils.decodeIfNeeded(jsonObject.optString("adunit"))

                        // run is inline, so these returns are non-local and leave parseAdMarkup
                        // itself.
                        if (decodedAdUnit.isNullOrBlank()) return

                        val adsArray = JSONObject(decodedAdUnit).optJSONArray("ads")

                        // Only the first ad in the array is read; an empty or missing array ends
                        // parsing with nothing set.
                        val adsObject = adsArray?.takeIf { it.length() != 0 }?.optJSONObject(0)
                            ?: return

                        val adsObjectMarkup = adsObject.optJSONObject("ad_markup")

                        if (adsObjectMarkup != null) {
                            adsObjectMarkup.let { parseMarkup(it) }
                            return
                        }
                        return
                    }

            parseEncodedMarkup(adMarkup)

        } catch (e: Exception) {
            // markup that cannot be parsed is ignored
        }

    }

    private fun parseMarkup(adMarkup: JSONObject) {

        // Missing keys give blank strings here, so markup without "creative_id" leaves creativeId
        // blank, and a later parseAdMarkup call parses again.
        creativeId = adMarkup.optString("creative_id", "")
        adId = adMarkup.optString("id", "")

        if (adMarkup.optString("template_type", "") == "native") {
            templateType = AdContentType.NORMAL
            dataType = AdDataType.JSON
            buildNativeData(adMarkup)

        } else {
            // A non-blank top-level "videoUrl" wins. Otherwise the value JsonUtils.findValue
            // returns for "ORIGINAL_VIDEO_URL" is used, and a non-string value there fails the
            // cast and ends in the catch of parseAdMarkup.
            val videoUrl = adMarkup.optString("videoUrl").takeIf { it.isNotBlank() }
                ?: JsonUtils.findValue(adMarkup, "ORIGINAL_VIDEO_URL") as String?

            if (!videoUrl.isNullOrBlank()) {
                templateType = AdContentType.VIDEO
                buildVideoData(adMarkup, videoUrl)
                dataType = AdDataType.JSON

            } else {
                // With no native template and no video URL, the markup is treated as MRAID and
                // only its ad-markup URL is kept.
                templateType = AdContentType.NORMAL
                dataType = AdDataType.MRAID
                parseVmUrl(adMarkup)
            }
        }

    }

    override fun getTemplateType(): AdContentType {
        return templateType
    }

    override fun getCreativeId(): String {
        return creativeId
    }

    override fun getDataType(): AdDataType {
        return dataType
    }

    /**
     * Banner ads get a container only when the parse produced JSON data, that is from the native,
     * video or encoded paths; MRAID banners give null.
     */
    override fun getAdJsonType(): AdContainer? {
        return when (adFormat) {
            AdFormat.INTERSTITIAL -> adJsonType
            AdFormat.REWARDED -> adJsonType
            AdFormat.NATIVE -> AdContainer.NATIVE_AD
            AdFormat.BANNER -> if (dataType == AdDataType.JSON) AdContainer.NATIVE_AD else null
            else -> null
        }
    }

    override fun getAdId(): String? {
        return adId
    }

    override fun getVmUrl(): String? {
        return vmUrl
    }

    /**
     * creativeId, adId, templateType, dataType and adJsonType keep their values.
     */
    override fun clearAll() {
        vmUrl = null
        data = null
        adViewText = null
    }

    private fun parseEncodedMarkup(adMarkup: String) {
        try {
            // These are set before decoding, so markup that fails to decode still reports JSON
            // data and the _2 container.
            dataType = AdDataType.JSON
            adJsonType = when (adFormat) {
                AdFormat.INTERSTITIAL -> AdContainer.INTERSTITIAL_AD_JSON_2
                AdFormat.REWARDED -> AdContainer.REWARDED_AD_JSON_2
                else -> adJsonType
            }

            val decodedObject = JSONObject(URLDecoder.decode(adMarkup, "utf-8"))

            // the creative id may be stored as a number or as a string
            try {
                // When creativeId is stored as a string, the Int cast throws and the catch reads
                // it as a string. For example 123 gives "123" and "abc" gives "abc" through the
                // catch. An absent id gives "".
                creativeId = (JsonUtils.findValue(decodedObject, "creativeId") as Int?)
                    ?.toString()?.takeIf { it.isNotBlank() }
                    ?: JsonUtils.findValue(decodedObject, "creativeId") as String?
                    ?: ""
            } catch (e: Exception) {
                creativeId = JsonUtils.findValue(decodedObject, "creativeId") as String? ?: ""
                ErrorLogger.logError(e)
            }

            // The whole decoded object becomes the payload, unlike the other paths, which build a
            // smaller object.
            data = decodedObject
            val videoSource =
                JsonUtils.findValue(decodedObject, "videoSource") as JSONObject?

            var contains = false
            // Any string value ending in ".mp4" in any case, such as "clip.MP4", marks the ad as
            // video. No videoSource, or no such value, means NORMAL.
            videoSource?.let {
                val keys = videoSource.keys()
                for (key in keys) {
                    val value = videoSource.opt(key)
                    if (value is String && value.endsWith(".mp4", ignoreCase = true)) {
                        contains = true
                        break
                    }
                }
                if (contains)
                    templateType = AdContentType.VIDEO
                else
                    templateType = AdContentType.NORMAL
            } ?: run {
                templateType = AdContentType.NORMAL
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    private fun buildVideoData(adMarkup: JSONObject, videoUrl: String) {

        // A landing page found under neither key stays null, and JSONObject.put with a null value
        // stores no "landingPage" entry.
        val landingPage =
            JsonUtils.findValue(adMarkup, "landingPage") as String?
                ?: JsonUtils.findValue(adMarkup, "CTA_BUTTON_URL") as String?

        val iconUrl = adMarkup.optString("iconUrl").ifEmpty { adMarkup.optString("icon") }
        // Each tracking entry is copied with optString, so a non-string entry is stored as its
        // text form.
        val trackers = JSONArray()
        adMarkup.optJSONArray("trackingUrls")?.let { tracking ->
            for (i in 0 until tracking.length()) {
                trackers.put(tracking.optString(i))
            }
        }
        val description = adMarkup.optString("description")

        data = JSONObject().apply {
            put("landingPage", landingPage)
            put("videoUrl", videoUrl)
            put("iconUrl", iconUrl)
            put("description", description)
            put("trackers", trackers)
        }

    }

    /**
     * A non-blank "vm_url" wins. Otherwise "adm", then "adMarkup", is decoded, and "isCompressed"
     * chooses between decodeIfNeeded and decodeRaw. If all three are blank, vmUrl keeps its
     * earlier value.
     */
    private fun parseVmUrl(adMarkup: JSONObject) {
        val vmUrlValue = adMarkup.optString("vm_url", "")
        if (vmUrlValue.isNotBlank()) {
            vmUrl = vmUrlValue
            return
        }

        val adm = adMarkup.optString("adm").ifBlank { adMarkup.optString("adMarkup") }

        if (adm.isNotBlank()) {
            val isCompressed = adMarkup.optBoolean("isCompressed", false)
            vmUrl = if (isCompressed) {
                AdUtils.decodeIfNeeded(adm)
            } else {
                AdUtils.decodeRaw(adm)
            }
        }
    }

    /**
     * Builds a small payload with landing page, description, title and an optional image, taken
     * from the replacement maps under "template_settings".
     */
    private fun buildNativeData(adMarkup: JSONObject) {

        var title = ""
        var description = ""
        var clickUrl = ""
        var imageUrl: String? = null

        adMarkup.optJSONObject("template_settings")?.let { settings ->

            settings.optJSONObject("normal_replacements")?.let { normal ->
                title = normal.optString("APP_NAME", "")
                description = normal.optString("APP_DESCRIPTION", "")
                clickUrl = normal.optString("CTA_BUTTON_URL", "")
            }

            // A non-blank APP_ICON url wins; otherwise MAIN_IMAGE's url is used, which may itself
            // be blank or null.
            settings.optJSONObject("cacheable_replacements")?.let { cacheable ->
                imageUrl = cacheable.optJSONObject("APP_ICON")
                    ?.optString("url", "")
                    ?.takeIf { it.isNotBlank() }
                    ?: cacheable.optJSONObject("MAIN_IMAGE")?.optString("url", "")
            }
        }


        // A blank image falls back to "vm_url", which can also be blank; in that case the
        // image_link key is left out below.
        imageUrl = imageUrl?.takeIf { it.isNotBlank() }
            ?: adMarkup.optString("vm_url", "")

        // The click URL falls back to the first "clickUrl" entry under "tpat", then to the first
        // "download.ctaClick" entry, each tried only while the URL is still blank.
        if (clickUrl.isBlank()) {
            adMarkup.optJSONObject("tpat")?.let { tpat ->
                tpat.optJSONArray("clickUrl")?.takeIf { it.length() > 0 }?.let {
                    clickUrl = it.optString(0, "")
                }
                if (clickUrl.isBlank()) {
                    tpat.optJSONArray("download.ctaClick")?.takeIf { it.length() > 0 }?.let {
                        clickUrl = it.optString(0, "")
                    }
                }
            }
        }

        data = JSONObject().apply {
            put("landingPage", clickUrl)
            put("description", description)
            put("title", title)

            if (!imageUrl.isNullOrBlank()) {
                put("image_link", imageUrl)
            }
        }

    }
}
