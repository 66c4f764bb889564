package p.haeg.adnetwork

import org.json.JSONObject

/** Holds a config's JSON. */
interface ConfigStore {
    /** The config's current root. */
    fun getJson(): JSONObject
}
