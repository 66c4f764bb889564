/*
 * Orders ad network map entries by the name of their AdSdk key using compareValues, so a null name
 * sorts first.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.engine.AdSdk

internal class NameComparator : Comparator<Map.Entry<AdSdk, AdNetworkInfo>> {

    override fun compare(o1: Map.Entry<AdSdk, AdNetworkInfo>, o2: Map.Entry<AdSdk, AdNetworkInfo>): Int {
        return compareValues(o1.key.name, o2.key.name)
    }
}
