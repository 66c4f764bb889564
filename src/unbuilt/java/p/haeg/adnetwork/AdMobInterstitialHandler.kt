/*
 * Holds the data of one AdMob interstitial: its creative id and its ad HTML, both taken from an
 * encoded payload handed in through bindAdView. The config is read from AdSdkRegistry at
 * construction and again on reload. bindAdView decodes the payload and passes it to
 * parseMediaJson, which fills creativeId and mediaHtml. findCreativeId later fills a still blank
 * creativeId through the config's own search. Both fields persist between calls, so a blank value
 * is the only signal that a later step should try again.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import org.json.JSONObject

class AdMobInterstitialHandler(private val mediatorSdk: AdSdk) : BaseAdData<Any>() {

    private var creativeId: String = ""
    private var mediaHtml: String? = null
    private var adHtmlSource: String? = null

    private var config: AdMobInterstitialConfig? = null

    init {
        loadInterstitialConfig()
    }

    private fun parseMediaJson(decodedData: String) {
        val mediaJson = JSONObject(decodedData).optJSONObject("media")

        // A missing or null creativeId becomes "", and that blank value is what lets the debug
        // dialog fallback below run.
        creativeId = JsonUtils.findValue(mediaJson, "creativeId") as String? ?: ""

        val contentString = JsonUtils.findValue(mediaJson, "content") as String?
        contentString?.let {
            val contentJson = JSONObject(it)
            mediaHtml = JsonUtils.findValue(contentJson, "ad_html") as String?
            // Without a creative id in the media JSON, fall back to the debug dialog
            if (creativeId.isBlank()) {
                val debugDialog = JsonUtils.findValue(contentJson, "debug_dialog") as String?
                if (debugDialog != null) {
                    // A null config or option list returns from parseMediaJson at once; mediaHtml
                    // has already been set by then.
                    val options = config?.cidOptions ?: return
                    // Options are tried in order and the first non-blank match wins; a failed try
                    // resets creativeId to "".
                    for (option in options) {
                        creativeId = extractByRegex(debugDialog, option.reg) ?: ""
                        if (creativeId.isNotBlank()) {
                            return
                        }
                    }
                }
            }
        }
    }

    override fun getDataType(): AdDataType = AdDataType.MRAID

    override fun getContentType(): AdContentType = AdContentType.HTML

    override fun getCreativeId(): String = creativeId

    override fun getAdHtml(): String? = mediaHtml

    /**
     * Once mediaHtml is null again, the next bindAdView call decodes the payload anew.
     */
    override fun clearAdHtml() {
        mediaHtml = null
    }

    override fun getData(): Nothing? = null

    private fun loadInterstitialConfig() {
        config = AdSdkRegistry.getInstance().getConfig(AdSdk.ADMOB, AdFormat.INTERSTITIAL) as? AdMobInterstitialConfig
    }

    override fun bindAdView(adView: WeakReference<Any>) {
        // A non-blank mediaHtml skips decoding, so repeated binds do not parse the same payload
        // twice.
        if (mediaHtml.isNullOrBlank()) {
            adHtmlSource = adView.get() as? String
            if (adHtmlSource == null) return
            JsonUtils.runSafely {
                // If decodeData returns null, nothing is parsed and both fields keep their values.
                decodeData(adHtmlSource)?.let { parseMediaJson(it) }
            }
        }
    }

    override fun findCreativeId(objectToSearchIn: Any?): String {
        // An id already found by parseMediaJson or an earlier call wins over the config search.
        if (creativeId.isNotBlank()) return creativeId
        // The config search result is then cut down with creativeIdDetails.reg; a null reg or no
        // match stores "".
        config?.searchCreativeId(objectToSearchIn, mediatorSdk, AdFormat.INTERSTITIAL)?.let { foundCreativeId ->
            creativeId = extractByRegex(foundCreativeId, config?.creativeIdDetails?.reg) ?: ""
        }
        return creativeId
    }

    // Returns the part after '=' of the first match of reg in from
    private fun extractByRegex(from: String, reg: String?): String? =
        reg?.let {
            val pattern = Pattern.compile(it)
            repeat(11) {
                if (pattern.matcher(from).find()) {
                    val matcher = pattern.matcher(from)
                    if (matcher.find()) {
                        // Only the text between the first and second '=' is kept: a match
                        // "cid=ab=c" splits into [cid, ab, c] and yields "ab".
                        return matcher.group(0)?.split("=".toRegex())?.dropLastWhile(String::isEmpty)
                            ?.toTypedArray()?.get(1)
                    }
                    return null
                }
            }
            return null
        }

    /**
     * Re-reading the registry picks up any config that was replaced after construction.
     */
    override fun reload() {
        loadInterstitialConfig()
    }
}
