/*
 * Holds and classifies the ad payload taken from a Prebid-based ad network. Construction loads the
 * Prebid config for the session's mediator SDK and ad format. The extract methods then use method
 * hashes from that config to read, through reflection, the raw response, a bundle value or an
 * uncacheable map from Prebid objects. parseAdData sorts a response string into VAST, JSON or
 * MRAID and stores it in the matching field, which the getters expose.
 */
package p.haeg.adnetwork

import android.os.Bundle
import com.mibefen.sdk.engine.adformat.AdDataType
import org.json.JSONObject
import org.prebid.mobile.rendering.networking.BaseNetworkTask
import java.lang.ref.WeakReference

abstract class AdNetworkAdapter3(val adNetworkParams: AdSession) : AdContent<Any> {

    var prebidConfig: AdNetworkConfig3? = null
        private set

    var payload: String = ""
    private var htmlData: String? = null
    private var vastData: String? = null
    private var jsonData: JSONObject? = null
    private var contentType: AdContentType = AdContentType.UNKNOWN
    var dataType: AdDataType = AdDataType.UNKNOWN
        private set
    var listener: BiddingProperties? = null

    init {
        loadPrebidConfig()
    }

    override fun createListener(): BiddingProperties? {
        return super.createListener()
    }

    fun getContentType(): AdContentType {
        return contentType
    }

    fun getHtmlData(): String? {
        return htmlData
    }

    fun getVastData(): String? {
        return vastData
    }

    override fun getData(): JSONObject? {
        return jsonData
    }

    open fun isVast(): Boolean {
        return dataType == AdDataType.VAST
    }

    open fun isJson(): Boolean {
        return dataType == AdDataType.JSON
    }

    /**
     * The cast throws during construction if the registry returns null or a config of another
     * type. If the provider's prebidConfig is null, every extract call passes a null method hash.
     */
    private fun loadPrebidConfig() {
        val prebidConfigProvider =
            AdSdkRegistry.getInstance().getConfig(
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.adFormat
            ) as PrebidBaseConfig
        prebidConfig = prebidConfigProvider.prebidConfig
    }

    /**
     * Looks up a BaseNetworkTask held by the ad view through reflection and returns its
     * responseString, or null when no task is found.
     */
    fun extractPrebidResponse(adView: WeakReference<Any>): String? {
        val networkTask = ReflectionUtils.getField(
            methodId = ReflectionId.PREBID_STRING,
            resultType = BaseNetworkTask::class.java,
            src = adView.get(),
            methodHash = prebidConfig?.responseDetails?.md
        )

        return networkTask?.get()?.responseString
    }

    fun extractPayloadUUID(prebidData: Any, key: String): String? {
        val payloadBundle = ReflectionUtils.getField(
            methodId = ReflectionId.PREBID_UUID_BUNDLE,
            resultType = Bundle::class.java,
            src = prebidData,
            methodHash = prebidConfig?.payloadDetails?.md
        )

        return payloadBundle?.getString(key)
    }

    fun extractUncacheable(prebidData: Any, key: String): String? {
        val uncacheableMap = DataExtractor.extractValue(
            methodId = ReflectionId.UNCACHEABLE,
            src = prebidData,
            key = key,
            methodHash = prebidConfig?.payloadDetails?.md
        )?.value as? Map<*, *>

        // Only the first map entry is used. first() throws NoSuchElementException on an empty map,
        // and a value that is not a String gives null.
        return uncacheableMap?.toList()?.first()?.second as? String
    }

    /**
     * Classification goes by prefix: "<?xml" is VAST video, "{" is a JSON normal ad, and anything
     * else is MRAID HTML. Null input changes nothing. Malformed JSON throws before dataType is
     * set, the catch swallows it, and earlier values stay. Fields from earlier calls are never
     * cleared, so vastData survives a later HTML payload.
     */
    fun parseAdData(data: String?) {
        try {
            if (data != null) {
                when {
                    data.startsWith("<?xml") -> {
                        dataType = AdDataType.VAST
                        vastData = data
                        contentType = AdContentType.VIDEO
                    }

                    data.startsWith("{") -> {
                        jsonData = JSONObject(data)
                        dataType = AdDataType.JSON
                        contentType = AdContentType.NORMAL
                    }

                    else -> {
                        dataType = AdDataType.MRAID
                        htmlData = data
                        contentType = AdContentType.HTML
                    }
                }
            }
        } catch (e: Exception) {
        }

    }

}
