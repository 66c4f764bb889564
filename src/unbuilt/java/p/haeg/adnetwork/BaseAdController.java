/*
 * Base controller tying one ad session to a blocker, an analysis tracker and an ad adapter. The
 * constructor reads the ad format, registers full-screen duration and click-threshold triggers on
 * the event bus, and creates the blocker and tracker. A subclass attaches the ad, and
 * processAdEvent then wires the adapter into both. The inner listener reacts to ad type detection,
 * blocks and closes by posting bus events, evaluating rules and reporting results to the session's
 * event tracker. release tears these down, unregisters the triggers and resets the block flags.
 */
package p.haeg.adnetwork;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.adapter.VerificationStatus;
import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

public abstract class BaseAdController extends AdNetworkAdapter2 {

	@NonNull
	public final AdFormat adFormat;
    public final AdListenerRef blocker;
    @Nullable
    public AdDataHolder analysisTracker;
    /**
     * No method here assigns it except release, which sets it to null; attachActivity,
     * processAdEvent and the block reports use it without a null check, so it must be set before
     * they run.
     */
    public AdAdapter adContext;

	public EventBusParams<Long> durationTrigger;
	public EventBusParams<ClickThresholdData.ClickThresholdItem> clickTrigger;

	/**
	 * blockedByRule answers the listener's isAdBlocked and blockedByReasons answers
	 * isClickBlocked; release resets both.
	 */
	public boolean blockedByRule = false;
	public boolean blockedByReasons = false;

	public BaseAdController(@NonNull AdSession session, @NonNull FeatureManager featureManager,
							boolean isAdExperienceEnabled) {
		this(session, featureManager, isAdExperienceEnabled, true);
	}

	/**
	 * Only full-screen formats get triggers; for other formats both trigger fields stay null.
	 */
	public final void initTriggers() {
		initLimitTrigger();
		initClickTrigger();
	}

	public final void initClickTrigger() {
		if (adFormat.isFullScreenFormat()) {
			clickTrigger = new EventBusParams<>(AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
				this::onClickThresholdExceeded);
			getEventBus().register(clickTrigger);
		}
	}

	public final void initLimitTrigger() {
		if (adFormat.isFullScreenFormat()) {
			durationTrigger = new EventBusParams<>(AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
				this::onDurationExceeded);
			getEventBus().register(durationTrigger);
		}
	}

	public BaseAdController(@NonNull AdSession session, @NonNull FeatureManager featureManager,
							boolean isAdExperienceEnabled, boolean isApiFeaturesEnabled) {
		super(session, featureManager);
		// adFormat has to be assigned before initTriggers, because both trigger init methods check
		// it.
		adFormat = featureManager.getConfig().getAdFormat();
		initTriggers();
        // listener is a field initializer, which Java runs after super returns and before this
        // body, so it is already set here.
        blocker = new AdListenerRef(listener, adFormat, session.getExtraData().getAd(),
				session.getAdWrapper() != null ? session.getAdWrapper().getAdObject() : null,
                null, isAdExperienceEnabled);
        analysisTracker = new AdDataHolder(adFormat, session.getExtraData().getAd(), getEventBus(),
                session.getOptions(), getAdParams().getTrackingParams(),
				isApiFeaturesEnabled,
				session.getExtraData().getExtras());
    }

    /**
     * The subclass attaches the ad first; the holder's ad unit id is then passed as
     * processAdEvent's eventType argument.
     */
    public void attachAd(Object ad, @NonNull MediatorExtraData holder,
						 @Nullable AdContainer adContainer, DataEnricher dataEnricher) {
		attachAd(ad, holder);
		processAdEvent(holder.getAdUnitId(), adContainer, dataEnricher);
	}

    abstract public void attachAd(Object ad, @NonNull MediatorExtraData holder);

