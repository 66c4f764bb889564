/*
 * Keeps an Android EditText replica in step with a native text field driven by UniTextNativeInput.
 * IME calls reaching ReplicaInputConnection are packed into ReplicaOperation objects and handed to
 * the owner; the apply methods then edit the replica with suppressCallbacks raised and report the
 * outcome through sendNativeEdit, sendNativeSelection or the replica's composition methods.
 * ReplicaEditText holds the composition state and the configured semantic traits (input type,
 * read-only, password, copy and autofill policy), which applyInputTraits and setReadOnly
 * establish. validateSemantics throws if a presenter callback leaves any of them changed, and
 * begin/endPresenterMutationCapture bracket such callbacks and refuse to nest. Presenters plug in
 * through NativeFieldPresenter and receive a NativeFieldPresentation whose optional strings are
 * normalized to empty.
 */
package com.valdelix.input;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Arrays;

public final class UniTextNativeInput {

    /**
     * Routes IME calls through the owner as native operations; the apply methods perform them on the replica
     * while its own text callbacks are suppressed.
     */
    private static final class ReplicaInputConnection extends InputConnectionWrapper {
        /**
         * Source of the composition state, the selection and the owning UniTextNativeInput for
         * every call on this connection.
         */
        private final ReplicaEditText editor;

        ReplicaInputConnection(InputConnection connection, ReplicaEditText editor) {
            // Passing false makes the wrapper immutable, so setTarget cannot later swap the
            // wrapped connection.
            super(connection, false);
            this.editor = editor;
        }

        private void beginCompositionFromEditable() {
            // Returns early so a composition already underway keeps its recorded start and length.
            // Otherwise the range comes from the composing span, or from the selection when no
            // span exists: selection 5..2 gives start 2, length 3.
            if (editor.compositionActive) return;
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start >= 0 && end >= start) {
                editor.beginComposition(start, end - start);
            } else {
                editor.beginComposition(replacementStart(), replacementLength());
            }
        }

