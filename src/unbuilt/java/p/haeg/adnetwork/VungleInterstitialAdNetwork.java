/*
 * Controller for Vungle interstitials. It loads the Vungle interstitial config, builds a feature
 * manager whose only activity class is the Vungle ad activity, and binds the ad with no extra
 * tracker. On load it reports the ad as not verified with reason AD_VALIDATED_ON_DISPLAY, and
 * getVerificationStatus always answers WAIT_FOR_DIAGNOSING. Once the activity starts, a dynamic
 * poller repeatedly looks for the web view inside that activity and hands any web view it finds to
 * the blocker.
 */
package p.haeg.adnetwork;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.adapter.VerificationStatus;
import com.mibefen.sdk.configuration.model.adnetworks.RefDynamicPollerConfigAdNetworksDetails;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import kotlin.Unit;

public class VungleInterstitialAdNetwork extends BaseAdController {

    public VungleConfig vungleConfig;

    //region Init
    public VungleInterstitialAdNetwork(@NonNull AdSession adSession) {
        super(adSession, createAdConfig(adSession), false);
        // The config must be loaded before any start callback, because startPolling reads
        // vungleConfig without a null check of its own.
        loadConfig();
        bindAd(adSession.getAdView(), adSession.getMediatorData(), null, null);
    }

    @NonNull
    private static FeatureManager createAdConfig(@NonNull AdSession adSession) {
        AdEventTracker2 eventTracker = new AdEventTracker2();
        return new FeatureManager(new AdRequestParams2(adSession.getEventBus(), adSession.getResourceHandle(), AdSdk.VUNGLE, JsonUtils.singletonList("com.vungle.ads.internal.ui.VungleActivity"), AdFormat.INTERSTITIAL, adSession.getMediatorData().getMediator(), adSession.getMediatorData().getAdUnitId(), eventTracker, null));
    }

    @Override
    public void attachAd(Object adView, MediatorExtraData adExtraData) {
        // The session's ad instance is cast to VungleAdInfo; unlike the other controllers, this
        // construction is not wrapped in a try block.
        adContext = new VideoAdInfo(adView, getAdState(), adExtraData, AdFormat.INTERSTITIAL, (VungleAdInfo) requireAdSession().getAdInstance(), getEventDispatcher());
    }

    @Override
    public void onAdStarted(@Nullable Activity activity) {
        super.onAdStarted(activity);
        if (activity != null) {
            // Poller setup errors are logged so that the start callback itself still completes.
            try {
                startPolling(activity);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public final void startPolling(Activity activity) {
        RefDynamicPollerConfigAdNetworksDetails dmpConfig = vungleConfig.getDynamicPollerConfig();
        // Initial delay, timeout and delay multiplier all come from the config, while the
        // preference key and poller name are fixed strings for this controller.
        DynamicPollerParams playerPollerParams = new DynamicPollerParams(dmpConfig.getInitialDelayMS(), dmpConfig.getTimeoutMS(), dmpConfig.getDelayMultiplier(), requireAdSession().getResourceHandle(), "VungleInterstitialMraidAdNetwork_dmp_pref_key", "VungleInterstitialMraidAdNetwork");
        // The finder lambda captures the started activity, and each web view it yields is passed
        // to attachWebView.
        PlayerPoller.factory.poll(playerPollerParams, () -> VungleActivityHelper.findWebView(activity), this::attachWebView);
    }
    //endregion

    @Override
    public VerificationStatus getVerificationStatus() {
        return VerificationStatus.WAIT_FOR_DIAGNOSING;
    }

    @Override
    public void onAdLoaded(@Nullable Object ad) {
        super.onAdLoaded(ad);

        // Without an events bridge, the not-verified report is skipped.
        if (requireAdSession().getEventsBridge() != null) {

            requireAdSession().getEventsBridge().reportNotVerified(requireAdSession().getMediatorData().getAdObject(), AdFormat.INTERSTITIAL, AdSdk.VUNGLE, requireAdSession().getMediatorData().getAdUnitId(), DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, requireAdSession().getPublisherListener());

        }
    }

    private Unit attachWebView(WebView webView) {
        blocker.setWebView(webView);
        // Unit.INSTANCE is returned because the poller takes this method as a Kotlin function that
        // returns Unit.
        return Unit.INSTANCE;
    }

    public final void loadConfig() {
        vungleConfig = (VungleConfig) AdSdkRegistry.getInstance().getConfig(AdSdk.VUNGLE, AdFormat.INTERSTITIAL);
    }

    @Override
    public void stopTracking() {
        // stopTracking only refreshes vungleConfig from the registry and stops nothing else.
        loadConfig();
    }
}
