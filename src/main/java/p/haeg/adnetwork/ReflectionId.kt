package p.haeg.adnetwork

/** Ids of the reflection paths into an ad network's objects; UNCACHEABLE names none. */
enum class ReflectionId {
    UNCACHEABLE,
}
