/*
 * Wraps a mediated native ad for the NativeAdapter interface by splitting the work between two
 * objects. The MediatorExtraData holder answers the ad unit ids, slot size and mediation SDK. A
 * NativeAdapterHolder, built from the holder's mediation SDK with the NATIVE format and the
 * FACEBOOK_NATIVE_JSON reflection id, answers the ad id and call to action. It can only do so once
 * onAdLoaded has handed it the ad.
 */
package p.haeg.adnetwork;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

/**
 * Reports FACEBOOK as the ad SDK, while getAdSdkInternal returns the mediation SDK from the
 * holder.
 */
public class NativeAdWrapper extends NativeAdapter {

	public final MediatorExtraData adHolder;
	public final NativeAdapterHolder nativeAdapter;

	public NativeAdWrapper(MediatorExtraData holder) {
		this.adHolder = holder;
		// The adapter is created eagerly, so getAdapter never returns null, even before any ad has
		// loaded.
		nativeAdapter = new NativeAdapterHolder(holder.getMediationSdk(), AdFormat.NATIVE, ReflectionId.FACEBOOK_NATIVE_JSON);
	}

	@Nullable
	@Override
	public AdContent<?> getAdapter() {
		return nativeAdapter;
	}

	@Override
	public void onAdLoaded(@Nullable Object ad) {
		// Held weakly, so the adapter does not keep the loaded ad alive.
		nativeAdapter.setAd(new WeakReference<>(ad));
	}

	@NonNull
	@Override
	public AdSlotSize getAdFormatCache() {
		return adHolder.getAdSize(AdFormat.NATIVE);
	}

	@NonNull
	@Override
	public AdSdk getAdSdk() {
		return AdSdk.FACEBOOK;
	}

	@Override
	public void onActivityAttached(Activity activity) {

	}

	@NonNull
	@Override
	public String getAdId(@Nullable Object ad) {
		// The ad argument is ignored. The id comes from the adapter, which only receives the ad in
		// onAdLoaded.
		return nativeAdapter.getAdId();
	}

	@NonNull
	@Override
	public String getAdUnitId() {
		return adHolder.getAdUnitId();
	}

	/**
	 * Title, subtitle and container are always null here.
	 */
	@Nullable
	@Override
	public String getAdTitle() {
		return null;
	}

	@Nullable
	@Override
	public String getSubtitle() {
		return null;
	}

	@Nullable
	@Override
	public String getCallToAction() {
		return nativeAdapter.getCallToAction();
	}

	@Nullable
	@Override
	public ViewGroup getContainer() {
		return null;
	}

	@Override
	public void destroyAdapter() {
		// destroyAdapter touches only the adapter, while release also releases the holder.
		nativeAdapter.destroy();
	}

	@Nullable
	@Override
	public String getAdUnitIdRaw() {
		return adHolder.getRawAdUnitId();
	}

	@Override
	public AdContainer getAdType() {
		return AdContainer.NATIVE_AD;
	}

	@NonNull
	@Override
	public AdSdk getAdSdkInternal() {
		return adHolder.getMediationSdk();
	}

	@Override
	public void onAdClosed() {

	}

	/**
	 * Releases the adapter and then the shared holder.
	 */
	@Override
	public void release() {
		nativeAdapter.release();
		adHolder.release();
	}

	@Nullable
	@Override
	public String getAdapterId() {
		return null;
	}
}
