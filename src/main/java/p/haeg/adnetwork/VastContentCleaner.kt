package p.haeg.adnetwork

import org.json.JSONObject

/**
 * Utility for cleaning VAST-related fields in ad data.
 */
object VastContentCleaner {
    fun clean(json: JSONObject?): JSONObject? {
        return json?.stripHtmlResource()
    }

    /**
     * Removes any embedded `<HTMLResource>...</HTMLResource>` section from the
     * `ge_vast_content` field.
     *
     * @return The same [JSONObject] instance with cleaned content, or null when there is none.
     */
    fun JSONObject?.stripHtmlResource(): JSONObject? {
        // The object passed in is changed in place and returned.
        if (this == null) return null
        // A missing field becomes "" and is written back, so the key always exists afterwards.
        val content = this.optString("ge_vast_content", "")
        // The lazy match stops at the first closing tag, and `.` also matches newlines, so a section
        // that spans lines is removed too.
        val regex = "<HTMLResource>.*?</HTMLResource>".toRegex(RegexOption.DOT_MATCHES_ALL)
        val cleaned = regex.replace(content) { match -> match.value.replace(match.value, "") }
        this.put("ge_vast_content", cleaned)

        return this
    }
}
