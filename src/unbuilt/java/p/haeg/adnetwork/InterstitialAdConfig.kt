/*
 * Builds an ad config from JSON, passing the fixed name "interstitial" to the base.
 */
package p.haeg.adnetwork

import org.json.JSONObject

class InterstitialAdConfig(obj: JSONObject) :
    AdConfigBase(obj, "interstitial")
