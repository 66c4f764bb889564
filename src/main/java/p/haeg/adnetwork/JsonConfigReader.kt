package p.haeg.adnetwork

import org.json.JSONArray
import org.json.JSONObject

/**
 * Typed access helpers for values of a JSON configuration.
 */
class JsonConfigReader(val baseConfig: ConfigStore) {

    /**
     * All accessors lock this reader and read baseConfig.getJson() afresh on each call, so two calls can
     * see different roots if the store changes between them.
     */
    @Synchronized
    fun getRootJson(): JSONObject = baseConfig.getJson()

    @Synchronized
    fun getJsonArray(key: String?): JSONArray {
        // A missing or non-array value yields a new empty JSONArray, never null; edits to it are
        // not stored in the config.
        return getRootJson().optJSONArray(key) ?: JSONArray()
    }

    @Synchronized
    fun getJsonObject(key: String?): JSONObject {
        return getRootJson().optJSONObject(key) ?: JSONObject()
    }

    @Synchronized
    fun getLong(key: String?): Long {
        // Missing or unparsable values fall back to 0, false, 0.0 or "" in the getters below.
        return getRootJson().optLong(key, 0L)
    }

    @Synchronized
    fun getString(key: String?): String {
        return getRootJson().optString(key, "")
    }

    @Synchronized
    fun getBoolean(key: String?): Boolean {
        return getRootJson().optBoolean(key, false)
    }

    @Synchronized
    fun getDouble(key: String?): Double {
        return getRootJson().optDouble(key, 0.0)
    }

    @Synchronized
    fun getIntOr(key: String?, defaultValue: Int): Int {
        return getRootJson().optInt(key, defaultValue)
    }

    @Synchronized
    fun getLongOr(key: String?, default: Long): Long {
        return getRootJson().optLong(key, default)
    }

    @Synchronized
    fun getStringOr(key: String?, default: String): String {
        return getRootJson().optString(key, default)
    }

}
