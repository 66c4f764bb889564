/*
 * Bridges Unity's input calls to the Android input method. Static entry points look up the shared
 * instance through requireCurrent and wrap their work in Runnables for the Android main thread:
 * either runInputTransaction, which blocks the caller and rethrows any failure, or
 * runWhenActivityReady, which does not wait. Two modes share the same state: a transparent key
 * receiver whose text lives in sharedEditable, and a presented ReplicaEditText tracked by session,
 * epoch and revision counters. Native edits reach Unity as queued NativeFieldEvent records, and
 * keyboard state goes out as delimited UnitySendMessage strings. An active session must freeze its
 * producer and dispatch its quiesce barrier before it is released or replaced.
 */
package com.valdelix.input;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridges Unity text input to the Android IME, either through a hidden key receiver (transparent mode) or
 * through a visible native field presented by a {@link NativeFieldPresenter}.
 */
public final class UniTextNativeInput {

    /**
     * Registry that resolvePresenter consults for every id except "system". It is a concurrent map
     * because showKeyboardNativeField resolves presenters on the calling thread, before any work
     * moves to the UI thread.
     */
    private static final Map<String, NativeFieldPresenter> NATIVE_FIELD_PRESENTERS =
        new ConcurrentHashMap<>();
    /**
     * Returned for the id "system" before the registry is checked, so a registered entry under
     * "system" is never reached.
     */
    private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();

    /**
     * sendTransparentMessage reads this field directly and returns false while it is null.
     */
    private static UniTextNativeInput instance;

    private ReplicaOperation activeNativeOperation;
    private View activeView;
    /**
     * Volatile because runInputTransaction reads it on the calling thread as a fallback target for
     * runOnUiThread.
     */
    private volatile Activity activity;
    private volatile boolean activityRebindPending;
    /**
     * Lower bound for a replacement field of the same session: showNativeFieldInternal rejects a
     * smaller initialAuthorityRevision.
     */
    private int authorityRevision;
    private int contextVersion;
    /**
     * Offset that setTextContextInternal subtracts from Unity's selection indices to turn them
     * into positions in sharedEditable.
     */
    private int contextWindowStart;
    private int dockedFieldBottom;
    /**
     * The frozen selection and text are reapplied by restoreFrozenNativeSelection and
     * restoreFrozenNativeState. resumeInputProducer clears the frozen text.
     */
    private int frozenNativeSelectionEnd;
    private int frozenNativeSelectionStart;
    private String frozenNativeText;
    /**
     * Set by setInputFieldRectInternal together with the four pendingRect values, so a rectangle
     * that arrives early can be applied later.
     */
    private boolean hasPendingRect;
    /**
     * Must be null, together with an empty nativeOperations, before a native session can pass
     * requireQuiescedRelease.
     */
    private NativeFieldEvent inFlightNativeEvent;
    private boolean inputProducerFrozen;
    private boolean isNativeField;
    /**
     * Volatile because it is read when a field is shown, and that value becomes the field's bottom
     * offset and dockedFieldBottom.
     */
    private volatile int keyboardHeight;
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
    private float pendingRectUnityH;
    private float pendingRectUnityW;
    private float pendingRectUnityX;
    private float pendingRectUnityY;
    private boolean quiesceBarrierDispatched;
    private int quiesceRequestId;
    private boolean replayingNativeOperations;
    private FrameLayout rootContainer;
    private int savedAdjustMode;
    private boolean softInputModeOverridden;
    private boolean suppressNativeEvents;
    private int transparentEpoch;
    private int transparentSessionId;
    /**
     * Starts at -1, which is outside the codes 1 to 13 that resolveAutofillHint accepts.
     */
    private int nativeAutofillHint = -1;
    /**
     * Pending native operations. In native mode the queue must be empty before release.
     */
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<>();

    /**
     * Lifecycle contract for a visible field. showNativeFieldInternal calls create to wrap the
     * field in a root view, adds that root to rootContainer and then lays it out. If any step
     * fails, destroy receives the same root and field.
     */
    public interface NativeFieldPresenter {
        View create(Activity activity, EditText field, NativeFieldContext context,
            NativeFieldPresentation presentation);

