/*
 * Holds one config object per area, each wrapped in a JSON reader whose baseConfig is cast back to
 * its concrete type. initialize loads the SDK config on the service dispatcher, and once that job
 * ends it passes all five configs to synchronizeConfigCoroutines.
 */
package p.haeg.adnetwork

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

object AHConfig {

    val blockListHolder = JsonConfigReader(BlocklistConfig())
    val blockListConfig = blockListHolder.baseConfig as BlocklistConfig

    val sdkHolder = JsonConfigReader(SdkConfig())
    val sdkConfig = sdkHolder.baseConfig as SdkConfig

    val abTestingHolder = JsonConfigReader(AbTestingConfig())
    val abTestingConfig = abTestingHolder.baseConfig as AbTestingConfig

    val adFilterHolder = JsonConfigReader(AdFilterConfig())
    val adFilterConfig = adFilterHolder.baseConfig as AdFilterConfig

    val extraConfig = ExtraConfig()

    fun initialize(
        serviceCoroutineDispatcher: CoroutineDispatcher,
        callbackCoroutineDispatcher: CoroutineDispatcher,
        ahCallback: ResultCallback2
    ) {
        ScopeProvider.getScope().launch(serviceCoroutineDispatcher) {
            sdkConfig.load(null)
        }.invokeOnCompletion {
            synchronizeConfigCoroutines(
                serviceCoroutineDispatcher,
                callbackCoroutineDispatcher,
                ahCallback,
                blockListConfig, sdkConfig, extraConfig, abTestingConfig, adFilterConfig
            )
        }
    }

    /**
     * Only the blocklist, SDK and extra flags count here; the A/B testing and ad filter configs do
     * not affect isEnabled.
     */
    val isEnabled: Boolean get() = blockListConfig.isEnabled && sdkConfig.isEnabled && extraConfig.isEnabled
}
