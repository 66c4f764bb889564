/*
 * Adapter for a rewarded ad reached through a mediation holder. It keeps the ad weakly and builds
 * an AdWrapper that supplies content and filter data. It resolves an ad id by trying a precision
 * id, then a cached id, then a regex applied to the matcher config's found string. Ad unit and
 * size queries go to the holder.
 */
package p.haeg.adnetwork;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RewardedAdWrapper extends AbstractAdapter {

	public final AdWrapper adWrapper;
	public final BaseAdConfig adMatcherConfig;
	public final MediatorExtraData adHolder;

	/**
	 * Filled by getAdId from a regex match and cleared on load and on release, so a newly loaded
	 * ad gets a fresh id.
	 */
	public String cachedAdId;

	public RewardedAdWrapper(Object adObject, @Nullable List<String> listenerObjects,
							 MediatorExtraData adHolder, BaseAdConfig adMatcherConfig,
							 AdFormat adFormat, ReflectionId reflectionId, @Nullable EventBus eventBus) {
		super(listenerObjects, eventBus);
		setAdObject(new WeakReference<>(adObject));
		this.adHolder = adHolder;
		this.adMatcherConfig = adMatcherConfig;
		this.adWrapper = new AdWrapper(adMatcherConfig, adHolder.getMediationSdk(), adFormat, reflectionId);
	}

	@Override
	public void destroyAdapter() {

	}

	@NonNull
	@Override
	public String getAdUnitId() {
		return adHolder.getAdUnitId();
	}

	@Override
	public boolean isUnverifiedAd() {
		// Returns false only when filter data exists and marks a house campaign; a missing wrapper
		// or missing data gives true.
		if (adWrapper != null) {
			AdFilterData filterData = adWrapper.getFilterData();
			if (filterData != null) {
				return !filterData.isHouseCampaign();
			}
		}
		return true;
	}

	@NonNull
	@Override
	public AdSdk getAdSdk() {
		// Always GAM here, while getAdSdkInternal returns the holder's mediation SDK.
		return AdSdk.GAM;
	}

	@Nullable
	@Override
	public AdContent<?> getAdapter() {
		return adWrapper;
	}

	@Override
	public void onAdLoaded(@Nullable Object ad) {
		// Passes the stored weak ad object to the wrapper, not the ad argument, and clears the
		// cached id so the next getAdId recomputes it.
		if (adWrapper != null && getAdObject() != null) {
			adWrapper.setAd(getAdObject());
		}
		cachedAdId = null;
	}

	@NonNull
	@Override
	public String getAdId(@Nullable Object adInfo) {
		// A precision id wins and is never cached; an empty cached id counts as absent, so a
		// failed match is tried again on the next call.
		String precisionId = PrecisionResolver.getPrecisionString(getAdSdkInternal(), adHolder);
		if (precisionId != null) {
			return precisionId;
		} else if (!TextUtils.isEmpty(cachedAdId)) {
			return cachedAdId;
		} else {
			String matchSr = adMatcherConfig.findMatch(adInfo, getAdSdkInternal(), AdFormat.REWARDED);
			if (matchSr != null) {
				// Stays null when the regex finds nothing, and that null is returned.
				cachedAdId = extractRegexValue(matchSr);
			}
			return cachedAdId;
		}
	}

	@Nullable
	public final String extractRegexValue(@NonNull String regex) {
		// The pattern comes from config and is compiled on every call; the argument is the text
		// searched, not a pattern.
		final Matcher matcher = Pattern.compile(adMatcherConfig.getRegexConfig()
			.getReg())
			.matcher(regex);

		if (matcher.find() && matcher.group(0) != null) {
			// Returns the piece after the first '=' in the whole match, so a match of cid=abc
			// gives abc; a match without '=' throws ArrayIndexOutOfBoundsException.
			return matcher.group(0).split("=")[1];
		}
		return null;
	}

	@Nullable
	@Override
	public String getAdTitle() {
		return null;
	}

	@Nullable
	@Override
	public String getCallToAction() {
		return null;
	}

	@Nullable
	@Override
	public String getAdapterId() {
		return adWrapper != null ? adWrapper.getContent() : null;
	}

	@Override
	public AdFilterData getVerificationData() {
		return adWrapper != null ? adWrapper.getFilterData() : null;
	}

	@Override
	public void onAdEventData(@Nullable String map) {
		if (adWrapper != null) {
			adWrapper.setAdEventData(map);
		}
	}

	@Nullable
	@Override
	public String getAdUnitIdRaw() {
		return adHolder.getRawAdUnitId();
	}

	@NonNull
	@Override
	public AdSlotSize getAdFormatCache() {
		return adHolder.getAdSize(AdFormat.REWARDED);
	}

	@NonNull
	@Override
	public AdSdk getAdSdkInternal() {
		return adHolder.getMediationSdk();
	}

	@Override
	public void release() {
		super.release();
		cachedAdId = null;
		// The holder is released along with this adapter.
		adHolder.release();
	}
}
