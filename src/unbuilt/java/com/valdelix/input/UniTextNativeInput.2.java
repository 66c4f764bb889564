/*
 * Bridges Android soft-keyboard input to Unity through UnityPlayer messages, using either a native
 * replica EditText hosted in an overlay container or a transparent session that edits a shared
 * editable. Native field changes run as operations; each operation collects events, and the events
 * are sent in order as messages whose fields are joined by U+001F. Draining stops at any event
 * that needs acknowledgement, so later operations wait in the queue behind it. Quiescing freezes
 * the input producer and ends with a barrier message. Window insets drive keyboard height and
 * phase reports, and hiding clears all session state and restores the window's soft input mode.
 */
package com.valdelix.input;
import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;

/**
 * Public static entry points check their arguments before they touch the single instance kept in
 * the instance field.
 */
public final class UniTextNativeInput {
    /**
     * Builds and positions the view tree that hosts the native EditText. layoutPresentedField
     * requires the root to be a direct child of rootContainer that contains the field.
     */
    public interface NativeFieldPresenter {
        View create(Activity activity, EditText editText, NativeFieldContext context, NativeFieldPresentation presentation);

        void update(View root, EditText editText, NativeFieldContext context, NativeFieldPresentation presentation);

        /**
         * The four int bounds passed here are the safe insets from readSafeInsets, not view
         * coordinates.
         */
        void layout(View root, EditText editText, int left, int top, int right, int bottom, int reason);

        void destroy(View root, EditText editText);
    }

    /**
     * Set by initialize on its first successful call. emitTransparentMessage reads it directly
     * instead of taking an instance.
     */
    private static UniTextNativeInput instance;
    /**
     * Compared by identity in layoutPresentedField so that the built-in presenter skips mutation
     * capture and semantic re-enforcement.
     */
    private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();

    /**
     * Non-null only while an operation's apply is running. enqueueNativeEvent attaches events to
     * it, and performNativeOperation uses it to reject nesting.
     */
    private ReplicaOperation activeNativeOperation;
    private View activeView;
    private volatile Activity activity;
    private boolean activityRebindFrozen;
    private int authorityRevision;
    private int deferredActivitySessionId;
    private int dockedFieldBottom;
    private String frozenNativeText;
    private boolean hasPendingRect;
    private boolean imeAnimationActive;
    /**
     * The dispatched event that is waiting for acknowledgement. While it is set, drainNativeEvents
     * sends nothing further.
     */
    private NativeFieldEvent inFlightNativeEvent;
    /**
     * Set by quiesce and by activity rebind. While it is true, performNativeOperation refuses new
     * operations and returns false.
     */
    private boolean inputProducerFrozen;
    private boolean isNativeField;
    /**
     * Volatile so that reads on other threads see the latest inset-derived values.
     */
    private volatile int keyboardHeight;
    private volatile boolean keyboardVisible;
    private boolean keyboardVisibleBeforeRebind;
    private boolean nativeAcceptsNewlines;
    private boolean nativeCopyAllowed;
    private ReplicaEditText nativeField;
    private NativeFieldContext nativeFieldContext;
    private NativeFieldPresentation nativeFieldPresentation;
    private NativeFieldPresenter nativeFieldPresenter;
    private View nativeFieldRoot;
    private int nativeImeOptions;
    private int nativeInputType;
    private String nativeMappingText;
    private boolean nativePasswordMode;
    private int nativeProducerEpoch;
    private boolean nativeReadOnly;
    private int nativeReturnKey;
    private int nativeRevision;
    private int nativeSessionId;
    private boolean nativeWraps;
    private boolean producerFrozenBeforeRebind;
    private boolean quiesceBarrierDispatched;
    private int quiesceRequestId;
    private boolean replayingNativeOperations;
    private FrameLayout rootContainer;
    private int savedAdjustMode;
    private boolean softInputModeOverridden;
    private boolean suppressNativeEvents;
    private int transparentEpoch;
    private UniTextInputConnection transparentInputConnection;
    private int transparentRevision;
    private int transparentSessionId;
    /**
     * -1 is the no-hint value, and hideInternal restores it.
     */
    private int nativeAutofillHint = -1;
    /**
     * FIFO of operations whose events have not all been dispatched yet. The head operation is the
     * one currently being drained.
     */
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<>();
    /**
     * Text buffer for transparent sessions. Quiesce checks its composing spans to decide whether a
     * composition is pending.
     */
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();
    /**
     * Reused by every layout pass so that insets are read without allocating.
     */
    private final Rect safeInsetsBuf = new Rect();

