/*
 * Wraps the publisher's AdColony banner listener so the adapter sees each AdColony view callback
 * first and then forwards it to the publisher listener taken from the mediation params. When a
 * request fills, the view is stored on the wrapper and an AdSession is built from the tracker,
 * event bus and mediator data. adListener is then replaced by a format wrapper around that
 * session, which receives the load and close notifications. getWrappedListener hands out this
 * intercepting listener to be registered in place of the publisher's own.
 */
package p.haeg.adnetwork;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.mediators.adcolony.banner.AdColonyBannerWrapper;

public class AdColonyBannerAdapter extends AdapterBase<AdColonyBannerWrapper> {

    /**
     * Field initializers run before the constructor body, so publisherAdViewListener is not yet
     * assigned here; the callbacks read it only when they fire.
     */
    public final AdColonyAdViewListener adViewListener = new AdColonyAdViewListener() {
        @Override
        public void onClicked(AdColonyAdView ad) {
            super.onClicked(ad);
            if (publisherAdViewListener != null) {
                publisherAdViewListener.onClicked(ad);
            }
        }

        @Override
        public void onClosed(AdColonyAdView ad) {
            super.onClosed(ad);
            // adListener is only built in onRequestFilled, so a close that arrives before any fill
            // reaches only the publisher listener.
            if (adListener != null) {
                adListener.onStop();
            }
            if (publisherAdViewListener != null) {
                publisherAdViewListener.onClosed(ad);
            }
        }

        @Override
        public void onLeftApplication(AdColonyAdView ad) {
            super.onLeftApplication(ad);
            if (publisherAdViewListener != null) {
                publisherAdViewListener.onLeftApplication(ad);
            }
        }

        @Override
        public void onOpened(AdColonyAdView ad) {
            super.onOpened(ad);
            if (publisherAdViewListener != null) {
                publisherAdViewListener.onOpened(ad);
            }
        }

        @Override
        public void onRequestFilled(AdColonyAdView ad) {
            // Requires the wrapper behind adRef to still be reachable. The view is stored first
            // because createMediatorData reads the zone id from the wrapper's AdColony view.
            adRef.get().setAdColonyAdView(ad);
            onAdFilled();
            AdSession session = new AdSession(
                    eventTracker,
                    createMediatorData(adRef.get(), null, null),
                    ad,
                    eventBus,
                    ahListener,
                    inAppBidding
            );
            session.setAdContainer(adRef.get().getContainer());
            // Each fill creates a new session and wrapper, replacing whatever adListener held
            // before.
            adListener = new AdFormatWrapper(session);
            if (adListener != null) {
                adListener.onAdLoaded(ad);
            }
            if (publisherAdViewListener != null) {
                publisherAdViewListener.onRequestFilled(ad);
            }
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            super.onRequestNotFilled(zone);
            if (publisherAdViewListener != null) {
                publisherAdViewListener.onRequestNotFilled(zone);
            }
        }
    };
    /**
     * Cast from the lifecycle data's listener, so a listener of another type makes the constructor
     * throw ClassCastException.
     */
    public final AdColonyAdViewListener publisherAdViewListener;

    public AdColonyBannerAdapter(@NonNull final MediationParams lifeCycleData) {
        super(lifeCycleData);
        publisherAdViewListener = (AdColonyAdViewListener) lifeCycleData.getAdListener();
        init();
    }

    @Nullable
    @Override
    public Object getWrappedListener() {
        // Returns the intercepting listener rather than the publisher's, so every AdColony
        // callback passes through this adapter first.
        return adViewListener;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void startMonitoring() {

    }

    @Override
    public void stopMonitoring() {

    }

    @NonNull
    public MediatorExtraData createMediatorData(AdColonyBannerWrapper adWrapper, String placementKey, Object ad) {
        // Only the wrapper is read: placementKey and ad do not affect the result, and the
        // wrapper's AdColony view must already be set.
        return new MediatorExtraData(AdSdk.ADCOLONY, adWrapper.getContainer(), AdFormat.BANNER, adWrapper.getAdColonyAdView().getZoneId());
    }
}