        void update(View root, EditText field, NativeFieldContext context,
            NativeFieldPresentation presentation);

        void layout(View root, EditText field, int unityX, int unityY, int unityW,
            int unityH, int hiddenFieldBottom);

        void destroy(View root, EditText field);
    }

    /**
     * Immutable description of how a field is presented. The presenter id is validated on
     * construction, and null strings become empty strings.
     */
    public static final class NativeFieldPresentation {
        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        public String getPresenterId() { return presenterId; }
        public String getPlaceholder() { return placeholder; }
        public String getIdentifier() { return identifier; }
        public String getPresenterData() { return presenterData; }

        private NativeFieldPresentation(String presenterId, String placeholder, String identifier,
            String presenterData) {
            // Validating here makes a malformed id throw on the calling thread, before
            // resolvePresenter runs or any UI work is scheduled.
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder != null ? placeholder : "";
            this.identifier = identifier != null ? identifier : "";
            this.presenterData = presenterData != null ? presenterData : "";
        }
    }

    /**
     * Fails loudly instead of returning null, so every entry point that uses it throws
     * IllegalStateException when no instance exists.
     */
    private static UniTextNativeInput requireCurrent() {
        final UniTextNativeInput input = current();
        if (input == null) throw new IllegalStateException("UniText native input is not initialized.");
        return input;
    }

    /**
     * Rejects null, empty and padded ids instead of trimming them. For example, " system" throws
     * rather than quietly resolving to the built-in presenter.
     */
    private static String requireManagedPresenterId(String presenterId) {
        if (presenterId == null || presenterId.isEmpty() || !presenterId.equals(presenterId.trim()))
            throw new IllegalArgumentException(
                "Managed native field presenter ids must be nonempty and normalized.");
        return presenterId;
    }

    /**
     * Both flags must be set: a producer that is frozen but has not dispatched its barrier still
     * throws. Native mode also requires no in-flight event and no queued operations, while
     * transparent mode checks only the two flags.
     */
    private void requireQuiescedRelease() {
        if (!inputProducerFrozen || !quiesceBarrierDispatched)
            throw new IllegalStateException(
                "An active input session must quiesce before release.");

        if (isNativeField && (inFlightNativeEvent != null || !nativeOperations.isEmpty()))
            throw new IllegalStateException(
                "A native input session cannot release with pending intents.");
    }

    /**
     * Maps the integer codes 1 to 13 to autofill hint strings. Any other code, including 0 and -1,
     * throws instead of falling back to no hint.
     */
    private static String resolveAutofillHint(int autofillHint) {
        switch (autofillHint) {
            case 1: return "username";
            case 2: return "password";
            case 3: return "newPassword";
            case 4: return "smsOTPCode";
            case 5: return "emailAddress";
            case 6: return "phone";
            case 7: return "name";
            case 8: return "personGivenName";
            case 9: return "personFamilyName";
            case 10: return "postalAddress";
            case 11: return "postalCode";
            case 12: return "creditCardNumber";
            case 13: return "url";
            default: throw new IllegalArgumentException(
                "Unknown native autofill hint: " + autofillHint);
        }
    }

    /**
     * Equal flags give 5 whichever value they share. A keyboard that is present but not wanted
     * gives 0. One that is wanted but absent gives 3, e.g. wanted=true with present=false returns
     * 3.
     */
    private static int resolveKeyboardPhase(boolean keyboardWanted,
        boolean keyboardPresent) {
        if (keyboardWanted == keyboardPresent) return 5;
        return keyboardPresent ? 0 : 3;
    }

    /**
     * Only the codes 1, 2, 3 and 6 return true. Every other code, including 0, 4 and 5, returns
     * false.
     */
    public static boolean returnKeyCommits(int returnKey) {
        return returnKey == 1
            || returnKey == 2
            || returnKey == 3
            || returnKey == 6;
    }

    /**
     * In showKeyboardNativeField an unknown id throws IllegalArgumentException on the calling
     * thread, before any transaction is scheduled.
     */
    private static NativeFieldPresenter resolvePresenter(String presenterId) {
        if ("system".equals(presenterId)) return SYSTEM_PRESENTER;

        final NativeFieldPresenter presenter =
            NATIVE_FIELD_PRESENTERS.get(presenterId);
        if (presenter != null) return presenter;

        throw new IllegalArgumentException(
            "Unknown native field presenter: " + presenterId);
    }

