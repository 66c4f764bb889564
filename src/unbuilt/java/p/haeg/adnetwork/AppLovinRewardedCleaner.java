/*
 * Removes a cached AppLovin rewarded ad so that it is not reused, choosing the path by the SDK
 * that mediated it. For ADMOB and GAM it drops the zone's entry from a map held inside the
 * AppLovin rewarded renderer. For MAX and APPLOVIN it clears the loadedRewardedAd field of the
 * mediation adapter. Both paths return quietly when a needed class, parameter or object is
 * missing.
 */
package p.haeg.adnetwork;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mibefen.sdk.configuration.model.adnetworks.RefStringConfigAdNetworksDetails;
import com.mibefen.sdk.engine.AdSdk;
import com.applovin.mediation.adapters.AppLovinMediationAdapter;
import com.google.ads.mediation.applovin.AppLovinRewardedRenderer;

import java.util.Map;

public class AppLovinRewardedCleaner {

    public final AdSdk adSdk;

    //region Init
    public AppLovinRewardedCleaner(@NonNull AdSdk adSdk) {
        this.adSdk = adSdk;
    }
    //endregion

    //region Public
    public void clearRewardedCache(@NonNull RefStringConfigAdNetworksDetails config, @NonNull MediatorExtraData adExtraData) {
        // Any other SDK falls through to default, and nothing is cleared.
        switch (adSdk) {
            case ADMOB:
            case GAM:
                clearAppLovinRewardedZone(config, adExtraData);
                break;
            case MAX:
            case APPLOVIN:
                clearMaxRewardedAd(config, adExtraData);
                break;
            default:
                break;
        }
    }
    //endregion

    //region Cleaners
    public final void clearAppLovinRewardedZone(@NonNull RefStringConfigAdNetworksDetails config, @NonNull MediatorExtraData adExtraData) {
        // Without the renderer class on the classpath there is no cache to clear, so the call ends
        // early.
        if (!AdUtils.isClassAvailable("com.google.ads.mediation.applovin.AppLovinRewardedRenderer")) {
            return;
        }
        if (null == adExtraData.getServerParameters()) {
            return;
        }
        // The zone id names the entry to remove. A missing or empty id ends the call before any
        // reflection runs.
        String zoneId = adExtraData.getServerParameters().getString("zone_id");
        if (TextUtils.isEmpty(zoneId)) {
            return;
        }
        AppLovinRewardedRenderer rewardedRenderer = ReflectionUtils.findObject(ReflectionId.APPLOVIN_REWARDED_INTERNAL_AD, AppLovinRewardedRenderer.class, adExtraData.getAdapter(), config.getMd());
        if (null == rewardedRenderer) {
            return;
        }
        // The map's field name comes from the config key rather than a fixed name. A null result
        // means the field was not found or has no value, and nothing is removed.
        Map adZoneMap = FieldReader.getFieldValue(rewardedRenderer, config.getKey(), Map.class);
        if (null != adZoneMap) {
            // remove can throw, for example on a map that does not support removal. The error is
            // logged and not rethrown, so the cleanup never breaks the caller.
            try {
                adZoneMap.remove(zoneId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public final void clearMaxRewardedAd(@NonNull RefStringConfigAdNetworksDetails config, @NonNull MediatorExtraData adExtraData) {
        if (!AdUtils.isClassAvailable("com.applovin.mediation.adapters.AppLovinMediationAdapter")) {
            return;
        }
        AppLovinMediationAdapter mediationAdapter = ReflectionUtils.findObject(ReflectionId.APPLOVIN_REWARDED_ADAPTER_MAX, AppLovinMediationAdapter.class, adExtraData.getAdapter(), config.getMd());
        if (null == mediationAdapter) {
            return;
        }
        // Unlike the zone path, the field name here is fixed in code and does not come from the
        // config.
        FieldReader.clearField(mediationAdapter, "loadedRewardedAd");
    }
    //endregion
}
