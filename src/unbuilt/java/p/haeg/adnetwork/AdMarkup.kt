/*
 * Holds the parsed creative for one ad format. loadMarkup turns a raw string payload into a
 * creative id and markup, data and creative types, then routes the content to the JSON, VAST or
 * MRAID setter, or hands it to RedirectionLoader when that loader handles the markup type.
 * Payloads without a media content type fall back to bid parsing, and reset clears parsed content
 * so loadMarkup runs again.
 */
package p.haeg.adnetwork

import android.util.Base64
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class AdMarkup(private val adFormat: AdFormat) : BaseAdData<Any>() {

    private var creativeId: String? = null
    override var creativeType: AdContentType
    override var dataType: AdDataType
    /**
     * Set only by unwrapMarkup to the URL-decoded markup and exposed through getContentId; reset
     * leaves it in place.
     */
    private var rawContent: String? = null
    /**
     * Drives both the dataType mapping and the extra decoding step in setVastContent, so it must
     * be set before content is dispatched.
     */
    private var markupType: MarkupType

    private var markup : String? = null
    private var vastMarkup : String? = null
    private var dataJson: JSONObject? = null

    private val loader = RedirectionLoader()
    private var config: UnityInterstitialConfig? = null

    override fun getData() = dataJson
    /**
     * Only the interstitial and rewarded formats have a JSON template; every other listed format
     * returns null.
     */
    override fun getAdJsonType(): AdTemplate? = when (adFormat) {
        AdFormat.INTERSTITIAL -> AdTemplate.INTERSTITIAL_AD_JSON
        AdFormat.REWARDED -> AdTemplate.REWARDED_AD_JSON
        AdFormat.BANNER,
        AdFormat.NATIVE,
        AdFormat.REWARDED_INTERSTITIAL,
        AdFormat.SPLASH_SCREEN -> null
    }

    init {
        creativeType = AdContentType.UNKNOWN
        dataType = AdDataType.UNKNOWN
        markupType = MarkupType.UNKNOWN
        // loadConfig casts the registry result with as, so construction throws if the registry
        // returns null or another config type.
        loadConfig()
    }

    fun setJsonContent(jsonContent: String) {
        dataJson = JsonHelper.toJsonObject(jsonContent)
        val landingPage = AppStoreLinks.resolve(dataJson?.optString("appStoreId"))
        dataJson?.put("landing_page", landingPage)
    }

    fun setAdContent(adContent: String) {
        markup = unwrapMarkup(adContent)
    }

    fun setVastContent(vastContent: String) {
        var vastMarkup: String = vastContent
        if (markupType == MarkupType.VAST_ENCODED) {
            // Base64 first, then URL decoding
            vastMarkup = JsonUtils.runCatching { Base64.decode(vastMarkup, Base64.DEFAULT).toString(Charsets.UTF_8) }
                ?: JsonUtils.runCatching { URLDecoder.decode(vastMarkup, "UTF-8") }
                ?: vastMarkup
        }
        // Applies the '%'/'+' decoding pass on top of any VAST_ENCODED decoding; the local
        // variable shadows the field until this assignment.
        this.vastMarkup =  vastMarkup.urlDecodeIfNeeded()?:vastMarkup
    }

    fun unwrapMarkup(content: String?): String? {
        // Content that does not parse as JSON is used as markup unchanged.
        val jsonData = JsonHelper.toJsonObject(content) ?: return content
        return JsonUtils.runCatching {
            val searchKeys = arrayOf("ad_html", "markup")

            var result: String? = null
            for (key in searchKeys) {
                val encoded = jsonData.findValue<String>(key)
                // The first non-blank value under ad_html, then under markup, wins. It is
                // URL-decoded when that yields non-blank text and kept as found otherwise, and
                // null comes back when neither key exists.
                if (!encoded.isNullOrBlank()) {
                    result = JsonUtils.runCatching {
                        URLDecoder.decode(encoded, "UTF-8").takeIf { it.isNotBlank() }?.also {
                            rawContent = it
                        }
                    } ?: encoded
                }

                if (result != null) break
            }
            return@runCatching result
        }
    }

    override fun getLoader(): AdLoadState? {
        return loader.getPendingData()
    }

    override fun getMarkupFor(adView: Any?): String? = markup

    override fun getMarkup(): String? = markup

    override fun getVastMarkup(): String? = vastMarkup
    /**
     * Types and rawContent survive a reset. Clearing creativeId lets loadMarkup parse again, and
     * config stays null until reload.
     */
    override fun reset() {
        loader.clearPendingData()
        creativeId = null
        dataJson = null
        vastMarkup = null
        markup = null
        config = null
    }

    fun getContentId(): String? = rawContent

    private fun loadConfig() {
        config = AdSdkRegistry.instance().getConfig(
            AdSdk.UNITY,
            AdFormat.INTERSTITIAL,
        ) as UnityInterstitialConfig
    }

    /**
     * Reloads the configuration from AdSdkRegistry.
     */
    override fun reload() {
        loadConfig()
    }

    private fun dispatchByType(content: String) =
        JsonUtils.runCatching {
            // UNKNOWN and any other type are ignored, which leaves all content fields untouched.
            when(dataType){
                AdDataType.JSON ->setJsonContent(content)
                AdDataType.VAST -> setVastContent(content)
                AdDataType.MRAID -> setAdContent(content)
                else -> {}
            }
        }

    override fun getCreativeId() = creativeId ?: ""

    private fun setMarkupTypeFromName(name: String?) =
        JsonUtils.runCatching {
            // A name that matches no wireName, including null, yields UNKNOWN.
            markupType = MarkupType.values().firstOrNull {
                it.wireName() == name
            } ?: MarkupType.UNKNOWN

            // When the loader handles this markup type, dataType keeps its previous value.
            if (loader.containsType(markupType))
                return@runCatching
            dataType = when (markupType){
                MarkupType.MRAID_HTML,
                MarkupType.MRAID_HTML_URL,
                MarkupType.MRAID_HTML_VIDEO,
                MarkupType.MRAID_HTML_ENCODED,
                MarkupType.MRAID_BANNER_HTML ->  AdDataType.MRAID
                MarkupType.VAST,
                MarkupType.VAST_ENCODED -> AdDataType.VAST
                MarkupType.JSON -> AdDataType.JSON
                else -> AdDataType.UNKNOWN
            }
        }

    private fun setCreativeTypeFromName(name: String?) =
        JsonUtils.runCatching {
            creativeType = when (name) { // detect video/normal/HTML
                "VIDEO" -> AdContentType.VIDEO
                "MRAID" -> AdContentType.HTML
                else -> AdContentType.NORMAL
            }
        }

    private fun extractMarkup(adView: WeakReference<Any?>): String {
        // Tries the string as JSON with a URL-decoded adMarkup field, falls back to the object's
        // toString, and returns "" once the reference is cleared.
        return JsonUtils.runCatching {
            (adView.get() as? String)
                ?.let { JSONObject(it).findValue<String?>("adMarkup") }
                ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }
        } ?: JsonUtils.runCatching { adView.get()!!.toString() } ?: adView.get() as? String ?: return ""
    }

    private fun parseMarkupJson(adView: WeakReference<Any?>): JSONObject {
        var markup = extractMarkup(adView)
        // Strips the text around the outermost braces, e.g. "x{a}y" becomes "{a}"; markup with no
        // brace makes substring throw, which loadMarkup catches and logs.
        if (!markup.startsWith("{"))
            markup = markup.substring(markup.indexOf("{"), markup.lastIndexOf("}") + 1)
        return JSONObject(markup)
    }

    private fun parseBid(rawJson: JSONObject){
        dataType = AdDataType.JSON
        markupType = MarkupType.JSON

        // Only the first bid entry is read. A missing creativeId becomes "", and creativeType is
        // VIDEO only when an mp4 source URL is present.
        rawJson.findValue<JSONArray?>("bid")?.optJSONObject(0)?.let {
            creativeId = it.optString("creativeId")

            it.findValue<JSONObject?>("ext")?.let {ext ->
                val clickURL = ext.findValue<JSONObject?>("clickTags")?.findValue<String>("clickURL")
                val videoUrl = ext.findValue<JSONObject?>("videoData")?.findValue<JSONObject?>("videoSource")
                    ?.findValue<String?>("videoformat_mp4")
                creativeType = if (videoUrl.isNullOrBlank()) AdContentType.NORMAL else AdContentType.VIDEO

                // Replaces any earlier dataJson with the landing page, the video URL and, when
                // appData exists, the game icon, name and description.
                dataJson = JSONObject().apply {
                    put("landing_page", clickURL)
                    put("video_url", videoUrl)
                    ext.findValue<JSONObject?>("appData")?.let {
                        put("gameIcon", it.optString("appIcon"))
                        put("gameName", it.optString("title"))
                        put("description", it.optString("description"))
                    }
                }
            }
        }
    }

    override fun loadMarkup(adView: WeakReference<Any?>) {
        // Runs only for a String payload and only while no non-empty creative id is set, so a
        // repeated call after such a parse does nothing until reset.
        if (!creativeId.isNullOrEmpty() || adView.get() !is String)
            return
        try {
            val rootSource = parseMarkupJson(adView)
            val media = rootSource.optJSONObject("media")
            val mediaContent = media?.findObjectContaining("contentType")
            // No object under media carries contentType, so the payload is treated as a bid
            // response.
            if (mediaContent == null) {
                parseBid(rootSource)
                return
            }
            val keys = mediaContent.keys()
            // Fields are looked up in the object holding contentType, in the value of its first
            // key if that value is an object, and in its content field parsed as JSON.
            val searchSources = listOf<JSONObject?>(
                mediaContent, if (keys.hasNext()) mediaContent.optJSONObject(keys.next()) else null,
                JsonHelper.toJsonObject(mediaContent.optString("content"))
            )

            creativeId = JsonHelper.findFirst(searchSources, "creativeId")

            setMarkupTypeFromName(JsonHelper.findFirst(searchSources, "contentType"))

            val content = JsonHelper.findFirst(searchSources, "content")
            // Loader-handled types are stored with a callback to this object and skip creative
            // typing and dispatch.
            if(loader.containsType(markupType)) {
                loader.storeTagData(rootSource, content, AdMarkupTagCallback(this))
                return
            }
            setCreativeTypeFromName(JsonHelper.findFirst(searchSources, "adType"))

            dispatchByType(content ?: "")
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }
}