    /**
     * The revision is assigned before formatting, so the message carries the same revision the
     * event keeps for acknowledgement. Each message is the envelope followed by U+001F-separated
     * fields, with text last. For example, an edit with start 3, length 2, selection 5..5 and text
     * "ab" appends 3, 2, 5, 5, ab after the envelope.
     */
    private void dispatchNativeEvent(NativeFieldEvent event) {
        event.revision = advanceNativeRevision();
        switch (event.kind) {
            case 0: {
                // edit
                StringBuilder builder = new StringBuilder(event.text.length() + 80);
                appendNativeEnvelope(builder, event.revision).append('\u001f').append(event.start).append('\u001f')
                        .append(event.length).append('\u001f').append(event.selectionStart).append('\u001f')
                        .append(event.selectionEnd).append('\u001f').append(event.text);
                sendRequiredMessage("OnNativeFieldEdit", builder.toString());
                break;
            }
            case 1: {
                // composition
                StringBuilder builder = new StringBuilder(event.text.length() + 80);
                appendNativeEnvelope(builder, event.revision).append('\u001f').append(event.phase).append('\u001f')
                        .append(event.start).append('\u001f').append(event.length).append('\u001f').append(event.cursor)
                        .append('\u001f').append(event.text);
                sendRequiredMessage("OnNativeFieldComposition", builder.toString());
                break;
            }
            case 2: {
                // selection
                StringBuilder builder = new StringBuilder(64);
                appendNativeEnvelope(builder, event.revision).append('\u001f').append(event.selectionStart)
                        .append('\u001f').append(event.selectionEnd);
                sendRequiredMessage("OnNativeFieldSelection", builder.toString());
                break;
            }
            case 3: {
                // editor action
                StringBuilder builder = new StringBuilder(event.text.length() + 48);
                appendNativeEnvelope(builder, event.revision).append('\u001f').append(event.modifiers)
                        .append('\u001f').append(event.text);
                sendRequiredMessage("OnNativeFieldAction", builder.toString());
                break;
            }
            // The barrier sends no message of its own. It reports quiescence with epoch 0 and the
            // current authorityRevision, then marks the barrier as sent.
            case 4:
                // quiesce barrier
                emitQuiesced(nativeSessionId, 0, event.revision, authorityRevision, event.requestId);
                quiesceBarrierDispatched = true;
                break;
            default:
                // Any kind outside 0..4 is a programming error and aborts the drain.
                throw new IllegalStateException("Unknown native field event kind: " + event.kind);
        }
    }

    private void drainNativeEvents() {
        // Nothing is sent while an acknowledgement is pending or while operations are being
        // replayed.
        if (inFlightNativeEvent != null || replayingNativeOperations) {
            return;
        }
        while (!nativeOperations.isEmpty()) {
            ReplicaOperation operation = nativeOperations.peekFirst();
            NativeFieldEvent event = operation.events.pollFirst();
            // An operation whose events are exhausted is dropped, and the loop moves on to the
            // next one.
            if (event == null) {
                nativeOperations.removeFirst();
                continue;
            }
            dispatchNativeEvent(event);
            // Once an event needing acknowledgement is dispatched, the rest of its operation stays
            // at the head of the queue.
            if (event.requiresAcknowledgement()) {
                // Stop until the receiver acknowledges this event.
                inFlightNativeEvent = event;
                return;
            }
            // The head is removed as soon as its last event has been sent, so the next operation
            // is served in queue order.
            if (operation.events.isEmpty()) {
                nativeOperations.removeFirst();
            }
        }
    }

    /**
     * The payload is session, epoch, revision, authority and request id, in that order, each
     * separated by U+001F.
     */
    private static void emitQuiesced(int sessionId, int epoch, int revision, int authority, int requestId) {
        sendRequiredMessage("OnNativeInputQuiesced",
                sessionId + "\u001f" + epoch + "\u001f" + revision + "\u001f" + authority + "\u001f" + requestId);
    }