    /**
     * Does nothing without a native field. Otherwise it asks the IME to start a fresh connection
     * to the field, which drops any state the IME held for it.
     */
    private void restartNativeFieldInput() {
        if (nativeField == null) return;
        final InputMethodManager imm = (InputMethodManager)
            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.restartInput(nativeField);
    }

    /**
     * Restores only the selection and leaves the text as it is. Both ends are clamped to the
     * current length, e.g. a frozen 8..8 on a five-character text becomes 5..5. The finally block
     * clears suppressCallbacks even if setSelection throws.
     */
    private void restoreFrozenNativeSelection() {
        if (nativeField == null) return;
        nativeField.suppressCallbacks = true;

        try {
            final int length = nativeField.length();
            nativeField.setSelection(clamp(frozenNativeSelectionStart, 0, length),
                clamp(frozenNativeSelectionEnd, 0, length));
        } finally {
            nativeField.suppressCallbacks = false;
        }
    }

    /**
     * Needs both a field and frozen text, so it does nothing after resumeInputProducer has cleared
     * the text. setText runs only when the content differs. The selection is then clamped to the
     * length that results.
     */
    private void restoreFrozenNativeState() {
        if (nativeField == null || frozenNativeText == null) return;
        nativeField.suppressCallbacks = true;

        try {
            if (!contentEquals(nativeField.getText(), frozenNativeText))
                nativeField.setText(frozenNativeText);

            final int length = nativeField.length();
            nativeField.setSelection(clamp(frozenNativeSelectionStart, 0, length),
                clamp(frozenNativeSelectionEnd, 0, length));
        } finally {
            nativeField.suppressCallbacks = false;
        }
    }

    /**
     * Reapplies composing text while native events are suppressed, and restores the previous
     * suppression value afterwards, so a nested call keeps its caller's setting. The finally block
     * runs even on the early return.
     */
    private void restoreNativeComposition(ReplicaInputConnection connection,
        String text, int selectionStart) {
        final boolean previousSuppression = suppressNativeEvents;
        suppressNativeEvents = true;

        try {
            connection.applySetComposingText(text, 1);
            final Editable replica = nativeField.getText();
            // selectionStart is relative to the composition. Example: a composition at 4 with text
            // "abc" and selectionStart 2 puts the caret at 6, while selectionStart 9 is clamped to
            // min(length, 7). Without a composing span, the selection is left unchanged.
            final int compositionStart = BaseInputConnection.getComposingSpanStart(replica);

            if (compositionStart < 0) return;
            final int caret = clamp(selectionStart + compositionStart, compositionStart,
                Math.min(replica.length(), compositionStart + text.length()));
            connection.applySetSelection(caret, caret);
        } finally {
            suppressNativeEvents = previousSuppression;
        }
    }

    /**
     * Keeps the window's current state bits and puts back the adjust bits saved in
     * savedAdjustMode. If the Activity is gone, it only clears the flag so the override is not
     * restored twice.
     */
    private void restoreSoftInputAdjust() {
        if (!softInputModeOverridden) return;

        if (activity == null) {
            softInputModeOverridden = false;
            return;
        }

        final int mode = activity.getWindow().getAttributes().softInputMode
            & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        activity.getWindow().setSoftInputMode(mode | savedAdjustMode);
        softInputModeOverridden = false;
    }

    /**
     * Resuming while frozen is allowed only after the barrier was dispatched. Calling it while not
     * frozen is allowed and simply resets the quiesce fields and the frozen text.
     */
    private void resumeInputProducer() {
        if (inputProducerFrozen && !quiesceBarrierDispatched)
            throw new IllegalStateException(
                "Input cannot resume before its quiesce barrier.");

        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
    }

    // ---- Unity-facing entry points ----

    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();
    /**
     * One buffer reused by every sendKeyboardEvent call, so that method must not run on two
     * threads at once.
     */
    private final StringBuilder msgBuilder = new StringBuilder(96);

