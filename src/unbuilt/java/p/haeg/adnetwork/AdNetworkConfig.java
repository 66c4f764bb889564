/*
 * Parses one ad network's JSON section into typed detail objects. The constructor takes the object
 * stored under the given key when the key is present and otherwise keeps an empty JSON object.
 * initConfigs then builds each detail object from its own sub-key (wv, ad_obj, data, l_page, urls,
 * a_cfg). The getters hand out these prebuilt objects without parsing again.
 */
package p.haeg.adnetwork;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails;
import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;

import org.json.JSONObject;

public abstract class AdNetworkConfig extends PlayerConfigMap {

	/**
	 * Starts as an empty object so the init methods can still read sub-keys when the constructor
	 * finds no section for the key.
	 */
	public JSONObject configJson = new JSONObject();

	public RefGenericConfigAdNetworksDetails webViewConfig;

	public RefGenericConfigAdNetworksDetails adObjectConfig;

	public RefStringConfigAdNetworksDetails dataConfig;

	public RefStringConfigAdNetworksDetails landingPageConfig;

	public RefGenericConfigAdNetworksDetails urlsConfig;

	public RefGenericConfigAdNetworksDetails adConfigDetails;

	public AdNetworkConfig(@Nullable JSONObject config, String key) {
		super(config, key);
		// Only a present key replaces the empty default; super receives the full config and key
		// unchanged either way.
		if (config != null && config.has(key)) {
			configJson = config.optJSONObject(key);
		}
		// Must run after configJson is chosen, because every init method reads its sub-key from
		// it.
		initConfigs();
	}

	@NonNull
	public RefGenericConfigAdNetworksDetails getWebViewConfig() {
		return webViewConfig;
	}

	public RefGenericConfigAdNetworksDetails getAdObjectConfig() {
		return adObjectConfig;
	}

	@NonNull
	public RefStringConfigAdNetworksDetails getDataConfig() {
		return dataConfig;
	}

	public RefStringConfigAdNetworksDetails getLandingPageConfig() {
		return landingPageConfig;
	}

	public final void initAdConfigDetails() {
		// optJSONObject yields null when a_cfg is absent or not an object, and the details object
		// is still built from that null.
		JSONObject adConfig = configJson.optJSONObject("a_cfg");
		adConfigDetails = new RefGenericConfigAdNetworksDetails(adConfig);
	}

	public final void initAdObjectConfig() {
		JSONObject adObjectConfig = configJson.optJSONObject("ad_obj");
		this.adObjectConfig = new RefGenericConfigAdNetworksDetails(adObjectConfig);
	}

	public final void initDataConfig() {
		JSONObject data = configJson.optJSONObject("data");
		this.dataConfig = new RefStringConfigAdNetworksDetails(data);
	}

	public final void initLandingPageConfig() {
		JSONObject landingPage = configJson.optJSONObject("l_page");
		this.landingPageConfig = new RefStringConfigAdNetworksDetails(landingPage);
	}

	/**
	 * Rebuilds all six detail objects from the current configJson; calling it again replaces the
	 * earlier ones.
	 */
	public final void initConfigs() {
		initWebViewConfig();
		initAdObjectConfig();
		initDataConfig();
		initLandingPageConfig();
		initUrlsConfig();
		initAdConfigDetails();
	}

	public final void initUrlsConfig() {
		JSONObject urlsConfig = configJson.optJSONObject("urls");
		this.urlsConfig = new RefGenericConfigAdNetworksDetails(urlsConfig);
	}

	public final void initWebViewConfig() {
		JSONObject webViewJson = configJson.optJSONObject("wv");
		this.webViewConfig = new RefGenericConfigAdNetworksDetails(webViewJson);
	}
}