    /**
     * Only the exact transparent session and epoch may emit, and a native session is rejected.
     * Each message advances the transparent revision. A null payload becomes an empty final field.
     */
    private static void emitTransparentMessage(int sessionId, int epoch, String method, String payload) {
        UniTextNativeInput self = instance;
        if (self == null || self.isNativeField || self.transparentSessionId != sessionId
                || self.transparentEpoch != epoch) {
            throw new IllegalStateException("Transparent input emission requires an active session.");
        }
        int revision = self.advanceTransparentRevision();
        sendRequiredMessage(method,
                new StringBuilder().append(sessionId).append('\u001f').append(epoch).append('\u001f')
                .append(revision).append('\u001f').append(payload == null ? "" : payload).toString());
    }

    private void enqueueNativeEvent(NativeFieldEvent event) {
        // While suppression is on, events are discarded rather than queued, so nothing about them
        // ever reaches Unity.
        if (suppressNativeEvents) {
            return;
        }
        ReplicaOperation operation = this.activeNativeOperation;
        // An event is only valid while an operation is running, so that the event is sent in that
        // operation's order.
        if (operation == null) {
            throw new IllegalStateException("A native field event has no owning operation.");
        }
        operation.events.addLast(event);
    }

    /**
     * The container is created once, as a full-screen FrameLayout added on top of the activity
     * content, and reused until hideInternal releases it.
     */
    private void ensureRootContainer() {
        if (rootContainer != null) {
            return;
        }
        rootContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootContainer, params);
    }

    /**
     * Both ids must be positive. The transaction requires the exact active native session and a
     * successful requestFocus. The producer epoch is recorded only after the keyboard is shown and
     * the producer resumed, so a failure leaves the previous epoch in place.
     */
    public static void focusNativeField(int sessionId, int producerEpoch) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (producerEpoch <= 0) {
            throw new IllegalArgumentException("producerEpoch must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                if (!self.isNativeField || self.nativeSessionId != sessionId || self.nativeField == null) {
                    throw new IllegalStateException("Focus requires the exact active native field session.");
                }
                if (!self.nativeField.requestFocus()) {
                    throw new IllegalStateException("The native field could not regain focus.");
                }
                self.showSoftInput(self.nativeField);
                self.resumeInputProducer();
                self.nativeProducerEpoch = producerEpoch;
            }
        });
    }

    /**
     * Repeated calls do nothing until the freeze is cleared. The producer-frozen and
     * keyboard-visible flags are remembered even when no view is active. With an active view, its
     * session id is deferred and native state is captured before input is frozen.
     */
    private void freezeForActivityRebind() {
        if (activityRebindFrozen) {
            return;
        }
        activityRebindFrozen = true;
        producerFrozenBeforeRebind = inputProducerFrozen;
        keyboardVisibleBeforeRebind = keyboardVisible;
        if (activeView == null) {
            return;
        }
        deferredActivitySessionId = activeSessionId();
        if (isNativeField) {
            captureFrozenNativeState();
        }
        inputProducerFrozen = true;
    }

    private int getScreenWidth() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Ignored while an IME animation is running. A hidden IME reports height 0, and an unchanged
     * visibility-and-height pair sends nothing.
     */
    private void handleAppliedImeInsets(WindowInsets insets) {
        if (imeAnimationActive) {
            return;
        }
        boolean visible = insets.isVisible(WindowInsets.Type.ime());
        int bottom = visible ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
        if (visible == keyboardVisible && bottom == keyboardHeight) {
            return;
        }
        boolean wasVisible = keyboardVisible;
        keyboardVisible = visible;
        keyboardHeight = bottom;
        animateDockedField(bottom);
        // Phase and height go out as a keyboard event, then the area message. For example, visible
        // at 840 pixels sends "1", U+001F, "840".
        int phase = resolveKeyboardPhase(wasVisible, visible);
        int screenWidth = getScreenWidth();
        sendKeyboardEvent(phase, 0, 0, screenWidth, bottom, 0.0F, 2, 0.0F, false);
        sendMessage("OnKeyboardAreaChanged",
                new StringBuilder().append(visible ? "1" : "0").append('\u001f').append(bottom).toString());
        // Without an animation the begin/end phases are completed immediately.
        if (phase == 0) {
            sendKeyboardEvent(2, 0, 0, screenWidth, bottom, 0.0F, 2, 0.0F, false);
        } else if (phase == 3) {
            sendKeyboardEvent(4, 0, 0, screenWidth, 0, 0.0F, 2, 0.0F, false);
        }
    }

    private boolean hasOutstandingNativeOperation() {
        return inFlightNativeEvent != null || !nativeOperations.isEmpty();
    }

    /**
     * The listener and animation are stopped before any state is cleared. Then the keyboard is
     * hidden and focus is dropped from the active view.
     */
    private void hideInternal() {
        stopKeyboardListener();
        cancelDockedFieldAnimation();
        if (activeView != null) {
            hideSoftInput(activeView);
            activeView.clearFocus();
        }
        if (isNativeField) {
            // The presenter root is removed only if it is still a direct child of the container,
            // before the presenter destroys it.
            if (rootContainer != null && nativeFieldRoot != null) {
                ViewParent parent = nativeFieldRoot.getParent();
                if (parent == rootContainer) {
                    rootContainer.removeView(nativeFieldRoot);
                }
            }
            destroyPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField);
            detachFromParent(nativeField);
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
            nativeAutofillHint = -1;
            nativeWraps = false;
            nativeAcceptsNewlines = false;
            nativeReturnKey = 0;
            nativeReadOnly = false;
            nativeCopyAllowed = false;
            nativePasswordMode = false;
            // Clearing the in-flight event and the operation queue discards any events not yet
            // sent for the closed session.
            inFlightNativeEvent = null;
            activeNativeOperation = null;
            replayingNativeOperations = false;
            suppressNativeEvents = false;
            nativeOperations.clear();
        } else {
            // A transparent view is added straight to the container, so it is removed from there.
            if (activeView != null && rootContainer != null) {
                rootContainer.removeView(activeView);
            }
            transparentSessionId = 0;
            transparentEpoch = 0;
            transparentRevision = 0;
            transparentInputConnection = null;
        }
        activeView = null;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        nativeMappingText = null;
        // The container can only be released after the session's views have been removed from it.
        releaseEmptyRootContainer();
        restoreSoftInputAdjust();
        isNativeField = false;
        hasPendingRect = false;
        dockedFieldBottom = 0;
        boolean wasVisible = keyboardVisible;
        keyboardVisible = false;
        keyboardHeight = 0;
        // Unity hears about the keyboard closing only if it was last reported as visible, and the
        // message uses a height of 0.
        if (wasVisible) {
            sendMessage("OnKeyboardAreaChanged", "0\u001f0");
        }
    }

    /**
     * The manager is looked up by its "input_method" service name. A null manager is skipped,
     * leaving the keyboard as it is.
     */
    private void hideSoftInput(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The first call needs UnityPlayer.currentActivity and creates the singleton bound to it.
     * Later calls only re-register the lifecycle hooks and call current().
     */
    public static void initialize() {
        UniTextNativeInput existing = instance;
        if (existing == null) {
            Activity currentActivity = UnityPlayer.currentActivity;
            if (currentActivity == null) {
                throw new IllegalStateException("Unity has no active Activity.");
            }
            instance = new UniTextNativeInput();
            instance.activity = currentActivity;
            instance.registerActivityLifecycle();
            return;
        }
        existing.registerActivityLifecycle();
        current();
    }

    /**
     * Returns false for the system presenter. For a custom presenter it returns what
     * enforceSemantics reports after comparing the field to a snapshot taken before layout.
     */
    private boolean layoutPresentedField(NativeFieldPresenter presenter, View root, ReplicaEditText field, int reason) {
        if (rootContainer == null || root.getParent() != rootContainer || !containsView(root, field)) {
            throw new IllegalStateException("A native field presenter has an invalid presented view hierarchy.");
        }
        if (presenter == SYSTEM_PRESENTER) {
            readSafeInsets(safeInsetsBuf);
            presenter.layout(root, field, safeInsetsBuf.left, safeInsetsBuf.top, safeInsetsBuf.right,
                    safeInsetsBuf.bottom, reason);
            return false;
        }
        // Custom presenters may mutate the field; capture and re-enforce its semantics afterwards.
        ReplicaState state = new ReplicaState(field, false);
        boolean previousSuppress = field.suppressCallbacks;
        field.suppressCallbacks = true;
        try {
            readSafeInsets(safeInsetsBuf);
            field.beginPresenterMutationCapture(state);
            try {
                presenter.layout(root, field, safeInsetsBuf.left, safeInsetsBuf.top, safeInsetsBuf.right,
                        safeInsetsBuf.bottom, reason);
            } finally {
                field.endPresenterMutationCapture(state);
            }
            // The presenter must leave the same hierarchy it was given, otherwise layout fails.
            if (root.getParent() != rootContainer || !containsView(root, field)) {
                throw new IllegalStateException("A native field presenter changed the presented view hierarchy.");
            }
            return field.enforceSemantics(state, field.getTypeface());
        } catch (Throwable e) {
            try {
                field.enforceSemantics(state, state.typeface);
            } catch (Throwable restoreFailure) {
                Log.e("UniText", "Native field semantic restoration failed.", restoreFailure);
            }
            throw propagate(e);
        } finally {
            field.suppressCallbacks = previousSuppress;
        }
    }

    /**
     * Maps linear to 0, accelerate to 1 and decelerate to 2. Any other interpolator, or null, maps
     * to 3.
     */
    private static int mapInterpolatorToEasing(Interpolator interpolator) {
        if (interpolator instanceof LinearInterpolator) {
            return 0;
        }
        if (interpolator instanceof AccelerateInterpolator) {
            return 1;
        }
        if (interpolator instanceof DecelerateInterpolator) {
            return 2;
        }
        return 3;
    }

    /**
     * Surrounding whitespace is trimmed, so " chat " becomes "chat". A null or blank id throws.
     */
    private static String normalizeRegisteredPresenterId(String presenterId) {
        if (presenterId == null) {
            throw new IllegalArgumentException("Native field presenter ids cannot be null.");
        }
        String trimmed = presenterId.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Native field presenter ids cannot be empty.");
        }
        return trimmed;
    }

    /**
     * Runs at most once until the mode is restored, and does nothing without an activity. For
     * example, mode 0x25 saves 0x20 and sets 0x35.
     */
    private void overrideSoftInputAdjust() {
        if (softInputModeOverridden) {
            return;
        }
        if (activity == null) {
            return;
        }
        int softInputMode = activity.getWindow().getAttributes().softInputMode;
        // Remember the adjust bits, keep the state bits and switch adjustment to "nothing".
        savedAdjustMode = softInputMode & 0xf0;
        activity.getWindow().setSoftInputMode(softInputMode & 0xf | 0x30);
        softInputModeOverridden = true;
    }

    /**
     * Calls from a stale connection return false before the session is checked. A frozen producer
     * also returns false, and that operation is never queued.
     */
    private boolean performNativeOperation(ReplicaOperation operation, ReplicaInputConnection connection) {
        if (connection != null) {
            // Ignore calls from a stale connection.
            if (connection.editor != nativeField || connection != nativeField.inputConnection) {
                return false;
            }
        }
        if (!isNativeField || nativeField == null) {
            throw new IllegalStateException("A native field operation requires an active session.");
        }
        if (activeNativeOperation != null) {
            throw new IllegalStateException("Native field operations cannot be nested.");
        }
        if (inputProducerFrozen) {
            return false;
        }
        // When earlier events are still pending, the operation records its mapping and composition
        // bases from the field's current state.
        if (hasOutstandingNativeOperation()) {
            operation.captureMappingBase(this, nativeField);
            operation.captureCompositionBase(nativeField);
        }
        // The operation is queued before apply, so events raised during apply attach to it in
        // order. The active marker is cleared even if apply throws.
        nativeOperations.addLast(operation);
        activeNativeOperation = operation;
        try {
            operation.apply(this, connection == null ? nativeField.inputConnection : connection, false);
        } finally {
            activeNativeOperation = null;
        }
        // An operation that produced no events leaves the queue at once. It was just added at the
        // tail.
        if (operation.events.isEmpty()) {
            nativeOperations.removeLastOccurrence(operation);
        }
        drainNativeEvents();
        return operation.handled;
    }

    /**
     * Unlike performNativeOperation, this ignores inputProducerFrozen, which quiesceInputInternal
     * has just set. An operation left without events is not removed here, so drainNativeEvents
     * drops it.
     */
    private void performNativeQuiesce(int disposition, int requestId) {
        ReplicaOperation operation = new ReplicaOperation(9, disposition, requestId, null);
        if (hasOutstandingNativeOperation()) {
            operation.captureMappingBase(this, nativeField);
            operation.captureCompositionBase(nativeField);
        }
        nativeOperations.addLast(operation);
        activeNativeOperation = operation;
        try {
            operation.apply(this, nativeField.inputConnection, false);
        } finally {
            activeNativeOperation = null;
        }
        drainNativeEvents();
    }

    /**
     * Returns runtime exceptions as they are and throws Errors directly. Checked exceptions are
     * wrapped, so callers can write "throw propagate(e)".
     */
    private static RuntimeException propagate(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new IllegalStateException("Android input transaction failed.", e);
    }

    /**
     * Disposition must be 0, 1 or 2. In transparent sessions 1 commits a pending composition, 2
     * drops it, and 0 leaves it untouched.
     */
    public static void quiesceInput(int sessionId, int disposition, int requestId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (disposition < 0 || disposition > 2) {
            throw new IllegalArgumentException("Unknown composition disposition.");
        }
        if (requestId <= 0) {
            throw new IllegalArgumentException("requestId must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                self.quiesceInputInternal(sessionId, disposition, requestId);
            }
        });
    }

    private void quiesceInputInternal(int sessionId, int disposition, int requestId) {
        if (activeSessionId() != sessionId) {
            throw new IllegalStateException("Quiesce requires the exact active input session.");
        }
        // While frozen, repeating the same request id does nothing, but a different id throws.
        if (inputProducerFrozen) {
            if (quiesceRequestId != requestId) {
                throw new IllegalStateException("An input quiesce request is already active.");
            }
            return;
        }
        inputProducerFrozen = true;
        quiesceRequestId = requestId;
        quiesceBarrierDispatched = false;
        // For a native field the barrier is queued as an event and is sent only once all earlier
        // events have drained, which may mean waiting for acknowledgements.
        if (isNativeField) {
            captureFrozenNativeState();
            performNativeQuiesce(disposition, requestId);
            return;
        }
        // A composing span start of -1 means there is no pending composition.
        boolean composing = BaseInputConnection.getComposingSpanStart(sharedEditable) >= 0;
        if (composing && disposition == 1) {
            // Commit the pending composition.
            UniTextInputConnection connection = transparentInputConnection;
            if (connection == null) {
                throw new IllegalStateException("A composing transparent session has no InputConnection.");
            }
            connection.finishComposingForQuiesce();
        } else if (composing && disposition == 2) {
            // Drop the pending composition.
            BaseInputConnection.removeComposingSpans(sharedEditable);
            emitTransparentMessage(sessionId, transparentEpoch, "OnCompositionEnded", "");
        }
        // A transparent session has no queue, so the barrier goes out immediately with a fresh
        // revision and an authority value of 1.
        emitQuiesced(sessionId, transparentEpoch, advanceTransparentRevision(), 1, requestId);
        quiesceBarrierDispatched = true;
    }

    /**
     * The rectangle is always reset first and stays zero when there is no container or the view is
     * not attached to a window.
     */
    private void readSafeInsets(Rect rect) {
        rect.setEmpty();
        View root = rootContainer;
        if (root == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        WindowInsets windowInsets = root.getRootWindowInsets();
        if (windowInsets == null) {
            return;
        }
        // API 30 and later read the system bars and display cutout insets together.
        if (sdk >= 30) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            rect.set(insets.left, insets.top, insets.right, insets.bottom);
            return;
        }
        rect.set(windowInsets.getStableInsetLeft(), windowInsets.getStableInsetTop(),
                windowInsets.getStableInsetRight(), windowInsets.getStableInsetBottom());
        // On API 28 and 29, each side is raised to the cutout's safe inset. For example, a stable
        // top of 63 and a cutout top of 80 give 80.
        if (sdk >= 28 && windowInsets.getDisplayCutout() != null) {
            rect.left = Math.max(rect.left, windowInsets.getDisplayCutout().getSafeInsetLeft());
            rect.top = Math.max(rect.top, windowInsets.getDisplayCutout().getSafeInsetTop());
            rect.right = Math.max(rect.right, windowInsets.getDisplayCutout().getSafeInsetRight());
            rect.bottom = Math.max(rect.bottom, windowInsets.getDisplayCutout().getSafeInsetBottom());
        }
    }
}