    public final AdBlockListener listener = new AdBlockListener() {
		@Override
		public boolean isAdBlocked() {
			return BaseAdController.this.blockedByRule;
		}

		@Override
		public boolean isClickBlocked() {
			return BaseAdController.this.blockedByReasons;
		}

		@Override
		public void onAdEvent(String eventType) {
			BaseAdController.this.onAdEvent(eventType);
		}

		@Override
		public void onAdTypeDetected() {
			// The flag makes detection handling run once per controller; later calls return at
			// once.
			if (getAdTypeExtractedFlag().get()) {
				return;
			}
			getAdTypeExtractedFlag().set(true);

			dispatchFilterData();

			// Rule evaluation and the verification report are handed to TaskExecutor as a
			// ScheduledTask instead of running inline.
			TaskExecutor.getInstance().execute(new ScheduledTask(this::reportAdType));

			getEventBus().post(AdEvent.ON_AD_TYPE_EXTRACTED, adContext.getExtractedAdType());
		}

		@Override
		public void onAdClosed() {
			release4();
		}

		private void reportAdType() {
			reportVerification(evaluateRules());
		}

		private boolean evaluateRules() {
			try {
				// Parses the registry rules for this adapter id and matches them; any exception
				// counts as no match.
				return matchesRules(RuleParser.parse(adContext.getAdapterId(), AdSdkRegistry.getInstance().getRules()));
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			}
		}

		private void dispatchFilterData() {
			if (adContext == null) {
				return;
			}
			AdFilterData filterData = adContext.getVerificationData();
			if (filterData == null) {
				return;
			}

			getEventBus().post(AdEvent.ON_AD_FILTER_DATA_EXTRACTED, filterData);
		}

		@Override
		public void onBlocked(@NonNull WeakReference<WebView> webView, @NonNull Set<AdBlockReason> blockReasons,
							  @Nullable String reporterClass, @Nullable String reporterDetails) {
			if (analysisTracker != null) {
				analysisTracker.onBlocked();
			}
			// The flag is set before notifying, so anything reacting to onAdBlocked or the bus
			// event already sees isAdBlocked as true.
			blockedByRule = true;
			BaseAdController.this.onAdBlocked();
			getEventBus().post(AdEvent.ON_AD_BLOCKED, blockReasons.toArray(new AdBlockReason[blockReasons.size()]));
			// Chains into onBlockedWithReasons with an empty set of unverified reasons, which sets
			// blockedByReasons and reports the block.
			onBlockedWithReasons(webView, blockReasons, new HashSet<>(), reporterClass, reporterDetails);
		}

		@Override
		public void onBlockedWithReasons(@NonNull WeakReference<WebView> webView,
										 @NonNull Set<AdBlockReason> blockReasons,
										 @NonNull Set<AdBlockReason> unverifiedBlockReasons,
										 @Nullable String reporterClass,
										 @Nullable String reporterDetails) {

			// Set even when the session has no event tracker.
			blockedByReasons = true;
			if (getSession().getEventTracker() != null) {
				getSession().getEventTracker().reportBlocked(getSession().getExtraData().getAd(), adFormat,
					adContext.getAdSdk(), adContext.getAdId(webView.get()),
					adContext.getAdUnitId(), getSession().getListener(), blockReasons, unverifiedBlockReasons,
					reporterClass, reporterDetails);
			}
        }

		private void reportVerification(boolean isBlocked) {
			AdSession session = getSession();
			if (session == null) {
				return;
			}

			AdEventTracker adEventsTracker = session.getEventTracker();
			// Read once, since release() may null the field on another thread.
			AdAdapter adContext = BaseAdController.this.adContext;
			if (adEventsTracker == null || adContext == null) {
				return;
			}

			MediatorExtraData extraData = session.getExtraData();
			Object ad = extraData != null ? extraData.getAd() : null;
			AdSdk adSdk = adContext.getAdSdk();
			String adUnitId = adContext.getAdUnitId();
			AHListener listener = session.getListener();

			AdFilterData filterData = adContext.getVerificationData();

			// A house campaign is reported as not verified whatever isBlocked is; otherwise only
			// an unblocked ad is reported verified, and a blocked one gets no report from this
			// method.
			if (filterData != null && filterData.isHouseCampaign()) {
				adEventsTracker.reportNotVerified(ad, adFormat, adSdk, adUnitId,
					DirectMediationAdNotVerifyReason.NOT_ANALYZED_HOUSE_CAMPAIGN, listener);
			} else if (!isBlocked) {
				adEventsTracker.reportVerified(ad, adFormat, adSdk, adUnitId, listener);
			}
		}
	};

