/*
 * Bridges Unity text input to the Android soft keyboard by hosting either a hidden 1x1
 * key-receiving view (transparent mode) or a visible replica EditText built by a pluggable
 * presenter (native mode) inside a FrameLayout on the current Activity. In native mode, local
 * edits and selection changes are queued as ReplicaOperations and sent to Unity. Unity's reconcile
 * calls then acknowledge them in revision order, apply the authoritative text and selection, and
 * replay any newer unacknowledged operations on top of it. Activity lifecycle callbacks mark a
 * pending rebind and freeze input when the hosting Activity is destroyed. The rebind tears the
 * views down against the old Activity, rebuilds them on the new one, runs deferred actions in
 * order and reopens the keyboard. Failures are reported to Unity as a single message whose fields
 * are separated by character 31.
 */
package com.valdelix.input;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds all keyboard, field and replay state for one input surface; the static instance is what
 * lifecycle callbacks and presenter registration consult.
 */
public final class UniTextNativeInput {

    /**
     * Read by the lifecycle callbacks and by presenter registration to find the live input object;
     * they do nothing while it is null.
     */
    private static UniTextNativeInput instance;

    /**
     * Volatile so lifecycle callbacks read the current value. During rebind teardown it
     * temporarily points back at the destroyed source Activity, then at the new one.
     */
    private volatile Activity activity;
    private FrameLayout rootContainer;
    private View activeView;

    /**
     * Last known keyboard height; the rebuilt native field is anchored with this value right after
     * it is added.
     */
    private volatile int keyboardHeight;

    private View keyboardProbeView;
    private PopupWindow keyboardProbe;

    /**
     * Docked bottom passed to the system presenter's layout; reset to zero on every rebind.
     */
    private int dockedFieldBottom;
    private boolean softInputModeOverridden;

    // --- Activity Rebind ---
    private volatile boolean activityRebindPending;
    /**
     * These flags and the two captured before-rebind values below are consumed and all cleared at
     * the end of a successful rebind.
     */
    private boolean activityRebindFrozen;
    private Activity rebindSourceActivity;
    private boolean keyboardVisibleBeforeRebind;
    private boolean producerFrozenBeforeRebind;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Registry of custom presenters keyed by normalized id; the id "system" is reserved for
     * SYSTEM_PRESENTER and can never be registered here.
     */
    private static final Map<String, NativeFieldPresenter> NATIVE_FIELD_PRESENTERS =
            new ConcurrentHashMap<>();
    private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();
    private Application registeredApplication;
    private Object insetsAnimationCallback;
    private boolean preAnimationImeVisible;
    private boolean imeAnimationActive;
    private ValueAnimator dockedFieldAnimator;

    // Native field management
    private boolean isNativeField;
    private boolean nativeWraps;
    private boolean nativeAcceptsNewlines;
    private boolean nativeReadOnly;
    private boolean nativeCopyAllowed;
    private boolean nativePasswordMode;
    private int nativeInputType;
    private int nativeImeOptions;
    private int nativeReturnKey;
    /**
     * -1 is the default autofill hint; it is passed unchanged to configureSemantics when a field
     * is rebuilt.
     */
    private int nativeAutofillHint = -1;
    private ReplicaEditText nativeField;
    private View nativeFieldRoot;
    private NativeFieldPresenter nativeFieldPresenter;
    private NativeFieldContext nativeFieldContext;
    private NativeFieldPresentation nativeFieldPresentation;
    private String nativeMappingText;
    /**
     * Raised while composition spans are being restored onto a rebuilt field; its previous value
     * is always put back in a finally block.
     */
    private boolean suppressNativeEvents;
    /**
     * While frozen, local edits and selection changes are reverted to the frozen snapshot instead
     * of being recorded. The flag survives a rebind if it was set beforehand.
     */
    private boolean inputProducerFrozen;
    private String frozenNativeText;
    /**
     * One editable handed to every transparent KeyReceiverView, so its content outlives the views
     * that rebinds recreate.
     */
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();
    private int nativeSessionId;
    private int nativeRevision;
    private int nativeProducerEpoch;
    /**
     * Highest authority revision accepted; a reconcile with a lower id is ignored, an equal one is
     * applied.
     */
    private int authorityRevision;
    private int transparentSessionId;
    private int transparentEpoch;
    private UniTextInputConnection transparentInputConnection;
    /**
     * At most one native event awaits Unity's acknowledgement; a matching reconcile consumes it.
     */
    private NativeFieldEvent inFlightNativeEvent;
    /**
     * FIFO of unacknowledged local operations; the head is the base an acknowledgement applies to,
     * and everything after it is replayed over authoritative text.
     */
    private final ArrayDeque<ReplicaOperation> nativeOperations =
            new ArrayDeque<>();
    /**
     * Non-null only while one operation is being sent or replayed; replay throws if it finds one
     * already set, so operations never nest.
     */
    private ReplicaOperation activeNativeOperation;
    private boolean replayingNativeOperations;
    /**
     * Actions queued for after a rebind, run in FIFO order once rebind state is cleared;
     * deferredActivitySessionId tracks the last nonzero session among them.
     */
    private final ArrayDeque<DeferredActivityAction> deferredActivityActions =
            new ArrayDeque<>();
    private int deferredActivitySessionId;

