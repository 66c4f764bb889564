/*
 * Bridges Android IME calls into a stream of separator-delimited messages for a text engine
 * outside the platform widget. Each IME call lands on UniTextInputConnection, which first checks
 * canProduce, then usually lets BaseInputConnection update its own Editable, and then reports the
 * result with sendTransparentMessage, tagged with the connection's session id and epoch. The
 * static instance supplies shared state that every connection reads at call time: the context
 * version and a window offset that turns Editable indices into indices in the engine's text.
 * Composition state is read before each super call, because the super call can remove the
 * composing span.
 */
package com.valdelix.input;

import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

/**
 * Holds the state of the one active input owner, reached through the static instance field.
 * Connections stamp their messages with this state and compare themselves against it.
 */
public final class UniTextNativeInput {
    /**
     * Read by every connection on each call. When it is null, selection messages fall back to
     * version 0 and offset 0, clause info is empty, and text replacement throws.
     */
    private static UniTextNativeInput instance;
    /**
     * Modifier bit flags, ORed together by mapModifiers; for example Ctrl+Shift gives 2 | 1 = 3.
     * The value is sent as the second field of OnKeyDown messages.
     */
    static final int TRANSPARENT_META_SHIFT = 1;
    static final int TRANSPARENT_META_CTRL = 2;
    static final int TRANSPARENT_META_ALT = 4;
    static final int TRANSPARENT_META_META = 8;
    /**
     * Sent as the first field of selection and replacement messages, so the receiver can match
     * positions to the text version they refer to.
     */
    private int contextVersion;
    /**
     * Added to every Editable index before it is reported. For example, with a value of 100, an
     * Editable cursor at 3 is reported as 103.
     */
    private int contextWindowStart;
    /**
     * When true, isCurrent is false for every connection, so finishComposingForQuiesce throws.
     */
    private boolean isNativeField;
    /**
     * This value, the session id and the connection reference must all match a connection's own
     * values for isCurrent to accept it.
     */
    private int transparentEpoch;
    private UniTextInputConnection transparentInputConnection;
    private int transparentSessionId;
    /**
     * A single buffer reused by every extractClauseInfo call. Each call clears it and returns a
     * String copy, so results do not alias one another.
     */
    private final StringBuilder clauseBuilder = new StringBuilder(256);

    /**
     * Mirrors IME edits into its own Editable and reports each edit as a message. Every public
     * override returns true without doing anything when canProduce fails, so a stale connection
     * still looks successful to the IME.
     */
    private static class UniTextInputConnection extends BaseInputConnection {
        /**
         * The buffer that all BaseInputConnection edits act on. Composing spans and selection are
         * read from it.
         */
        private final Editable editable;
        /**
         * Copied into every message this connection sends. isCurrent compares them with the
         * owner's values.
         */
        private final int sessionId;
        private final int epoch;

