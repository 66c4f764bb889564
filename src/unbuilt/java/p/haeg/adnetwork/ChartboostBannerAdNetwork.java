/*
 * Controller for a Chartboost banner inside an ad session. The constructor builds its feature
 * manager, keeps a weak reference to the session's ad view, loads the Chartboost banner config
 * from the registry and then binds the ad. When the banner is shown, the ad object is handed to
 * the web view extractor with the config's web view settings. If no ad object is passed, the saved
 * view is used instead. release clears the weak reference.
 */
package p.haeg.adnetwork;

import androidx.annotation.NonNull;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class ChartboostBannerAdNetwork extends BaseAdController {

    public ChartboostBannerConfig bannerConfig;

    public final WeakReference<Object> adReference;

    //region Init
    public ChartboostBannerAdNetwork(@NonNull AdSession adSession) {
        super(adSession, createAdConfig(adSession), false, false);
        // The reference is weak so the controller alone does not keep the view from being garbage
        // collected.
        adReference = new WeakReference<>(adSession.getAdView());
        // The config is loaded before binding so that bannerConfig is set before any callback
        // reads it.
        loadConfig();
        bindAd(adSession.getAdView(), adSession.getMediatorData(), null, new EmptyAdSettings());
    }

    @NonNull
    public static FeatureManager createAdConfig(@NonNull AdSession adSession) {

        AdEventTracker2 eventTracker = new AdEventTracker2();
        // An empty activity-class list is passed, whereas the interstitial controllers pass
        // activity classes.
        return new FeatureManager(new AdRequestParams2(adSession.getEventBus(), adSession.getResourceHandle(), AdSdk.CHARTBOOST, Collections.emptyList(), AdFormat.BANNER, adSession.getMediatorData().getMediator(), adSession.getMediatorData().getAdUnitId(), eventTracker, null));
    }
    //endregion

    //region Actions
    public final void notifyBannerDisplayed(Object adObject) {
        // Analysis tracking data is passed only when a tracker exists; otherwise null is passed.
        getWebViewExtractor().extract(new WebViewExtractorParams(requireAdSession().getResourceHandle(), ReflectionId.CHARTBOOST_BANNER_WEBVIEW, adObject, bannerConfig.getWebViewConfig().getActualMd(adContext.getAdSdk(), AdFormat.BANNER), blocker, ChartboostBannerAdNetwork.class, "onAdDisplayed", this.analysisTracker != null ? this.analysisTracker.getTrackingData() : null, null));
    }
    //endregion

    @Override
    public void onAdLoaded(Object ad) {
        super.onAdLoaded(ad);
    }

    public final void loadConfig() {
        bannerConfig = (ChartboostBannerConfig) AdSdkRegistry.getInstance().getConfig(AdSdk.CHARTBOOST, AdFormat.BANNER);
    }

    @Override
    public void stopTracking() {
        // stopTracking only refreshes bannerConfig from the registry.
        loadConfig();
    }

    @Override
    public void attachAd(Object ad, @NonNull MediatorExtraData adExtraData) {
        try {
            // If building the context throws, the error is logged and adContext keeps its previous
            // value.
            adContext = new ChartboostBannerAdContext(ad, adExtraData, (BaseAdData) getAdSession().getAdInstance());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onAdShown(Object ad) {
        super.onAdShown(ad);
        // A null ad falls back to the view saved at construction, which may itself be null once
        // release has run.
        notifyBannerDisplayed(ad == null ? adReference.get() : ad);
    }

    @Override
    public void release() {
        super.release();
        if (adReference != null) {
            adReference.clear();
        }
    }
}