    // --- Activity Rebind ---

    private void rebindActivity(Activity newActivity) {
        // Ignores calls unless a rebind is pending and the target is still the adopted Activity.
        // The session and epoch are captured before the rebuild changes them, so a failed rebind
        // is reported against the session that was live.
        if (!activityRebindPending || newActivity != activity) return;
        int sessionId = activeSessionId();
        int epoch = isNativeField ? nativeProducerEpoch : transparentEpoch;
        try {
            rebindActivityInternal(newActivity);
        } catch (Throwable t) {
            terminateFailedActivityRebind(newActivity, sessionId, epoch, t);
        }
    }

    /**
     * Rebuilds the active field on a new Activity. It snapshots what the old views hold, tears
     * them down against the source Activity, clears per-window state and rebuilds the same mode.
     * Field configuration such as input type, return key and session ids stays in fields, so the
     * rebuild reuses it.
     */
    private void rebindActivityInternal(Activity newActivity) {
        freezeForActivityRebind();
        Activity oldActivity = rebindSourceActivity;
        boolean hadField = activeView != null;
        View oldActiveView = activeView;

        boolean wasNativeField = hadField && isNativeField;
        ReplicaEditText oldNativeField = nativeField;
        View oldNativeFieldRoot = nativeFieldRoot;
        NativeFieldPresenter oldPresenter = nativeFieldPresenter;
        ViewGroup oldRoot = rootContainer;

        // Save transparent state
        int transparentInputType = (!wasNativeField && oldActiveView instanceof KeyReceiverView)
                ? ((KeyReceiverView) oldActiveView).inputType
                : EditorInfo.TYPE_NULL;
        // Input type and IME options live on the transparent view that is about to be discarded,
        // so they are read now. TYPE_NULL and IME_NULL are placeholders used when there is no
        // transparent view.
        int transparentImeOptions = (!wasNativeField && oldActiveView instanceof KeyReceiverView)
                ? ((KeyReceiverView) oldActiveView).imeOptions
                : EditorInfo.IME_NULL;
        // Snapshots text, selection and composition from the old replica before it is detached;
        // only native fields get a snapshot.
        ReplicaState oldNativeState =
                wasNativeField && oldNativeField != null ? new ReplicaState(oldNativeField) : null;

        // Tear down the old views against the source Activity before switching to the new one
        if (oldActivity != null) activity = oldActivity;
        // These three run while activity points at the source Activity, so listener removal and
        // soft-input restoration act on the old window rather than the new one.
        stopKeyboardListener();
        cancelDockedFieldAnimation();
        restoreSoftInputAdjust();

        // The presenter root is removed from the old container before the presenter destroys it.
        // The field is then detached on its own in case the presenter placed it under another
        // parent.
        if (wasNativeField) {
            if (oldRoot != null && oldNativeFieldRoot != null
                    && oldNativeFieldRoot.getParent() == oldRoot) {
                oldRoot.removeView(oldNativeFieldRoot);
            }
            destroyPresentedField(oldPresenter, oldNativeFieldRoot, oldNativeField);
            detachFromParent(oldNativeField);
        } else if (oldActiveView != null && oldRoot != null
                && oldActiveView.getParent() == oldRoot) {
            oldRoot.removeView(oldActiveView);
        }
        detachFromParent(oldRoot);

        // All per-window references are dropped, so nothing from the old hierarchy is reused by
        // the rebuild below.
        activity = newActivity;
        rootContainer = null;
        activeView = null;
        nativeField = null;
        nativeFieldRoot = null;
        transparentInputConnection = null;
        layoutListener = null;
        keyboardProbe = null;
        keyboardProbeView = null;
        insetsAnimationCallback = null;
        preAnimationImeVisible = false;
        imeAnimationActive = false;
        dockedFieldAnimator = null;
        dockedFieldBottom = 0;
        softInputModeOverridden = false;
        UnityCoords.reset();

        // With no field before the rebind, nothing is rebuilt and only the flags and deferred
        // actions are handled.
        if (wasNativeField) rebindNativeField(oldNativeState);
        else if (hadField) rebindTransparentField(transparentInputType, transparentImeOptions);

        // The rebuilt view is remembered so the keyboard is reopened only if deferred actions
        // leave that same view active.
        View restoredField = activeView;
        boolean restoreKeyboard = keyboardVisibleBeforeRebind;
        boolean preserveFrozen = producerFrozenBeforeRebind;
        // A freeze that existed before the rebind is kept; otherwise the frozen text snapshot is
        // dropped so it cannot be restored later.
        inputProducerFrozen = preserveFrozen;
        if (!preserveFrozen) frozenNativeText = null;
        activityRebindPending = false;
        activityRebindFrozen = false;
        producerFrozenBeforeRebind = false;
        keyboardVisibleBeforeRebind = false;
        rebindSourceActivity = null;
        clearRebindAttachListener();
        // Deferred actions run after the pending flags are cleared, in queue order, so they
        // observe a completed rebind.
        while (!deferredActivityActions.isEmpty()) {
            deferredActivityActions.removeFirst().action.run();
        }
        deferredActivitySessionId = 0;

        // The keyboard is reopened only if it was visible before, the rebuilt view is still active
        // and input is not frozen.
        if (restoreKeyboard && restoredField != null && activeView == restoredField
                && !inputProducerFrozen) {
            showSoftInput(restoredField);
        }
    }

