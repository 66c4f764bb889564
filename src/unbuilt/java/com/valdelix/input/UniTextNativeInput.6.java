/*
 * Keeps an Android EditText replica in step with a Unity text field through a single host instance
 * that holds the session, revision and input-policy state. updateNativeFieldInternal checks that a
 * request targets the active session at a revision no older than the current one. It then lets the
 * presenter redraw, reapplies semantics and layout, and commits the new policy fields only when
 * every step succeeds; on failure it rolls back to the stored policy. runWhenActivityReady posts
 * work to the UI thread and queues it while an activity rebind is pending. ReplicaOperation
 * records an IME operation and can replay it later, mapping absolute positions from the text it
 * was captured against onto the current text, while UniTextInputConnection turns surrounding-text
 * deletions into explicit replacement reports.
 */
package com.valdelix.input;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;

public final class UniTextNativeInput {

    /**
     * Pairs a queued UI-thread action with the session it was queued for and an optional
     * cancellation callback.
     */
    private static final class DeferredActivityAction {
        private final int sessionId;
        private final Runnable action;
        private final Runnable cancellation;

        private DeferredActivityAction(
                int sessionId,
                Runnable action,
                Runnable cancellation) {
            this.sessionId = sessionId;
            this.action = action;
            this.cancellation = cancellation;
        }

        /**
         * Runs only the cancellation callback, never the action; a null cancellation makes this a
         * no-op.
         */
        private void cancel() {
            Runnable cancellation = this.cancellation;
            if (cancellation != null) {
                cancellation.run();
            }
        }
    }

    /**
     * Creates, updates, lays out and destroys the view that presents a
     * native field.
     */
    public interface NativeFieldPresenter {
        View create(
                Activity activity,
                EditText nativeField,
                NativeFieldContext context,
                NativeFieldPresentation model);

        /**
         * The returned view must still be a direct child of the root container and must still
         * contain the native field, or updateNativeFieldInternal throws and restores the previous
         * semantics.
         */
        void update(
                View view,
                EditText nativeField,
                NativeFieldContext context,
                NativeFieldPresentation model);

        void layout(
                View view,
                EditText nativeField,
                int x,
                int y,
                int width,
                int height,
                int contentBottom);

        void destroy(View view, EditText nativeField);
    }

    /** Immutable field description handed to a presenter. */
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

