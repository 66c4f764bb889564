/*
 * Reports whether a list of ad block reasons includes either app-experience reason, the
 * force-closed ad or the clicks threshold.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdBlockReason

internal object AdBlockReasonChecker {

    fun containsAppExperienceBlock(blockReasons: Array<AdBlockReason>?): Boolean {
        // A null array yields false, as does an empty one.
        return blockReasons?.any { reason ->
            reason == AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD ||
            reason == AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD
        } ?: false
    }
}
