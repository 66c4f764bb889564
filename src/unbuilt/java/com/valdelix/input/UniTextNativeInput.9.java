/*
 * Connects an Android text field and input method to an owning input controller. A hidden EditText
 * replica mirrors the field's state and turns its text, selection, composition, key and menu
 * events into calls on the owner. When no replica is active, a bare key receiver view serves input
 * methods through its own connection. The owner's fields are shared state that every callback
 * checks first, so events from a stale view or session are dropped or rejected. Edits made while
 * the owner has an activeNativeOperation are sent as native edits; other edits are recorded as raw
 * edits together with the state captured before them.
 */
package com.valdelix.input;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

public final class UniTextNativeInput {
    /**
     * Non-null while an owner-started operation is being applied; replica callbacks then forward
     * changes through sendNativeEdit and sendNativeSelection instead of recording them as raw
     * edits.
     */
    private ReplicaOperation activeNativeOperation;
    /**
     * The view meant to hold focus now; NativeFieldContext.performAction, KeyReceiverView focus
     * handling and connection creation all compare against it to ignore stale views.
     */
    private View activeView;
    private boolean inputProducerFrozen;
    private boolean isNativeField;
    /**
     * The current replica; replica callbacks check owner.nativeField == this before reporting
     * anything.
     */
    private ReplicaEditText nativeField;
    private NativeFieldContext nativeFieldContext;
    /**
     * Cleared by beforeTextChanged whenever the replica's text is about to change, and reset to
     * state.text by configureSemantics, so when non-null it holds the last configured text.
     */
    private String nativeMappingText;
    /**
     * Compared with NativeFieldContext.sessionId so a context from an earlier session is refused.
     */
    private int nativeSessionId;
    /**
     * Last connection made by KeyReceiverView.onCreateInputConnection; back-key handling finishes
     * its composition before reporting the key.
     */
    private UniTextInputConnection transparentInputConnection;

    /**
     * Immutable snapshot of one session's field traits, through which outside code can drive field
     * actions only while that exact session is still current.
     */
    public static final class NativeFieldContext {
        private final UniTextNativeInput owner;
        private final int sessionId;
        private final boolean wraps;
        private final boolean acceptsNewlines;
        private final int returnKey;
        private final boolean readOnly;
        private final boolean copyAllowed;
        private final boolean passwordMode;

        private NativeFieldContext(UniTextNativeInput owner, int sessionId, boolean wraps,
                                   boolean acceptsNewlines, int returnKey, boolean readOnly, boolean copyAllowed,
                                   boolean passwordMode) {
            this.owner = owner;
            this.sessionId = sessionId;
            this.wraps = wraps;
            this.acceptsNewlines = acceptsNewlines;
            this.returnKey = returnKey;
            this.readOnly = readOnly;
            this.copyAllowed = copyAllowed;
            this.passwordMode = passwordMode;
        }

        public boolean doesWrap() { return wraps; }
        public boolean acceptsNewlines() { return acceptsNewlines; }
        public int getReturnKey() { return returnKey; }
        public boolean isReadOnly() { return readOnly; }
        public boolean isCopyAllowed() { return copyAllowed; }
        public boolean isPasswordMode() { return passwordMode; }
        /**
         * True when either flag is set, so a wrapping field that rejects newlines still counts as
         * multi-line.
         */
        public boolean isMultiLine() { return wraps || acceptsNewlines; }

