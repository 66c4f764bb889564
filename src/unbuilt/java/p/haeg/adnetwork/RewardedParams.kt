/*
 * Ad configuration built from optional JSON, with "rewarded" passed to AdConfig.
 */
package p.haeg.adnetwork

import org.json.JSONObject

class RewardedParams(obj: JSONObject?) :
    AdConfig(obj, "rewarded")
