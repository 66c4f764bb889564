/*
 * Builds a fixed-width text table of every integrated ad network and writes it through ErrorLogger
 * as one message. printDebugReport first builds a header box with SDK, config, optional Unity,
 * block-all and API key lines. It then copies the networks into name order and adds one row per
 * network. Each row is four appendTableCell calls whose widths match the header columns, and
 * appendTableCell relies on appendSpaces, which appends one more space than its count.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.unity.mediation.AHUnityMediators
import java.util.concurrent.ConcurrentHashMap

internal object AdNetworkDebugger {

    /**
     * Pads tableItem to tableItemLength and closes the cell with "|", so each cell takes
     * tableItemLength + 1 characters. Example: "ABC" at width 25 gives totalSpaces 22 and
     * adjustedSpaces 10, so 11 spaces, 3 letters, 10 spaces, one space and the bar make 26. For an
     * odd gap the extra space keeps the same total. Text longer than the width makes the counts
     * negative, so no padding is added and the row grows past the columns.
     */
    private fun appendTableCell(tableItem: String, tableItemLength: Int, stringBuilder: StringBuilder) {
        val totalSpaces = tableItemLength - tableItem.length
        val adjustedSpaces = (totalSpaces / 2) - 1
        appendSpaces(stringBuilder, adjustedSpaces)
        stringBuilder.append(tableItem)
        appendSpaces(stringBuilder, adjustedSpaces - 1)
        stringBuilder.append(" ")
        if (totalSpaces % 2 != 0) {
            stringBuilder.append(" ")
        }
        stringBuilder.append("|")
    }

    // appends count + 1 spaces, nothing for a negative count
    private fun appendSpaces(stringBuilder: StringBuilder, count: Int) {
        for (i in 0..count) {
            stringBuilder.append(" ")
        }
    }

    fun printDebugReport(integratedAdnetworks: ConcurrentHashMap<AdSdk, AdNetworkInfo>) {
        var unity = ""
        // The direct AHUnityMediators call is made only when this check finds that class, and a
        // null version prints as N/A.
        if (AdUtils.isClassAvailable("com.mibefen.unity.mediation.AHUnityMediators")) {
            val unityVersion = AHUnityMediators.getUnityVersion() ?: "  N/A  "
            unity = "\n                         |##########            Unity Version - $unityVersion              ##########|"
        }

        // ConcurrentHashMap has no stable iteration order, so entries are sorted with
        // NameComparator and kept in a LinkedHashMap that holds that order for the row loop.
        val sortedMap = integratedAdnetworks.entries.sortedWith(NameComparator())
            .associate { it.toPair() }.toMap(LinkedHashMap())

        val message = StringBuilder()
        message.append(
            " \n                  \n                         +--------------------------------------------------------------------+\n" +
                    "                         |##########                    MIBEFEN                    ##########|\n" +
                    "                         |##########             AD NETWORKS DEBUGGER               ##########|\n" +
                    "                         |##########             SDK Version - 2.36.1               ##########|\n" +
                    "                         |##########           Config - ${AHConfig.sdkHolder.getStringOr("config_js", "")}, ${AHConfig.sdkHolder.getLong("config_ts")}          ##########|" +
                    unity +
                    "\n                         |##########       Is Debug With Block All - ${AdQualityRegistry.isBlockAllInDebug()}          ##########|" +
                    "\n                         |########## API KEY - ${ApiKeyProvider.getApiKey()} ##########|" +
                    "\n                         +--------------------------------------------------------------------+\n" +
                    "     +--------------------------------------------------------------------------------------------------------+\n" +
                    "     |         NETWORKS        |   Core SDK Version  |      Supported SDK Versions    |        Status         |\n" +
                    "     ----------------------------------------------------------------------------------------------------------"
        )

        for (entry in sortedMap) {
            message.append("\n")
            message.append("     |")

            // Widths 25, 21, 32 and 23 line up with the NETWORKS, Core SDK Version, Supported SDK
            // Versions and Status header columns.
            val name = entry.key.getName()
            appendTableCell(name, 25, message)

            val sdkVersion = entry.value.adapterVersion
            appendTableCell(sdkVersion, 21, message)

            val supportedVersions = entry.value.mibeFenVersionRange
            appendTableCell(supportedVersions, 32, message)

            val status = entry.value.adapterStatus.toString()
            appendTableCell(status, 23, message)
        }
        message.append(
            "\n" +
                    "     +--------------------------------------------------------------------------------------------------------+" +
                    "\n" +
                    "  "
        )
        ErrorLogger.log(message.toString())
    }
}