        @Override
        public Editable getEditable() {
            return editable;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Returning true on refusal keeps the IME from retrying or falling back on its own.
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // Composition and selection are captured before super.commitText, because the commit
            // replaces the composing span or the selection.
            boolean hadComposition = editable != null
                    && BaseInputConnection.getComposingSpanStart(editable) >= 0;
            int sourceLength = editable == null ? 0 : editable.length();
            int selectionStart = editable == null ? 0
                    : clamp(Selection.getSelectionStart(editable), 0, sourceLength);
            int selectionEnd = editable == null ? 0
                    : clamp(Selection.getSelectionEnd(editable), 0, sourceLength);
            // The newline is not written to the Editable. Key 25 is the Enter identifier from
            // mapKeyEvent, and 0 means no modifiers.
            if (!hadComposition && text != null && text.length() == 1 && text.charAt(0) == '\n') {
                // A bare newline is forwarded as an Enter key press.
                sendTransparentMessage(
                        sessionId,
                        epoch,
                        "OnKeyDown",
                        "25" + "\u001f" + "0");
                return true;
            }
            super.commitText(text, newCursorPosition);
            String committed = text == null ? "" : text.toString();
            // Any commit that ends a composition is reported as text, even an empty one, so the
            // receiver replaces the composed run. An empty commit with no composition but a
            // selection is sent as a deletion instead. For example, selection 5..2 becomes a
            // replacement at 2 that removes 3 units and inserts nothing.
            if (hadComposition || !committed.isEmpty()) {
                sendTransparentMessage(sessionId, epoch, "OnTextInput", committed);
            } else if (selectionStart != selectionEnd) {
                sendTextReplacement(
                        Math.min(selectionStart, selectionEnd),
                        Math.abs(selectionEnd - selectionStart),
                        "");
            }
            // OnCompositionEnded is sent after the text, so the receiver sees the final text
            // before the composition closes.
            if (hadComposition) {
                sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // A composition ends when there was a span before the super call and none after it. In
            // that case only OnCompositionEnded is sent, with no snapshot.
            boolean hadComposition = hasComposingSpan(editable);
            boolean result = super.setComposingText(text, newCursorPosition);
            if (!sendCompositionSnapshot(editable) && hadComposition) {
                sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
            return result;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // Captured before super.setComposingRegion, so that a region request which clears the
            // span can still be reported as an ended composition.
            boolean hadComposition = editable != null
                    && BaseInputConnection.getComposingSpanStart(editable) >= 0;
            boolean result = super.setComposingRegion(start, end);
            if (editable == null) {
                return result;
            }
            int compositionStart = BaseInputConnection.getComposingSpanStart(editable);
            int compositionEnd = BaseInputConnection.getComposingSpanEnd(editable);
            if (compositionStart < 0 || compositionEnd < 0) {
                if (hadComposition) {
                    sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
                }
                return result;
            }
            // The new composing range is reported as a selection in engine coordinates, followed
            // by a snapshot of its text and clauses.
            int windowStart = instance != null ? instance.contextWindowStart : 0;
            int contextVersion = instance != null ? instance.contextVersion : 0;
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnSelectionChanged",
                    contextVersion
                            + "\u001f"
                            + (compositionStart + windowStart)
                            + "\u001f"
                            + (compositionEnd + windowStart));
            sendCompositionSnapshot(editable);
            return result;
        }

        @Override
        public boolean finishComposingText() {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // The composed text is read and sent before super.finishComposingText, which removes
            // the span and with it the range.
            boolean hadComposition = false;
            if (editable != null) {
                int start = BaseInputConnection.getComposingSpanStart(editable);
                int end = BaseInputConnection.getComposingSpanEnd(editable);
                if (start >= 0 && end >= start) {
                    sendTransparentMessage(
                            sessionId,
                            epoch,
                            "OnTextInput",
                            editable.subSequence(start, end).toString());
                    hadComposition = true;
                }
            }
            boolean result = super.finishComposingText();
            if (hadComposition) {
                sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
            return result;
        }

        /**
         * Commits any pending composition without the canProduce gate. Only the connection that
         * isCurrent accepts may call it; any other throws IllegalStateException. It sends through
         * emitTransparentMessage instead of sendTransparentMessage, in the same order as
         * finishComposingText, and ignores the result of the super call.
         */
        void finishComposingForQuiesce() {
            if (!isCurrent()) {
                throw new IllegalStateException(
                        "Composition commit requires the current InputConnection.");
            }
            Editable editable = getEditable();
            boolean hadComposition = false;
            if (editable != null) {
                int start = BaseInputConnection.getComposingSpanStart(editable);
                int end = BaseInputConnection.getComposingSpanEnd(editable);
                if (start >= 0 && end >= start) {
                    emitTransparentMessage(
                            sessionId,
                            epoch,
                            "OnTextInput",
                            editable.subSequence(start, end).toString());
                    hadComposition = true;
                }
            }
            super.finishComposingText();
            if (hadComposition) {
                emitTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
        }

        /**
         * Returns false and sends nothing when there is no composing span. Otherwise it sends
         * text, clauses and cursor, with the cursor relative to the composition start. For
         * example, a composition at 4..7 with the cursor at 6 sends 2. A cursor before the
         * composition gives a negative value, which sendComposition clamps to 0.
         */
        private boolean sendCompositionSnapshot(Editable editable) {
            if (editable == null) {
                return false;
            }
            int start = BaseInputConnection.getComposingSpanStart(editable);
            int end = BaseInputConnection.getComposingSpanEnd(editable);
            if (start < 0 || end < 0) {
                return false;
            }
            CharSequence text = editable.subSequence(start, end);
            String clauseInfo = extractClauseInfo(text);
            int selection = Selection.getSelectionEnd(editable) - start;
            sendComposition(text.toString(), clauseInfo, selection);
            return true;
        }

        /**
         * Returns false without sending when nothing changed. Otherwise it reports either the
         * remaining composition or its end, and returns true.
         */
        private boolean reportCompositionMutation(Editable editable, boolean mutated) {
            if (!mutated) {
                return false;
            }
            if (!sendCompositionSnapshot(editable)) {
                sendTransparentMessage(sessionId, epoch, "OnCompositionEnded", "");
            }
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            // The selection is clamped and put in order, so a reversed selection still gives a
            // proper range to delete around.
            int selectionStart = editable == null
                    ? 0
                    : clamp(Selection.getSelectionStart(editable), 0, editable.length());
            int selectionEnd = editable == null
                    ? 0
                    : clamp(Selection.getSelectionEnd(editable), 0, editable.length());
            int rangeStart = Math.min(selectionStart, selectionEnd);
            int rangeEnd = Math.max(selectionStart, selectionEnd);
            // The counts are widened where needed so a deletion never leaves half of a surrogate
            // pair. They are also capped at the text that exists on each side.
            beforeLength = scalarAlignedUnitsBefore(editable, rangeStart, beforeLength);
            afterLength = scalarAlignedUnitsAfter(editable, rangeEnd, afterLength);
            return deleteText(beforeLength, afterLength);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            if (!canProduce()) {
                return true;
            }
            Editable editable = getEditable();
            int selectionStart = editable == null
                    ? 0
                    : clamp(Selection.getSelectionStart(editable), 0, editable.length());
            int selectionEnd = editable == null
                    ? 0
                    : clamp(Selection.getSelectionEnd(editable), 0, editable.length());
            int rangeStart = Math.min(selectionStart, selectionEnd);
            int rangeEnd = Math.max(selectionStart, selectionEnd);
            // Code point counts are turned into UTF-16 unit counts first, so deleteText always
            // receives unit lengths. A null Editable makes both counts 0.
            beforeLength = editable == null
                    ? 0
                    : codePointUnitsBefore(editable, rangeStart, beforeLength);
            afterLength = editable == null
                    ? 0
                    : codePointUnitsAfter(editable, rangeEnd, afterLength);
            return deleteText(beforeLength, afterLength);
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            if (!canProduce()) {
                return true;
            }
            // Any open composition is committed first, so its text arrives before the action
            // message.
            finishCompositionForAction();
            sendTransparentMessage(sessionId, epoch, "OnEditorAction", String.valueOf(actionCode));
            return true;
        }

        @Override
        public boolean performContextMenuAction(int actionId) {
            if (!canProduce()) {
                return true;
            }
            // Actions that ReplicaEditText recognises are sent to the engine and never touch the
            // Editable. All others run on the Editable, and the selection that results is reported
            // afterwards.
            String action = ReplicaEditText.contextAction(actionId);
            if (action != null) {
                finishCompositionForAction();
                sendTransparentMessage(sessionId, epoch, "OnTextAction", action);
                return true;
            }
            boolean result = super.performContextMenuAction(actionId);
            Editable editable = getEditable();
            int sourceLength = editable == null ? 0 : editable.length();
            int selectionStart = editable == null
                    ? 0
                    : clamp(Selection.getSelectionStart(editable), 0, sourceLength);
            int selectionEnd = editable == null
                    ? 0
                    : clamp(Selection.getSelectionEnd(editable), 0, sourceLength);
            // The selection reported is the one after super.performContextMenuAction. An action
            // such as select-all therefore arrives as a plain selection change.
            int windowStart = instance != null ? instance.contextWindowStart : 0;
            int contextVersion = instance != null ? instance.contextVersion : 0;
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnSelectionChanged",
                    contextVersion
                            + "\u001f"
                            + (selectionStart + windowStart)
                            + "\u001f"
                            + (selectionEnd + windowStart));
            return result;
        }

        @Override
        public boolean setSelection(int start, int end) {
            if (!canProduce()) {
                return true;
            }
            boolean result = super.setSelection(start, end);
            Editable editable = getEditable();
            // While a composition exists, the snapshot's cursor offset takes the place of a
            // selection message.
            if (sendCompositionSnapshot(editable)) {
                return result;
            }
            // The requested start and end are reported after clamping, not re-read from the
            // Editable, and are not reordered. A reversed request such as (8, 3) is sent as 8 then
            // 3.
            int sourceLength = editable == null ? 0 : editable.length();
            start = clamp(start, 0, sourceLength);
            end = clamp(end, 0, sourceLength);
            int windowStart = instance != null ? instance.contextWindowStart : 0;
            int contextVersion = instance != null ? instance.contextVersion : 0;
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnSelectionChanged",
                    contextVersion
                            + "\u001f"
                            + (start + windowStart)
                            + "\u001f"
                            + (end + windowStart));
            return result;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (!canProduce()) {
                return true;
            }
            // Key-up and other non-down actions are consumed silently, so every key produces at
            // most one message.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            Editable editable = getEditable();
            boolean hadComposition = hasComposingSpan(editable);
            // During a composition, Backspace and Forward Delete edit the composed text instead of
            // becoming OnKeyDown messages. The boolean is true for backward.
            if (hadComposition) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    return deleteHardwareComposition(editable, true);
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_FORWARD_DEL) {
                    return deleteHardwareComposition(editable, false);
                }
            }
            int key = mapKeyEvent(event);
            int modifiers = mapModifiers(event);
            // Shortcut lookup runs only when Ctrl or Meta is held. A recognised shortcut closes
            // the composition and is sent as a text action, never as a key.
            String shortcutAction = (modifiers & (TRANSPARENT_META_CTRL | TRANSPARENT_META_META)) != 0
                    ? ReplicaEditText.shortcutAction(event.getKeyCode(), event.isShiftPressed())
                    : null;
            if (shortcutAction != null) {
                finishCompositionForAction();
                sendTransparentMessage(sessionId, epoch, "OnTextAction", shortcutAction);
                return true;
            }
            // Mapped keys that are not printable, or any mapped key held with Ctrl or Meta, go out
            // as raw key codes. Unmapped keys (-1) always fall through to character input.
            if (key >= 0 && (!isPrintableKey(key)
                    || (modifiers & (TRANSPARENT_META_CTRL | TRANSPARENT_META_META)) != 0)) {
                sendTransparentMessage(
                        sessionId,
                        epoch,
                        "OnKeyDown",
                        key + "\u001f" + modifiers);
                return true;
            }
            int unicode = event.getUnicodeChar(event.getMetaState());
            // A zero result means there is no character. A set high bit marks a combining accent
            // (dead key) in KeyCharacterMap. Both are dropped.
            if (unicode != 0 && (unicode & 0x8000_0000) == 0) {
                String text = new String(Character.toChars(unicode));
                // Typing during a composition goes through commitText, so the composition is
                // closed and OnCompositionEnded follows the text.
                if (hadComposition) {
                    commitText(text, 1);
                } else {
                    sendTransparentMessage(sessionId, epoch, "OnTextInput", text);
                }
            }
            return true;
        }

