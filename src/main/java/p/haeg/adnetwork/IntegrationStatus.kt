package p.haeg.adnetwork

/** Where an ad format stands in the SDK's integration checks, as the Mediations tab shows it. */
enum class IntegrationStatus {
    WAITING_INIT,
    WAITING_IMPRESSION,
    WAITING_TIME_LIMIT,
    SUCCESS_TIME_LIMIT,
}