	public void onAdEvent(String eventType) {

	}

	@Override
	public void release() {
		if (blocker != null) {
			blocker.release();
		}
		if (analysisTracker != null) {
			analysisTracker.release();
			analysisTracker = null;
		}
		if (adContext != null) {
			adContext.release();
			adContext = null;
		}

		getEventBus().unregister(durationTrigger);
		durationTrigger = null;
		getEventBus().unregister(clickTrigger);
		clickTrigger = null;

		// Resetting the flags makes the listener report not blocked after release.
		blockedByRule = false;
		blockedByReasons = false;

		super.release();
	}

	public boolean matchesRules(@NonNull Set<String> rules) {
		// The checks short-circuit in order, so blocker.matches runs only with a non-empty rule
		// set, both collaborators present and an unverified ad.
		return !rules.isEmpty()
			&& adContext != null
			&& blocker != null
			&& adContext.isUnverifiedAd()
			&& blocker.matches(rules);
	}

	@Override
	public AdResult getAdResult() {
		return blocker.getAdResult();
	}

	@Override
	public AdSdk getAdSdk() {
		// Falls back to NONE once release has cleared the adapter.
		return this.adContext != null ? adContext.getAdSdk() : AdSdk.NONE;
	}

	@Override
	public void onStart() {
		blocker.start();
	}

    @Override
    public void attachActivity(@Nullable Activity activity) {
        // adContext must already be set; it is used here without a null check.
        adContext.onActivityAttached(activity);
        super.attachActivity(activity);
    }

	@Override
	public void stopTracking() {
		if (analysisTracker != null) {
			analysisTracker.stopTracking();
		}
	}

	@Override
	public VerificationStatus getVerificationStatus() {
		return VerificationStatus.DO_NOT_WAIT;
	}

    @Override
    public void onStop() {
        blocker.stop();
    }

	public final void processAdEvent(@NonNull String eventType, @Nullable AdContainer adContainer, DataEnricher dataEnricher) {
		// The tracker is attached first and then handed to the blocker, and both calls need
		// adContext already set.
		analysisTracker.attach(eventType, adContext, adContainer, dataEnricher);
		blocker.attach(adContext, analysisTracker);
	}

	/**
	 * Run by durationTrigger when a full-screen ad passes its duration limit. It stops the
	 * blocker, blocks for the given wait time, posts ON_AD_BLOCKED and reports a force-close
	 * reason. It returns Unit because it is passed as a Kotlin function reference.
	 */
	public Unit onDurationExceeded(Long waitTimeMs) {
		blocker.stop();
		blocker.blockForDuration(waitTimeMs);

		getEventBus().post(AdEvent.ON_AD_BLOCKED, new AdBlockReason[]{AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD});

		Set<AdBlockReason> reasons = new HashSet<>();
		reasons.add(AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD);
		notifyBlocked(reasons);
		return Unit.INSTANCE;
	}

	/**
	 * Same sequence as onDurationExceeded, with the blocker blocked by the click-threshold item
	 * and the clicks-threshold reason reported.
	 */
	public Unit onClickThresholdExceeded(@Nullable ClickThresholdData.ClickThresholdItem item) {
		blocker.stop();
		blocker.blockForClicks(item);
		getEventBus().post(AdEvent.ON_AD_BLOCKED, new AdBlockReason[]{AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD});
		Set<AdBlockReason> reasons = new HashSet<>();
		reasons.add(AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD);
		notifyBlocked(reasons);
		return Unit.INSTANCE;
	}

	/**
	 * Reports with a null argument for the ad id lookup, no unverified reasons and no reporter
	 * details, and does nothing when the session has no event tracker.
	 */
	public final void notifyBlocked(Set<AdBlockReason> reasons) {
		if (getSession().getEventTracker() != null) {
			getSession().getEventTracker().reportBlocked(getSession().getExtraData().getAd(), adFormat,
					adContext.getAdSdk(), adContext.getAdId(null),
					adContext.getAdUnitId(), getSession().getListener(), reasons, new HashSet<>(), null, null);
		}
	}
}
