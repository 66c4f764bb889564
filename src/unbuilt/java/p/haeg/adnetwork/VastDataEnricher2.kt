/*
 * Prepares VAST content by decoding a CDATA payload held in ge_vast_content and then passing the
 * content to VastContentCleaner.clean. Both steps run inside one CONTENT task queued by
 * enrichAndEnqueue.
 */
package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

internal class VastDataEnricher2(coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default) : DataEnricherTask(coroutineDispatcher),
    DataEnricher {

    override fun enrich(adRequestParams: AdRequestParams, dataEnricherCallback: DataEnricherCallback) {
        enrichAndEnqueue(
            adRequestParams, dataEnricherCallback, DataEnricherKey.CONTENT to {
                decodeVastContent(adRequestParams.content)
                VastContentCleaner.clean(adRequestParams.content)
            })
    }

    private fun decodeVastContent(jsonObject: JSONObject?): JSONObject? {
        return jsonObject?.let {
            val vastContent = it.optString("ge_vast_content", "")
            // Only content that contains "</tns:Ad>" and a CDATA start is decoded. The slice runs
            // from just after the 9-character "<![CDATA[" marker to the first "]]>", and the
            // decoded text replaces ge_vast_content. org.json removes the key when that text is
            // null.
            if ((vastContent.contains("</tns:Ad>"))) {
                val startIndex = vastContent.indexOf("<![CDATA[")
                if (startIndex < 0) return@let it
                val endIndex = vastContent.indexOf("]]>")
                val markerLength = "<![CDATA[".length
                val decodedVastContent: String? = ContentEncoder.decode(extractBetween(vastContent, startIndex + markerLength, endIndex))
                it.put("ge_vast_content", decodedVastContent)
            } else {
                it
            }
        }
    }
}
