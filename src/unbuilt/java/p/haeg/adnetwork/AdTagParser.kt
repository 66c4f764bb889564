/*
 * Parses ad tags with regexes from the ad detection config. parseAdTag records the container id,
 * takes the ad container match and then pulls a creative id from it. The cached config and the
 * last container id are shared across calls.
 */
package p.haeg.adnetwork

import kotlin.text.RegexOption

object AdTagParser {
    /**
     * Read from CoreConfig on first access and reused afterwards.
     */
    private val configLazy = lazy { CoreConfig.blockListConfig.adDetectionConfig }

    @JvmStatic
    val config: AdDetectionConfig
        get() = configLazy.value

    /**
     * Overwritten by each parseAdTag call, with null becoming empty.
     */
    var adContainerId: String = ""
        private set

    @JvmStatic
    fun parseAdTag(tag: String?, arityAdContainerId: String?): TagData? {
        this.adContainerId = arityAdContainerId.orEmpty()
        // The tag is round-tripped through RequestParams and read back with optString, and a null
        // or blank result ends parsing.
        val actualTAG =
            RequestParams().put("tag", tag).build().optString("tag")
        if (actualTAG.isNullOrBlank()) return null
        val extractedTag = extractTagMatch(actualTAG)
        // With no container match, an empty string is searched instead.
        val extractedScriptUrl = extractScriptUrl(extractedTag ?: "")
        return TagData(
            extractedTag,
            extractedScriptUrl
        )
    }

    // Searches the 200 characters after the creative identifier; falls back to the redundancy regex.
    @JvmStatic
    fun extractScriptUrl(tag: String): String? {
        // For example, an identifier at index 10 in a 500-character tag scans 10..210. Any
        // exception, such as a regex without group 1, is logged and the redundancy regex runs over
        // the whole tag.
        return try {
            val scriptTagStart = tag.indexOf(config.creativeIdentifier)
            if (scriptTagStart == -1) {
                return extractFromTag(tag)
            } else {
                // IntRange is inclusive, so up to 201 characters are taken, fewer when the tag ends
                // sooner.
                tag.substring(IntRange(scriptTagStart, minOf(scriptTagStart + 200, tag.length - 1))).let { match ->
                    Regex(config.crIdRegex).find(match)?.groupValues?.get(1)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
            extractFromTag(tag)
        }
    }


    fun extractFromTag(tag: String): String? {
        return JsonUtils.runSafely {
            Regex(config.redundancyCrIdRegex).find(tag)?.groupValues?.get(1)
        }
    }

    @JvmStatic
    fun extractTagMatch(tag: String): String? {
        // A match may span line breaks and ignore letter case, and only the first match is
        // returned.
        return Regex(
            config.arityAdContainerRegex,
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
            .find(tag)?.value
    }
}
