/*
 * A partial ScarAdapter that forwards initialize, loadAd and collectSignals to a ScarAdLoader and
 * shows ads looked up by placement. The constructor sets only the error handler, so a subclass
 * must assign loader before those forwarding calls. showAd finds only ads that a subclass has put
 * into adsByPlacement. It reports a GMA no-ad error for a missing placement; otherwise it records
 * the ad as currentAd and shows it on the main thread.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import model.AdConfig;
import model.ScarAd;
import loading.ScarAdListener;
import loading.ScarAdLoader;

public abstract class BaseScarAdapter implements ScarAdapter {
    protected ScarAdLoader loader;

    protected ScarAd currentAd;

    /**
     * Keyed by placement; because ConcurrentHashMap rejects null keys, showAd with a null
     * placement throws NullPointerException.
     */
    protected Map<String, ScarAd> adsByPlacement = new ConcurrentHashMap<>();

    protected AdapterErrorHandler<AdapterError> errorHandler;

    public BaseScarAdapter(AdapterErrorHandler<AdapterError> errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void loadAd(Context context, String adUnitId, AdConfig config, ScarAdListener listener) {
        loader.loadAd(context, adUnitId, config, listener);
    }

    @Override
    public void initialize(Context context, boolean hasUserConsent, ScarAdListener listener) {
        loader.initialize(context, hasUserConsent, listener);
    }

    @Override
    public void collectSignals(
            Context context, List<AdConfig> configs, ScarAdListener scarAdListener) {
        loader.collectSignals(context, configs, scarAdListener);
    }

    @Override
    public void showAd(Activity activity, String adUnitId, String placement) {
        // For example, showAd(activity, "unit1", "rewarded") with no "rewarded" entry reports
        // NO_AD_ERROR with the message "Could not find ad for placement 'rewarded'." and shows
        // nothing.
        ScarAd ad = adsByPlacement.get(placement);
        if (ad == null) {
            AdapterError error = GmaAdapterError.createNoAdError(placement, adUnitId,
                    "Could not find ad for placement '" + placement + "'.");
            errorHandler.handleError(error);
            return;
        }

        // Set on the calling thread before the show is posted to the main thread.
        currentAd = ad;

        // run() shows the ad found for this call, so a second showAd before then does not change
        // which ad it shows.
        MainThreadRunner.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ad.show(activity);
            }
        });
    }
}