    /**
     * Builds a new replica in a themed context, seeds it with the snapshot, has the stored
     * presenter wrap it and attaches the result. The composition state is restored last. A throw
     * here propagates up to rebindActivity, which terminates the rebind.
     */
    private void rebindNativeField(ReplicaState oldNativeState) {
        if (nativeFieldPresenter == null || nativeFieldContext == null
                || nativeFieldPresentation == null) {
            throw new IllegalStateException(
                    "An active native field has incomplete presentation state.");
        }
        if (oldNativeState == null) {
            throw new IllegalStateException("An active native field has no replica state.");
        }
        overrideSoftInputAdjust();
        ReplicaEditText field = new ReplicaEditText(replicaContext(), this);
        field.suppressCallbacks = true;
        String text = oldNativeState.text;
        field.setText(text);
        // Selection is clamped to the seeded text; for example, a snapshot selection of 10..12 on
        // a 6-character text becomes 6..6.
        field.setSelection(clamp(oldNativeState.selectionStart, 0, text.length()),
                clamp(oldNativeState.selectionEnd, 0, text.length()));
        // The fresh field's own state is the baseline handed to configureSemantics, together with
        // its typeface.
        ReplicaState configuredState = new ReplicaState(field);
        field.configureSemantics(nativeInputType, nativeImeOptions, nativeWraps,
                nativeAcceptsNewlines, nativeReturnKey, nativeReadOnly, nativeCopyAllowed,
                nativePasswordMode, nativeAutofillHint, configuredState,
                configuredState.typeface);
        View root = createPresentedField(nativeFieldPresenter, nativeFieldContext,
                nativeFieldPresentation, field);
        // The root must be unattached because it is added directly to the new root container
        // below.
        if (root.getParent() != null) {
            throw new IllegalStateException("A native field presenter returned an attached root view.");
        }
        nativeField = field;
        nativeFieldRoot = root;
        activeView = field;
        ensureRootContainer();
        rootContainer.addView(root);
        anchorDockedField(keyboardHeight);

        // A composition cannot be carried by a read-only field, so read-only is lifted while the
        // composition is restored and reapplied afterwards.
        if (nativeReadOnly && oldNativeState.compositionActive) field.setReadOnly(false);
        // Creates the field's input connection eagerly, before the composing spans are put back
        // onto its text.
        field.onCreateInputConnection(new EditorInfo());
        boolean previouslySuppressed = suppressNativeEvents;
        suppressNativeEvents = true;
        try {
            // Spans and composition fields are copied first. Selection is applied last, clamped
            // against the field's current length.
            oldNativeState.restoreComposingSpans(field.getText());
            field.suppressCallbacks = true;
            field.compositionActive = oldNativeState.compositionActive;
            field.compositionStart = oldNativeState.compositionStart;
            field.compositionLength = oldNativeState.compositionLength;
            field.compositionText = oldNativeState.compositionText;
            field.setSelection(
                    clamp(oldNativeState.selectionStart, 0, field.length()),
                    clamp(oldNativeState.selectionEnd, 0, field.length()));
        } finally {
            suppressNativeEvents = previouslySuppressed;
        }
        field.setReadOnly(nativeReadOnly);
        // A read-only field keeps no input connection once restoration is done.
        if (nativeReadOnly) field.inputConnection = null;
        field.suppressCallbacks = false;
        // The restored text becomes the mapping baseline, so later edits are measured against what
        // Unity last saw.
        nativeMappingText = text;
        field.requestFocus();
        startKeyboardListener();
    }

