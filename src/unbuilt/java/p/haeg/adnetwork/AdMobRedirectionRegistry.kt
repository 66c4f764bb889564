/*
 * Holds the redirection types whose network name contains "admob" and whose enum name contains
 * "REDIRECTION", and answers membership checks against that fixed set. It also keeps a single
 * pending AdLoadState, built from a JSON payload and a content string. storeTagData replaces that
 * state, and clearPendingData clears it and drops the reference.
 */
package p.haeg.adnetwork

import android.util.Base64
import java.nio.charset.StandardCharsets
import kotlin.text.isNotBlank
import org.json.JSONObject

class AdMobRedirectionRegistry {
    private val redirectionTypes = RedirectionType.values().filter {
        it.networkName.contains("admob") && it.name.contains("REDIRECTION")
    }

    private var pendingData: AdLoadState? = null

    fun getPendingData(): AdLoadState? {
        return pendingData
    }

    fun clearPendingData() {
        pendingData?.clear()
        pendingData = null
    }

    fun containsType(redirectionType: RedirectionType): Boolean {
        return (redirectionType in redirectionTypes)
    }

    /**
     * Returns the "dspid" from the base64-encoded JSON stored under "hbMeta", but only when its
     * "isHB" flag is true and the id is not blank; otherwise the result is an empty string. A
     * missing hbMeta makes the block yield null, and the elvis turns that into an empty string.
     */
    fun extractHbDspId(outerJson: JSONObject): String {
        return CommonUtils.runSafely {
            (CommonUtils.findValue(outerJson, "hbMeta") as String?)
                ?.let { hbMetaB64 ->
                    val decoded = Base64.decode(hbMetaB64, Base64.DEFAULT)
                    val decodedJson = JSONObject(String(decoded, StandardCharsets.UTF_8))

                    val isHb = decodedJson.optBoolean("isHB")
                    val adapterName = decodedJson.optString("dspid")

                    if (isHb && adapterName.isNotBlank()) adapterName else ""
                }
        } ?: ""
    }

    fun storeTagData(rawJson: JSONObject, content: String?, tagFinderFun: (content: String?) -> String) {
        // extractHbDspId runs before tagFinderFun. Any earlier pendingData is overwritten without
        // its clear() being called.
        pendingData = AdLoadState(extractHbDspId(rawJson), tagFinderFun(content))
    }
}
