/*
 * Holds Pangle activity class names for three ad kinds, combines them into per-format lists, and
 * checks whether an image mode value can be used. The full-screen names are placed first in both
 * the rewarded and the interstitial lists, so a name there matches either format.
 */
package p.haeg.adnetwork

object PangleActivityLists {

    val fullScreenActivities = listOf(
        "com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.single.TTFullScreenExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTAdActivity",
        "com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity",
        "com.bytedance.sdk.openadsdk.activity.TTPlayableLandingPageActivity",
        "com.bytedance.sdk.openadsdk.activity.TTVideoLandingPageActivity",
        "com.bytedance.sdk.openadsdk.activity.TTWebsiteActivity"
    )

    val interstitialActivities = listOf(
        "com.bytedance.sdk.openadsdk.activity.TTInterstitialActivity",
        "com.bytedance.sdk.openadsdk.activity.TTInterstitialExpressActivity",
    )

    val rewardActivities = listOf(
        "com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity",
        "com.bytedance.sdk.openadsdk.activity.TTRewardVideoActivity"
    )

    /**
     * Returns true only when the TTAdConstant class is present and the mode is 5, 15 or 50. For
     * example, 15 gives false when the class is missing, and 20 gives false even when it is
     * present.
     */
    fun isImageModeSupported(imageMode: Int): Boolean {
        val supports =
            AdUtils.isClassAvailable("com.bytedance.sdk.openadsdk.TTAdConstant")
        // Only these image mode values are accepted
        val allowedModes = when {
            imageMode == 5 -> true
            imageMode == 15 -> true
            imageMode == 50 -> true
            else -> false
        }
        return supports && allowedModes
    }

    /**
     * Each read builds a new list by concatenation.
     */
    val REWARDED_ACTIVITIES: List<String>
        get() = fullScreenActivities + rewardActivities
    val INTERSTITIAL_ACTIVITIES: List<String>
        get() = fullScreenActivities + interstitialActivities
}
