package p.haeg.adnetwork

/** The kind of media an ad shows. */
enum class AdContentType {
    UNKNOWN,
}
