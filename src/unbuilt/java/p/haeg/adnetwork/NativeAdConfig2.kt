/*
 * Extends the native ad config with four landing-page sub-configs, each read from its own key of
 * `configObject()`. `loadAllPages` runs the base loading first and then fills all four.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import org.json.JSONObject

class NativeAdConfig2(obj: JSONObject?) : AdConfig(obj, "native") {
    /**
     * Reading any of these four fields before `loadAllPages` throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var landingPageByCallToAction: RefGenericConfigAdNetworksDetails
    lateinit var landingPageByDescription: RefGenericConfigAdNetworksDetails
    lateinit var alternativeLandingPage: RefGenericConfigAdNetworksDetails
    lateinit var landingPageData: RefGenericConfigAdNetworksDetails

    fun loadLandingPageData() {
        landingPageData =
            RefGenericConfigAdNetworksDetails(configObject()?.optJSONObject("l_d"))
    }

    fun loadAlternativeLandingPage() {
        alternativeLandingPage =
            RefGenericConfigAdNetworksDetails(configObject()?.optJSONObject("a_l_page"))
    }

    fun loadLandingPageByCallToAction() {
        landingPageByCallToAction =
            RefGenericConfigAdNetworksDetails(configObject()?.optJSONObject("l_page"))
    }

    fun loadLandingPageByDescription() {
        landingPageByDescription =
            RefGenericConfigAdNetworksDetails(configObject()?.optJSONObject("l_dpage"))
    }

    override fun loadAllPages() {
        // Base pages load first; the four loaders do not depend on each other's order.
        super.loadAllPages()
        loadLandingPageByCallToAction()
        loadLandingPageByDescription()
        loadAlternativeLandingPage()
        loadLandingPageData()
    }
}
