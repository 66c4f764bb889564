package p.haeg.adnetwork

/** How far the SDK's start has come. */
enum class InitializationState {
    NotInitialized,
    InitializationSucceeded,
}
