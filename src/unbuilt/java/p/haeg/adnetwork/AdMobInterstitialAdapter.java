/*
 * Monitors an AdMob interstitial. The constructor builds a FeatureManager whose request params
 * name AdMob's ad activity and carry an audio-track player tracker, then loads the interstitial
 * config and sets up the ad. On load the ad object, and on display the showing activity, is passed
 * to the WebView extractor together with the config's metadata for the current ad type. On display
 * the activity is also searched for texture listeners, which are posted on the event bus as player
 * data. The config field is shared state that refreshConfig reloads before refreshing the handler.
 */
package p.haeg.adnetwork;

import android.app.Activity;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

public class AdMobInterstitialAdapter extends BaseAdController {

    public AdMobInterstitialConfig config;

    public AdMobInterstitialAdapter(@NonNull AdSession adSession) {
        super(adSession, new FeatureManager(
                new AdRequestParams2(
                        adSession.getEventBus(),
                        adSession.getResourceHandle(),
                        AdSdk.ADMOB,
                        JsonUtils.singletonList("com.google.android.gms.ads.AdActivity"),
                        AdFormat.INTERSTITIAL,
                        adSession.getMediatorData().getMediationInfo(),
                        adSession.getMediatorData().getAdUnitId(),
                        new AudioTrackPlayerAdNetwork(new PlayerParams(
                                AdSdk.ADMOB,
                                AdFormat.INTERSTITIAL,
                                AdDataType.UNKNOWN,
                                adSession.getResourceHandle(),
                                ReflectionId.ADMOB_INTERSTITIAL_AUDIO_TRACK,
                                AdNetworkConfigs.AdNetworkUtils.getKey(),
                                AdNetworkConfigs.AdNetworkUtils.getDefaultValue(),
                                ReflectionId.ADMOB_INTERSTITIAL_AUDIO_TRACK.toString(),
                                PlayerConfigOwner.AD,
                                null
                        )),
                        null
                )
        ), false);
        // The config is loaded before setupAd so that any callback reaching extractAd finds it
        // set; extractAd dereferences it without a check.
        initConfig();
        setupAd(adSession.getAdView(), adSession.getMediatorData(), null, null);
    }

    @Override
    public void attachAd(Object ad, MediatorExtraData mediatorExtraData) {
        // A failure is reported and leaves adContext unchanged; refreshConfig and extractAd both
        // read adContext.
        try {
            adContext = new AdMobAdHandler(
                    ad,
                    getActivityNames(),
                    getEventBus(),
                    adFormat,
                    mediatorExtraData,
                    (AdNetworkConfig) getFeatureManager().getNetworkConfig()
            );
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onAdDisplayed(@Nullable Activity activity) {
        super.onAdDisplayed(activity);
        // A null activity still reaches the base class, but the player lookup and WebView
        // extraction are skipped.
        if (activity == null) return;
        attachPlayerListener(activity);
        extractAd(activity, "onAdDisplayed");
    }

    public final void attachPlayerListener(Activity activity) {
        // Searches the activity for SurfaceTextureListener instances under the ExoPlayer
        // reflection id and hands each one found to onPlayerDataReady.
        ReflectionUtils.findInstances(
                ReflectionId.ADMOB_INTERSTITIAL_EXO_PLAYER,
                TextureView.SurfaceTextureListener.class, activity,
                3,
                this::onPlayerDataReady
        );
    }

    @Override
    public void refreshConfig() {
        // Config is reloaded first so the handler's refresh runs after the new config is in place.
        initConfig();
        adContext.refreshConfig();
    }


    @Override
    public void onAdLoaded(Object ad) {
        super.onAdLoaded(ad);
        // At load time the ad object itself is searched, while display searches the activity; the
        // action string records which callback triggered the extraction.
        extractAd(ad, "onAdLoaded");
    }

    public final void initConfig() {
        this.config = (AdMobInterstitialConfig) AdSdkRegistry.getInstance().getConfig(AdSdk.ADMOB, AdFormat.INTERSTITIAL);
    }

    private void onPlayerDataReady(TextureView.SurfaceTextureListener surfaceTextureListener) {
        // Null lookup results are dropped, so only real listeners are posted as player data.
        if (surfaceTextureListener != null) {
            getEventBus().post(AdEvent.ON_AD_PLAYER_DATA_READY, surfaceTextureListener);
        }
    }

    public final void extractAd(Object object, String action) {
        // The metadata is chosen by adContext.getAdType() for the interstitial format, so both
        // adContext and config must be set. Tracking data is null when no analysisTracker is
        // present.
        getWebViewExtractor().extract(new WebViewExtractorParams(
                getRequestParams().getAdNetworkInfo(),
                ReflectionId.ADMOB_INTERSTITIAL_WEBVIEW,
                object,
                config.getWebViewConfig().getActualMd(adContext.getAdType(), AdFormat.INTERSTITIAL),
                blocker,
                AdMobInterstitialAdapter.class,
                action,
                analysisTracker != null ? analysisTracker.getTrackingData() : null,
                null
        ));
    }

}
