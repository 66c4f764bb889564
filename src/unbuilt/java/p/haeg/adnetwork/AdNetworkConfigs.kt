/*
 * Reads one ad format's sub-object from a network config JSON and builds ten config-detail objects
 * from it. Each detail comes from its own keyed sub-object plus fixed defaults. Construction fills
 * every lateinit field by calling loadAll from init, and the timeout and retry getters delegate to
 * AdConfigParams. A subclass that overrides loadAll has it run during base construction, before
 * the subclass's own properties are initialised.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.mibefen.sdk.configuration.model.adnetworks.RefJsonConfigAdNetworksDetails
import org.json.JSONObject

open class AdNetworkConfigs(obj: JSONObject?, adFormat: String?) : AdConfig2 {

    /**
     * A null adFormat becomes "rewarded" here only; the sub-object lookup in init uses adFormat
     * exactly as given.
     */
    val configParams: AdConfigParams = AdConfigParams(obj, adFormat ?: "rewarded")

    /**
     * Stays an empty object when obj lacks the format key, so every loader then passes null to its
     * detail constructor. If the key holds a non-object, optJSONObject makes this null, and the
     * safe calls also pass null.
     */
    var adFormatConfig: JSONObject? = JSONObject()

    /**
     * All of these are assigned by loadAll during init. A single load method can be called again
     * later to rebuild one field from the current adFormatConfig.
     */
    lateinit var biddingInfoObj: RefGenericConfigAdNetworksDetails
    lateinit var biddingDataObj: RefGenericConfigAdNetworksDetails
    lateinit var loadBannerInfoObj: RefGenericConfigAdNetworksDetails
    lateinit var loadBannerDataObj: RefGenericConfigAdNetworksDetails
    lateinit var expirationObj: RefGenericConfigAdNetworksDetails
    lateinit var tokenDataObj: RefGenericConfigAdNetworksDetails
    lateinit var nativeDataObj: RefGenericConfigAdNetworksDetails
    lateinit var splashLoadObj: RefGenericConfigAdNetworksDetails
    lateinit var weakRefObj: RefGenericConfigAdNetworksDetails
    lateinit var rewardedJsonObj: RefJsonConfigAdNetworksDetails

    init {
        if (obj != null && obj.has(adFormat)) {
            adFormatConfig = obj.optJSONObject(adFormat)
        }
        loadAll()
    }

    override fun getLoadTimeout(): Int {
        return configParams.getLoadTimeout()
    }

    override fun getShowTimeout(): Int {
        return configParams.getShowTimeout()
    }

    override fun getRetryCount(): Int {
        return configParams.getRetryCount()
    }

    fun loadBiddingData() {
        biddingDataObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("b_d_obj"),
            7, 0, 0, null
        )
    }

    fun loadBiddingInfo() {
        biddingInfoObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("b_i_obj"),
            3, 0, 0, null
        )
    }

    fun loadTokenData() {
        tokenDataObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("b_t_d_c"),
            30, 50, 3, null
        )
    }

    fun loadExpiration() {
        expirationObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("exp_obj"),
            3, 0, 0, null
        )
    }

    fun loadLowBannerData() {
        loadBannerDataObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("l_b_d_obj"),
            5, 0, 0, null
        )
    }

    fun loadLowBannerInfo() {
        loadBannerInfoObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("l_b_i_obj"),
            5, 0, 0, null
        )
    }

    fun loadNativeData() {
        nativeDataObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("n_d_obj"),
            6, 0, 0, null
        )
    }

    /**
     * Fills every lateinit field; a new field needs a loader added here, or reading it throws.
     */
    open fun loadAll() {
        loadBiddingInfo()
        loadBiddingData()
        loadLowBannerInfo()
        loadLowBannerData()
        loadTokenData()
        loadNativeData()
        loadSplashData()
        loadWeakRef()
        loadExpiration()
        loadRewardedJson()
    }

    /**
     * Uses a JSON-only details type, with no numeric defaults.
     */
    fun loadRewardedJson() {
        rewardedJsonObj = RefJsonConfigAdNetworksDetails(adFormatConfig?.optJSONObject("rv_j_d")
        )
    }

    fun loadSplashData() {
        splashLoadObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("s_l_obj"),
            7, 0, 0, null
        )
    }

    fun loadWeakRef() {
        weakRefObj = RefGenericConfigAdNetworksDetails(adFormatConfig?.optJSONObject("wr_obj"),
            0, 0, 0, null
        )
    }

}
