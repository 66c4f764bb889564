/*
 * Builds the adapter for an ad session on the AppLovin path. It wraps the session's ad in an
 * AppLovinAdWrapper set up with the interstitial reflection ids and stores that wrapper on the
 * session. It then returns an interstitial, banner or generic adapter, depending on what the
 * wrapper reports the ad to be.
 */
package p.haeg.adnetwork;

import androidx.annotation.NonNull;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class AdWrapperFactory implements AdapterFactory2 {

    @NonNull
    @Override
    public AdListener2 createAdWrapper(AdSession adSession) {
        // The cast requires that the registry's config for this SDK and format is a VastAdWrapper;
        // any other type throws ClassCastException.
        VastAdWrapper vastAdWrapper = (VastAdWrapper) AdSdkRegistry.getInstance().getConfig(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL);
        // The key for the placement id in the session's extra data depends on the mediation SDK.
        String placementKey = getPlacementKey(adSession.getExtraData().getMediationSdk());
        AppLovinAdWrapper appLovinAdWrapper = new AppLovinAdWrapper(
                vastAdWrapper,
                adSession.getExtraData().getMediationSdk(),
                AdFormat.INTERSTITIAL,
                new AppLovinParams(
                        ReflectionId.APPLOVIN_INTERSTITIAL_OBJECT,
                        ReflectionId.APPLOVIN_INTERSTITIAL_JSON,
                        ReflectionId.APPLOVIN_INTERSTITIAL_CID,
                        ReflectionId.APPLOVIN_INTERSTITIAL_TAG),
                adSession.getExtraData().getValue(placementKey));
        // Held through a WeakReference, so the wrapper alone does not keep the ad reachable.
        appLovinAdWrapper.setAdReference(new WeakReference<>(adSession.getAd()));
        // The wrapper is placed on the session before any adapter is built, so adapters created
        // from this session can read it.
        adSession.setAdWrapper(appLovinAdWrapper);
        if (appLovinAdWrapper.isInterstitialAd()) {
            return new AppLovinInterstitialAdapter(adSession);
        } else if (appLovinAdWrapper.isBannerAd()) {
            return new AppLovinBannerAdapter(adSession);
        } else {
            return new AppLovinGenericAdapter(adSession);
        }
    }

    public final String getPlacementKey(AdSdk adSdk) {
        // GAM and ADMOB read zone_id; every other SDK reads placement_id.
        switch (adSdk) {
            case GAM:
            case ADMOB:
                return "zone_id";
            default:
                return "placement_id";

        }
    }
}
