package p.haeg.adnetwork

/** The SDK's state: its start, its debug settings and whether the stored configs enable it. */
internal object AdQualityRegistry {

    private var initializationState = InitializationState.NotInitialized

    /** The SDK's debug mode, as the host app started it. */
    var debugMode = false

    /** Whether the SDK blocks every ad; it takes effect in debug mode only. */
    var blockAll = false

    fun initializationState(): InitializationState = initializationState

    fun setInitializationState(state: InitializationState) {
        initializationState = state
    }

    fun isEnabled(): Boolean = AHConfig.isEnabled

    fun isBlockAllInDebug(): Boolean = debugMode && blockAll

    /** The SDK config's single rate "e_r", when it gives one, overrides the per-format rates. */
    fun isRateOverrideEnabled(): Boolean = AHConfig.sdkHolder.getRootJson().has("e_r")
}