        private void finishCompositionForAction() {
            if (hasComposingSpan(getEditable())) {
                finishComposingText();
            }
        }

        /**
         * Positions are offset by the window start, and removedUnits is a UTF-16 unit count. This
         * is the only message that fails loudly, with IllegalStateException, when no owner exists.
         */
        private void sendTextReplacement(int start, int removedUnits, String insertedText) {
            if (instance == null) {
                throw new IllegalStateException(
                        "Text replacement requires an active input owner.");
            }
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnTextReplacement",
                    instance.contextVersion
                            + "\u001f"
                            + (instance.contextWindowStart + start)
                            + "\u001f"
                            + removedUnits
                            + "\u001f"
                            + insertedText);
        }

        /**
         * Requires both span ends to be non-negative. The inline checks in commitText and
         * setComposingRegion test only the start.
         */
        private static boolean hasComposingSpan(Editable editable) {
            return editable != null
                    && BaseInputConnection.getComposingSpanStart(editable) >= 0
                    && BaseInputConnection.getComposingSpanEnd(editable) >= 0;
        }

        /**
         * True only when the owner exists, is not a native field, and holds this very connection
         * with the same session id and epoch.
         */
        private boolean isCurrent() {
            return instance != null
                    && !instance.isNativeField
                    && instance.transparentInputConnection == this
                    && instance.transparentSessionId == sessionId
                    && instance.transparentEpoch == epoch;
        }

        /**
         * The ranges 0–14 and 31–42 are exactly the identifiers mapKeyEvent gives to the letters
         * A–Z and the backslash. Identifiers 15–28 (arrows, Home, End, paging, deletes, Enter,
         * Tab, Back or Escape) count as non-printable.
         */
        private static boolean isPrintableKey(int key) {
            return key >= 0 && key <= 14
                    || key == 31
                    || key == 32
                    || key == 33
                    || key >= 34 && key <= 42;
        }

        // Maps Android key codes to transparent key identifiers; -1 for unmapped keys.
        static int mapKeyEvent(KeyEvent event) {
            return switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_A -> 0;
                case KeyEvent.KEYCODE_B -> 1;
                case KeyEvent.KEYCODE_C -> 2;
                case KeyEvent.KEYCODE_D -> 3;
                case KeyEvent.KEYCODE_E -> 4;
                case KeyEvent.KEYCODE_F -> 5;
                case KeyEvent.KEYCODE_G -> 34;
                case KeyEvent.KEYCODE_H -> 6;
                case KeyEvent.KEYCODE_I -> 31;
                case KeyEvent.KEYCODE_J -> 35;
                case KeyEvent.KEYCODE_K -> 7;
                case KeyEvent.KEYCODE_L -> 36;
                case KeyEvent.KEYCODE_M -> 37;
                case KeyEvent.KEYCODE_N -> 8;
                case KeyEvent.KEYCODE_O -> 38;
                case KeyEvent.KEYCODE_P -> 9;
                case KeyEvent.KEYCODE_Q -> 39;
                case KeyEvent.KEYCODE_R -> 40;
                case KeyEvent.KEYCODE_S -> 41;
                case KeyEvent.KEYCODE_T -> 10;
                case KeyEvent.KEYCODE_U -> 32;
                case KeyEvent.KEYCODE_V -> 11;
                case KeyEvent.KEYCODE_W -> 42;
                case KeyEvent.KEYCODE_X -> 12;
                case KeyEvent.KEYCODE_Y -> 13;
                case KeyEvent.KEYCODE_Z -> 14;
                case KeyEvent.KEYCODE_BACKSLASH -> 33;
                case KeyEvent.KEYCODE_ENTER -> 25;
                case KeyEvent.KEYCODE_NUMPAD_ENTER -> 26;
                case KeyEvent.KEYCODE_TAB -> 27;
                case KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> 28;
                case KeyEvent.KEYCODE_DEL -> 23;
                case KeyEvent.KEYCODE_DPAD_RIGHT -> 16;
                case KeyEvent.KEYCODE_DPAD_LEFT -> 15;
                case KeyEvent.KEYCODE_DPAD_DOWN -> 18;
                case KeyEvent.KEYCODE_DPAD_UP -> 17;
                case KeyEvent.KEYCODE_MOVE_HOME -> 19;
                case KeyEvent.KEYCODE_MOVE_END -> 20;
                case KeyEvent.KEYCODE_FORWARD_DEL -> 24;
                case KeyEvent.KEYCODE_PAGE_UP -> 21;
                case KeyEvent.KEYCODE_PAGE_DOWN -> 22;
                default -> -1;
            };
        }

        /**
         * Only Shift, Alt, Ctrl and Meta are carried over; other meta bits such as Caps Lock are
         * dropped.
         */
        private static int mapModifiers(KeyEvent event) {
            int state = event.getMetaState();
            int result = 0;
            if ((state & KeyEvent.META_SHIFT_ON) != 0) {
                result |= TRANSPARENT_META_SHIFT;
            }
            if ((state & KeyEvent.META_ALT_ON) != 0) {
                result |= TRANSPARENT_META_ALT;
            }
            if ((state & KeyEvent.META_CTRL_ON) != 0) {
                result |= TRANSPARENT_META_CTRL;
            }
            if ((state & KeyEvent.META_META_ON) != 0) {
                result |= TRANSPARENT_META_META;
            }
            return result;
        }

        /**
         * The count is first capped to the units before start, then grown by one if the cut would
         * land between a high and a low surrogate. For example, with "a" followed by a pair at
         * 1..2, start 3 and units 1 give a cut at 2, which splits the pair, so 2 is returned. The
         * extra unit still fits, because a cut above 0 has room to its left.
         */
        private static int scalarAlignedUnitsBefore(CharSequence text, int start, int units) {
            if (text == null) {
                return 0;
            }
            start = clamp(start, 0, text.length());
            units = Math.min(Math.max(0, units), start);
            int selectionStart = start - units;
            // Never split a surrogate pair at the new boundary.
            if (selectionStart > 0
                    && selectionStart < text.length()
                    && Character.isHighSurrogate(text.charAt(selectionStart - 1))
                    && Character.isLowSurrogate(text.charAt(selectionStart))) {
                units++;
            }
            return units;
        }

        /**
         * This is the mirror of the before case. For example, with "x" followed by a pair at 1..2,
         * end 0 and units 2 give a cut at 2, which splits the pair, so 3 is returned. The check
         * needs the cut below the length, so the extra unit always fits.
         */
        private static int scalarAlignedUnitsAfter(CharSequence text, int end, int units) {
            if (text == null) {
                return 0;
            }
            end = clamp(end, 0, text.length());
            units = Math.min(Math.max(0, units), text.length() - end);
            int selectionEnd = end + units;
            // Never split a surrogate pair at the new boundary.
            if (selectionEnd > 0
                    && selectionEnd < text.length()
                    && Character.isHighSurrogate(text.charAt(selectionEnd - 1))
                    && Character.isLowSurrogate(text.charAt(selectionEnd))) {
                units++;
            }
            return units;
        }

        /**
         * Message fields in order: the cursor clamped to [0, text length], the clause string, then
         * the raw text last, since only that field can be arbitrary text.
         */
        private void sendComposition(String rawText, String clauseInfo, int selection) {
            selection = clamp(selection, 0, rawText.length());
            String message = selection
                    + "\u001f"
                    + clauseInfo
                    + "\u001f"
                    + rawText;
            sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnCompositionChanged",
                    message);
        }

        // Encodes clauses as "start,end,active" entries separated by ';'.
        private String extractClauseInfo(CharSequence text) {
            // Offsets are relative to the given text, not to the Editable. Empty text with no
            // clauses gives an empty string.
            if (instance == null) {
                return "";
            }
            StringBuilder builder = instance.clauseBuilder;
            builder.setLength(0);
            // Plain text, or spanned text without underline or background spans, counts as one
            // inactive clause over the whole text.
            if (!(text instanceof Spanned spanned)) {
                if (text.length() > 0) {
                    builder.append(0).append(',').append(text.length()).append(',').append(0);
                }
                return builder.toString();
            }
            UnderlineSpan[] underlines = spanned.getSpans(0, text.length(), UnderlineSpan.class);
            BackgroundColorSpan[] highlights =
                    spanned.getSpans(0, text.length(), BackgroundColorSpan.class);
            if (underlines.length == 0 && highlights.length == 0) {
                if (text.length() > 0) {
                    builder.append(0).append(',').append(text.length()).append(',').append(0);
                }
                return builder.toString();
            }
            boolean first = true;
            // When underlines exist, they alone define the clauses. An underline is active if some
            // background span covers it entirely. For example, underlines 0..3 and 3..6 with a
            // background on 3..6 give "0,3,0;3,6,1". Entries follow the order that getSpans
            // returns.
            if (underlines.length > 0) {
                for (UnderlineSpan underline : underlines) {
                    int start = spanned.getSpanStart(underline);
                    int end = spanned.getSpanEnd(underline);
                    if (start >= end) {
                        continue;
                    }
                    boolean active = false;
                    for (BackgroundColorSpan highlight : highlights) {
                        int highlightStart = spanned.getSpanStart(highlight);
                        int highlightEnd = spanned.getSpanEnd(highlight);
                        if (highlightStart <= start && highlightEnd >= end) {
                            active = true;
                            break;
                        }
                    }
                    if (!first) {
                        builder.append(';');
                    }
                    builder.append(start).append(',').append(end).append(',').append(active ? 1 : 0);
                    first = false;
                }
            } else {
                // With no underlines, every non-empty background span becomes an active clause.
                for (BackgroundColorSpan highlight : highlights) {
                    int start = spanned.getSpanStart(highlight);
                    int end = spanned.getSpanEnd(highlight);
                    if (start >= end) {
                        continue;
                    }
                    if (!first) {
                        builder.append(';');
                    }
                    builder.append(start).append(',').append(end).append(',').append(1);
                    first = false;
                }
            }
            // If every span was empty and skipped, the fallback still reports the whole text as
            // one inactive clause.
            if (builder.length() == 0 && text.length() > 0) {
                builder.append(0).append(',').append(text.length()).append(',').append(0);
            }
            return builder.toString();
        }
    }

}
