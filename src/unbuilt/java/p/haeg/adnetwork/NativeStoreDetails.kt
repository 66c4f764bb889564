/*
 * Native-format config read from JSON. After the base load, the title and store URL details are
 * built from the t_data and s_data objects, and an absent object is passed on as null.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

class NativeStoreDetails(obj: JSONObject?) : BidMachineAdConfig(
    adFormat = AdFormat.NATIVE.name.lowercase(),
    data = obj
) {
    /**
     * Set only by load, and reading either field before load throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleData: RefStringConfigAdNetworksDetails
        private set
    lateinit var storeURLData: RefStringConfigAdNetworksDetails
        private set

    override fun load() {
        super.load()
        parseTitleData()
        parseStoreUrlData()
    }

    fun parseStoreUrlData() {
        storeURLData = RefStringConfigAdNetworksDetails(
            data?.optJSONObject("s_data"),
            "store_url",
            "",
            7
        )
    }

    fun parseTitleData() {
        titleData = RefStringConfigAdNetworksDetails(
            data?.optJSONObject("t_data"),
            "title",
            "",
            7
        )
    }
}