    /**
     * Recreates the 1x1 receiver at the bottom-start corner with the preserved session, epoch and
     * shared editable, so Unity's transparent session continues unchanged.
     */
    private void rebindTransparentField(int inputType, int imeOptions) {
        overrideSoftInputAdjust();
        KeyReceiverView view = new KeyReceiverView(
                activity, this, transparentSessionId, transparentEpoch, inputType, imeOptions,
                sharedEditable);
        ensureRootContainer();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        lp.gravity = Gravity.BOTTOM | Gravity.START;
        rootContainer.addView(view, lp);
        activeView = view;
        // The pending rect is applied now and again on the next main-loop pass, after the
        // container has been attached and laid out.
        applyPendingRectIfPossible();
        rootContainer.post(new Runnable() {
            @Override public void run() { applyPendingRectIfPossible(); }
        });
        view.onCreateInputConnection(new EditorInfo());
        view.requestFocus();
        startKeyboardListener();
    }

    // --- Native field management ---

    public static void reconcileNativeField(int sessionId,
                                            final int markerRevision,
                                            final int authorityRevisionId,
                                            final String text,
                                            final int selStart, final int selEnd) {
        // Unity's entry point for an authoritative text and selection. The work runs inside
        // runInputTransaction for the given session.
        final UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override public void run() {
                self.reconcileNativeFieldInternal(sessionId, markerRevision,
                        authorityRevisionId, text, selStart, selEnd);
            }
        });
    }

    /**
     * Applies Unity's authority: first the acknowledgement checks, then the text and selection,
     * then replay of newer local operations and removal of the acknowledged head. A markerRevision
     * of -1 means a push with no acknowledgement.
     */
    private void reconcileNativeFieldInternal(int sessionId,
                                              int markerRevision,
                                              int authorityRevisionId,
                                              String text,
                                              int selStart, int selEnd) {
        if (markerRevision < -1) {
            throw new IllegalArgumentException(
                    "sourceNativeRevision must be -1 or a native revision.");
        }
        // Reconciles for another session, or with no native field, are dropped silently.
        if (!isNativeField || nativeSessionId != sessionId || nativeField == null) {
            return;
        }
        if (authorityRevisionId < authorityRevision) {
            return;
        }

        ReplicaOperation replayBase = null;
        NativeFieldEvent markerEvent = null;
        // Acknowledgement path. For example, with nativeRevision 5 and nothing pending, a marker
        // of 4 or 5 is a duplicate and ignored, while 6 throws.
        if (markerRevision >= 0) {
            NativeFieldEvent pending = inFlightNativeEvent;
            if (pending == null) {
                if (markerRevision <= nativeRevision) {
                    return;
                }
                throw new IllegalStateException("A native field acknowledgement has no pending event.");
            }
            // With a pending revision of 7, a marker of 6 is stale and ignored, while 8 arrived
            // out of order and throws.
            if (markerRevision != pending.revision) {
                if (markerRevision < pending.revision) {
                    return;
                }
                throw new IllegalStateException("Native field acknowledgements must be ordered.");
            }
            replayBase = nativeOperations.peekFirst();
            if (replayBase == null) {
                throw new IllegalStateException("A native field acknowledgement has no operation.");
            }
            markerEvent = pending;
            inFlightNativeEvent = null;
        } else if (inFlightNativeEvent != null) {
            replayBase = nativeOperations.peekFirst();
            if (replayBase == null) {
                throw new IllegalStateException(
                        "An authoritative reconcile has no operation.");
            }
            markerEvent = inFlightNativeEvent;
            inFlightNativeEvent = null;
        }
        authorityRevision = authorityRevisionId;
        // True when local operations were queued after the base, so the authoritative state is
        // missing them.
        boolean hasNewerOperations =
                replayBase != null && nativeOperations.size() > 1;
        // Event kind 1 in phase 0 keeps the current selection while newer operations are pending
        boolean compositionAcknowledged = markerEvent != null
                && markerEvent.kind == 1
                && markerEvent.phase == 0;
        // Set when a composing span existed or the text differs; either case restarts input so the
        // keyboard drops stale state.
        boolean changed;
        nativeField.suppressCallbacks = true;
        try {
            if (text != null) {
                Editable editable = nativeField.getText();
                changed = BaseInputConnection.getComposingSpanStart(editable) >= 0;
                BaseInputConnection.removeComposingSpans(editable);
                nativeField.clearCompositionState();
                if (!contentEquals(editable, text)) {
                    nativeField.setText(text);
                    changed = true;
                }
                nativeMappingText = text;
            } else {
                changed = false;
            }
            // Without new text, selection is left alone if newer operations are pending or a
            // composition was just acknowledged. For example, a null text with two queued
            // operations keeps the newer local selection.
            if ((!hasNewerOperations && !compositionAcknowledged) || text != null) {
                int length = nativeField.length();
                nativeField.setSelection(clamp(selStart, 0, length),
                        clamp(selEnd, 0, length));
            }
        } finally {
            nativeField.suppressCallbacks = false;
        }
        // Replay happens only when the text was replaced, so the newer operations are rebased onto
        // it.
        if (text != null && replayBase != null && hasNewerOperations) {
            replayNativeOperationsAfter(replayBase);
        }
        // The base leaves the queue only once it has no events left, and it must still be the head
        // at that point.
        if (replayBase != null && replayBase.events.isEmpty()) {
            if (nativeOperations.peekFirst() != replayBase) {
                throw new IllegalStateException("Native field operation ordering was corrupted.");
            }
            nativeOperations.removeFirst();
        }
        // Keeps the frozen snapshot in step with the reconciled text so a later revert restores
        // it.
        if (inputProducerFrozen) {
            captureFrozenNativeState();
        }
        if (changed) restartNativeFieldInput();
        drainNativeEvents();
    }

    /**
     * Records a raw edit as operation kind 7, with the pre-edit text and selection kept for
     * replay, then sends it. When frozen, the field is reverted instead and nothing is queued.
     */
    private void recordAppliedRawEdit(int start, int end, String text, int selStart, int selEnd,
                                      String baseText, int baseSelStart, int baseSelEnd) {
        if (inputProducerFrozen) {
            restoreFrozenNativeState();
            return;
        }
        // Operation kind 7: raw edit
        ReplicaOperation op =
                new ReplicaOperation(7, start, end, text);
        op.baseText = baseText;
        op.baseSelectionStart = baseSelStart;
        op.baseSelectionEnd = baseSelEnd;
        nativeOperations.addLast(op);
        // Marked active only while sending; the finally block clears it even if sending throws.
        activeNativeOperation = op;
        try {
            sendNativeEdit(start, end, text, selStart, selEnd);
        } finally {
            activeNativeOperation = null;
        }
        drainNativeEvents();
    }

    /**
     * Records a selection change as operation kind 8. Base text is captured only when other
     * operations are outstanding, because only then can it differ from the mapping baseline.
     */
    private void recordAppliedSelection(int baseStart, int baseEnd, int selStart, int selEnd) {
        if (inputProducerFrozen) {
            restoreFrozenNativeSelection();
            return;
        }
        // Operation kind 8: selection change
        ReplicaOperation op =
                new ReplicaOperation(8, selStart, selEnd, null);
        if (hasOutstandingNativeOperation()) {
            op.baseText = captureNativeMappingText(nativeField.getText());
        }
        op.baseSelectionStart = baseStart;
        op.baseSelectionEnd = baseEnd;
        nativeOperations.addLast(op);
        activeNativeOperation = op;
        try {
            sendNativeSelection(selStart, selEnd);
        } finally {
            activeNativeOperation = null;
        }
        drainNativeEvents();
    }

    /**
     * Synchronized, and registers callbacks once per Application; a different Application gets its
     * own registration.
     */
    private synchronized void registerActivityLifecycle() {
        Activity current = UnityPlayer.currentActivity;
        if (current == null) return;
        Application application = current.getApplication();
        if (application == registeredApplication) return;
        registeredApplication = application;
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity item, Bundle saved) {}
            @Override public void onActivityStarted(Activity item) {}
            // Adopts a resumed Activity only when Unity reports it as current and it differs from
            // the one in use.
            @Override public void onActivityResumed(Activity item) {
                UniTextNativeInput input = instance;
                if (input != null && UnityPlayer.currentActivity == item
                        && input.activity != item) {
                    input.adoptActivity(item);
                }
            }
            @Override public void onActivityPaused(Activity item) {}
            @Override public void onActivityStopped(Activity item) {}
            @Override public void onActivitySaveInstanceState(Activity item, Bundle state) {}

            // Only the adopted Activity starts a rebind, and only once. While one is pending, a
            // second destroy cannot overwrite the recorded source.
            @Override public void onActivityDestroyed(Activity item) {
                UniTextNativeInput input = instance;
                if (input != null && input.activity == item
                        && !input.activityRebindPending) {
                    input.rebindSourceActivity = item;
                    input.activityRebindPending = true;
                    input.freezeForActivityRebind();
                }
            }
        });
    }

    /**
     * Main thread only. The normalized id "system" is refused, the presenter of the active field
     * cannot be swapped, and a null presenter removes the entry.
     */
    public static void registerNativeFieldPresenter(String presenterId,
                                                    NativeFieldPresenter presenter) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Native field presenter registration requires the Android main thread.");
        }
        String id = normalizeRegisteredPresenterId(presenterId);
        if ("system".equals(id)) {
            throw new IllegalArgumentException("The system native field presenter cannot be replaced.");
        }
        UniTextNativeInput current = instance;
        if (current != null && current.isNativeField && current.nativeFieldPresentation != null
                && id.equals(current.nativeFieldPresentation.presenterId)) {
            throw new IllegalStateException("An active native field presenter cannot be replaced.");
        }
        if (presenter == null) NATIVE_FIELD_PRESENTERS.remove(id);
        else NATIVE_FIELD_PRESENTERS.put(id, presenter);
    }

    /**
     * Relayout applies only to the system presenter, and only while root, field and container all
     * exist; it reuses the current docked bottom.
     */
    private void relayoutSystemPresenterForContent() {
        if (nativeFieldPresenter != SYSTEM_PRESENTER || nativeFieldRoot == null
                || nativeField == null || rootContainer == null) return;
        layoutPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField,
                dockedFieldBottom);
    }

    /**
     * Detaches and forgets the container once it holds no children; a non-empty one is kept.
     */
    private void releaseEmptyRootContainer() {
        if (rootContainer == null || rootContainer.getChildCount() != 0) return;
        detachFromParent(rootContainer);
        rootContainer = null;
    }

    /**
     * Cancels every action of the session and keeps the rest in their order. The tracked session
     * becomes the last nonzero id left, or the active session; for example, remaining ids 3, 0, 5
     * give 5.
     */
    private boolean removeDeferredActivityActions(int sessionId) {
        if (deferredActivityActions.isEmpty()) return false;
        boolean removed = false;
        ArrayDeque<DeferredActivityAction> remaining = new ArrayDeque<>();
        while (!deferredActivityActions.isEmpty()) {
            DeferredActivityAction action = deferredActivityActions.removeFirst();
            if (action.sessionId == sessionId) {
                action.cancel();
                removed = true;
            } else {
                remaining.addLast(action);
            }
        }
        deferredActivityActions.addAll(remaining);
        deferredActivitySessionId = activeSessionId();
        for (DeferredActivityAction action : deferredActivityActions) {
            if (action.sessionId != 0) deferredActivitySessionId = action.sessionId;
        }
        return removed;
    }

    /**
     * Collects the operations queued after the base, clears their events and reapplies each
     * through the current input connection with the replay flag set. If the base is not in the
     * queue, nothing is replayed.
     */
    private void replayNativeOperationsAfter(ReplicaOperation base) {
        ArrayList<ReplicaOperation> operations = new ArrayList<>();
        boolean found = false;
        for (ReplicaOperation operation : nativeOperations) {
            if (operation == base) {
                found = true;
                continue;
            }
            if (found) {
                operation.events.clear();
                operations.add(operation);
            }
        }
        if (operations.isEmpty()) return;
        ReplicaInputConnection expectedConnection = nativeField.inputConnection;
        replayingNativeOperations = true;
        try {
            for (ReplicaOperation operation : operations) {
                if (activeNativeOperation != null) {
                    throw new IllegalStateException("Native field replay cannot nest operations.");
                }
                activeNativeOperation = operation;
                try {
                    operation.apply(this, expectedConnection, true);
                } finally {
                    activeNativeOperation = null;
                }
            }
        } finally {
            replayingNativeOperations = false;
        }
    }

    // --- Helpers ---

    private Context replicaContext() {
        // Throws without an Activity. It uses the DayNight device theme on Android Q and later and
        // the Light theme below that.
        Activity owner = activity;
        if (owner == null) {
            throw new IllegalStateException("A replica context requires an attached Activity.");
        }
        return new ContextThemeWrapper(owner,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? android.R.style.Theme_DeviceDefault_DayNight
                        : android.R.style.Theme_DeviceDefault_Light);
    }

    /**
     * Owners of zero or less are not reported. The message is owner, edition, then the class name
     * with the message if non-empty, separated by character 31. A failure while reporting is
     * logged, not rethrown.
     */
    private static void reportInputFault(int owner, int edition, Throwable throwable) {
        if (owner <= 0) return;
        String detail = throwable.getClass().getName();
        if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
            detail += ": " + throwable.getMessage();
        }
        try {
            sendRequiredMessage("OnNativeInputFault",
                    owner + String.valueOf((char) 31) + edition
                            + String.valueOf((char) 31) + detail);
        } catch (Throwable reportingFailure) {
            Log.e("UniText", "Native input fault reporting failed.", reportingFailure);
        }
    }

    /**
     * create must return an unattached root that wraps the field. layout receives the docked
     * bottom in dp and the keyboard and screen sizes in pixels.
     */
    public interface NativeFieldPresenter {
        View create(Activity activity, EditText field,
                    NativeFieldContext context, NativeFieldPresentation presentation);

        void update(View root, EditText field,
                    NativeFieldContext context, NativeFieldPresentation presentation);

        void layout(View root, EditText field, int dockedBottomDp,
                    int keyboardHeightPx, int screenWidthPx, int screenHeightPx, int density);

        void destroy(View root, EditText field);
    }

    /**
     * Immutable presentation data. The presenter id is validated on construction and null strings
     * become empty.
     */
    public static final class NativeFieldPresentation {
        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        private NativeFieldPresentation(String presenterId, String placeholder,
                                        String identifier, String presenterData) {
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }

        public String getPresenterId() { return presenterId; }
        public String getPlaceholder() { return placeholder; }
        public String getIdentifier() { return identifier; }
        public String getPresenterData() { return presenterData; }
    }

    /**
     * A queued action paired with an optional cancellation, which runs only when the action is
     * removed for its session.
     */
    private static final class DeferredActivityAction {
        private final int sessionId;
        private final Runnable action;
        private final Runnable cancellation;

        private DeferredActivityAction(int sessionId, Runnable action, Runnable cancellation) {
            this.sessionId = sessionId;
            this.action = action;
            this.cancellation = cancellation;
        }

        private void cancel() {
            if (cancellation != null) cancellation.run();
        }
    }
}
