/*
 * Runs the keyboard side of a text-input bridge on Android: it attaches an invisible 1x1
 * key-receiver view or a presenter-built native field to a root container, then tracks the soft
 * keyboard and reports its height and phases outward. showTransparentInternal sets up a
 * transparent session, gives focus to a new KeyReceiverView and starts keyboard tracking. Keyboard
 * tracking uses the WindowInsetsAnimation callbacks on API 30 and later, and an invisible
 * PopupWindow probe on older versions. Both paths update keyboardVisible and keyboardHeight and
 * send an "OnKeyboardAreaChanged" message plus keyboard events. The failure paths log each cleanup
 * error, reset the shared state and report the fault.
 */
package com.valdelix.input;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayDeque;
import java.util.List;

public final class UniTextNativeInput {
    private static final String TAG = "UniText";

    /**
     * Contract for the objects that build and drive a native field view: create returns the view
     * for a hidden EditText, update refreshes it with a new context and presentation, layout
     * places it in a pixel rectangle with a vertical-alignment code, and destroy releases it.
     */
    public interface NativeFieldPresenter {
        View create(Activity activity, EditText hiddenInput,
                    NativeFieldContext context, NativeFieldPresentation presentation);

        void update(View view, EditText hiddenInput,
                    NativeFieldContext context, NativeFieldPresentation presentation);

        void layout(View view, EditText hiddenInput,
                    int x, int y, int width, int height,
                    int contentVerticalAlignment);

        void destroy(View view, EditText hiddenInput);
    }

