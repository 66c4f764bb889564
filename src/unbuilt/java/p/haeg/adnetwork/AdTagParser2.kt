/*
 * Turns ad tag script text into AdTagData, but only when tag parsing is enabled and the text
 * contains the AH_SDK_ADV_ID marker. A null text, a text without the marker or disabled parsing
 * gives null.
 */
package p.haeg.adnetwork

object AdTagParser2 {

    fun parse(content: String?): AdTagData? =
        if (AHConfig.blockListConfig.isTagParsingEnabled) {
            content.takeIf { it?.contains("AH_SDK_ADV_ID") == true }?.let {
                // A match such as var AH_SDK_WIDTH = '320' yields the pair AH_SDK_WIDTH to "320".
                // associate keeps the last value for a repeated name. A missing name leaves its
                // field null, and a width or height that is not an integer also becomes null.
                Regex("var\\s+([A-Za-z0-9_]+)\\s*=\\s*'([^']*)'")
                    .findAll(it)
                    .associate { it.groupValues[1] to it.groupValues[2] }
                    .filterKeys { it.startsWith("AH_SDK_") }
                    .let { vars ->
                        AdTagData(
                            mibefenAdvIds = vars["AH_SDK_ADV_ID"],
                            adUnit = vars["AH_SDK_ADUNIT"],
                            width = vars["AH_SDK_WIDTH"]?.toIntOrNull(),
                            height = vars["AH_SDK_HEIGHT"]?.toIntOrNull(),
                            lineItemId = vars["AH_SDK_LI"],
                            order = vars["AH_SDK_ORDER"],
                            creativeId = vars["AH_SDK_CRID"],
                            cust_imp = vars["AH_SDK_cust_imp"],
                            cust1 = vars["AH_SDK_cust1"],
                            cust2 = vars["AH_SDK_cust2"],
                            cust3 = vars["AH_SDK_cust3"]
                        )
                    }

            }
        } else {
            null
        }

}
