package p.haeg.adnetwork

/** Ids of an ad network's ad views, as ReflectionId; UNCACHEABLE names none. */
enum class AdNetworkType {
    UNCACHEABLE,
}
