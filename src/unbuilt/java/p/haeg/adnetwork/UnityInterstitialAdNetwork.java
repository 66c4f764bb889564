/*
 * Controller for Unity interstitials. Construction builds a feature manager with activity classes
 * from AdDefaults and a Unity video adapter for MRAID player data, then binds the ad with a
 * UnityAdTracker. On load it looks up Unity's current web view. If one exists, it goes to the
 * blocker and webViewLoaded is set; if not, the ad is reported as not verified and the blocker
 * gets null. On start, the activity goes to the web view extractor only when no web view was found
 * at load. Dismissal and an exceeded duration both report a completed show to Unity's ShowModule.
 */
package p.haeg.adnetwork;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.ads.operation.show.ShowModule;
import com.unity3d.services.core.webview.WebView;
import com.unity3d.services.core.webview.WebViewApp;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class UnityInterstitialAdNetwork extends BaseAdController {

    @NonNull
    public final AtomicBoolean webViewLoaded = new AtomicBoolean(false);

    @NonNull
    public final UnityAdTracker tracker = new UnityAdTracker(AdConstants2.AdNetworkUtils.getTrackingConfig());

    public UnityInterstitialAdNetwork(@NonNull AdSession adSession) {
        super(adSession, createAdConfig(adSession), false);
        bindAd(adSession.getAdView(), adSession.getMediatorData(), null, tracker);
    }

    @NonNull
    public static FeatureManager createAdConfig(@NonNull AdSession adSession) {

        // A new video adapter is created for each session and passed as the MRAID player data
        // source.
        return new FeatureManager(new AdRequestParams2(adSession.getEventBus(), adSession.getResourceHandle(), AdSdk.UNITY, AdDefaults.settings.getActivityClasses(), AdFormat.INTERSTITIAL, adSession.getMediatorData().getMediator(), adSession.getMediatorData().getAdUnitId(), createMraidData(adSession), null));
    }

    public static MyTargetAdInstance createMraidData(AdSession adSession) {
        PlayerParams params = new PlayerParams(AdSdk.UNITY, AdFormat.INTERSTITIAL, AdDataType.MRAID, adSession.getResourceHandle(), ReflectionId.UNCACHEABLE, AdConstants2.AdNetworkUtils.getTrackingConfig(), AdConstants2.AdNetworkUtils.getPlayerConfig(), null, PlayerConfigOwner.AD, null);
        return new UnityVideoAdapter(params);
    }

    @Override
    public void onAdStarted(@Nullable Activity activity) {
        super.onAdStarted(activity);
        if (activity != null) {
            // When onAdLoaded found no web view, the activity is scanned instead. The
            // player-data-ready event is dispatched in both cases, but only for a non-null
            // activity.
            if (!webViewLoaded.get()) {
                sendDisplayedEvent(activity);
            }
            getEventDispatcher().dispatch(AdEvent.ON_AD_PLAYER_DATA_READY, activity);
        }
    }

    public final void sendDisplayedEvent(Activity activity) {
        getWebViewExtractor().extract(new WebViewExtractorParams(requireAdSession().getResourceHandle(), ReflectionId.UNCACHEABLE, activity, 0, blocker, UnityInterstitialAdNetwork.class, "onAdDisplayed", analysisTracker != null ? analysisTracker.getTrackingData() : null, null));
    }

    @Override
    public void stopTracking() {
        // Stopping tracking destroys the whole ad context, unlike the other controllers, which
        // only reload their config.
        adContext.destroy();
    }

    @Override
    public void onAdLoaded(Object ad) {
        super.onAdLoaded(ad);

        try {
            if (AdUtils.isClassAvailable("com.unity3d.services.core.webview.WebViewApp")) {

                // A null current app falls through to the not-verified report below.
                WebViewApp app = WebViewApp.getCurrentApp();

                if (app != null) {

                    WebView webView = app.getWebView();

                    // An app with no web view is reported as not verified, and the blocker still
                    // receives that null. webViewLoaded stays false, so onAdStarted extracts from
                    // the activity instead.
                    if (null == webView) {
                        reportValidation();
                    } else {
                        webViewLoaded.set(true);
                    }

                    // The return skips the fallback below, which would otherwise report a second
                    // time.
                    blocker.setWebView(webView);
                    return;
                }
            }
            // This is reached when the WebViewApp class is absent or there is no current app.
            reportValidation();
            blocker.setWebView((android.webkit.WebView) null);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onAdDismissed() {
        // Completion is sent to Unity before the base dismissal handling runs.
        notifyShowComplete();
        super.onAdDismissed();
    }

    @Override
    public void onAdPaused() {
        super.onAdPaused();
    }

    /**
     * Returns without reporting when the session or its events bridge is null.
     */
    public final void reportValidation() {
        AdSession adSession = getAdSession();
        if (adSession == null) {
            return;
        }
        AdEventTracker eventTracker = adSession.getEventsBridge();
        if (eventTracker == null) {
            return;
        }
        eventTracker.reportNotVerified(adSession.getAdView(), AdFormat.INTERSTITIAL, AdSdk.UNITY, adSession.getMediatorData().getAdUnitId(), DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, adSession.getPublisherListener());
    }

    public final void notifyShowComplete() {
        if (AdUtils.isClassAvailable("com.unity3d.services.ads.operation.show.ShowModule")) {
            // The placement id comes from the mediator data, and the state is always COMPLETED,
            // whether the call comes from dismissal or from an exceeded duration.
            ShowModule.getInstance().onUnityAdsShowComplete(getAdSession().getMediatorData().getPlacementId(), UnityAds.UnityAdsShowCompletionState.COMPLETED);
        }
    }

    @Override
    public void attachAd(Object adView, MediatorExtraData adExtraData) {
        try {
            BaseAdData adData = (BaseAdData) getAdSession().getAdInstance();
            // A failed cast or constructor is caught and logged. In that case registerTracker does
            // not run, so the tracker gets no content id.
            adContext = new UnityAdContext(adView, getAdState(), adExtraData, adData, getEventDispatcher(), requireAdSession().getAdUnitConfig());
            registerTracker(adData);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void registerTracker(@Nullable BaseAdData<Object> adApi) {
        try {
            // Only AdMarkup ad data carries a content id; for any other type, the tracker is left
            // unchanged.
            if (null != adApi && adApi instanceof AdMarkup) {
                AdMarkup adMarkup = (AdMarkup) adApi;
                tracker.setContentId(adMarkup.getContentId());
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void release() {
        super.release();
        // The flag is reset so that a later load starts again from "no web view found".
        webViewLoaded.set(false);
    }

    @Override
    public Unit onDurationExceeded(Long duration) {
        // A show that runs past its duration is reported to Unity as completed before the base
        // class handles the overrun.
        notifyShowComplete();
        return super.onDurationExceeded(duration);
    }
}
