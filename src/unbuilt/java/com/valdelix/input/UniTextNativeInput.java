/*
 * Keeps one text-input session between the Unity player and Android's keyboard, either as a
 * transparent overlay view backed by a shared editable or as an EditText hosted inside a
 * presenter-built view. Public static entry points find the instance through requireCurrent and
 * run their work through runInputTransaction, keyed by a positive session id. The active activity
 * can change at any time: current() notices a new Unity activity and rebinds on that activity's UI
 * thread once its decor view is attached. Outgoing native messages carry a session, revision and
 * authority envelope, and revisions stop the input when they would overflow.
 */
package com.valdelix.input;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Build;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UniTextNativeInput {
 
    private static final String RECEIVER = "_UniTextNativeInput";
    private static final int KEYBOARD_SHOW_ATTEMPTS = 6;
    private static final long KEYBOARD_SHOW_RETRY_MS = 50L;
    /**
     * Used by animateDockedField as the fixed length of every docked-field move, whatever the
     * distance.
     */
    private static final long KEYBOARD_FALLBACK_DURATION_MS = 250L;
    /**
     * Shared by every docked-field animation, so each move starts fast and slows toward its target
     * bottom.
     */
    private static final Interpolator KEYBOARD_FALLBACK_INTERPOLATOR = new DecelerateInterpolator();
    /**
     * A ConcurrentHashMap, so presenters can be registered and looked up from different threads
     * without outside locking.
     */
    private static final Map<String, NativeFieldPresenter> NATIVE_FIELD_PRESENTERS = new ConcurrentHashMap<>();
    private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();

    /**
     * The ASCII unit separator; appendNativeEnvelope puts it between envelope fields, so field
     * values must not contain it.
     */
    private static final char SEP = (char) 0x1F;

    private static final int KBP_WILL_SHOW = 0, KBP_PROGRESS = 1, KBP_DID_SHOW = 2;
    private static final int KBP_WILL_HIDE = 3, KBP_DID_HIDE = 4, KBP_WILL_CHANGE = 5;
    private static final int KBE_LINEAR = 0, KBE_EASE_IN = 1, KBE_EASE_OUT = 2, KBE_EASE_IN_OUT = 3;
    private static final int COMPOSITION_PRESERVE = 0;
    private static final int COMPOSITION_COMMIT = 1;
    private static final int COMPOSITION_CANCEL = 2;
    private static final int NKC_RETURN = 25;
    
    /**
     * Read by current(), which returns null while this is unset, so callers must handle having no
     * service.
     */
    private static UniTextNativeInput instance;

    public static final int RETURN_KEY_DEFAULT = 0;
    public static final int RETURN_KEY_GO = 1;
    public static final int RETURN_KEY_SEARCH = 2;
    public static final int RETURN_KEY_SEND = 3;
    public static final int RETURN_KEY_NEXT = 4;
    public static final int RETURN_KEY_PREVIOUS = 5;
    public static final int RETURN_KEY_DONE = 6;
    public static final int RETURN_KEY_ENTER = 7;

    /**
     * Follows applyAutofillPolicy: negative leaves autofill to the system, zero turns it off, and
     * a positive value turns it on with a resolved hint.
     */
    private int nativeAutofillHint = -1;

    /**
     * Volatile because current() compares it with Unity's current activity from the calling
     * thread, while rebinds write it on the UI thread.
     */
    private volatile Activity activity;
    private View activeView;
    private ReplicaEditText nativeField;
    private boolean isNativeField;
    private View nativeFieldRoot;
    private NativeFieldPresenter nativeFieldPresenter;
    private NativeFieldPresentation nativeFieldPresentation;
    private NativeFieldContext nativeFieldContext;
    private UniTextInputConnection transparentInputConnection;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Object insetsAnimationCallback;
    private volatile int keyboardHeight;
    private volatile boolean keyboardVisible;
    private boolean imeAnimationActive;
    private boolean preAnimationImeVisible;
    private View keyboardProbeView;
    private PopupWindow keyboardProbe;
 
    /**
     * Zero means no transparent session; abortInputInternal resets it to zero when it tears that
     * session down.
     */
    private int transparentSessionId;
    private int transparentEpoch;

    private boolean suppressNativeEvents;

    private int nativeSessionId;
 
    /**
     * Sent as the third envelope field after the session id and revision.
     */
    private int authorityRevision;

    private int nativeProducerEpoch;
 
    private ValueAnimator dockedFieldAnimator;
    /**
     * The bottom last applied by anchorDockedField; animateDockedField always starts from it, so
     * it has to match the field's real position.
     */
    private int dockedFieldBottom;

    /**
     * Set by abortInputInternal before any teardown step, so nothing new is produced while state
     * is being cleared.
     */
    private boolean inputProducerFrozen;
    private int nativeInputType;
    private int nativeImeOptions;
    private boolean nativeAcceptsNewlines;
    private boolean nativeWraps;
    private boolean nativePasswordMode;
    private boolean nativeReadOnly;
    private boolean nativeCopyAllowed;
    private int nativeReturnKey = RETURN_KEY_DEFAULT;
    /**
     * Filled only on first use by captureNativeMappingText; while it is non-null, later calls get
     * this snapshot and not the text passed to them.
     */
    private String nativeMappingText;
    /**
     * Both revision counters only go up, and they end the input rather than wrap past
     * Integer.MAX_VALUE.
     */
    private int nativeRevision;
    private int transparentRevision;
    private int contextVersion;
    private int contextWindowStart;

    /**
     * A copy of the native field's text and selection, taken by captureFrozenNativeState.
     */
    private String frozenNativeText;
    private int frozenNativeSelectionStart;
    private int frozenNativeSelectionEnd;

    private FrameLayout rootContainer;
    /**
     * The overlay rectangle in Unity coordinates, kept until applyPendingRectIfPossible can place
     * a transparent overlay in an attached container.
     */
    private boolean hasPendingRect;
    private float pendingRectUnityX;
    private float pendingRectUnityY;
    private float pendingRectUnityW;
    private float pendingRectUnityH;
 
    /**
     * Immutable description handed to presenters; the constructor turns every null string except
     * the presenter id into an empty string.
     */
    public static final class NativeFieldPresentation {
        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        public String getPresenterId() {
            return presenterId;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getPresenterData() {
            return presenterData;
        }

        private NativeFieldPresentation(String managedId, String fieldPlaceholder,
                String fieldIdentifier, String fieldPresenterData) {
            // The presenter id is the only field checked here, through requireManagedPresenterId;
            // the others are only normalized.
            presenterId = requireManagedPresenterId(managedId);
            placeholder = fieldPlaceholder == null ? "" : fieldPlaceholder;
            identifier = fieldIdentifier == null ? "" : fieldIdentifier;
            presenterData = fieldPresenterData == null ? "" : fieldPresenterData;
        }
    }
 
    private boolean softInputModeOverridden;
    private int savedAdjustMode;
 
    /**
     * Every entry carries a session id, so abortInputInternal can drop the actions of one session
     * without touching the others.
     */
    private final ArrayDeque<DeferredActivityAction> deferredActivityActions = new ArrayDeque<>();
    private int deferredActivitySessionId;
    /**
     * Kept from the first rebind step to the end of the rebind, so teardown can work against the
     * activity that owned the session.
     */
    private Activity rebindSourceActivity;
    private volatile boolean activityRebindPending;
    private boolean activityRebindFrozen;
    private int quiesceRequestId;
    private boolean quiesceBarrierDispatched;
    private View rebindWaitingDecor;
    private View.OnAttachStateChangeListener rebindAttachListener;
    private boolean producerFrozenBeforeRebind;
    private boolean keyboardVisibleBeforeRebind;
 
    private Application registeredApplication;

    /**
     * Operations waiting for the native field, cleared all at once when a native session is
     * aborted.
     */
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<>();
    private ReplicaOperation activeNativeOperation;
    private NativeFieldEvent inFlightNativeEvent;
    private boolean replayingNativeOperations;

    /**
     * These buffers are reused across calls to avoid allocation, so two calls must never use them
     * at the same time.
     */
    private final StringBuilder clauseBuilder = new StringBuilder(256);
    private final StringBuilder msgBuilder = new StringBuilder(96);
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();
    private final int[] containerLocBuf = new int[2];
    private final Rect safeInsetsBuf = new Rect();

    /**
     * As createPresentedField enforces it, create must return a non-null root that has no parent
     * and contains the supplied EditText; update then runs at once, and destroy runs when setup
     * fails.
     */
    public interface NativeFieldPresenter {
        View create(Activity activity, EditText textInput, NativeFieldContext context,
                NativeFieldPresentation presentation);

        void update(View root, EditText textInput, NativeFieldContext context,
                NativeFieldPresentation presentation);

        void layout(View root, EditText textInput, int value1, int value2, int value3, int value4,
                int value5);

        void destroy(View root, EditText textInput);
    }

    /**
     * Session ids must be positive because zero means no session; abort runs its transaction with
     * false, where closeInput passes true.
     */
    public static void abortInput(int sessionId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, false, () -> self.abortInputInternal(sessionId));
    }

    /**
     * A session that is no longer active only loses its queued deferred actions, and the deferred
     * session id is reset only when some were actually removed for it.
     */
    private void abortInputInternal(int sessionId) {
        boolean sessionActive = activeSessionId() == sessionId;
        // Runs before the active check, so queued actions are dropped even when the session itself
        // is still active.
        boolean removedDeferred = removeDeferredActivityActions(sessionId);
        if (!sessionActive) {
            if (removedDeferred && deferredActivitySessionId == sessionId)
                deferredActivitySessionId = 0;
            return;
        }
        // Tear down against the activity that owned the session while a rebind is still pending.
        Activity boundActivity = activity;
        if (activityRebindPending) {
            Activity sourceActivity = rebindSourceActivity;
            if (sourceActivity != null)
                activity = sourceActivity;
        }
        inputProducerFrozen = true;
        // Native teardown: zeroing the session id and emptying the queue, in-flight event and
        // active operation drops all pending work, and suppressing callbacks stops the
        // composing-span removal below from sending edits back out.
        if (isNativeField) {
            nativeSessionId = 0;
            inFlightNativeEvent = null;
            activeNativeOperation = null;
            replayingNativeOperations = false;
            suppressNativeEvents = true;
            nativeOperations.clear();
            if (nativeField != null) {
                nativeField.suppressCallbacks = true;
                BaseInputConnection.removeComposingSpans(nativeField.getText());
                nativeField.clearCompositionState();
            }
        } else {
            // Transparent teardown empties the shared editable and puts the caret back at 0, so
            // the next transparent session starts with an empty buffer.
            transparentSessionId = 0;
            transparentInputConnection = null;
            BaseInputConnection.removeComposingSpans(sharedEditable);
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
        }
        hideInternal();
        // Puts the rebind target back as the bound activity and clears the pre-rebind snapshot
        // flags.
        if (activityRebindPending) {
            activity = boundActivity;
            producerFrozenBeforeRebind = false;
            keyboardVisibleBeforeRebind = false;
        }
    }

    /**
     * Returns 0 whenever no view is active, whatever the stored ids hold, so a stale id can never
     * match.
     */
    private int activeSessionId() {
        if (activeView == null)
            return 0;
        return isNativeField ? nativeSessionId : transparentSessionId;
    }

    /**
     * Runs beginActivityRebind on the new activity's UI thread instead of the caller's thread.
     */
    private void adoptActivity(Activity newActivity) {
        newActivity.runOnUiThread(() -> beginActivityRebind(newActivity));
    }

    private int advanceNativeRevision() {
        // Checked before incrementing: from 0 the first revision is 1, and a call made at
        // Integer.MAX_VALUE ends the active input and throws rather than wrap to a negative value.
        if (nativeRevision == Integer.MAX_VALUE) {
            IllegalStateException error = new IllegalStateException("The native field revision space is exhausted.");
            terminateActiveInput(error);
            throw error;
        }
        return ++nativeRevision;
    }

    private int advanceTransparentRevision() {
        if (transparentRevision == Integer.MAX_VALUE) {
            IllegalStateException error = new IllegalStateException("The transparent input revision space is exhausted.");
            terminateActiveInput(error);
            throw error;
        }
        return ++transparentRevision;
    }

    /**
     * Does nothing unless a native field with a root and a presenter exists; the input connection
     * is restarted only when layoutPresentedField reports true.
     */
    private void anchorDockedField(int bottom) {
        if (!isNativeField)
            return;
        View root = nativeFieldRoot;
        if (root == null)
            return;
        NativeFieldPresenter presenter = nativeFieldPresenter;
        if (presenter == null)
            return;
        if (layoutPresentedField(presenter, root, nativeField, bottom))
            restartNativeFieldInput();
        // Recorded only after layout, so a call that returned early leaves the previous bottom in
        // place for the next animation.
        dockedFieldBottom = bottom;
    }

    /**
     * Moves from the last anchored bottom to targetBottom; each frame calls anchorDockedField,
     * which updates dockedFieldBottom, so an animation started mid-flight picks up at the last
     * frame drawn.
     */
    private void animateDockedField(int targetBottom) {
        if (!isNativeField || nativeFieldRoot == null)
            return;
        int startBottom = dockedFieldBottom;
        if (startBottom == targetBottom)
            return;
        // Cancelled first, so an old animator's frames can no longer overwrite the positions of
        // the new one.
        cancelDockedFieldAnimation();
        dockedFieldAnimator = ValueAnimator.ofInt(startBottom, targetBottom);
        dockedFieldAnimator.setDuration(KEYBOARD_FALLBACK_DURATION_MS);
        dockedFieldAnimator.setInterpolator(KEYBOARD_FALLBACK_INTERPOLATOR);
        dockedFieldAnimator.addUpdateListener(
                animator -> anchorDockedField((Integer) animator.getAnimatedValue()));
        dockedFieldAnimator.start();
    }

    /**
     * Example: session 7, revision 12 and authority 3 are written as 7, 12 and 3 with SEP between
     * each pair.
     */
    private StringBuilder appendNativeEnvelope(StringBuilder builder, int revision) {
        builder.append(nativeSessionId);
        builder.append(SEP);
        builder.append(revision);
        builder.append(SEP);
        builder.append(authorityRevision);
        return builder;
    }

    private static void applyAutofillPolicy(EditText textInput, int hint) {
        // The autofill APIs used below exist only from Android O on, so older versions keep their
        // default behavior.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        if (hint < 0) {
            textInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
            textInput.setAutofillHints((String[]) null);
            return;
        }
        if (hint == 0) {
            textInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            textInput.setAutofillHints((String[]) null);
            return;
        }
        textInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        textInput.setAutofillHints(resolveAutofillHint(hint));
    }

    /**
     * Only a transparent overlay is positioned here; the native field is placed through its
     * presenter instead.
     */
    private void applyPendingRectIfPossible() {
        if (activeView == null || rootContainer == null)
            return;
        if (isNativeField || !hasPendingRect)
            return;
        FrameLayout.LayoutParams params = buildOverlayLayoutParams(pendingRectUnityX, pendingRectUnityY,
                pendingRectUnityW, pendingRectUnityH);
        if (params == null)
            return;
        ViewGroup.LayoutParams current = activeView.getLayoutParams();
        // Skips setLayoutParams when width, height, margins and gravity already match, which
        // avoids a needless relayout.
        if (current instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameLayout = (FrameLayout.LayoutParams) current;
            if (frameLayout.width == params.width && frameLayout.height == params.height
                    && frameLayout.leftMargin == params.leftMargin
                    && frameLayout.topMargin == params.topMargin
                    && frameLayout.gravity == params.gravity) {
                return;
            }
        }
        activeView.setLayoutParams(params);
    }

    /**
     * When a rebind is already pending, the source stays unchanged: after A to B and then B to C,
     * the source is still A.
     */
    private void beginActivityRebind(Activity candidate) {
        if (candidate == activity)
            return;

        if (!activityRebindPending)
            rebindSourceActivity = activity;
        activity = candidate;
        activityRebindPending = true;
        bindWhenWindowReady(candidate);
    }

    /**
     * A candidate that has already been replaced is ignored; otherwise input is frozen first, then
     * rebound now if the decor is attached, or once it attaches.
     */
    private void bindWhenWindowReady(Activity candidate) {
        if (candidate != activity)
            return;
        freezeForActivityRebind();
        View decor = candidate.getWindow().getDecorView();
        if (decor.isAttachedToWindow()) {
            clearRebindAttachListener();
            rebindActivity(candidate);
            return;
        }
        // Waiting on the same decor again does not add a second listener.
        if (decor == rebindWaitingDecor && rebindAttachListener != null)
            return;
        clearRebindAttachListener();
        rebindWaitingDecor = decor;
        rebindAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                clearRebindAttachListener();
                // The check is made again on attach because a later rebind may have replaced this
                // candidate in the meantime.
                if (candidate == activity)
                    rebindActivity(candidate);
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
            }
        };
        decor.addOnAttachStateChangeListener(rebindAttachListener);
    }

    /**
     * Returns null until the container is attached, because screen locations are only meaningful
     * for attached views.
     */
    private FrameLayout.LayoutParams buildOverlayLayoutParams(float unityX, float unityY,
            float unityWidth, float unityHeight) {
        View container = rootContainer;
        if (container == null || !container.isAttachedToWindow())
            return null;
        // Width and height are at least 1, so a Unity size of 0.4 still gives a 1-pixel view.
        int width = Math.max(1, (int) unityWidth);
        int height = Math.max(1, (int) unityHeight);
        rootContainer.getLocationOnScreen(containerLocBuf);
        int left = UnityCoords.toScreenX(activity, unityX) - containerLocBuf[0];
        // Subtracting the height makes the converted Unity y the bottom edge of the view;
        // subtracting the container's screen origin turns screen pixels into container margins.
        int top = UnityCoords.toScreenY(activity, unityY) - height - containerLocBuf[1];
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Negative margins are clamped to 0. Example: screen x 300 with the container at x 100
        // gives a left margin of 200, and screen x 50 gives 0.
        params.leftMargin = Math.max(0, left);
        params.topMargin = Math.max(0, top);
        params.gravity = Gravity.START | Gravity.TOP;
        return params;
    }

    private void cancelDockedFieldAnimation() {
        ValueAnimator animator = dockedFieldAnimator;
        if (animator == null)
            return;
        animator.cancel();
        dockedFieldAnimator = null;
    }

    private void captureFrozenNativeState() {
        ReplicaEditText field = nativeField;
        if (field == null)
            return;
        frozenNativeText = field.getText().toString();
        frozenNativeSelectionStart = field.getSelectionStartSafe();
        frozenNativeSelectionEnd = field.getSelectionEndSafe();
    }

    /**
     * Whichever caller comes first fixes the text; later calls get that same snapshot while it is
     * non-null.
     */
    private String captureNativeMappingText(CharSequence source) {
        if (nativeMappingText == null)
            nativeMappingText = source.toString();
        return nativeMappingText;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    private void clearRebindAttachListener() {
        if (rebindWaitingDecor != null && rebindAttachListener != null) {
            rebindWaitingDecor.removeOnAttachStateChangeListener(rebindAttachListener);
        }
        rebindWaitingDecor = null;
        rebindAttachListener = null;
    }

    public static void closeInput(int sessionId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        // Unlike abort, closing a session that is not the active one is an error, and the release
        // must be quiesced before hiding.
        self.runInputTransaction(sessionId, true, () -> {
            if (self.activeSessionId() != sessionId) {
                throw new IllegalStateException("Close requires the exact active input session.");
            }
            self.requireQuiescedRelease();
            self.hideInternal();
        });
    }

    // Number of UTF-16 units spanned by up to `count` code points after `index`.
    private static int codePointUnitsAfter(CharSequence text, int index, int count) {
        // Example: with "a", then a surrogate pair, then "b", index 0 and count 2 move two code
        // points to index 3 and return 3; a negative count counts as 0, and a count larger than
        // what is left is capped.
        int start = clamp(index, 0, text.length());
        int available = Character.codePointCount(text, start, text.length());
        return Character.offsetByCodePoints(text, start, Math.min(Math.max(0, count), available)) - start;
    }

    // Number of UTF-16 units spanned by up to `count` code points before `index`.
    private static int codePointUnitsBefore(CharSequence text, int index, int count) {
        // The end of the range is clamped into the text, and the count is capped to the code
        // points before it, so offsetByCodePoints cannot step past the start.
        int end = clamp(index, 0, text.length());
        int available = Character.codePointCount(text, 0, end);
        return end - Character.offsetByCodePoints(text, end, -Math.min(Math.max(0, count), available));
    }

    /**
     * Searches the subtree depth-first, treating the root itself as a match.
     */
    private static boolean containsView(View root, View target) {
        if (root == target)
            return true;
        if (!(root instanceof ViewGroup))
            return false;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (containsView(group.getChildAt(i), target))
                return true;
        }
        return false;
    }

    /**
     * Compares only UTF-16 units, so spans and styling are ignored.
     */
    private static boolean contentEquals(CharSequence first, CharSequence second) {
        int length = first.length();
        if (length != second.length())
            return false;
        for (int i = 0; i < length; i++) {
            if (first.charAt(i) != second.charAt(i))
                return false;
        }
        return true;
    }

    private View createPresentedField(NativeFieldPresenter presenter, NativeFieldContext context,
            NativeFieldPresentation presentation, ReplicaEditText textInput) {
        try {
            View root = null;
            ReplicaState state = new ReplicaState(textInput);
            boolean previousSuppress = textInput.suppressCallbacks;
            // Callbacks are silenced while the presenter builds and updates the view, so its edits
            // to the EditText send no input events.
            textInput.suppressCallbacks = true;
            try {
                textInput.beginPresenterMutationCapture(state);
                try {
                    root = presenter.create(activity, textInput, context, presentation);
                    if (root == null) {
                        throw new IllegalStateException("A native field presenter returned no view.");
                    }
                    if (!containsView(root, textInput)) {
                        throw new IllegalStateException("A native field presenter must retain the supplied EditText.");
                    }
                    if (root.getParent() != null) {
                        throw new IllegalStateException("A native field presenter returned an attached root view.");
                    }
                    presenter.update(root, textInput, context, presentation);
                } finally {
                    textInput.endPresenterMutationCapture(state);
                }
                // Checked again after capture ends because update may have moved the EditText or
                // attached the root.
                if (!containsView(root, textInput) || root.getParent() != null) {
                    throw new IllegalStateException("A native field presenter changed the presented view hierarchy.");
                }
                // On success, the typeface the presenter set is kept; on failure, the typeface
                // saved in state is reapplied.
                textInput.enforceSemantics(state, textInput.getTypeface());
            } catch (Throwable error) {
                try {
                    textInput.enforceSemantics(state, state.typeface);
                } catch (Throwable restoreError) {
                    Log.e("UniText", "Native field semantic restoration failed.", restoreError);
                }
                // On failure, the partly built root is detached and destroyed, and the EditText is
                // detached, so nothing stays parented before the error is rethrown.
                if (root != null) {
                    detachFromParent(root);
                    destroyPresentedField(presenter, root, textInput);
                }
                detachFromParent(textInput);
                throw propagate(error);
            } finally {
                // Restores the earlier value rather than false, so a caller that was already
                // suppressing callbacks keeps doing so.
                textInput.suppressCallbacks = previousSuppress;
            }
            return root;
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Each lookup registers lifecycle callbacks and moves to Unity's current activity when it
     * differs from the bound one.
     */
    private static UniTextNativeInput current() {
        UniTextNativeInput inputService = instance;
        if (inputService == null)
            return null;
        Activity currentActivity = UnityPlayer.currentActivity;
        inputService.registerActivityLifecycle();
        if (currentActivity != null && currentActivity != inputService.activity)
            inputService.adoptActivity(currentActivity);
        return inputService;
    }

    /**
     * Cleanup errors are logged and swallowed, so a failing destroy cannot hide the error that led
     * to the cleanup.
     */
    private static void destroyPresentedField(NativeFieldPresenter presenter, View root,
            ReplicaEditText textInput) {
        if (presenter == null)
            return;
        try {
            presenter.destroy(root, textInput);
        } catch (Throwable error) {
            Log.e("UniText", "Native field presenter cleanup failed.", error);
        }
    }

    private static void detachFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * A deferred step tied to one session, with an optional cancellation that cancel runs only
     * when one was given.
     */
    private static final class DeferredActivityAction {
        private final int sessionId;
        private final Runnable action;
        private final Runnable cancellation;

        private DeferredActivityAction(int candidateSessionId, Runnable candidateAction,
                Runnable candidateCancellation) {
            sessionId = candidateSessionId;
            action = candidateAction;
            cancellation = candidateCancellation;
        }

        private void cancel() {
            if (cancellation != null) {
                cancellation.run();
            }
        }
    }
}
