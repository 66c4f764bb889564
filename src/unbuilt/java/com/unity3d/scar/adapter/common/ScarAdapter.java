/*
 * Contract for an ad adapter. It covers initializing with a user-consent flag; loading generic,
 * interstitial, rewarded or banner ads; collecting signals for a list of ad configs; and showing
 * an ad by ad unit and placement. Each load, initialize or collect call reports through the
 * listener passed with it, while showAd takes no listener.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import java.util.List;

import model.AdConfig;
import model.AdRequestInfo;
import loading.ScarAdListener;

public interface ScarAdapter {
    void loadAd(Context context, String adUnitId, AdConfig config, ScarAdListener listener);

    void initialize(Context context, boolean hasUserConsent, ScarAdListener listener);

    void loadInterstitialAd(
            Context context,
            AdRequestInfo requestInfo,
            InterstitialAdListener listener);

    void loadRewardedAd(
            Context context,
            AdRequestInfo requestInfo,
            RewardedAdListener listener);

    /**
     * Banner loads also take the RelativeLayout that will hold the banner, plus its width and
     * height.
     */
    void loadBannerAd(
            Context context,
            RelativeLayout layout,
            AdRequestInfo requestInfo,
            int width,
            int height,
            BannerAdListener listener);

    void collectSignals(Context context, List<AdConfig> adConfig, ScarAdListener scarAdListener);

    void showAd(Activity activity, String adUnitId, String placement);
}
