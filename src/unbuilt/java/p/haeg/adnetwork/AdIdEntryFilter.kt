/*
 * Matches map entries whose key names this ad id and Fyber rewarded video, and whose value is an
 * adapter.
 */
package p.haeg.adnetwork

class AdIdEntryFilter(private val adId: String) : (Map.Entry<Any, Any>) -> Boolean {

    override fun invoke(entry: Map.Entry<Any, Any>): Boolean {
        return entry.key.toString().run {
            contains(adId) && contains("rewardedVideo-Fyber")
        } && LevelPlayAdLocator.isAdapterInstance(entry.value)
    }

}
