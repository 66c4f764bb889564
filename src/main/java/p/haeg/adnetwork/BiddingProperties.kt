/*
 * Holds one bid's optional bidding name, vendor, CPM, currency and creative id. It gives these
 * values equality and a matching hash over all five fields, so instances can serve as map keys or
 * set members.
 */
package p.haeg.adnetwork

class BiddingProperties(
    val biddingName: String? = null,
    val vendorName: String? = null,
    val cpm: Double? = null,
    val currency: String? = null,
    val creativeId: String? = null,
) {

    /**
     * Two instances are equal only when every field matches, and a null field equals only another
     * null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BiddingProperties) return false
        if (biddingName != other.biddingName) return false
        if (vendorName != other.vendorName) return false
        // Compared as objects, so NaN equals NaN and 0.0 differs from -0.0
        if (cpm as Any? != other.cpm as Any?) return false
        if (currency != other.currency) return false
        if (creativeId != other.creativeId) return false
        return true
    }

    /**
     * Folds the five fields in declaration order with the usual multiplier of 31, a null field
     * adding 0, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = biddingName?.hashCode() ?: 0
        result = 31 * result + (vendorName?.hashCode() ?: 0)
        result = 31 * result + (cpm?.hashCode() ?: 0)
        result = 31 * result + (currency?.hashCode() ?: 0)
        result = 31 * result + (creativeId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "HeaderBiddingProperties(biddingName=$biddingName, vendorName=$vendorName, cpm=$cpm, currency=$currency, creativeId=$creativeId)"
    }
}
