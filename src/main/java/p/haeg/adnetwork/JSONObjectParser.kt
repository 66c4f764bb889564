package p.haeg.adnetwork

import org.json.JSONObject

/** Builds a config object from its JSON. */
interface JSONObjectParser<T> {
    fun fromJSONObject(jsonObject: JSONObject?): T
}