    /**
     * Immutable, display-only settings for a native field; only the outer class can build one,
     * through the private constructor.
     */
    public static final class NativeFieldPresentation {
        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        public String getIdentifier() {
            return identifier;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getPresenterData() {
            return presenterData;
        }

        public String getPresenterId() {
            return presenterId;
        }

        private NativeFieldPresentation(String presenterId, String placeholder, String identifier,
                                        String presenterData) {
            // The presenter id is checked by requireManagedPresenterId before anything else is
            // stored, so an invalid id throws and no object is built; the other three nulls become
            // empty strings, so the getters never return null.
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }

    private PopupWindow keyboardProbe;
    private View keyboardProbeView;
    private FrameLayout rootContainer;
    private View activeView;
    private ReplicaEditText nativeField;
    private View nativeFieldRoot;
    private NativeFieldPresenter nativeFieldPresenter;
    private NativeFieldContext nativeFieldContext;
    private NativeFieldPresentation nativeFieldPresentation;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean isNativeField;
    private int nativeSessionId;
    private int nativeProducerEpoch;
    private int nativeRevision;
    private int authorityRevision;
    private int nativeInputType;
    private int nativeImeOptions;
    /**
     * -1 is the starting value and is restored in terminateFailedActivityRebind, so it marks "no
     * hint" apart from any real hint index.
     */
    private int nativeAutofillHint = -1;
    private boolean nativeWraps;
    private boolean nativeAcceptsNewlines;
    private int nativeReturnKey;
    private boolean nativeReadOnly;
    private boolean nativeCopyAllowed;
    private boolean nativePasswordMode;
    private NativeFieldEvent inFlightNativeEvent;
    private ReplicaOperation activeNativeOperation;
    private int contextVersion;
    private int contextWindowStart;
    /**
     * Queued native edits, drained in FIFO order; terminateFailedActivityRebind empties it along
     * with the other session state.
     */
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<>();
    private boolean replayingNativeOperations;
    private boolean suppressNativeEvents;
    /**
     * volatile, as are activityRebindPending, keyboardVisible and keyboardHeight, so a read on
     * another thread sees the latest write without locking.
     */
    private volatile Activity activity;
    private int transparentSessionId;
    private int transparentEpoch;
    private int transparentRevision;
    private UniTextInputConnection transparentInputConnection;
    private boolean activityRebindFrozen;
    private volatile boolean activityRebindPending;
    private boolean producerFrozenBeforeRebind;
    private boolean keyboardVisibleBeforeRebind;
    private Activity rebindSourceActivity;
    private int deferredActivitySessionId;
    /**
     * Actions held back during an Activity rebind; each is cancelled rather than dropped when the
     * rebind fails.
     */
    private final ArrayDeque<DeferredActivityAction> deferredActivityActions =
            new ArrayDeque<>();
    private boolean inputProducerFrozen;
    private int quiesceRequestId;
    private boolean quiesceBarrierDispatched;
    private String frozenNativeText;
    private String nativeMappingText;
    private boolean hasPendingRect;
    private int dockedFieldBottom;
    private volatile boolean keyboardVisible;
    private volatile int keyboardHeight;
    /**
     * Held as Object and non-null only while the API 30 callback is installed, which makes it the
     * guard that stops startKeyboardListenerR from installing a second callback.
     */
    private Object insetsAnimationCallback;
    private boolean imeAnimationActive;
    private boolean preAnimationImeVisible;
    /**
     * One editable reused by every transparent receiver view; it is cleared, never replaced, so a
     * renewed producer keeps the text already typed.
     */
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();

    /**
     * Starts a transparent session: it validates the ids, decides whether the previous producer is
     * being renewed, attaches a new receiver view, then records the session fields and focuses the
     * view. showKeyboard only chooses whether the soft input is asked to appear; the keyboard
     * listener is started either way.
     */
    private void showTransparentInternal(int sessionId, int producerEpoch, int inputType,
                                         int imeOptions, boolean showKeyboard) {
        // Zero is the reset value of the session and epoch fields, so both ids must be positive to
        // stay apart from "no session".
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (producerEpoch <= 0) {
            throw new IllegalArgumentException("epoch must be positive.");
        }
        // A renewal needs all four things: the same session id, a transparent field (not a native
        // one), a frozen producer and a dispatched quiesce barrier. For example, a repeat call
        // with session 7 after a quiesce of session 7 keeps the text, while session 8 clears it.
        boolean renewedProducer = activeView != null
                && !isNativeField
                && transparentSessionId == sessionId
                && inputProducerFrozen
                && quiesceBarrierDispatched;
        // Any session still attached must finish its quiesced release before the new view replaces
        // it.
        if (activeView != null) {
            requireQuiescedRelease();
        }
        // Without a renewal the shared editable is emptied, its caret is put at 0 and the context
        // counters start again from zero.
        if (!renewedProducer) {
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
            contextVersion = 0;
            contextWindowStart = 0;
        }

        UniTextNativeInput owner = this;
        KeyReceiverView receiverView = new KeyReceiverView(
                activity, owner, sessionId, producerEpoch, inputType, imeOptions, sharedEditable);
        ensureRootContainer();
        // The 1x1 size with bottom-start gravity keeps the receiver able to take focus and input
        // while it covers almost nothing.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        lp.gravity = Gravity.BOTTOM | Gravity.START;
        // The new view is attached before hideInternal runs. If either step throws, only the new
        // view and an empty root are removed and the error is rethrown; none of this method's own
        // field writes have happened yet.
        try {
            rootContainer.addView(receiverView, lp);
            hideInternal();
        } catch (Throwable failure) {
            detachFromParent(receiverView);
            releaseEmptyRootContainer();
            throw propagate(failure);
        }

        // These writes run only after the attach succeeded. They start the revision at 0 and clear
        // the frozen and quiesce state left by any earlier producer.
        isNativeField = false;
        transparentSessionId = sessionId;
        transparentEpoch = producerEpoch;
        transparentRevision = 0;
        transparentInputConnection = null;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;

        // The soft-input adjust mode is overridden before activeView is set, and
        // terminateFailedActivityRebind later calls restoreSoftInputAdjust.
        overrideSoftInputAdjust();
        activeView = receiverView;
        // The pending rectangle is applied now and again from a posted Runnable, which runs after
        // the current call finishes and so gets a second chance once the new view is in place.
        applyPendingRectIfPossible();
        rootContainer.post(new Runnable() {
            @Override
            public void run() {
                applyPendingRectIfPossible();
            }
        });

        // Focus is requested before any soft input is shown so that the keyboard binds to this
        // receiver view.
        receiverView.requestFocus();
        startKeyboardListener();

        if (showKeyboard) {
            showSoftInput(receiverView);
        }
    }

    /**
     * API 30 (R) and later use inset animations; older versions fall back to the popup probe.
     */
    private void startKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startKeyboardListenerR();
        } else {
            startKeyboardListenerLegacy();
        }
    }

