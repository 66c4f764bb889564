/*
 * Sends a JSON request carrying PimpData.collect() to a URL read from the A/B-testing config.
 */
package p.haeg.adnetwork

import com.mibefen.sdk.configuration.model.pimp.PimpData
import com.mibefen.sdk.engine.AdSdk

internal class PimpConfigRequest<T> : BaseRemoteRequest<T>() {

	override fun buildParams(): RequestParams =
		AdRequestParams(null as String?, null as AdSdk?).build(true, false, false, "json", PimpData.collect())

	override fun getRemoteUrl(): String {
		val url = SdkConfig.getAbTestingConfig().getStringOr("apiUrl", "//gw.adverification.example/api/")
		val endpoint = SdkConfig.getAbTestingConfig().getStringOr("pimpEndpoint", "v1/sdkpimp")
		// apiUrl is scheme-relative and is joined to endpoint with no added slash, so it must end
		// in one.
		return "https:${url}${endpoint}"
	}


}
