/*
 * Monitors an AppLovin interstitial that may carry VAST video. A static factory builds the
 * FeatureManager, with AppLovin's ad activity names and a VAST audio-track tracker, inside the
 * base constructor call. The constructor then creates a PlayerHelper from the mediation info and
 * loads the VAST config into vastAdWrapper before setting up the ad. A received ad is wrapped
 * weakly in a WebViewAdWrapper and then processed. On display, the player view is looked up and
 * posted as player data, and the activity goes to the WebView extractor with the VAST metadata.
 * attachAd installs a VastAdHandler, and destroy releases the WebView wrapper.
 */
package p.haeg.adnetwork;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdDataType;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class AppLovinInterstitialAdapter extends AbstractAdapter {

    @NonNull
    public final PlayerHelper playerHelper;

    public WebViewAdWrapper webViewAdWrapper;
    public VastAdWrapper vastAdWrapper;

    public AppLovinInterstitialAdapter(@NonNull AdSession adSession) {
        // createFeatureManager is static because it is evaluated as a super() argument, before any
        // instance field exists.
        super(adSession, createFeatureManager(adSession), false);
        this.playerHelper = new PlayerHelper(adSession.getMediatorData().getMediationInfo());
        // The VAST config must be loaded before setupAd, since extractVastAd and updatePlayer
        // dereference vastAdWrapper without a check.
        initVastAdWrapper();
        setupAd(adSession.getAdView(), adSession.getMediatorData(), null);
    }

    @NonNull
    public static FeatureManager createFeatureManager(AdSession adSession) {
        return new FeatureManager(new AdRequestParams2(
                adSession.getEventBus(),
                adSession.getResourceHandle(),
                AdSdk.APPLOVIN,
                AppLovinConstants.INSTANCE.getAdActivityNames(),
                AdFormat.INTERSTITIAL,
                adSession.getMediatorData().getMediationInfo(),
                adSession.getMediatorData().getAdUnitId(),
                createAudioTrackConfig(adSession),
                null
        ));
    }

    /**
     * Unlike the plain interstitial tracker, this one is tagged AdDataType.VAST and uses the VAST
     * audio-track reflection id both as the id and as its string label.
     */
    @NonNull
    public static MyTargetAdInstance createAudioTrackConfig(AdSession adSession) {
        return new AudioTrackPlayerAdNetwork(new PlayerParams(
                AdSdk.APPLOVIN,
                AdFormat.INTERSTITIAL,
                AdDataType.VAST,
                adSession.getResourceHandle(),
                ReflectionId.APPLOVIN_INTERSTITIAL_VAST_AUDIO_TRACK,
                AdNetworkConfigs.AdNetworkUtils.getKey(),
                AdNetworkConfigs.AdNetworkUtils.getDefaultValue(),
                ReflectionId.APPLOVIN_INTERSTITIAL_VAST_AUDIO_TRACK.toString(),
                PlayerConfigOwner.AD,
                null
        ));
    }

    @Override
    public void onAdDisplayed(@Nullable Activity activity) {
        // The base class handles the display first; VAST extraction follows, even for a null
        // activity, which extractVastAd then rejects.
        super.onAdDisplayed(activity);
        extractVastAd(activity);
    }

    public final void extractVastAd(Activity activity) {
        if (activity == null) return;
        // The player view is located by the package keys in the VAST player config. A missing view
        // only skips the player-data post, and WebView extraction still runs.
        View playerView = ViewFinder.findView(activity, vastAdWrapper.getPlayerConfig(AdDataType.VAST).getPlayerViewPackageKeys().toArray(new String[0]));
        if (playerView != null) {
            getEventBus().post(AdEvent.ON_AD_PLAYER_DATA_READY, playerView);
        }
        getWebViewExtractor().extract(new WebViewExtractorParams(
                getRequestParams().getAdNetworkInfo(),
                ReflectionId.APPLOVIN_INTERSTITIAL_VAST_WEBVIEW,
                activity,
                vastAdWrapper.getVastConfig().getVastMD(),
                blocker,
                AppLovinInterstitialAdapter.class,
                "onAdDisplayed",
                analysisTracker != null ? analysisTracker.getTrackingData() : null,
                null
        ));
    }

    @Override
    public void updatePlayer() {
        // Merges the VAST config's player settings with the player options from the request
        // params.
        playerHelper.update(vastAdWrapper.getPlayerSettings(), getRequestParams().getPlayerOptions());
    }

    @Override
    public void onAdReceived(@Nullable Object ad) {
        // The wrapper is built before processAd. It holds the ad only through a WeakReference, so
        // the wrapper alone does not keep the ad reachable.
        createWebViewAdWrapper(new WeakReference<>(ad));
        processAd(ad);
    }

    public final void createWebViewAdWrapper(WeakReference<Object> object) {
        // Reads adHandler's network config, so attachAd must already have set adHandler. A failure
        // is reported and leaves webViewAdWrapper as it was.
        try {
            webViewAdWrapper = new WebViewAdWrapper(
                    getEventBus(),
                    object,
                    AdFormat.INTERSTITIAL,
                    ReflectionId.APPLOVIN_INTERSTITIAL_OBJECT,
                    (AdNetworkConfig) adHandler.getNetworkConfig()
            );
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public final void releaseWebViewAdWrapper() {
        // The null check and reset make repeated calls harmless; a second destroy finds nothing to
        // release.
        if (webViewAdWrapper != null) {
            webViewAdWrapper.release();
            webViewAdWrapper = null;
        }
    }

    @Override
    public void destroy() {
        // Base teardown runs first, then the WebView wrapper is released.
        super.destroy();
        releaseWebViewAdWrapper();
    }

    @Override
    public void attachAd(Object ad, MediatorExtraData mediatorExtraData) {
        // requireNonNull makes missing mediation info fail here with NullPointerException, and the
        // cast requires it to be AppLovinMediationInfo.
        adHandler = new VastAdHandler(
                ad,
                getActivityNames(),
                mediatorExtraData,
                AdContainer.INTERSTITIAL_VAST,
                (AppLovinMediationInfo) Objects.requireNonNull(getRequestParams().getMediationInfo()),
                getEventBus()
        );
    }

    public final void initVastAdWrapper() {
        // The cast requires the registry's AppLovin interstitial config to be a VastAdWrapper,
        // otherwise ClassCastException is thrown.
        vastAdWrapper = (VastAdWrapper) AdSdkRegistry.getInstance().getConfig(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL);
    }

}