    /**
     * Detects the keyboard on older versions by opening an invisible popup whose window resizes
     * with the IME, then watching how its visible frame shrinks.
     */
    private void startKeyboardListenerLegacy() {
        // A non-null probe means the listener is already running, so repeat calls do nothing.
        if (keyboardProbe != null) {
            return;
        }
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // 150 dp in pixels. At a density of 2.75 that is 412, so a frame change of 412 px or less
        // counts as "no keyboard".
        int keyboardThreshold = (int) (150 * dm.density);
        int screenWidth = dm.widthPixels;
        final View probeView = new View(activity);
        keyboardProbeView = probeView;
        // Zero width with full height lets the popup's visible frame follow the screen height
        // while covering no width.
        final PopupWindow probe = new PopupWindow(probeView, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        // ADJUST_RESIZE makes the popup window shrink when the IME opens, and that shrink is what
        // the layout listener measures.
        probe.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // INPUT_METHOD_NEEDED lets the popup's window interact with the input method, so its
        // visible frame follows the keyboard.
        probe.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        probe.setBackgroundDrawable(new ColorDrawable(0));
        keyboardProbe = probe;

        // The keyboard height is how far the visible frame bottom dropped below the largest bottom seen.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int maxBottom;
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                probeView.getWindowVisibleDisplayFrame(visibleFrame);
                int displayBottom = visibleFrame.bottom;
                // maxBottom only grows, so it keeps the tallest frame seen with no keyboard. For
                // example, with maxBottom 2400 and a current bottom of 1500 the height is 900.
                if (displayBottom > maxBottom) {
                    maxBottom = displayBottom;
                }
                int currentHeight = maxBottom - displayBottom;
                // A drop at or below the threshold is reported as height 0, so small changes in
                // the frame are not treated as a keyboard.
                boolean currentlyVisible = currentHeight > keyboardThreshold;
                if (!currentlyVisible) {
                    currentHeight = 0;
                }
                // Events are sent only when visibility or height changes, so repeated layouts with
                // the same frame stay quiet.
                if (currentlyVisible != keyboardVisible || currentHeight != keyboardHeight) {
                    boolean wasVisible = keyboardVisible;
                    keyboardVisible = currentlyVisible;
                    keyboardHeight = currentHeight;
                    animateDockedField(currentHeight);
                    sendMessage("OnKeyboardAreaChanged", (currentlyVisible ? "1" : "0") + '\u001F' + currentHeight);
                    int phase = resolveKeyboardPhase(wasVisible, currentlyVisible);
                    // This path has no animation, so duration and progress are 0, the easing code
                    // is 3 and the last flag is false.
                    sendKeyboardEvent(phase, 0, 0, screenWidth, currentHeight, 0f, 3, 0f, false);
                    // Since there is no animation, a phase 0 is followed at once by event 2 at the
                    // same height, and a phase 3 by event 4 at height 0, so every start also gets
                    // an end.
                    if (phase == 0) {
                        sendKeyboardEvent(2, 0, 0, screenWidth, currentHeight, 0f, 3, 0f, false);
                    } else if (phase == 3) {
                        sendKeyboardEvent(4, 0, 0, screenWidth, 0, 0f, 3, 0f, false);
                    }
                }
            }
        };
        probeView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Showing the popup is posted to the decor view, and the guard checks that this probe is
        // still the current one and that the decor has a window token.
        final View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                // If the listener was stopped or restarted before this runs, keyboardProbe no
                // longer matches and the stale popup is never shown; a missing window token would
                // make showAtLocation fail.
                if (keyboardProbe == probe && decor.getWindowToken() != null) {
                    probe.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
    }

