/*
 * Pairs the reflection ids used for VAST and MRAID lookups, with MRAID defaulting to UNCACHEABLE.
 */
package p.haeg.adnetwork

internal data class BigoRefIdParams(
    val vastRefId: ReflectionId,
    val mraidRefId: ReflectionId = ReflectionId.UNCACHEABLE,
)