        /**
         * Checks run in a fixed order: main thread, then a live and current session, then an
         * unfrozen producer, then a supported action. Each failure throws instead of dropping the
         * action silently.
         */
        public void performAction(String action) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Native field actions require the Android main thread.");
            }
            // A context keeps its own sessionId, so once a new session starts,
            // owner.nativeSessionId differs and the owner's context is replaced, and calls through
            // the old context fail here.
            if (!owner.isNativeField || owner.nativeSessionId != sessionId
                    || owner.nativeFieldContext != this || owner.nativeField == null
                    || owner.activeView != owner.nativeField) {
                throw new IllegalStateException("The native field session is no longer active.");
            }
            if (owner.inputProducerFrozen) {
                throw new IllegalStateException(
                        "The native field session is not accepting input.");
            }
            if (!ReplicaEditText.isSupportedAction(action)) {
                throw new IllegalArgumentException(
                        "Unknown native field action: " + action);
            }
            owner.nativeField.performAction(action);
        }
    }

    /**
     * Replica editor that keeps its traits, text, selection and composing spans in line with a
     * ReplicaState. It watches its own edits and reports them to the owner.
     */
    private static final class ReplicaEditText extends EditText implements
            TextWatcher, TextView.OnEditorActionListener {
        /**
         * Shared empty array; configureSemantics installs it to strip every input filter, so no
         * filter can alter an edit.
         */
        private static final InputFilter[] NO_FILTERS = new InputFilter[0];
        private final UniTextNativeInput owner;
        private final ActionMode.Callback selectionActionModeCallback;
        private ReplicaInputConnection inputConnection;
        private ActionMode selectionActionMode;
        /**
         * When set, beforeTextChanged passes it the pre-change text through captureText, even
         * while callbacks are suppressed.
         */
        private ReplicaState presenterMutationState;
        /**
         * Set during programmatic changes so the watcher, selection, editor-action and shortcut
         * paths don't report them to the owner as user input.
         */
        private boolean suppressCallbacks;
        private boolean readOnly;
        private boolean copyAllowed = true;
        /**
         * Composition start and length are kept as first seen by beginComposition; compositionText
         * holds the text of the last update and is the fallback for a commit.
         */
        private boolean compositionActive;
        private int compositionStart;
        private int compositionLength;
        private String compositionText = "";
        /**
         * Filled by beforeTextChanged and onTextChanged, and read by afterTextChanged for the edit
         * report.
         */
        private int changeStart;
        private int changeLength;
        private String changeText = "";
        /**
         * Snapshot taken before a raw edit; rawEditObserved proves beforeTextChanged ran for the
         * edit that afterTextChanged is about to record.
         */
        private String rawBeforeText;
        private int rawBeforeSelectionStart;
        private int rawBeforeSelectionEnd;
        private boolean rawEditObserved;
        /**
         * Last clamped selection, kept so recordAppliedSelection gets both the old and the new
         * range.
         */
        private int previousSelectionStart;
        private int previousSelectionEnd;
        /**
         * Last configured semantics, kept so enforceSemantics can reapply them against fresh
         * state.
         */
        private int semanticInputType;
        private int semanticImeOptions;
        private int semanticAutofillHint;
        private boolean semanticWraps;
        private boolean semanticAcceptsNewlines;
        private int semanticReturnKey;
        private boolean semanticReadOnly;
        private boolean semanticCopyAllowed;
        private boolean semanticPasswordMode;
        private boolean semanticsConfigured;

        /**
         * Applies only the traits and state that differ from the view's current ones and returns
         * true if anything changed. Callbacks stay suppressed throughout, and the finally block
         * restores the earlier flag, so a nested call keeps the outer caller's suppression.
         */
        boolean configureSemantics(
                int inputType,
                int imeOptions,
                boolean wraps,
                boolean acceptsNewlines,
                int returnKey,
                boolean readOnly,
                boolean copyAllowed,
                boolean passwordMode,
                int autofillHint,
                ReplicaState state,
                Typeface typeface) {
            boolean wasSuppressed = suppressCallbacks;
            suppressCallbacks = true;
            try {
                boolean changedInputType = !semanticsConfigured
                        || semanticInputType != inputType
                        || semanticWraps != wraps
                        || semanticAcceptsNewlines != acceptsNewlines
                        || semanticPasswordMode != passwordMode;
                // Only after the first configuration: true when the view's input type, key
                // listener or transformation has drifted from what the previous readOnly and
                // password settings require.
                boolean changedStructure = semanticsConfigured
                        && (!hasCanonicalInputType(semanticReadOnly)
                        || !hasCanonicalKeyListener(semanticReadOnly)
                        || !hasExpectedTransformation(
                        semanticPasswordMode, isMultiLineControl()));
                boolean changedOptions = !semanticsConfigured
                        || semanticImeOptions != imeOptions
                        || getImeOptions() != imeOptions;
                // A read-only view must be text-selectable and must not show the soft keyboard on
                // focus; an editable view needs the reverse. So getShowSoftInputOnFocus() ==
                // readOnly signals a mismatch.
                boolean changedView = !semanticsConfigured
                        || semanticReadOnly != readOnly
                        || this.readOnly != readOnly
                        || isTextSelectable() != readOnly
                        || getShowSoftInputOnFocus() == readOnly
                        || !isEnabled() || !isFocusable()
                        || !isFocusableInTouchMode() || !isLongClickable();
                boolean changedSemantics = changedInputType || changedStructure
                        || changedOptions || changedView;

                // Stored before anything is applied, so the isMultiLineControl calls below read
                // the new wraps and newline values.
                semanticInputType = inputType;
                semanticImeOptions = imeOptions;
                semanticAutofillHint = autofillHint;
                semanticWraps = wraps;
                semanticAcceptsNewlines = acceptsNewlines;
                semanticReturnKey = returnKey;
                semanticReadOnly = readOnly;
                semanticCopyAllowed = copyAllowed;
                semanticPasswordMode = passwordMode;
                semanticsConfigured = true;
                // A change of type or structure reapplies all input traits; otherwise only the
                // transformation is corrected if it drifted.
                if (changedInputType || changedStructure) {
                    applyInputTraits(inputType, wraps, isMultiLineControl(), passwordMode);
                } else if (!hasExpectedTransformation(
                        passwordMode, isMultiLineControl())) {
                    setTransformationMethod(expectedTransformation(
                            passwordMode, isMultiLineControl()));
                }
                if (getImeOptions() != imeOptions) setImeOptions(imeOptions);
                if (changedView || changedInputType || changedStructure) {
                    setReadOnly(readOnly);
                }
                // Enabled, focusable and long-clickable are forced on even for read-only fields,
                // so text can still be selected and copied.
                if (!isEnabled()) setEnabled(true);
                if (!isFocusable()) setFocusable(true);
                if (!isFocusableInTouchMode()) setFocusableInTouchMode(true);
                if (!isLongClickable()) setLongClickable(true);
                // Listeners are reinstalled on every call so editor actions reach this class and
                // no outside key listener intercepts keys first.
                setOnKeyListener(null);
                setOnEditorActionListener(this);
                setCustomSelectionActionModeCallback(selectionActionModeCallback);
                if (getFilters().length != 0) setFilters(NO_FILTERS);
                setCopyAllowed(copyAllowed);
                if (!hasExpectedAutofillPolicy()) {
                    applyAutofillPolicy(this, autofillHint);
                }
                // A null state.text leaves the current text untouched.
                boolean changedText = state.text != null
                        && !TextUtils.equals(getText(), state.text);
                if (changedText) setText(state.text);
                Editable editable = getText();
                // Checked after any setText, so spans are compared against the final editable.
                boolean changedSpans = !state.hasExactComposingSpans(editable);
                if (changedSpans) state.restoreComposingSpans(editable);
                compositionActive = state.compositionActive;
                compositionStart = state.compositionStart;
                compositionLength = state.compositionLength;
                compositionText = state.compositionText;

                // Selection is clamped to the text length; for example a state range of 3..9 over
                // five characters becomes 3..5.
                int length = editable.length();
                int selectionStart = clamp(state.selectionStart, 0, length);
                int selectionEnd = clamp(state.selectionEnd, 0, length);
                boolean changedSelection = getSelectionStart() != selectionStart
                        || getSelectionEnd() != selectionEnd;
                if (changedSelection) setSelection(selectionStart, selectionEnd);

                // Read-only fields never keep a connection, which matches onCreateInputConnection
                // returning null for them.
                ReplicaInputConnection restoredConnection = readOnly
                        ? null : state.inputConnection;
                boolean changedConnection = inputConnection != restoredConnection;
                inputConnection = restoredConnection;
                if (getTypeface() != typeface) setTypeface(typeface);
                // Updated only for the owner's current field, because beforeTextChanged cleared
                // the mapping text on any change.
                if (state.text != null && owner != null && owner.nativeField == this) {
                    owner.nativeMappingText = state.text;
                }
                validateSemantics(state, restoredConnection);
                return changedSemantics || changedText || changedSpans
                        || changedSelection || changedConnection;
            } finally {
                suppressCallbacks = wasSuppressed;
            }
        }

        /**
         * Reapplies the stored semantics with fresh state and typeface; throws if
         * configureSemantics never ran.
         */
        boolean enforceSemantics(ReplicaState state, Typeface typeface) {
            if (!semanticsConfigured) {
                throw new IllegalStateException("Native field semantics are not configured.");
            }
            return configureSemantics(semanticInputType, semanticImeOptions,
                    semanticWraps, semanticAcceptsNewlines, semanticReturnKey,
                    semanticReadOnly, semanticCopyAllowed, semanticPasswordMode,
                    semanticAutofillHint, state, typeface);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // A read-only replica doesn't report itself as an editor, so no input method attaches
            // to it.
            return !readOnly && super.onCheckIsTextEditor();
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            if (readOnly) return null;
            InputConnection base = super.onCreateInputConnection(outAttrs);
            // The flag is added after super has filled outAttrs, so it is never overwritten. The
            // wrapped connection is remembered and passed along with later field actions.
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
            ReplicaInputConnection connection = base == null
                    ? null : new ReplicaInputConnection(base, this);
            inputConnection = connection;
            return connection;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Always returns true, consuming the action even when it is ignored.
            if (owner == null || suppressCallbacks) return true;
            // Key-triggered editor actions can arrive for both the press and the release; only the
            // down event is forwarded, so one press gives one action.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            performAction(mapEditorAction(actionId), mapModifiers(event));
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // A key counted as return becomes the field's return action; onKeyUp consumes the
            // matching release, so default handling sees neither half.
            if (reportsReturnKey(keyCode)) {
                performAction(returnKeyAction(), mapModifiers(event));
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (reportsReturnKey(keyCode)) return true;
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back sends "cancel" but still falls through to super, so the view's own back
            // handling runs as well.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && owner != null && !suppressCallbacks) {
                performAction("cancel");
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public boolean onKeyShortcut(int keyCode, KeyEvent event) {
            if (event.isCtrlPressed() || event.isMetaPressed()) {
                String action = shortcutAction(keyCode, event.isShiftPressed());
                if (action != null) {
                    // When copying is disallowed, copy and cut are consumed here and neither
                    // forwarded nor passed to super.
                    if (!copyAllowed && ("copy".equals(action) || "cut".equals(action))) {
                        return true;
                    }
                    if (owner != null && !suppressCallbacks) {
                        performAction(action);
                    }
                    return true;
                }
            }
            return super.onKeyShortcut(keyCode, event);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records the change position. For a raw edit (not suppressed, no active operation),
            // also records the selection and, only when the owner has outstanding operations, the
            // mapping text.
            changeStart = start;
            changeLength = count;
            if (presenterMutationState != null) presenterMutationState.captureText(s);
            if (!suppressCallbacks && owner != null && owner.activeNativeOperation == null) {
                rawEditObserved = true;
                rawBeforeText = owner.hasOutstandingNativeOperation()
                        ? owner.captureNativeMappingText(s) : null;
                rawBeforeSelectionStart = getSelectionStartSafe();
                rawBeforeSelectionEnd = getSelectionEndSafe();
            }
            // Mapping text is invalidated before any change, suppressed or not.
            if (owner != null && owner.nativeField == this) {
                owner.nativeMappingText = null;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Overwrites with the final values. For example, replacing "ab" at index 2 with "xyz"
            // gives start 2, length 2 and text "xyz".
            changeStart = start;
            changeLength = before;
            changeText = count > 0 ? s.subSequence(start, start + count).toString() : "";
        }

        @Override
        public void afterTextChanged(Editable edit) {
            // Relayout runs even for suppressed programmatic changes, ahead of the early return.
            if (owner != null && owner.nativeField == this) {
                owner.relayoutSystemPresenterForContent();
            }
            if (suppressCallbacks || owner == null || owner.nativeField != this) return;
            int selectionStart = getSelectionStartSafe();
            int selectionEnd = getSelectionEndSafe();
            if (owner.activeNativeOperation != null) {
                owner.sendNativeEdit(changeStart, changeLength, changeText,
                        selectionStart, selectionEnd);
                return;
            }
            // A raw edit must have passed through beforeTextChanged first; otherwise there is no
            // before state to record.
            if (!rawEditObserved) {
                throw new IllegalStateException(
                        "An unowned native edit has no source state.");
            }
            owner.recordAppliedRawEdit(changeStart, changeLength, changeText,
                    selectionStart, selectionEnd, rawBeforeText,
                    rawBeforeSelectionStart, rawBeforeSelectionEnd);
            // Reset so the next raw edit has to be observed afresh.
            rawBeforeText = null;
            rawEditObserved = false;
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // A selection of -1 (none) is clamped to 0.
            int start = Math.max(0, selStart);
            int end = Math.max(0, selEnd);
            int previousStart = previousSelectionStart;
            int previousEnd = previousSelectionEnd;
            // The baseline is updated before the early return, so a suppressed move still becomes
            // the "previous" range of the next reported one.
            previousSelectionStart = start;
            previousSelectionEnd = end;
            // Selection moves while a composition is active are not reported.
            if (suppressCallbacks || owner == null || owner.nativeField != this
                    || compositionActive) return;
            if (owner.activeNativeOperation != null) {
                owner.sendNativeSelection(start, end);
            } else {
                owner.recordAppliedSelection(previousStart, previousEnd, start, end);
            }
        }

        @Override
        public boolean onTextContextMenuItem(int id) {
            String action = contextAction(id);
            if (action == null) return super.onTextContextMenuItem(id);
            // Copy and cut menu items are swallowed when copying is disallowed; any other mapped
            // item goes to the owner as an action.
            if (!copyAllowed && (id == android.R.id.copy || id == android.R.id.cut)) return true;
            if (owner != null && !suppressCallbacks) {
                performAction(action);
            }
            return true;
        }

        void performAction(String action) {
            performAction(action, 0);
        }

        void performAction(String action, int keyCode) {
            // Ignored unless this is the owner's current field; the current input connection goes
            // with the operation.
            if (owner.nativeField != this) return;
            // Operation type 6 carries a field action.
            owner.performNativeOperation(new ReplicaOperation(6,
                    keyCode, 0, action), inputConnection);
        }

        boolean isMultiLineControl() {
            return semanticWraps || semanticAcceptsNewlines;
        }

        void setCopyAllowed(boolean allowed) {
            if (copyAllowed == allowed) return;
            copyAllowed = allowed;
            // Invalidating rebuilds the open selection menu so it reflects the new copy
            // permission.
            if (selectionActionMode != null) selectionActionMode.invalidate();
        }

        /**
         * True only for a commit of exactly one '\n' into an editable field with callbacks active
         * and no composing span present.
         */
        boolean reportsCommittedReturn(CharSequence text) {
            return text != null
                    && text.length() == 1
                    && text.charAt(0) == '\n'
                    && owner != null
                    && !suppressCallbacks
                    && !readOnly
                    && BaseInputConnection.getComposingSpanStart(getText()) < 0;
        }

        String returnKeyAction() {
            // Newline-accepting fields always report "return", whatever the return key kind;
            // otherwise committing kinds report "submit".
            if (semanticAcceptsNewlines) return "return";
            if (returnKeyCommits(semanticReturnKey)) return "submit";
            // Return key kinds 4 and 5 move to the next and previous field.
            if (semanticReturnKey == 4) return "next";
            if (semanticReturnKey == 5) return "previous";
            return "return";
        }

        /**
         * Keeps the first start and length; later calls do nothing until clearCompositionState
         * runs.
         */
        void beginComposition(int start, int length) {
            if (compositionActive) return;
            compositionActive = true;
            compositionStart = Math.max(0, start);
            compositionLength = Math.max(0, length);
        }

        /**
         * Reads the composing span; a missing or inverted span cancels the composition. The cursor
         * is relative to the span: span 4..7 with selection end 6 gives 2, and selection end 9
         * clamps to 3.
         */
        void sendCompositionUpdate() {
            Editable edit = getText();
            int start = BaseInputConnection.getComposingSpanStart(edit);
            int end = BaseInputConnection.getComposingSpanEnd(edit);
            if (start < 0 || end < start) {
                cancelComposition();
                return;
            }
            if (!compositionActive) beginComposition(start, end - start);
            String text = edit.subSequence(start, end).toString();
            compositionText = text;
            int cursor = clamp(getSelectionEndSafe() - start, 0, text.length());
            // Composition state 0 is an update.
            owner.sendNativeComposition(
                    0, compositionStart, compositionLength, text, cursor);
        }

        /**
         * Takes the span's text, or the last compositionText if the span is gone. Spans are then
         * removed with callbacks suppressed, so the removal isn't reported as an edit.
         */
        void commitActiveComposition() {
            if (!compositionActive) return;
            Editable edit = getText();
            int start = BaseInputConnection.getComposingSpanStart(edit);
            int end = BaseInputConnection.getComposingSpanEnd(edit);
            String text = start >= 0 && end >= start
                    ? edit.subSequence(start, end).toString() : compositionText;
            suppressCallbacks = true;
            try {
                BaseInputConnection.removeComposingSpans(edit);
            } finally {
                suppressCallbacks = false;
            }
            commitComposition(text);
        }

        /**
         * State is cleared first. The edit then replaces the range captured at begin with the
         * final text, and the commit message follows it.
         */
        void commitComposition(String text) {
            if (!compositionActive) return;
            int start = compositionStart;
            int length = compositionLength;
            clearCompositionState();
            owner.sendNativeEdit(start, length, text, getSelectionStartSafe(), getSelectionEndSafe());
            // Composition state 1 is a commit.
            owner.sendNativeComposition(1, start, length, "", -1);
        }

        void cancelComposition() {
            if (!compositionActive) return;
            int start = compositionStart;
            int length = compositionLength;
            clearCompositionState();
            // Composition state 2 is a cancel.
            owner.sendNativeComposition(2, start, length, "", -1);
        }

        /**
         * Removes composing spans without reporting the change, then sends a cancel if a
         * composition was active.
         */
        void applyCompositionCancel() {
            suppressCallbacks = true;
            try {
                BaseInputConnection.removeComposingSpans(getText());
            } finally {
                suppressCallbacks = false;
            }
            cancelComposition();
        }

        void clearCompositionState() {
            compositionActive = false;
            compositionStart = 0;
            compositionLength = 0;
            compositionText = "";
        }

        /**
         * Clamps -1 (no selection) to 0.
         */
        int getSelectionStartSafe() {
            return Math.max(0, getSelectionStart());
        }

        int getSelectionEndSafe() {
            return Math.max(0, getSelectionEnd());
        }

        /**
         * Any open composition is committed first, so the action applies to final text. The native
         * field input is restarted afterward, except while operations are being replayed.
         */
        void applyAction(String action, int keyCode) {
            boolean composed = compositionActive;
            if (composed) commitActiveComposition();
            owner.sendNativeAction(action, keyCode);
            if (composed && !owner.replayingNativeOperations) {
                owner.restartNativeFieldInput();
            }
        }
    }

    /**
     * Plain focusable view that acts as a text editor for one session and epoch. It hands input
     * methods a connection over a shared Editable.
     */
    private static class KeyReceiverView extends View {
        private final UniTextNativeInput owner;
        private final int sessionId;
        private final int epoch;
        private final int inputType;
        private final int imeOptions;
        private final Editable editable;

        KeyReceiverView(Context context, UniTextNativeInput owner, int sessionId, int epoch,
                        int inputType, int imeOptions, Editable editable) {
            super(context);
            this.owner = owner;
            this.sessionId = sessionId;
            this.epoch = epoch;
            this.inputType = inputType;
            this.imeOptions = imeOptions;
            this.editable = editable;
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            // When the active view loses focus, a refocus is posted and checked again when it
            // runs, because activeView may have changed in between.
            if (!gainFocus && owner.activeView == this) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (owner.activeView == KeyReceiverView.this) requestFocus();
                    }
                });
            }
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Only the active view gets a connection; outAttrs comes from the stored type and
            // options, and the Editable's selection is clamped to 0 when none is set.
            if (owner.activeView != this) return null;
            outAttrs.inputType = inputType;
            outAttrs.imeOptions = imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            outAttrs.actionLabel = null;
            outAttrs.initialSelStart = Math.max(0, Selection.getSelectionStart(editable));
            outAttrs.initialSelEnd = Math.max(0, Selection.getSelectionEnd(editable));
            UniTextInputConnection connection = new UniTextInputConnection(this, editable, sessionId, epoch);
            // Stored on the owner so back-key handling can finish this connection's composition.
            owner.transparentInputConnection = connection;
            return connection;
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // On back press, any composition is finished before the key is reported, and super
            // still handles the key.
            if (owner.activeView == this && keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (owner.transparentInputConnection != null) {
                    owner.transparentInputConnection.finishCompositionForAction();
                }
                // Message fields are separated by the unit separator character.
                sendTransparentMessage(sessionId, epoch, "OnKeyDown",
                        UniTextInputConnection.mapKeyEvent(event) + String.valueOf('\u001f') + "0");
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