    /**
     * Tracks the IME on API 30 and later through inset animation callbacks on the content view,
     * and also through applied insets on the root container when one exists.
     */
    private void startKeyboardListenerR() {
        if (insetsAnimationCallback != null) {
            return;
        }
        // Without the content view there is nothing to attach to; the method returns and leaves
        // insetsAnimationCallback null, so a later call tries again.
        final View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        // DISPATCH_MODE_STOP keeps these animation callbacks from being dispatched to the content
        // view's children.
        WindowInsetsAnimation.Callback callback = new WindowInsetsAnimation.Callback(
                WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
            // onPrepare runs before the insets change, so the root insets still show the state
            // from before the animation; onStart compares against that saved state.
            @Override
            public void onPrepare(WindowInsetsAnimation animation) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                    return;
                }
                // The flag is set and any running docked-field animation is cancelled, so the
                // inset callbacks alone move the field during the IME animation.
                imeAnimationActive = true;
                UniTextNativeInput.this.cancelDockedFieldAnimation();
                WindowInsets insets = contentView.getRootWindowInsets();
                if (insets == null) {
                    preAnimationImeVisible = false;
                    return;
                }
                preAnimationImeVisible = insets.isVisible(WindowInsets.Type.ime());
            }

            // By onStart the root insets show the end state, so comparing them with the saved
            // pre-animation state gives the phase. The duration is converted to seconds, so 250 ms
            // becomes 0.25.
            @Override
            public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation,
                                                        WindowInsetsAnimation.Bounds bounds) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                    return bounds;
                }
                WindowInsets insets = contentView.getRootWindowInsets();
                boolean visible = insets != null && insets.isVisible(WindowInsets.Type.ime());
                int height = insets != null
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                int phase = resolveKeyboardPhase(preAnimationImeVisible, visible);
                float duration = animation.getDurationMillis() / 1000f;
                int easing = mapInterpolatorToEasing(animation.getInterpolator());
                float progress = 0f;
                int screenWidth = UniTextNativeInput.this.getScreenWidth();
                sendKeyboardEvent(phase, 0, 0, screenWidth, height, duration, easing, progress, true);
                // When the phase is 0, visibility and the final height are published at the start
                // of the animation; in other cases the stored values change only in onEnd.
                if (phase == 0) {
                    keyboardVisible = true;
                    keyboardHeight = height;
                    sendMessage("OnKeyboardAreaChanged", "1" + '\u001F' + height);
                }
                return bounds;
            }

            // Only the first running IME animation is used on each frame; it sends phase 1 with
            // the current inset height and interpolated fraction, and moves the docked field to
            // that height.
            @Override
            public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> runningAnimations) {
                for (WindowInsetsAnimation anim : runningAnimations) {
                    if ((anim.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                        continue;
                    }
                    int height = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    float progress = anim.getInterpolatedFraction();
                    float duration = anim.getDurationMillis() / 1000f;
                    int easing = mapInterpolatorToEasing(anim.getInterpolator());
                    int screenWidth = UniTextNativeInput.this.getScreenWidth();
                    sendKeyboardEvent(1, 0, 0, screenWidth, height, duration, easing, progress, true);
                    anchorDockedField(height);
                    break;
                }
                return insets;
            }

            // Sends the end event (2 if the IME is now visible, 4 if not), stores the final state,
            // clears imeAnimationActive and sends the area message once more.
            @Override
            public void onEnd(WindowInsetsAnimation animation) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                    return;
                }
                WindowInsets insets = contentView.getRootWindowInsets();
                boolean visible = insets != null && insets.isVisible(WindowInsets.Type.ime());
                int height = insets != null
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                int endAction = visible ? 2 : 4;
                UniTextNativeInput.this.sendKeyboardEvent(endAction, 0, 0, getScreenWidth(), height, 0f, 3, 0f, true);
                imeAnimationActive = false;
                keyboardVisible = visible;
                keyboardHeight = height;
                anchorDockedField(height);
                sendMessage("OnKeyboardAreaChanged", (visible ? "1" : "0") + '\u001F' + height);
            }
        };
        contentView.setWindowInsetsAnimationCallback(callback);
        insetsAnimationCallback = callback;

        // The applied-insets listener is added only if the root container already exists;
        // showTransparentInternal creates it before starting the listener. requestApplyInsets asks
        // for a fresh inset pass so the listener gets the current state.
        if (rootContainer != null) {
            rootContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    handleAppliedImeInsets(insets);
                    return insets;
                }
            });
            rootContainer.requestApplyInsets();
        }
    }

    /**
     * On API 30 and later both stop routines run. The legacy one checks its own fields for null
     * first, so it is harmless when no probe was started.
     */
    private void stopKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            stopKeyboardListenerR();
        }
        stopKeyboardListenerLegacy();
    }

    private void stopKeyboardListenerLegacy() {
        if (layoutListener != null && keyboardProbeView != null) {
            ViewTreeObserver vto = keyboardProbeView.getViewTreeObserver();
            // A ViewTreeObserver that is no longer alive throws on removal, so the listener is
            // removed only from a live observer; the field is cleared either way.
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        layoutListener = null;
        if (keyboardProbe != null) {
            keyboardProbe.dismiss();
            keyboardProbe = null;
        }
        keyboardProbeView = null;
    }

    /**
     * The null check makes repeat calls do nothing. Removing the callback and the insets listener,
     * then clearing the field, lets startKeyboardListenerR install again later.
     */
    private void stopKeyboardListenerR() {
        if (insetsAnimationCallback == null) {
            return;
        }
        View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setWindowInsetsAnimationCallback(null);
        }
        if (rootContainer != null) {
            rootContainer.setOnApplyWindowInsetsListener(null);
        }
        insetsAnimationCallback = null;
        imeAnimationActive = false;
    }

    /**
     * Session id and epoch are read before abortInputInternal runs, so the fault report names the
     * session being torn down. A failure during abort is logged and swallowed so the report is
     * always sent.
     */
    private void terminateActiveInput(Throwable failure) {
        int sessionId = activeSessionId();
        int epoch = isNativeField ? nativeProducerEpoch : transparentEpoch;
        Log.e(TAG, "Native input transport failed.", failure);
        try {
            abortInputInternal(sessionId);
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input transport cleanup failed.", cleanupFailure);
        }
        reportInputFault(sessionId, epoch, failure);
    }

    /**
     * Tears everything down after a failed Activity rebind. Each cleanup step has its own
     * try/catch so one failure cannot skip the steps after it.
     */
    private void terminateFailedActivityRebind(Activity activity, int sessionId, int epoch, Throwable failure) {
        Log.e(TAG, "Native input Activity rebind failed.", failure);
        try {
            removeDeferredActivityActions(sessionId);
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Deferred input transaction cleanup failed.", cleanupFailure);
        }
        try {
            hideInternal();
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input teardown after Activity rebind failed.", cleanupFailure);
        }
        try {
            stopKeyboardListener();
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input listener cleanup failed.", cleanupFailure);
        }
        try {
            cancelDockedFieldAnimation();
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input animation cleanup failed.", cleanupFailure);
        }
        try {
            restoreSoftInputAdjust();
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input window-state restoration failed.", cleanupFailure);
        }
        try {
            detachFromParent(rootContainer);
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Native input root cleanup after Activity rebind failed.", cleanupFailure);
        }
        // Every session, native, transparent, keyboard and rebind field goes back to its starting
        // value, which leaves the object as if no input had ever been shown.
        rootContainer = null;
        activeView = null;
        nativeField = null;
        nativeFieldRoot = null;
        nativeFieldPresenter = null;
        nativeFieldContext = null;
        nativeFieldPresentation = null;
        nativeSessionId = 0;
        nativeProducerEpoch = 0;
        nativeRevision = 0;
        authorityRevision = 0;
        nativeInputType = 0;
        nativeImeOptions = 0;
        // -1 matches the field's starting value for nativeAutofillHint.
        nativeAutofillHint = -1;
        nativeWraps = false;
        nativeAcceptsNewlines = false;
        nativeReturnKey = 0;
        nativeReadOnly = false;
        nativeCopyAllowed = false;
        nativePasswordMode = false;
        inFlightNativeEvent = null;
        activeNativeOperation = null;
        replayingNativeOperations = false;
        suppressNativeEvents = false;
        nativeOperations.clear();
        transparentSessionId = 0;
        transparentEpoch = 0;
        transparentRevision = 0;
        transparentInputConnection = null;
        try {
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
        } catch (Throwable cleanupFailure) {
            Log.e(TAG, "Transparent input state cleanup failed.", cleanupFailure);
        }
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        nativeMappingText = null;
        isNativeField = false;
        hasPendingRect = false;
        dockedFieldBottom = 0;
        keyboardVisible = false;
        keyboardHeight = 0;
        activityRebindPending = false;
        activityRebindFrozen = false;
        producerFrozenBeforeRebind = false;
        keyboardVisibleBeforeRebind = false;
        rebindSourceActivity = null;
        deferredActivitySessionId = 0;
        // Actions still queued after removeDeferredActivityActions are cancelled one by one and
        // not just dropped.
        while (!deferredActivityActions.isEmpty()) {
            deferredActivityActions.removeFirst().cancel();
        }
        clearRebindAttachListener();
        // The new Activity is stored only after all cleanup, and the fault is reported last, once
        // the state is already reset.
        this.activity = activity;
        reportInputFault(sessionId, epoch, failure);
    }

    /**
     * Static entry point that applies new settings to the native field of a session. It builds the
     * presentation and resolves the presenter before looking up the current instance, so an
     * invalid presenter id throws before any transaction starts.
     */
    public static void updateNativeField(int sessionId,
                                         int authorityRevision,
                                         int inputType,
                                         int imeOptions,
                                         int returnKey,
                                         boolean isMultiline,
                                         boolean acceptsNewlines,
                                         boolean isReadOnly,
                                         boolean allowCopy,
                                         boolean passwordMode,
                                         int autofillHint,
                                         String presenterId,
                                         String placeholder,
                                         String identifier,
                                         String presenterData) {
        // Null strings become empty, and the presenter id is checked in the
        // NativeFieldPresentation constructor.
        NativeFieldPresentation presentation =
                new NativeFieldPresentation(
                        presenterId,
                        placeholder,
                        identifier,
                        presenterData);
        NativeFieldPresenter presenter =
                resolvePresenter(presentation.presenterId);
        UniTextNativeInput owner = requireCurrent();
        // The parameters are effectively final, so the anonymous Runnable can capture them and
        // pass the values through unchanged when the transaction runs it.
        owner.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                owner.updateNativeFieldInternal(
                        sessionId,
                        authorityRevision,
                        inputType,
                        imeOptions,
                        returnKey,
                        isMultiline,
                        acceptsNewlines,
                        isReadOnly,
                        allowCopy,
                        passwordMode,
                        autofillHint,
                        presenter,
                        presentation);
            }
        });
    }
}