    /**
     * On the main thread the transaction runs inline, because blocking there to wait for itself
     * would deadlock. Inline UI work is refused while the Activity is rebinding. On any other
     * thread the caller blocks until the work has run or been aborted.
     */
    private void runInputTransaction(int significantSessionId, boolean androidUiWork,
        Runnable transaction) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (androidUiWork && activityRebindPending)
                throw new IllegalStateException(
                    "An input transaction cannot run on the Android main thread while the Activity is rebinding.");

            transaction.run();
            return;
        }

        final CountDownLatch completed = new CountDownLatch(1);
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // Catches every Throwable, so the latch is always counted down and the waiting thread is
        // never stranded by a failing transaction.
        final Runnable shielded = new Runnable() {
            @Override public void run() {
                try {
                    transaction.run();
                } catch (Throwable error) {
                    failure.set(error);
                } finally {
                    completed.countDown();
                }
            }
        };

        // UI work waits for a ready Activity. The abort callback uses compareAndSet, so an earlier
        // failure from the transaction itself is never overwritten by the abort message.
        if (androidUiWork)
            runWhenActivityReady(significantSessionId, shielded, new Runnable() {
                @Override public void run() {
                    failure.compareAndSet(null, new IllegalStateException(
                        "The input transaction was aborted during Activity rebind."));
                    completed.countDown();
                }
            });
        else {
            // Prefers the bound Activity and falls back to UnityPlayer.currentActivity. If neither
            // exists, the caller gets an exception before anything is posted.
            Activity target = activity;
            if (target == null) target = UnityPlayer.currentActivity;
            if (target == null)
                throw new IllegalStateException("Unity has no active Activity.");

            target.runOnUiThread(shielded);
        }

        boolean interrupted = false;
        while (true) {
            try {
                completed.await();
                break;
            } catch (InterruptedException ignored) {
                // The Java-owned UI work must finish or fail before its caller leaves scope.
                interrupted = true;
            }
        }

        // The wait above swallowed interrupts, so the interrupt status is set again here for the
        // caller to see.
        if (interrupted)
            Thread.currentThread().interrupt();
        final Throwable transactionFailure = failure.get();
        // A failure captured on the UI thread is rethrown on the calling thread, which makes the
        // entry points fail synchronously.
        if (transactionFailure != null) throw propagate(transactionFailure);
    }

    /**
     * Overload with session 0 and no abort callback. Rectangle and context updates use it, and
     * their callers never wait.
     */
    private void runWhenActivityReady(Runnable runnable) {
        runWhenActivityReady(0, runnable, null);
    }

    /** Presents a native field for the given session and hands it input focus. */
    public static void showKeyboardNativeField(final int sessionId, final int producerEpoch,
        final int initialAuthorityRevision, final int inputTypeFlags, final int imeActionFlags,
        int returnKey, final boolean wraps, final boolean acceptsNewlines, final boolean readOnly,
        final boolean copyAllowed, final boolean passwordMode, final int autofillHint,
        final String initialText, final int selectionStart, final int selectionEnd,
        final String presenterId, final String placeholder, final String accessibilityLabel,
        final String presentationData) {
        // The presentation and presenter are resolved before requireCurrent and before any thread
        // switch, so bad ids fail right away on the caller's thread.
        final NativeFieldPresentation presentation = new NativeFieldPresentation(
            presenterId, placeholder, accessibilityLabel, presentationData);
        final NativeFieldPresenter presenter = resolvePresenter(presentation.getPresenterId());

        final UniTextNativeInput target = requireCurrent();
        final Runnable showTransaction = new Runnable() {
            @Override public void run() {
                target.showNativeFieldInternal(sessionId, producerEpoch, initialAuthorityRevision,
                    inputTypeFlags, imeActionFlags, returnKey, wraps, acceptsNewlines, readOnly,
                    copyAllowed, passwordMode, autofillHint, initialText, selectionStart,
                    selectionEnd, presenter, presentation);
            }
        };

        // Blocks until the field is shown with focus, or until showNativeFieldInternal throws.
        target.runInputTransaction(sessionId, true, showTransaction);
    }

    /**
     * Blocks the caller until showTransparentInternal has run on the UI thread, and rethrows
     * anything it throws.
     */
    public static void showKeyboardTransparent(final int significantSessionId, final int epoch,
        final int inputTypeFlags, int imeActionFlags, final boolean softwareAllowed) {
        final UniTextNativeInput target = requireCurrent();
        final Runnable showTransparentTransaction = new Runnable() {
            @Override public void run() {
                target.showTransparentInternal(significantSessionId, epoch, inputTypeFlags,
                    imeActionFlags, softwareAllowed);
            }
        };

        target.runInputTransaction(significantSessionId, true, showTransparentTransaction);
    }

    /** Records the field's rectangle in Unity coordinates and applies it once the Activity is ready. */
    public static void setInputFieldRect(final float unityX, final float unityY,
        final float unityW, final float unityH) {
        final UniTextNativeInput target = requireCurrent();
        final Runnable rectangleTransaction = new Runnable() {
            @Override public void run() {
                target.setInputFieldRectInternal(unityX, unityY, unityW, unityH);
            }
        };

        // Queued without waiting, so the caller never sees a failure from applying the rectangle.
        target.runWhenActivityReady(rectangleTransaction);
    }

    /**
     * Synchronises the transparent receiver's text/selection from Unity's context, or only the selection
     * when the text is unchanged. A different text is ignored while a composition is active, unless a
     * restart is forced.
     */
    public static void setTextContext(final int contextVersion, final String text,
        final int contextWindowStart, final int selStart, final int end,
        final boolean authoritative) {
        final UniTextNativeInput target = requireCurrent();
        final Runnable contextTransaction = new Runnable() {
            @Override public void run() {
                target.setTextContextInternal(contextVersion, text, contextWindowStart, selStart, end,
                    authoritative);
            }
        };

        // Queued without waiting, like the rectangle update, so context errors never reach the
        // Unity caller.
        target.runWhenActivityReady(contextTransaction);
    }

    /**
     * Sends nine fields joined by U+001F in a fixed order. Duration is multiplied by 1000 and
     * rounded (0.25 becomes 250), progress is multiplied by 10000 (0.5 becomes 5000), and animated
     * becomes 1 or 0.
     */
    private void sendKeyboardEvent(int phase, int sessionId, int epoch, int height, int visibleHeight,
        float duration, int curve, float progress, boolean animated) {
        final StringBuilder message = msgBuilder;
        message.setLength(0);
        final char separator = '\u001f';
        sendMessage("OnKeyboardEvent", message.append(phase).append(separator).append(sessionId)
            .append(separator).append(epoch).append(separator).append(height)
            .append(separator).append(visibleHeight).append(separator).append(Math.round(duration * 1000.0F))
            .append(separator).append(curve).append(separator).append(Math.round(progress * 10000.0F))
            .append(separator).append(animated ? 1 : 0).toString());
    }

    /**
     * A failed delivery is logged and swallowed, and a null payload is sent as an empty string.
     */
    private static void sendMessage(String method, String payload) {
        try {
            UnityPlayer.UnitySendMessage("_UniTextNativeInput", method, payload != null ? payload : "");
        } catch (Exception error) {
            Log.w("UniText", "sendMessage failed: " + method, error);
        }
    }

    /**
     * Each helper builds a NativeFieldEvent with its own kind code: 3 for actions, 4 for barriers,
     * 1 for composition, 0 for edits and 2 for selection. A caret of -1 is passed wherever the
     * kind carries none.
     */
    private void sendNativeAction(String action, int modifiers) {
        final NativeFieldEvent event = new NativeFieldEvent(3, 0, 0, 0, 0, 0, -1, action);
        event.modifiers = modifiers;
        enqueueNativeEvent(event);
    }

    private void sendNativeBarrier(int requestId) {
        enqueueNativeEvent(new NativeFieldEvent(4, 0, 0, 0, 0, 0, -1, null, requestId));
    }

    private void sendNativeComposition(int start, int replaceStart, int replaceEnd, String text, int caret) {
        enqueueNativeEvent(new NativeFieldEvent(1, start, replaceStart, replaceEnd, 0, 0, caret, text));
    }

    private void sendNativeEdit(int replaceStart, int replaceEnd, String text, int selStart, int selEnd) {
        enqueueNativeEvent(new NativeFieldEvent(0, 0, replaceStart, replaceEnd, selStart, selEnd, -1, text));
    }

    private void sendNativeSelection(int selStart, int selEnd) {
        enqueueNativeEvent(new NativeFieldEvent(2, 0, 0, 0, selStart, selEnd, -1, null));
    }

    /** Like {@link #sendMessage} but lets a delivery failure reach the caller. */
    private static void sendRequiredMessage(String method, String payload) {
        UnityPlayer.UnitySendMessage("_UniTextNativeInput", method, payload != null ? payload : "");
    }

    /**
     * Drops messages from stale sessions. It emits only in transparent mode, when both session and
     * epoch match the current ones and the producer is not frozen. For example, a message from
     * epoch 3 after epoch 4 has started returns false.
     */
    private static boolean sendTransparentMessage(int sessionId, int epoch, String method, String payload) {
        final UniTextNativeInput self = instance;
        if (self == null || self.isNativeField || self.transparentSessionId != sessionId
            || self.transparentEpoch != epoch || self.inputProducerFrozen) return false;

        emitTransparentMessage(sessionId, epoch, method, payload);
        return true;
    }

    /**
     * Always keeps the latest rectangle, so one that arrives before a field exists is still
     * applied later by applyPendingRectIfPossible.
     */
    private void setInputFieldRectInternal(float unityX, float unityY, float unityW, float unityH) {
        pendingRectUnityX = unityX;
        pendingRectUnityY = unityY;
        pendingRectUnityW = unityW;
        pendingRectUnityH = unityH;
        hasPendingRect = true;
        applyPendingRectIfPossible();
    }

    private void setTextContextInternal(int version, String text, int windowStart, int selStart,
        int selEnd, boolean forceRestart) {
        // Context updates apply only to the transparent receiver. Native mode, or any other active
        // view, ignores them.
        if (isNativeField || !(activeView instanceof KeyReceiverView)) return;
        if (text == null) text = "";

        final SpannableStringBuilder editable = sharedEditable;
        final boolean unchanged = contentEquals(editable, text);
        // An active composition keeps its text until Unity forces a restart.
        if (!forceRestart && !unchanged && BaseInputConnection.getComposingSpanStart(editable) >= 0)
            return;

        contextVersion = version;
        contextWindowStart = windowStart;
        // Unity sends absolute indices. For example, with window start 100 and a ten-character
        // text, selStart 103 maps to 3 and selStart 90 is clamped to 0.
        final int start = clamp(selStart - windowStart, 0, text.length());
        final int end = clamp(selEnd - windowStart, 0, text.length());
        final InputMethodManager imm = (InputMethodManager)
            activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // When the text is unchanged, only the selection moves and the IME gets the current
        // composing span (-1 when there is none). This avoids a restart that would cancel the
        // composition. Changed text, or a forced restart, replaces the whole buffer and restarts
        // input.
        if (!forceRestart && unchanged) {
            Selection.setSelection(editable, start, end);
            if (imm != null)
                imm.updateSelection(activeView, start, end,
                    BaseInputConnection.getComposingSpanStart(editable),
                    BaseInputConnection.getComposingSpanEnd(editable));
            return;
        }

        editable.replace(0, editable.length(), text);
        Selection.setSelection(editable, start, end);
        if (imm != null) imm.restartInput(activeView);
    }

    /**
     * All three counters must be positive. A zero or negative value throws before anything is
     * created.
     */
    private void showNativeFieldInternal(int sessionId, int producerEpoch, int initialAuthorityRevision,
        int inputType, int imeOptions, int returnKey, boolean wraps, boolean acceptsNewlines,
        boolean readOnly, boolean copyAllowed, boolean passwordMode, int autofillHint,
        String initialText, int selectionStart, int selectionEnd, NativeFieldPresenter presenter,
        NativeFieldPresentation presentation) {
        if (sessionId <= 0)
            throw new IllegalArgumentException("sessionId must be positive.");
        if (producerEpoch <= 0)
            throw new IllegalArgumentException("producerEpoch must be positive.");
        if (initialAuthorityRevision <= 0)
            throw new IllegalArgumentException("initialAuthorityRevision must be positive.");

        final View previousView = activeView;
        // A quiesced field of the same session is replaced and keeps its native revision.
        final boolean replacing = previousView != null && isNativeField && nativeSessionId == sessionId
            && inputProducerFrozen && quiesceBarrierDispatched;
        // Any existing view must have passed the quiesce checks, and this is enforced before the
        // new field is built.
        if (previousView != null) requireQuiescedRelease();
        if (replacing && initialAuthorityRevision < authorityRevision)
            throw new IllegalStateException(
                "A replacement native field cannot move authority backwards.");
        final int revision = replacing ? nativeRevision : 0;

        final NativeFieldContext context = new NativeFieldContext(this, sessionId, wraps,
            acceptsNewlines, returnKey, readOnly, copyAllowed, passwordMode);
        final ReplicaEditText field = new ReplicaEditText(replicaContext(), this);
        // Stays set while the field is being set up and is cleared only after all state has been
        // assigned, so setup does not reach the field's change callbacks as input.
        field.suppressCallbacks = true;
        final String text = initialText != null ? initialText : "";
        // Each bound is checked independently against [0, length]. For example, text "abc" accepts
        // selections of 0 to 3.
        if (selectionStart < 0 || selectionEnd < 0 || selectionStart > text.length()
            || selectionEnd > text.length())
            throw new IllegalArgumentException(
                "The initial native field selection is outside its text.");

        field.setText(text);
        field.setSelection(selectionStart, selectionEnd);
        final ReplicaState state = new ReplicaState(field);
        field.configureSemantics(inputType, imeOptions, wraps, acceptsNewlines, returnKey, readOnly,
            copyAllowed, passwordMode, autofillHint, state, state.typeface);
        final View root = createPresentedField(presenter, context, presentation, field);
        // Read once, so the layout and dockedFieldBottom use the same value even if the volatile
        // field changes in the meantime.
        final int fieldBottom = keyboardHeight;
        ensureRootContainer();

        // If adding, laying out or focusing the root fails, everything is undone in reverse:
        // detach the root, destroy it through the presenter, detach the field and drop an empty
        // container. No session state has been assigned at that point, so the previous session
        // stays intact.
        try {
            rootContainer.addView(root);
            layoutPresentedField(presenter, root, field, fieldBottom);
            if (!field.requestFocus())
                throw new IllegalStateException("The native field could not receive focus.");
        } catch (Throwable error) {
            detachFromParent(root);
            destroyPresentedField(presenter, root, field);
            detachFromParent(field);
            releaseEmptyRootContainer();
            throw propagate(error);
        }

        // The previous input is hidden only after the new field has taken focus. The quiesce
        // fields and queues are then reset for the new session.
        hideInternal();
        isNativeField = true;
        nativeSessionId = sessionId;
        nativeProducerEpoch = producerEpoch;
        nativeRevision = revision;
        authorityRevision = initialAuthorityRevision;
        inFlightNativeEvent = null;
        activeNativeOperation = null;
        replayingNativeOperations = false;
        suppressNativeEvents = false;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        // The initial text becomes the mapping baseline, so later native edits are measured
        // against the text Unity supplied.
        nativeMappingText = text;
        nativeOperations.clear();
        overrideSoftInputAdjust();
        nativeField = field;
        activeView = field;
        nativeFieldPresenter = presenter;
        nativeFieldContext = context;
        nativeFieldPresentation = presentation;
        nativeFieldRoot = root;
        nativeInputType = inputType;
        nativeImeOptions = imeOptions;
        nativeAutofillHint = autofillHint;
        nativeWraps = wraps;
        nativeAcceptsNewlines = acceptsNewlines;
        nativeReturnKey = returnKey;
        nativeReadOnly = readOnly;
        nativeCopyAllowed = copyAllowed;
        nativePasswordMode = passwordMode;
        dockedFieldBottom = fieldBottom;
        field.suppressCallbacks = false;
        startKeyboardListener();
        // Read-only fields keep focus but never request the soft keyboard.
        if (!readOnly) showSoftInput(field);
    }

    /**
     * Focuses the view first, then schedules a SoftKeyboardRequest with no delay.
     */
    private void showSoftInput(View view) {
        view.requestFocus();
        new SoftKeyboardRequest(view).schedule(0L);
    }

}