        private String currentCompositionText() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            // An empty span (end == start) falls back to the cached compositionText, unlike the
            // replacement helpers, which accept an empty span as a zero-length range.
            return start >= 0 && end > start ? text.subSequence(start, end).toString() : editor.compositionText;
        }

        private int replacementLength() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start >= 0 && end >= start) return end - start;
            // Without a composing span the length is the selection width whichever end is larger;
            // it pairs with replacementStart, which takes the lower end.
            return Math.abs(editor.getSelectionEndSafe() - editor.getSelectionStartSafe());
        }

        private int replacementStart() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start >= 0 && end >= start) return start;
            return Math.min(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
        }

        boolean applyCommitText(CharSequence sequence, int newCursorPosition) {
            // The composition flag and replacement range are captured before super.commitText,
            // because committing replaces the span or selection and they would afterwards describe
            // the new text. Example: no composition, selection 2..4, commit "X" sends start 2,
            // length 2, text "X" and the selection read back after the edit.
            boolean composing = editor.compositionActive;
            int replacementStart = replacementStart();
            int replacementLength = replacementLength();
            // The finally clause lowers the flag even when the wrapped call throws, so suppression
            // never outlives this one edit.
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.commitText(sequence, newCursorPosition);
            } finally {
                editor.suppressCallbacks = false;
            }
            // A null sequence is reported as an empty string, in both the composition and the
            // plain edit paths.
            String committed = sequence == null ? "" : sequence.toString();
            if (composing) {
                editor.commitComposition(committed);
            } else {
                editor.owner.sendNativeEdit(
                        replacementStart,
                        replacementLength,
                        committed,
                        editor.getSelectionStartSafe(),
                        editor.getSelectionEndSafe());
            }
            return accepted;
        }

        boolean applyDeleteSurroundingText(int beforeLength, int afterLength) {
            // Outside a composition the delete passes straight through, without suppression and
            // without any report from this method. Inside one, the change goes out as a
            // composition update.
            if (!editor.compositionActive) return super.deleteSurroundingText(beforeLength, afterLength);
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.deleteSurroundingText(beforeLength, afterLength);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return accepted;
        }

        boolean applyDeleteSurroundingTextInCodePoints(int beforeCodePoints, int afterCodePoints) {
            Editable text = editor.getText();
            // Measured from the lower selection end for the text before and the upper end for the
            // text after. The results of codePointUnitsBefore and codePointUnitsAfter then go
            // through the char-unit path, so composition handling stays in one method.
            int start = Math.min(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            int end = Math.max(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            return applyDeleteSurroundingText(
                    codePointUnitsBefore(text, start, beforeCodePoints),
                    codePointUnitsAfter(text, end, afterCodePoints));
        }

        boolean applyFinishComposingText() {
            // Read before super.finishComposingText, which removes the composing span; afterwards
            // only the cached compositionText would remain.
            String pendingText = currentCompositionText();
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.finishComposingText();
            } finally {
                editor.suppressCallbacks = false;
            }
            // Commits only when the replica recorded a composition, so finishing with none active
            // just ends the span.
            if (editor.compositionActive) editor.commitComposition(pendingText);
            return accepted;
        }

        boolean applySetComposingRegion(int start, int end) {
            // Normalizes a reversed region before the span is placed, so setComposingRegion(7, 3)
            // begins a composition at 3 with length 4.
            editor.beginComposition(Math.min(start, end), Math.abs(end - start));
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.setComposingRegion(start, end);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return accepted;
        }

        boolean applySetComposingText(CharSequence sequence, int newCursorPosition) {
            // Starts a composition from the existing span or selection only if none is active, so
            // repeated composing updates keep the first start.
            beginCompositionFromEditable();
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.setComposingText(sequence, newCursorPosition);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return accepted;
        }

        boolean applySetSelection(int start, int end) {
            editor.suppressCallbacks = true;
            boolean accepted;
            try {
                accepted = super.setSelection(start, end);
            } finally {
                editor.suppressCallbacks = false;
            }
            // During a composition the change goes out as a composition update. Otherwise the
            // selection is read back after the edit instead of forwarding start and end, so the
            // owner gets what the editable actually holds.
            if (editor.compositionActive) {
                editor.sendCompositionUpdate();
            } else {
                editor.owner.sendNativeSelection(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            }
            return accepted;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Committed text that reportsCommittedReturn accepts becomes the return-key action and
            // is consumed without editing the text.
            if (editor.reportsCommittedReturn(text)) {
                editor.performAction(editor.returnKeyAction(), 0);
                return true;
            }
            // The operation carries its code, newCursorPosition, a zero and the text, and the
            // owner's boolean result is returned to the IME.
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(
                            2,
                            newCursorPosition,
                            0,
                            text == null ? "" : text.toString()),
                    this);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // The before and after lengths travel as the operation's two integer arguments, with
            // no text.
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(4, beforeLength, afterLength, null),
                    this);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeCodePoints, int afterCodePoints) {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(
                            10,
                            beforeCodePoints,
                            afterCodePoints,
                            null),
                    this);
        }

        @Override
        public boolean finishComposingText() {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(3, 0, 0, null),
                    this);
        }

        @Override
        public boolean performContextMenuAction(int id) {
            String action = ReplicaEditText.contextAction(id);
            // Ids that contextAction does not name fall through to the wrapped connection. When
            // copying is disallowed, copy and cut are answered true without any action, so the IME
            // sees them as handled.
            if (action == null) return super.performContextMenuAction(id);
            if (!editor.copyAllowed && (id == android.R.id.copy || id == android.R.id.cut)) return true;
            editor.performAction(action);
            return true;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Every editor action code is consumed and turned into an action name by
            // mapEditorAction; the result is always true.
            editor.performAction(ReplicaEditText.mapEditorAction(actionCode));
            return true;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(1, start, end, null),
                    this);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(
                            0,
                            newCursorPosition,
                            0,
                            text == null ? "" : text.toString()),
                    this);
        }

        @Override
        public boolean setSelection(int start, int end) {
            return editor.owner.performNativeOperation(
                    new ReplicaOperation(5, start, end, null),
                    this);
        }
    }

    /**
     * Plug-in that creates, updates, lays out and destroys a view for a field. Every callback also
     * receives the EditText, and create and update receive the current context and presentation.
     */
    public interface NativeFieldPresenter {
        View create(Activity activity, EditText editText, NativeFieldContext context,
                NativeFieldPresentation presentation);

        void destroy(View view, EditText editText);

        void layout(View view, EditText editText, int x, int y, int width, int height, int flags);

        void update(View view, EditText editText, NativeFieldContext context, NativeFieldPresentation presentation);
    }

    /**
     * Immutable value handed to a presenter; only the private constructor sets its fields.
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
            // presenterId must pass requireManagedPresenterId. The other three strings map null to
            // empty, so their getters never return null.
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }

    /**
     * Replica editor that watches its own text and editor actions, tracks the IME composition and
     * the configured traits, and filters copy and cut out of its selection toolbar.
     */
    private static final class ReplicaEditText extends EditText implements TextWatcher, TextView.OnEditorActionListener {
        private static final String SYNTHESIZED_PASSWORD_HINT = "passwordAuto";
        /**
         * systemId yields 0 when the platform has no such id, and contextAction treats 0 as
         * absent.
         */
        private static final int PASTE_PLAIN_TEXT_ID = systemId("pasteAsPlainText");
        private static final int UNDO_ID = systemId("undo");
        private static final int REDO_ID = systemId("redo");
        private static final InputFilter[] NO_FILTERS = new InputFilter[0];
        private int changeLength;
        private int changeStart;
        /**
         * compositionActive, compositionStart, compositionLength and compositionText describe the
         * composition being reported; validateSemantics requires a presenter callback to leave all
         * four unchanged.
         */
        private boolean compositionActive;
        private int compositionLength;
        private int compositionStart;
        private ReplicaInputConnection inputConnection;
        /**
         * Non-null only between beginPresenterMutationCapture and endPresenterMutationCapture.
         */
        private ReplicaState presenterMutationState;
        private int previousSelectionEnd;
        private int previousSelectionStart;
        private int rawBeforeSelectionEnd;
        private int rawBeforeSelectionStart;
        private String rawBeforeText;
        private boolean rawEditObserved;
        private boolean readOnly;
        private ActionMode selectionActionMode;
        /**
         * The semantic fields hold the configured traits that validateSemantics checks the live
         * view against.
         */
        private boolean semanticAcceptsNewlines;
        private int semanticAutofillHint;
        private boolean semanticCopyAllowed;
        private int semanticEffectiveInputType;
        private int semanticImeOptions;
        private int semanticInputType;
        private boolean semanticPasswordMode;
        private boolean semanticReadOnly;
        private int semanticReturnKey;
        private boolean semanticWraps;
        private boolean semanticsConfigured;
        /**
         * Raised only around platform edits in the apply methods; reportsReturnKey ignores Enter
         * while it is set.
         */
        private boolean suppressCallbacks;
        private String changeText = "";
        private String compositionText = "";
        /**
         * Live copy policy read by applyCopyPolicy and performContextMenuAction; validateSemantics
         * requires it to equal semanticCopyAllowed.
         */
        private boolean copyAllowed = true;
        private final UniTextNativeInput owner;
        /**
         * The key listener the writable state restores; captured in the constructor and captured
         * again by applyInputTraits.
         */
        private KeyListener editableKeyListener;
        private final ActionMode.Callback selectionActionModeCallback;

        ReplicaEditText(Context context, UniTextNativeInput owner) {
            super(context, null, android.R.attr.editTextStyle);
            this.owner = owner;
            // Captured before any read-only switch clears the listener, so setReadOnly(false)
            // always has one to restore.
            editableKeyListener = getKeyListener();
            addTextChangedListener(this);
            setOnEditorActionListener(this);
            selectionActionModeCallback = new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Records the open mode in selectionActionMode. Copy and cut are stripped here
                    // and again on every prepare, so a menu rebuilt by the platform stays
                    // filtered.
                    selectionActionMode = mode;
                    applyCopyPolicy(menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Cleared only when the destroyed mode is the recorded one, so a late destroy
                    // of an older mode keeps the newer reference.
                    if (selectionActionMode == mode) {
                        selectionActionMode = null;
                    }
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    applyCopyPolicy(menu);
                    return true;
                }
            };
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
        }

        private void applyCopyPolicy(Menu menu) {
            if (copyAllowed) return;
            menu.removeItem(android.R.id.copy);
            menu.removeItem(android.R.id.cut);
        }

        private void applyInputTraits(int inputType, boolean wraps, boolean multiLine, boolean password) {
            // The saved listener is reinstalled before setInputType and read back afterwards,
            // since setInputType can replace the key listener. A null result means the field
            // cannot be written, and it is refused.
            setTextIsSelectable(false);
            KeyListener listener = editableKeyListener;
            if (listener != null) setKeyListener(listener);
            setInputType(inputType);
            setHorizontallyScrolling(!wraps);
            setMaxLines(multiLine ? Integer.MAX_VALUE : 1);
            editableKeyListener = getKeyListener();
            if (editableKeyListener == null) {
                throw new IllegalStateException("A writable native field has no KeyListener.");
            }
            // The transformation is set last, after setInputType and the line settings, so the one
            // chosen by expectedTransformation stays in place. The input type is then read back
            // from the view rather than taken from the argument, because that is the value
            // hasCanonicalInputType compares.
            setTransformationMethod(expectedTransformation(password, multiLine));
            semanticEffectiveInputType = getInputType();
        }

        /** Returns the autofill hints without the platform's synthesized password hint, or null when none remain. */
        private String[] assignedAutofillHints() {
            // Example: ["passwordAuto", "username"] yields ["username"], ["passwordAuto"] yields
            // null, and an array without that hint is returned as is.
            String[] hints = getAutofillHints();
            if (hints == null) return null;
            int kept = 0;
            for (String hint : hints) {
                if (!SYNTHESIZED_PASSWORD_HINT.equals(hint)) kept++;
            }
            if (kept == hints.length) return hints;
            if (kept == 0) return null;
            String[] result = new String[kept];
            int index = 0;
            for (String hint : hints) {
                if (!SYNTHESIZED_PASSWORD_HINT.equals(hint)) {
                    result[index] = hint;
                    index++;
                }
            }
            return result;
        }

        private void beginPresenterMutationCapture(ReplicaState presenterMutationState) {
            if (this.presenterMutationState != null) {
                throw new IllegalStateException("Native field presenter callbacks cannot nest.");
            }
            this.presenterMutationState = presenterMutationState;
        }

        private static String contextAction(int id) {
            if (id == android.R.id.copy) return "copy";
            if (id == android.R.id.cut) return "cut";
            if (id == android.R.id.paste) return "paste";
            // The != 0 guards keep an id the platform lacks from matching an id of 0.
            if (PASTE_PLAIN_TEXT_ID != 0 && id == PASTE_PLAIN_TEXT_ID) return "pastePlain";
            if (UNDO_ID != 0 && id == UNDO_ID) return "undo";
            if (REDO_ID != 0 && id == REDO_ID) return "redo";
            return null;
        }

        private static String describe(Object value) {
            return value == null ? "null" : value.getClass().getSimpleName();
        }

        private String describeAutofillState() {
            // The autofill getters exist only from API 26, so older versions get a fixed
            // description.
            if (Build.VERSION.SDK_INT < 26) return "importance=n/a, hints=n/a";
            return "importance=" + getImportantForAutofill() + ", hints=" + Arrays.toString(getAutofillHints());
        }

        private void endPresenterMutationCapture(ReplicaState state) {
            // Requires the same state object that was passed to begin, compared by identity, so
            // ends cannot be paired with the wrong begin.
            if (presenterMutationState != state) {
                throw new IllegalStateException("Native field presenter callback ordering was corrupted.");
            }
            presenterMutationState = null;
        }

        private static TransformationMethod expectedTransformation(boolean password, boolean multiLine) {
            // Password takes priority over line mode. A multi-line plain field uses no
            // transformation, and a single-line one displays newlines folded by
            // SingleLineTransformationMethod.
            if (password) return PasswordTransformationMethod.getInstance();
            return multiLine ? null : SingleLineTransformationMethod.getInstance();
        }

        private boolean hasCanonicalInputType(boolean expectReadOnly) {
            // Read-only mode expects input type 0; writable mode expects the effective type
            // recorded by applyInputTraits.
            return getInputType() == (expectReadOnly ? 0 : semanticEffectiveInputType);
        }

        private boolean hasCanonicalKeyListener(boolean expectReadOnly) {
            if (expectReadOnly) return getKeyListener() == null;
            // Compared by identity, so a listener rebuilt by the platform counts as diverged even
            // if it behaves the same.
            return editableKeyListener != null && getKeyListener() == editableKeyListener;
        }

        /** A negative hint means automatic autofill, zero means excluded, and positive values name one hint. */
        private boolean hasExpectedAutofillPolicy() {
            if (Build.VERSION.SDK_INT < 26) return true;
            String[] hints = assignedAutofillHints();
            // Example: a hint of 3 passes only with importance YES and exactly one kept hint equal
            // to resolveAutofillHint(3). The synthesized password hint never counts, because
            // assignedAutofillHints strips it first.
            if (semanticAutofillHint < 0) {
                return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_AUTO && hints == null;
            }
            if (semanticAutofillHint == 0) {
                return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_NO && hints == null;
            }
            return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_YES
                    && hints != null
                    && hints.length == 1
                    && resolveAutofillHint(semanticAutofillHint).equals(hints[0]);
        }

        private boolean hasExpectedTransformation(boolean password, boolean multiLine) {
            // Identity comparison works because both transformation classes return shared
            // instances from getInstance, and a multi-line plain field must have null.
            return getTransformationMethod() == expectedTransformation(password, multiLine);
        }

        private static boolean isSupportedAction(String action) {
            // Accepts every name produced by contextAction, mapEditorAction and shortcutAction,
            // plus "done" and "cancel".
            return "submit".equals(action) || "return".equals(action) || "done".equals(action)
                    || "next".equals(action) || "previous".equals(action) || "cancel".equals(action)
                    || "undo".equals(action) || "redo".equals(action) || "copy".equals(action)
                    || "cut".equals(action) || "paste".equals(action) || "pastePlain".equals(action);
        }

        private static String mapEditorAction(int actionCode) {
            // Only the unspecified and none codes become "return". Done, go, search, send and any
            // other code fall to the default and become "submit".
            switch (actionCode) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_NONE:
                    return "return";
                case EditorInfo.IME_ACTION_NEXT:
                    return "next";
                case EditorInfo.IME_ACTION_PREVIOUS:
                    return "previous";
                default:
                    return "submit";
            }
        }

        /** Packs shift, ctrl, alt and meta into bits 1, 2, 4 and 8. */
        private static int mapModifiers(KeyEvent event) {
            // Example: Shift plus Alt gives 1 | 4 = 5; a null event yields 0.
            if (event == null) return 0;
            int modifiers = event.isShiftPressed() ? 1 : 0;
            if (event.isCtrlPressed()) modifiers |= 2;
            if (event.isAltPressed()) modifiers |= 4;
            if (event.isMetaPressed()) modifiers |= 8;
            return modifiers;
        }

        private boolean reportsReturnKey(int keyCode) {
            // Enter counts as a return key only with an owner, outside suppressed platform edits,
            // in a writable field, and while no composing span is present in the text.
            return (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && owner != null
                    && !suppressCallbacks
                    && !readOnly
                    && BaseInputConnection.getComposingSpanStart(getText()) < 0;
        }

        private void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            // Read-only drops the connection reference and the key listener but stays focusable
            // and selectable, with the soft keyboard no longer shown on focus.
            if (readOnly) {
                inputConnection = null;
                setKeyListener(null);
                setTextIsSelectable(true);
                setFocusable(true);
                setFocusableInTouchMode(true);
                setShowSoftInputOnFocus(false);
                return;
            }
            // setRawInputType restores the recorded type without reselecting the key listener or
            // transformation, so the values settled by applyInputTraits remain.
            setTextIsSelectable(false);
            setKeyListener(editableKeyListener);
            setRawInputType(semanticEffectiveInputType);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setShowSoftInputOnFocus(true);
        }

        private static String shortcutAction(int keyCode, boolean shift) {
            // Only the key code and Shift are checked here. Shift turns V into "pastePlain" and Z
            // into "redo", and Y is "redo" either way.
            switch (keyCode) {
                case KeyEvent.KEYCODE_C:
                    return "copy";
                case KeyEvent.KEYCODE_V:
                    return shift ? "pastePlain" : "paste";
                case KeyEvent.KEYCODE_X:
                    return "cut";
                case KeyEvent.KEYCODE_Y:
                    return "redo";
                case KeyEvent.KEYCODE_Z:
                    return shift ? "redo" : "undo";
                default:
                    return null;
            }
        }

        private static int systemId(String name) {
            // getIdentifier returns 0 when the android package has no id by that name.
            return Resources.getSystem().getIdentifier(name, "id", "android");
        }

        /** Fails when a presenter callback left the replica in a state other than the configured one. */
        private void validateSemantics(ReplicaState state, ReplicaInputConnection connection) {
            // Input type, key listener, transformation and IME options must all match the
            // configured values; semanticReadOnly selects the read-only or editable expectation.
            if (!hasCanonicalInputType(semanticReadOnly)
                    || !hasCanonicalKeyListener(semanticReadOnly)
                    || !hasExpectedTransformation(semanticPasswordMode, isMultiLineControl())
                    || getImeOptions() != semanticImeOptions) {
                throw new IllegalStateException(String.format("Replica input traits diverged from the configured state: inputType=0x%08x expected=0x%08x, imeOptions=0x%08x expected=0x%08x, keyListener=%s, transformation=%s, readOnly=%b, password=%b, wraps=%b, newlines=%b, returnKey=%d",
                        getInputType(),
                        semanticReadOnly ? 0 : semanticEffectiveInputType,
                        getImeOptions(), semanticImeOptions,
                        describe(getKeyListener()), describe(getTransformationMethod()),
                        semanticReadOnly, semanticPasswordMode,
                        semanticWraps, semanticAcceptsNewlines,
                        semanticReturnKey));
            }
            // The soft keyboard must show exactly when the field is writable, and the field must
            // stay enabled, focusable and long-clickable in both modes.
            if (readOnly != semanticReadOnly || isTextSelectable() != semanticReadOnly
                    || getShowSoftInputOnFocus() == semanticReadOnly || !isEnabled() || !isFocusable()
                    || !isFocusableInTouchMode() || !isLongClickable()) {
                throw new IllegalStateException(String.format("Replica interaction policy diverged from the configured state: readOnly=%b expected=%b, selectable=%b, showSoftInputOnFocus=%b, enabled=%b, focusable=%b, focusableInTouchMode=%b, longClickable=%b",
                        readOnly, semanticReadOnly,
                        isTextSelectable(), getShowSoftInputOnFocus(),
                        isEnabled(), isFocusable(),
                        isFocusableInTouchMode(), isLongClickable()));
            }
            // Input filters must stay empty, and copy and autofill policy must match the
            // configured values.
            if (getFilters().length != 0 || copyAllowed != semanticCopyAllowed || !hasExpectedAutofillPolicy()) {
                throw new IllegalStateException(String.format("Replica behavior policy diverged from the configured state: filters=%d, copyAllowed=%b expected=%b, autofillHint=%d, %s",
                        getFilters().length, copyAllowed,
                        semanticCopyAllowed, semanticAutofillHint,
                        describeAutofillState()));
            }
            // Because && binds tighter than ||, the text is compared only when state.text is
            // non-null. Selection, composing spans, the four composition fields and the connection
            // identity are always compared.
            if (state.text != null && !TextUtils.equals(getText(), state.text)
                    || getSelectionStart() != state.selectionStart || getSelectionEnd() != state.selectionEnd
                    || !state.hasExactComposingSpans(getText()) || compositionActive != state.compositionActive
                    || compositionStart != state.compositionStart || compositionLength != state.compositionLength
                    || !TextUtils.equals(compositionText, state.compositionText) || inputConnection != connection) {
                throw new IllegalStateException("A native field presenter changed replica state.");
            }
        }
    }
}
