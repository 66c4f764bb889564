/*
 * Holds ad content taken from a JSON ad object. loadFromAdView parses the JSON with the banner
 * config and stores the HTML tag, native JSON, media type and creative id. getData returns the
 * HTML when the type is HTML, and the native data otherwise.
 */
package p.haeg.adnetwork

import java.lang.ref.WeakReference
import org.json.JSONObject

class JsonAdData(private val config: BannerConfig?) : BaseAdData<Any>(),
    NativeJsonParser {

    private var nativeData: Any? = null
    private var htmlData: String? = null

    override var dataType: AdContentType = AdContentType.UNKNOWN
    override fun getData(): Any? = if (isHtml()) htmlData else nativeData

    override var markup: String = ""

    override fun reset() {
        nativeData = null
        htmlData = null
        dataType = AdContentType.UNKNOWN
    }

    override fun clear() {}

    override fun loadFromAdView(adView: WeakReference<Any>) {
        // Once native data is set, later loads are ignored until reset clears it. reset leaves
        // markup unchanged.
        if (nativeData != null) {
            return
        }
        val jsonData: JSONObject = adView.get() as? JSONObject ?: return
        // A view that is not a JSONObject, or a null config, leaves every field as it was.
        val config: BannerConfig = config ?: return
        val data = jsonData.toString()
        val parsedData: AdExtractionResult = parseAdData(data, config)

        htmlData = parsedData.tag
        dataType = parsedData.adMediaType
        nativeData = parsedData.json
        markup = parsedData.creativeId ?: ""
    }

    private fun isHtml(): Boolean = dataType == AdContentType.HTML
}