        private NativeFieldPresentation(
                String presenterId,
                String placeholder,
                String identifier,
                String presenterData) {
            // presenterId is not defaulted to empty like the other three strings; it is passed
            // through requireManagedPresenterId instead.
            this.presenterId = requireManagedPresenterId(presenterId);
            // Null strings become empty, so the getters never return null.
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null
                    ? ""
                    : identifier;
            this.presenterData = presenterData == null
                    ? ""
                    : presenterData;
        }
    }

    /**
     * One change reported out of the replica, where kind is one of the five constants below. Every
     * kind except BARRIER requires acknowledgement. revision and modifiers are the only non-final
     * fields, so they can be assigned after construction.
     */
    private static final class NativeFieldEvent {
        private static final int EDIT = 0;
        private static final int COMPOSITION = 1;
        private static final int SELECTION = 2;
        private static final int ACTION = 3;
        private static final int BARRIER = 4;

        private final int kind;
        private final int phase;
        private final int start;
        private final int length;
        private final int selectionStart;
        private final int selectionEnd;
        private final int cursor;
        private final String text;
        private final int requestId;
        private int revision;
        private int modifiers;

        private boolean requiresAcknowledgement() {
            return kind != BARRIER;
        }

        private NativeFieldEvent(
                int kind,
                int phase,
                int start,
                int length,
                int selectionStart,
                int selectionEnd,
                int cursor,
                String text) {
            // Events built without a request id get requestId 0.
            this(
                    kind,
                    phase,
                    start,
                    length,
                    selectionStart,
                    selectionEnd,
                    cursor,
                    text,
                    0);
        }

        private NativeFieldEvent(
                int kind,
                int phase,
                int start,
                int length,
                int selectionStart,
                int selectionEnd,
                int cursor,
                String text,
                int requestId) {
            this.kind = kind;
            this.phase = phase;
            this.start = start;
            this.length = length;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
            this.cursor = cursor;
            this.text = text == null ? "" : text;
            this.requestId = requestId;
        }
    }

    /**
     * UniTextInputConnection.canProduce reads this static directly to reach the host's freeze
     * flag.
     */
    private static UniTextNativeInput instance;

    /**
     * FIFO queue, filled on the UI thread only while activityRebindPending is set; each entry
     * keeps its session id and cancellation callback.
     */
    private final ArrayDeque<DeferredActivityAction> deferredActivityActions =
            new ArrayDeque<>();

    /**
     * Read on the calling thread in runWhenActivityReady; when it is null,
     * UnityPlayer.currentActivity is used instead.
     */
    private volatile Activity activity;
    private volatile boolean activityRebindPending;

    /**
     * Written outside this code and read when an update lays out the field; it is passed to
     * layoutPresentedField and then stored in dockedFieldBottom.
     */
    private volatile int keyboardHeight;

    private int dockedFieldBottom;
    private FrameLayout rootContainer;
    private ReplicaEditText nativeField;
    private NativeFieldPresenter nativeFieldPresenter;
    private View nativeFieldRoot;
    private NativeFieldContext nativeFieldContext;
    private NativeFieldPresentation nativeFieldPresentation;

    private boolean isNativeField;
    /**
     * An update must name this exact session, or it throws before touching anything.
     */
    private int nativeSessionId;
    /**
     * The latest non-zero session id queued while a rebind was pending; deferred actions queued
     * with session 0 are tagged with it.
     */
    private int deferredActivitySessionId;
    /**
     * Updates may repeat the current revision but may never lower it.
     */
    private int authorityRevision;
    /**
     * While true, canProduce on every UniTextInputConnection returns false.
     */
    private boolean inputProducerFrozen;
    /**
     * These native* fields hold the last committed policy: incoming values are compared against
     * them, and a failed update reapplies them.
     */
    private int nativeInputType;
    private int nativeImeOptions;
    private int nativeReturnKey;
    private int nativeAutofillHint = -1;
    private boolean nativeWraps;
    private boolean nativeAcceptsNewlines;
    private boolean nativeReadOnly;
    private boolean nativeCopyAllowed;
    private boolean nativePasswordMode;

    /**
     * Runs entirely on the caller's thread against the current replica. The order is validate, let
     * the presenter update under mutation capture, verify the view hierarchy, configure semantics,
     * lay out, then commit the stored fields and restart input if anything changed.
     */
    private void updateNativeFieldInternal(
            int sessionId,
            int revision,
            int inputType,
            int imeOptions,
            int returnKey,
            boolean wraps,
            boolean acceptsNewlines,
            boolean readOnly,
            boolean copyAllowed,
            boolean passwordMode,
            int autofillHint,
            NativeFieldPresenter presentedField,
            NativeFieldPresentation presentationModel) {
        if (!isNativeField
                || nativeSessionId != sessionId
                || nativeField == null) {
            throw new IllegalStateException(
                    "Update requires the exact active native field session.");
        }
        // Equal revisions pass: with authorityRevision 5, revision 5 is accepted and revision 4
        // throws.
        if (revision < authorityRevision) {
            throw new IllegalStateException(
                    "A native field update cannot move authority backwards.");
        }
        // Compared by reference, so an equal but distinct presenter object is still rejected.
        if (presentedField != nativeFieldPresenter) {
            throw new IllegalArgumentException(
                    "Changing a native field presenter requires replacement.");
        }

        // True only on the read-only to editable transition, never the reverse.
        boolean becameEditable = nativeReadOnly
                && !readOnly;
        // copyAllowed and autofillHint are left out of policyChanged. copyAllowed only forces a
        // new context, and autofillHint alone changes neither the context nor the restart
        // decision.
        boolean policyChanged =
                inputType != nativeInputType
                || imeOptions != nativeImeOptions
                || returnKey != nativeReturnKey
                || wraps != nativeWraps
                || acceptsNewlines != nativeAcceptsNewlines
                || readOnly != nativeReadOnly
                || passwordMode != nativePasswordMode;
        // The previous context object is reused unless one of the values it carries has changed.
        NativeFieldContext nextContext = policyChanged
                || copyAllowed != nativeCopyAllowed
                ? new NativeFieldContext(
                        this,
                        sessionId,
                        wraps,
                        acceptsNewlines,
                        returnKey,
                        readOnly,
                        copyAllowed,
                        passwordMode)
                : nativeFieldContext;
        // Taken before the presenter runs. It brackets the presenter's mutation capture and is the
        // restore point, including its typeface, if a later step fails.
        ReplicaState presentationSnapshot =
                new ReplicaState(nativeField);
        // Saved so the flag returns to the caller's value instead of being forced off, which keeps
        // nested callers consistent.
        boolean previousSuppression =
                nativeField.suppressCallbacks;
        boolean presentationChanged;
        boolean semanticsChanged;

        nativeField.suppressCallbacks = true;
        try {
            // The matching end call sits in a finally, so capture always closes even when the
            // presenter throws.
            nativeField.beginPresenterMutationCapture(
                    presentationSnapshot);
            try {
                presentedField.update(
                        nativeFieldRoot,
                        nativeField,
                        nextContext,
                        presentationModel);
            } finally {
                nativeField.endPresenterMutationCapture(
                        presentationSnapshot);
            }
            // The presenter may restyle views but may not detach the root from rootContainer or
            // move the native field out of it.
            if (nativeFieldRoot.getParent() != rootContainer
                    || !containsView(
                    nativeFieldRoot,
                    nativeField)) {
                throw new IllegalStateException(
                        "A native field presenter changed the presented view hierarchy.");
            }
            // Uses the field's current typeface, so a typeface set by the presenter survives; the
            // rollback path uses the snapshot's typeface instead.
            semanticsChanged = nativeField.configureSemantics(
                    inputType,
                    imeOptions,
                    wraps,
                    acceptsNewlines,
                    returnKey,
                    readOnly,
                    copyAllowed,
                    passwordMode,
                    autofillHint,
                    presentationSnapshot,
                    nativeField.getTypeface());
            presentationChanged = layoutPresentedField(
                    presentedField,
                    nativeFieldRoot,
                    nativeField,
                    keyboardHeight);
        } catch (Throwable failure) {
            // The stored native* fields have not been overwritten yet, so reapplying them restores
            // the last committed semantics. A failure while restoring is only logged, and the
            // original failure is the one rethrown.
            try {
                nativeField.configureSemantics(
                        nativeInputType,
                        nativeImeOptions,
                        nativeWraps,
                        nativeAcceptsNewlines,
                        nativeReturnKey,
                        nativeReadOnly,
                        nativeCopyAllowed,
                        nativePasswordMode,
                        nativeAutofillHint,
                        presentationSnapshot,
                        presentationSnapshot.typeface);
            } catch (Throwable restoreFailure) {
                Log.e(
                        "UniText",
                        "Native field semantic restoration failed.",
                        restoreFailure);
            }
            throw propagate(failure);
        } finally {
            // Runs on success and failure alike.
            nativeField.suppressCallbacks = previousSuppression;
        }

        // Committed only after every step above succeeded; a throw leaves all of these at their
        // previous values.
        nativeInputType = inputType;
        nativeImeOptions = imeOptions;
        nativeAutofillHint = autofillHint;
        nativeWraps = wraps;
        nativeAcceptsNewlines = acceptsNewlines;
        nativeReturnKey = returnKey;
        nativeReadOnly = readOnly;
        nativeCopyAllowed = copyAllowed;
        nativePasswordMode = passwordMode;
        nativeFieldContext = nextContext;
        authorityRevision = revision;
        nativeFieldPresentation = presentationModel;
        // Records the keyboard height as it stands after layout.
        dockedFieldBottom = keyboardHeight;

        // A changed input policy, semantics or layout restarts the input
        // session; the keyboard is shown only when the field stops being
        // read-only.
        if (policyChanged
                || presentationChanged
                || semanticsChanged) {
            restartNativeFieldInput();
        }
        // Checked after any restart, so the keyboard request follows the reconfigured session.
        if (becameEditable) {
            showSoftInput(nativeField);
        }
    }

    private void runWhenActivityReady(
            int sessionId,
            Runnable action) {
        // Same as the three-argument form with no cancellation callback.
        runWhenActivityReady(sessionId, action, null);
    }

    /**
     * Callable from any thread. If no activity is available it throws at once on the caller's
     * thread instead of queuing.
     */
    private void runWhenActivityReady(
            int sessionId,
            Runnable action,
            Runnable cancellation) {
        Activity ready = activity != null
                ? activity
                : UnityPlayer.currentActivity;
        if (ready == null) {
            throw new IllegalStateException(
                    "Unity has no active Activity.");
        }
        ready.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rebind check happens when the runnable runs on the UI thread, not when it is
                // posted, so a rebind that starts in between still defers the action.
                if (activityRebindPending) {
                    // Queue the action until the activity is bound again.
                    if (sessionId != 0) {
                        // Example: queuing session 7 and then session 0 tags both entries with 7,
                        // because session 0 inherits the latest non-zero id.
                        deferredActivitySessionId =
                                sessionId;
                    }
                    deferredActivityActions.addLast(
                            new DeferredActivityAction(
                                    sessionId == 0
                                            ? deferredActivitySessionId
                                            : sessionId,
                                    action,
                                    cancellation));
                } else {
                    // On this path the cancellation callback is never used.
                    action.run();
                }
            }
        });
    }

    /**
     * One recorded IME or internal operation, replayed on the UI thread by apply. What first,
     * second and text mean depends on kind. The base* fields snapshot the replica at record time,
     * and handled holds the outcome of the replay.
     */
    private static final class ReplicaOperation {
        private static final int SET_COMPOSING_TEXT = 0;
        private static final int SET_COMPOSING_REGION = 1;
        private static final int COMMIT_TEXT = 2;
        private static final int FINISH_COMPOSING = 3;
        private static final int DELETE_SURROUNDING = 4;
        private static final int SET_SELECTION = 5;
        private static final int ACTION = 6;
        private static final int RAW_EDIT = 7;
        private static final int APPLIED_SELECTION = 8;
        private static final int QUIESCE = 9;
        private static final int DELETE_SURROUNDING_CODE_POINTS = 10;

        private final int kind;
        private final int first;
        private final int second;
        private final String text;
        private final ArrayDeque<NativeFieldEvent> events =
                new ArrayDeque<>();
        private String baseText;
        private int baseSelectionStart;
        private int baseSelectionEnd;
        private String baseCompositionText;
        private int baseCompositionCursor;
        private boolean handled;

        /**
         * Does nothing unless a composition is active. The cursor is stored relative to the
         * composing start: for a span 4..9 and a selection end of 7, the text has length 5 and the
         * cursor is 3; a selection end of 12 clamps to 5.
         */
        private void captureCompositionBase(ReplicaEditText field) {
            if (!field.compositionActive) {
                return;
            }
            Editable text = field.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            // A missing span (-1 bounds) leaves baseCompositionText null, which later disables
            // composition restoration for this operation.
            if (start >= 0 && end >= start) {
                baseCompositionText = text.subSequence(start, end).toString();
                baseCompositionCursor = clamp(
                        field.getSelectionEndSafe() - start,
                        0,
                        baseCompositionText.length());
            }
        }

        /**
         * Only kinds with absolute positions record a text base; for the others baseText stays
         * null and mapPosition only clamps.
         */
        private void captureMappingBase(
                UniTextNativeInput host,
                ReplicaEditText field) {
            if (!needsPositionMapping()) {
                return;
            }
            baseText = host.captureNativeMappingText(field.getText());
            baseSelectionStart = field.getSelectionStartSafe();
            baseSelectionEnd = field.getSelectionEndSafe();
        }

        /**
         * These kinds carry absolute offsets in first and second, which go stale once the text
         * changes. The other kinds are relative to the selection or carry text only.
         */
        private boolean needsPositionMapping() {
            return kind == SET_COMPOSING_REGION
                    || kind == SET_SELECTION
                    || kind == RAW_EDIT
                    || kind == APPLIED_SELECTION;
        }

        /**
         * When restoreComposition is false, positions are used as given, and RAW_EDIT and
         * APPLIED_SELECTION are only marked handled. When it is true, a composition captured at
         * record time is recreated if the field lost it, and absolute positions are mapped onto
         * the current text.
         */
        private void apply(
                UniTextNativeInput host,
                ReplicaInputConnection connection,
                boolean restoreComposition) {
            ReplicaEditText field = host.nativeField;
            if (field == null) {
                throw new IllegalStateException(
                        "A native field operation has no active replica.");
            }
            if (kind == QUIESCE) {
                if (restoreComposition
                        && baseCompositionText != null
                        && !field.compositionActive) {
                    if (connection == null) {
                        throw new IllegalStateException(
                                "A queued quiesce has no InputConnection.");
                    }
                    host.restoreNativeComposition(
                            connection,
                            baseCompositionText,
                            baseCompositionCursor);
                }
                // first selects whether an active composition is committed
                // (1) or cancelled (2) before the barrier.
                if (first == 1 && field.compositionActive) {
                    field.commitActiveComposition();
                } else if (first == 2 && field.compositionActive) {
                    field.applyCompositionCancel();
                }
                // The barrier goes out only after the composition step, carrying second as its
                // argument.
                host.sendNativeBarrier(second);
                handled = true;
                return;
            }
            if (kind == ACTION) {
                if (restoreComposition
                        && baseCompositionText != null
                        && !field.compositionActive) {
                    if (connection == null) {
                        throw new IllegalStateException(
                                "A queued action has no InputConnection.");
                    }
                    host.restoreNativeComposition(
                            connection,
                            baseCompositionText,
                            baseCompositionCursor);
                }
                // text and first go straight to the field, so an action is never position-mapped.
                field.applyAction(text, first);
                handled = true;
                return;
            }
            if (kind == RAW_EDIT) {
                // Replay the edit directly on the replica, mapped onto its
                // current text.
                handled = true;
                // Without restoreComposition the raw edit counts as handled but does not touch the
                // replica at all.
                if (!restoreComposition) {
                    return;
                }
                int start = mapPosition(
                        baseText,
                        field.getText(),
                        first,
                        baseSelectionEnd,
                        field.getSelectionEndSafe());
                // second is a length here: the end comes from mapping first + second, not from
                // mapping second alone.
                int end = mapPosition(
                        baseText,
                        field.getText(),
                        first + second,
                        baseSelectionEnd,
                        field.getSelectionEndSafe());
                start = clamp(start, 0, field.length());
                // Clamping end to at least start keeps the replace range valid even if mapping
                // crosses the two ends.
                end = clamp(end, start, field.length());
                field.suppressCallbacks = true;
                try {
                    // Example with unchanged text: first 3, second 2 and text "xy" replace 3..5
                    // and leave the cursor at 5.
                    field.getText().replace(start, end, text);
                    field.setSelection(clamp(
                            start + text.length(),
                            0,
                            field.length()));
                } finally {
                    field.suppressCallbacks = false;
                }
                // Reported explicitly because the edit ran with callbacks suppressed; it sends the
                // mapped range, the inserted text and the resulting selection.
                host.sendNativeEdit(
                        start,
                        end - start,
                        text,
                        field.getSelectionStartSafe(),
                        field.getSelectionEndSafe());
                return;
            }
            if (kind == APPLIED_SELECTION) {
                handled = true;
                if (!restoreComposition) {
                    return;
                }
                int start = mapPosition(
                        baseText,
                        field.getText(),
                        first,
                        baseSelectionEnd,
                        field.getSelectionEndSafe());
                int end = mapPosition(
                        baseText,
                        field.getText(),
                        second,
                        baseSelectionEnd,
                        field.getSelectionEndSafe());
                field.suppressCallbacks = true;
                try {
                    // Each end is clamped on its own and their order is not enforced, so a
                    // reversed selection stays reversed.
                    field.setSelection(
                            clamp(start, 0, field.length()),
                            clamp(end, 0, field.length()));
                } finally {
                    field.suppressCallbacks = false;
                }
                host.sendNativeSelection(
                        field.getSelectionStartSafe(),
                        field.getSelectionEndSafe());
                return;
            }
            // From here on, every kind goes through the InputConnection.
            if (connection == null) {
                throw new IllegalStateException(
                        "A queued IME operation has no InputConnection.");
            }
            // Kinds that set a composition or commit text themselves skip the restore, because
            // they replace the composition anyway.
            if (restoreComposition
                    && baseCompositionText != null
                    && !field.compositionActive
                    && kind != SET_COMPOSING_TEXT
                    && kind != SET_COMPOSING_REGION
                    && kind != COMMIT_TEXT) {
                host.restoreNativeComposition(
                        connection,
                        baseCompositionText,
                        baseCompositionCursor);
            }
            switch (kind) {
                case SET_COMPOSING_TEXT:
                    handled = connection.applySetComposingText(
                            text,
                            first);
                    return;
                case SET_COMPOSING_REGION: {
                    int start = first;
                    int end = second;
                    // Only mapped on replay; a direct call uses the region exactly as the IME sent
                    // it.
                    if (restoreComposition) {
                        start = mapPosition(
                                baseText,
                                field.getText(),
                                first,
                                baseSelectionEnd,
                                field.getSelectionEndSafe());
                        end = mapPosition(
                                baseText,
                                field.getText(),
                                second,
                                baseSelectionEnd,
                                field.getSelectionEndSafe());
                    }
                    handled = connection.applySetComposingRegion(
                            start,
                            end);
                    return;
                }
                case COMMIT_TEXT:
                    handled = connection.applyCommitText(
                            text,
                            first);
                    return;
                case FINISH_COMPOSING:
                    handled = connection.applyFinishComposingText();
                    return;
                // The lengths before and after are relative to the selection, so they are not
                // mapped.
                case DELETE_SURROUNDING:
                    handled = connection.applyDeleteSurroundingText(
                            first,
                            second);
                    return;
                case DELETE_SURROUNDING_CODE_POINTS:
                    handled = connection
                            .applyDeleteSurroundingTextInCodePoints(
                                    first,
                                    second);
                    return;
                case SET_SELECTION: {
                    int start = first;
                    int end = second;
                    if (restoreComposition) {
                        start = mapPosition(
                                baseText,
                                field.getText(),
                                first,
                                baseSelectionEnd,
                                field.getSelectionEndSafe());
                        end = mapPosition(
                                baseText,
                                field.getText(),
                                second,
                                baseSelectionEnd,
                                field.getSelectionEndSafe());
                    }
                    handled = connection.applySetSelection(
                            start,
                            end);
                    return;
                }
                default:
                    throw new IllegalStateException(
                            "Unknown native field operation kind: "
                                    + kind);
            }
        }

        /**
         * Maps an offset in oldText to currentText by trimming their common prefix and suffix.
         * Example: in "hello world" to "hello brave world", the prefix is 6 and the suffix is 5;
         * position 2 stays 2, and position 8 becomes 17 - 3 = 14, the same 'r'.
         */
        private static int mapPosition(
                String oldText,
                CharSequence currentText,
                int position,
                int oldSelectionEnd,
                int currentSelectionEnd) {
            // With no captured base, the position can only be clamped to the current length.
            if (oldText == null) {
                return clamp(position, 0, currentText.length());
            }

            int oldLength = oldText.length();
            int currentLength = currentText.length();
            int boundedPosition = clamp(position, 0, oldLength);
            int common = Math.min(oldLength, currentLength);
            int prefix = 0;
            while (prefix < common
                    && oldText.charAt(prefix)
                    == currentText.charAt(prefix)) {
                ++prefix;
            }

            int suffix = 0;
            // The suffix is limited to common - prefix, so the prefix and suffix never overlap in
            // either string.
            while (suffix < common - prefix
                    && oldText.charAt(oldLength - suffix - 1)
                    == currentText.charAt(
                            currentLength - suffix - 1)) {
                ++suffix;
            }

            if (boundedPosition <= prefix) {
                return boundedPosition;
            }
            // Positions in the unchanged suffix keep their distance from the end of the text.
            if (boundedPosition >= oldLength - suffix) {
                return currentLength
                        - (oldLength - boundedPosition);
            }

            // Inside the changed middle, keep the position's offset from the
            // selection end, bounded by the unchanged prefix and suffix.
            return clamp(
                    currentSelectionEnd
                            + boundedPosition
                            - oldSelectionEnd,
                    prefix,
                    currentLength - suffix);
        }

        private ReplicaOperation(int kind, int first, int second, String text) {
            this.kind = kind;
            this.first = first;
            this.second = second;
            this.text = text == null ? "" : text;
        }
    }

    /**
     * A full-editor BaseInputConnection (super with true) tied to one session and epoch; deletion
     * results are reported to the host instead of being left implicit.
     */
    private static class UniTextInputConnection
            extends BaseInputConnection {
        private final Editable editable;
        private final int sessionId;
        private final int epoch;

        UniTextInputConnection(
                View view,
                Editable editable,
                int sessionId,
                int epoch) {
            super(view, true);
            this.editable = editable;
            this.sessionId = sessionId;
            this.epoch = epoch;
        }

        /**
         * The static host is dereferenced only when isCurrent() returns true, because of
         * short-circuit evaluation.
         */
        private boolean canProduce() {
            UniTextNativeInput host = instance;
            return isCurrent()
                    && !host.inputProducerFrozen;
        }

        /**
         * Deletes only inside the composing span. Example: for a span 2..6 and a cursor at 4
         * moving backward, it deletes 3..4 and leaves the cursor at 3; a surrogate pair is removed
         * whole. At the span edge nothing is deleted, but the mutation is still reported and the
         * method returns true.
         */
        private boolean deleteHardwareComposition(
                Editable text,
                boolean backward) {
            int compositionStart =
                    BaseInputConnection.getComposingSpanStart(text);
            int compositionEnd =
                    BaseInputConnection.getComposingSpanEnd(text);
            // Clamping the selection into the span keeps any deletion from reaching text outside
            // the composition.
            int selectionStart = clamp(
                    Selection.getSelectionStart(text),
                    compositionStart,
                    compositionEnd);
            int selectionEnd = clamp(
                    Selection.getSelectionEnd(text),
                    compositionStart,
                    compositionEnd);
            int deleteStart = Math.min(selectionStart, selectionEnd);
            int deleteEnd = Math.max(selectionStart, selectionEnd);
            // A collapsed selection deletes one code point inside the
            // composition, before or after the cursor.
            if (deleteStart == deleteEnd && backward
                    && deleteStart > compositionStart) {
                deleteStart = Character.offsetByCodePoints(
                        text,
                        deleteStart,
                        -1);
            } else if (deleteStart == deleteEnd
                    && !backward
                    && deleteEnd < compositionEnd) {
                deleteEnd = Character.offsetByCodePoints(
                        text,
                        deleteEnd,
                        1);
            }
            if (deleteStart < deleteEnd) {
                text.delete(deleteStart, deleteEnd);
                Selection.setSelection(text, deleteStart);
            }
            reportCompositionMutation(text, true);
            return true;
        }

        /**
         * Predicts the range BaseInputConnection will delete, delegates to it, and then, unless a
         * composition mutation was reported, derives the replacement from the length change.
         * Example: "abcdef" with the cursor at 3 and before 2, after 1 gives range 1..4; the
         * length drops to 3, so replacementLength is 0 and it sends (1, 3, "").
         */
        private boolean deleteText(int before, int after) {
            Editable text = getEditable();
            // With no editable there is nothing to change, and the call still reports success.
            if (text == null) {
                return true;
            }
            int length = text.length();
            // Clamped and ordered with min and max below, so a reversed selection yields the same
            // range.
            int selectionStart = clamp(
                    Selection.getSelectionStart(text), 0, length);
            int selectionEnd = clamp(
                    Selection.getSelectionEnd(text), 0, length);
            int deleteStart =
                    Math.max(0, Math.min(selectionStart, selectionEnd) - before);
            int deleteEnd = Math.min(
                    length,
                    Math.max(selectionStart, selectionEnd) + after);
            int oldRangeLength = deleteEnd - deleteStart;
            // Sampled before delegating, because the delegate may end or change the composition.
            boolean compositionBefore = hasComposingSpan(text);

            boolean handled = super.deleteSurroundingText(before, after);
            // When the composition path reports the change, the range-based report below is
            // skipped to avoid a second report.
            if (reportCompositionMutation(text, compositionBefore)) {
                return handled;
            }

            // Assumes the text outside the old range is unchanged, so whatever length remains in
            // its place is the replacement.
            int replacementLength = text.length() - (length - oldRangeLength);
            int replacementStart = deleteStart;
            int replacementEnd = deleteStart + replacementLength;
            if (replacementLength < 0 || replacementEnd > text.length()) {
                throw new IllegalStateException(
                        "The IME mutated text outside its surrounding range.");
            }
            // Nothing is sent when the length is unchanged; for example, before and after both 0
            // delete nothing.
            if (replacementLength != oldRangeLength) {
                sendTextReplacement(
                        replacementStart,
                        oldRangeLength,
                        text.subSequence(replacementStart, replacementEnd)
                                .toString());
            }
            return handled;
        }
    }
}
