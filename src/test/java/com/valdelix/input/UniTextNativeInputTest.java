/*
 * Exercises UniTextNativeInput's static API under Robolectric: before each test the plug-in's
 * static instance is cleared, an Activity whose content is a UnityPlayer view is built, and what
 * the plug-in sends back is read from UnityPlayer.sentMessages through sent(). Sessions open with
 * showKeyboardTransparent or showKeyboardNativeField, are driven through the focused view's
 * InputConnection and through IME insets from keyboard(), and end with quiesceInput followed by
 * closeInput, or with abortInput. The tests pin down the message payloads, which start with the
 * session id, then an epoch or authority and a running counter, and the rules on positive ids,
 * stale epochs, acknowledgements and call order.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the plug-in's public static API on the main thread as Unity's C# side calls it, with a
 * plain Activity holding Unity's player view as Unity's current activity.
 */
@RunWith(RobolectricTestRunner.class)
public class UniTextNativeInputTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int DONE = EditorInfo.IME_ACTION_DONE;

    private Activity activity;

    @Before
    public void startUnity() throws Exception {
        // Each test is a fresh process for the plug-in: no instance is left from an earlier test.
        Field instance = UniTextNativeInput.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = unityActivity();
        // Cleared once the activity is up, so the first sent() of a test holds only what that
        // test's calls produced.
        UnityPlayer.sentMessages.clear();
    }

    private static Activity unityActivity() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        // keyboard() later takes the content view's last child to be the plug-in's container,
        // which sits after this player view.
        unity.setContentView(new UnityPlayer(unity));
        return unity;
    }

    @Test
    public void initializeBindsToUnitysCurrentActivity() {
        // With no current Unity activity, initialize and abortInput both fail with
        // IllegalStateException.
        UnityPlayer.currentActivity = null;
        assertThrows(IllegalStateException.class, UniTextNativeInput::initialize);
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.abortInput(1));

        UnityPlayer.currentActivity = activity;
        UniTextNativeInput.initialize();
        // A second initialize on the same activity is accepted.
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(1, 1, TEXT, DONE, true);

        // The plug-in's receiver is reached through focus: after a show, the focused view of the
        // window is its text editor.
        View receiver = focused();
        assertTrue(receiver.onCheckIsTextEditor());
        assertSame(activity.getWindow().getDecorView(), receiver.getRootView());
    }

    @Test
    public void transparentInputReportsTypingCompositionSelectionKeysAndActions() {
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(4, 2, TEXT, DONE, true);
        UniTextNativeInput.setInputFieldRect(40f, 300f, 200f, 80f);
        UniTextNativeInput.setTextContext(7, "abc", 100, 103, 103, false);
        View receiver = focused();
        InputConnection ic = receiver.onCreateInputConnection(new EditorInfo());

        // Unity's y is the field's bottom edge, measured from the bottom of the content view.
        View content = activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) receiver.getLayoutParams();
        assertEquals(40, rect.leftMargin);
        // Unity's y of 300 is the bottom edge measured from the bottom, so the top margin is the
        // content height minus 300 minus the height of 80; with a content height of 1000 it would
        // be 620.
        assertEquals(content.getHeight() - 300 - 80, rect.topMargin);
        assertEquals(200, rect.width);

        ic.setComposingText("d", 1);
        ic.commitText("de", 1);
        ic.setSelection(1, 2);
        ic.deleteSurroundingText(1, 0);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
        ic.performContextMenuAction(android.R.id.paste);

        // The first fields are session 4, epoch 2 and a counter from 1 to 8, one per message;
        // positions carry the context offset of 100, so setSelection(1, 2) arrives as 101|102.
        assertEquals(List.of(
                "OnCompositionChanged 4|2|1|1|0,1,0|d",
                "OnTextInput 4|2|2|de",
                "OnCompositionEnded 4|2|3|",
                "OnSelectionChanged 4|2|4|7|101|102",
                "OnTextReplacement 4|2|5|7|100|2|b",
                "OnKeyDown 4|2|6|15|0",
                "OnEditorAction 4|2|7|" + EditorInfo.IME_ACTION_SEND,
                "OnTextAction 4|2|8|paste"), sent());
        // Deleting the "a" before the selection is sent as replacing two characters from 100 with
        // "b"; locally the text becomes "bcde", so the selection still reads "b" and "cde" follows
        // it.
        assertEquals("b", ic.getSelectedText(0).toString());
        assertEquals("cde", ic.getTextAfterCursor(9, 0).toString());
        ic.performContextMenuAction(android.R.id.selectAll);
        // Four characters remain, so selectAll reports 100 to 104, and the counter goes on at 9.
        assertEquals(List.of("OnSelectionChanged 4|2|9|7|100|104"), sent());
    }

    @Test
    public void nativeFieldReportsEditsAndTakesUnitysAuthority() {
        UniTextNativeInput.initialize();
        // Session 2 opens a system field holding "hello" with the caret at 5 under authority 1.
        showSystemField(2, 1, "hello", 5);
        EditText field = (EditText) focused();
        assertEquals("Name", field.getHint().toString());
        assertEquals("name", field.getTag());
        InputConnection ic = field.onCreateInputConnection(new EditorInfo());

        ic.commitText(" world", 1);
        // Nothing more goes out until Unity acknowledges the edit.
        ic.setSelection(0, 5);
        // The edit reads: at 5, remove 0 characters, caret at 11 (5 + 6 for " world"), insert "
        // world"; the second and third fields are revision 1 and authority 1.
        assertEquals(List.of("OnNativeFieldEdit 2|1|1|5|0|11|11| world"), sent());

        // Acknowledging revision 1 with Unity's capitalized text and authority 2 replaces the
        // field's text.
        UniTextNativeInput.reconcileNativeField(2, 1, 2, "Hello world", 11, 11);
        assertEquals("Hello world", field.getText().toString());
        // The newer selection is replayed onto Unity's text and sent with the new authority.
        assertEquals(0, field.getSelectionStart());
        assertEquals(5, field.getSelectionEnd());
        assertEquals(List.of("OnNativeFieldSelection 2|2|2|0|5"), sent());

        // Each reconcile acknowledges the revision sent just before it and so lets the next change
        // out: the composition as revision 3, the finished composition as edit 4, then revision 5
        // under authority 3 once Unity's "Hey world" is applied.
        UniTextNativeInput.reconcileNativeField(2, 2, 2, null, 0, 5);
        ic.setComposingText("Hey", 1);
        UniTextNativeInput.reconcileNativeField(2, 3, 2, null, 0, 0);
        ic.finishComposingText();
        UniTextNativeInput.reconcileNativeField(2, 4, 3, "Hey world", 3, 3);
        UniTextNativeInput.reconcileNativeField(2, 5, 3, null, 3, 3);
        // The update under authority 3 changes the hint to "Your name" and leaves the text;
        // focusNativeField puts focus back, and Done goes out as a submit action.
        UniTextNativeInput.updateNativeField(2, 3, TEXT, DONE, UniTextNativeInput.RETURN_KEY_DONE,
                false, false, false, true, false, -1, "system", "Your name", "name", "");
        UniTextNativeInput.focusNativeField(2, 2);
        ic = field.onCreateInputConnection(new EditorInfo());
        ic.performEditorAction(DONE);

        assertEquals(List.of(
                "OnNativeFieldComposition 2|3|2|0|0|5|3|Hey",
                "OnNativeFieldEdit 2|4|2|0|5|3|3|Hey",
                "OnNativeFieldComposition 2|5|3|1|0|5|-1|",
                "OnNativeFieldAction 2|6|3|0|submit"), sent());
        assertEquals("Your name", field.getHint().toString());
        assertEquals("Hey world", field.getText().toString());
        assertTrue(field.isFocused());
    }

    @Test
    public void quiesceCommitsTheCompositionThenCloseReleasesTheKeyboard() {
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(1, 3, TEXT, DONE, true);
        View receiver = focused();
        InputConnection ic = receiver.onCreateInputConnection(new EditorInfo());
        ic.setComposingText("ab", 1);
        // A 700-pixel keyboard gives close an area to release, reported as 0|0 at the end.
        keyboard(true, 700);
        // Drops the composition and keyboard messages so that only what quiesce and close send is
        // checked.
        UnityPlayer.sentMessages.clear();

        // Quiesce first commits the pending "ab", sent as text input and composition end, then
        // confirms with a message ending in the 1 and 9 passed here.
        UniTextNativeInput.quiesceInput(1, 1, 9);
        // The same request again is a no-op; a frozen producer sends nothing.
        UniTextNativeInput.quiesceInput(1, 1, 9);
        // Text committed after the quiesce produces no message, as the list below shows.
        ic.commitText("x", 1);
        // Quiescing again with a different last value, 10, is refused.
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.quiesceInput(1, 1, 10));
        UniTextNativeInput.closeInput(1);

        assertEquals(List.of(
                "OnTextInput 1|3|2|ab",
                "OnCompositionEnded 1|3|3|",
                "OnNativeInputQuiesced 1|3|4|1|9",
                "OnKeyboardAreaChanged 0|0"), sent());
        // Close detaches the receiver from the view tree.
        assertNull(receiver.getParent());
    }

    @Test
    public void nativeQuiesceBarrierWaitsForTheAcknowledgementAndGatesClose() {
        UniTextNativeInput.initialize();
        showSystemField(5, 1, "", 0);
        EditText field = (EditText) focused();
        field.onCreateInputConnection(new EditorInfo()).commitText("a", 1);

        // Edit revision 1 is still unacknowledged, so no quiesced message goes out yet and close
        // is refused.
        UniTextNativeInput.quiesceInput(5, 0, 1);
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.closeInput(5));
        // A frozen field reverts local edits instead of reporting them.
        field.getText().append("zz");
        assertEquals("a", field.getText().toString());
        // Acknowledging revision 1 completes the quiesce: its message follows as revision 2 and
        // close succeeds.
        UniTextNativeInput.reconcileNativeField(5, 1, 1, null, 1, 1);
        UniTextNativeInput.closeInput(5);

        assertEquals(List.of(
                "OnNativeFieldEdit 5|1|1|0|0|1|1|a",
                "OnNativeInputQuiesced 5|0|2|1|1"), sent());
        assertNull(field.getParent());
    }

    @Test
    public void closeNeedsAFinishedQuiesceOfTheActiveSession() {
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(1, 1, TEXT, DONE, true);

        // Close without a quiesce is refused, and so is closing a session id that is not the
        // active one.
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.closeInput(1));
        UniTextNativeInput.quiesceInput(1, 0, 1);
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.closeInput(2));
        // A new session may not replace one that has not quiesced.
        UniTextNativeInput.showKeyboardTransparent(2, 1, TEXT, DONE, true);
        assertThrows(IllegalStateException.class,
                () -> UniTextNativeInput.showKeyboardTransparent(3, 1, TEXT, DONE, true));
        // abortInput ends session 2 without a quiesce, so no session is left open.
        UniTextNativeInput.abortInput(2);
    }

    @Test
    public void abortInputWorksAtAnyTimeAndIgnoresOtherSessions() {
        UniTextNativeInput.initialize();
        // Aborting with no session open is accepted.
        UniTextNativeInput.abortInput(8);
        showSystemField(8, 1, "text", 4);
        EditText field = (EditText) focused();
        InputConnection ic = field.onCreateInputConnection(new EditorInfo());
        ic.commitText("!", 1);

        // Aborting session 7 leaves session 8's field in place and focused.
        UniTextNativeInput.abortInput(7);
        assertSame(field, focused());
        UniTextNativeInput.abortInput(8);
        // A repeated abort of the same session is accepted.
        UniTextNativeInput.abortInput(8);

        assertNull(field.getParent());
        // The one message is the "!" edit; aborting sends nothing.
        assertEquals(1, UnityPlayer.sentMessages.size());
        // The next session opens without a quiesce.
        UniTextNativeInput.showKeyboardTransparent(9, 1, TEXT, DONE, true);
    }

    /** A presenter of the game's own: the field on a row of its own, with a toolbar row. */
    private static final class CardPresenter implements UniTextNativeInput.NativeFieldPresenter {
        /**
         * Kept from the latest update call so the test can call performAction and read the
         * presentation.
         */
        UniTextNativeInput.NativeFieldContext context;
        UniTextNativeInput.NativeFieldPresentation presentation;
        int creates;
        int destroys;
        int bottom;
        boolean failOnRecreate;

        @Override
        public View create(Activity owner, EditText field, UniTextNativeInput.NativeFieldContext c,
                UniTextNativeInput.NativeFieldPresentation p) {
            // creates++ > 0 is true from the second call on, so with failOnRecreate set the first
            // create succeeds and later ones throw.
            if (creates++ > 0 && failOnRecreate) {
                throw new IllegalStateException("card lost");
            }
            LinearLayout card = new LinearLayout(owner);
            card.setOrientation(LinearLayout.VERTICAL);
            // The plain view is the toolbar row above the field, so the field's parent is this
            // vertical LinearLayout.
            card.addView(new View(owner));
            card.addView(field);
            return card;
        }

        @Override
        public void layout(View surface, EditText field, int left, int top, int right,
                int bottomWhenHidden, int bottomWhenVisible) {
            // Only the bottom for a visible keyboard is kept; the test reads it to see whether the
            // field was moved up to the keyboard.
            bottom = bottomWhenVisible;
        }

        @Override
        public void update(View surface, EditText field, UniTextNativeInput.NativeFieldContext c,
                UniTextNativeInput.NativeFieldPresentation p) {
            context = c;
            presentation = p;
        }

        @Override
        public void destroy(View surface, EditText field) {
            destroys++;
        }
    }

    @Test
    public void customPresenterHostsTheFieldAndPerformsActions() {
        CardPresenter card = new CardPresenter();
        // Registered with surrounding spaces, the presenter is still found under "card" below.
        UniTextNativeInput.registerNativeFieldPresenter(" card ", card);
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardNativeField(3, 1, 1, TEXT, DONE,
                UniTextNativeInput.RETURN_KEY_SEND, false, false, false, true, false, -1, "hi", 2, 2,
                "card", null, "chat", "{\"theme\":1}");

        EditText field = (EditText) focused();
        assertTrue(field.getParent() instanceof LinearLayout);
        assertEquals("{\"theme\":1}", card.presentation.getPresenterData());
        // A null placeholder reaches the presenter as an empty string.
        assertEquals("", card.presentation.getPlaceholder());
        card.context.performAction("submit");
        assertEquals(List.of("OnNativeFieldAction 3|1|1|0|submit"), sent());
        // "submit" is an accepted action name and "launch" is not.
        assertThrows(IllegalArgumentException.class, () -> card.context.performAction("launch"));
        // A second registration under an id already in use is refused.
        assertThrows(IllegalStateException.class,
                () -> UniTextNativeInput.registerNativeFieldPresenter("card", new CardPresenter()));
        // The keyboard hides before the docked field's move to it draws a frame: the field stays.
        keyboard(true, 600);
        keyboard(false, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, card.bottom);

        // Acknowledging the submit, revision 1, lets the quiesce complete, so close goes through
        // and destroys the card once.
        UniTextNativeInput.reconcileNativeField(3, 1, 1, null, 2, 2);
        UniTextNativeInput.quiesceInput(3, 0, 1);
        UniTextNativeInput.closeInput(3);
        assertEquals(1, card.destroys);
        // After close the context refuses actions.
        assertThrows(IllegalStateException.class, () -> card.context.performAction("submit"));
        // Registering null removes the presenter, so showing "card" then fails.
        UniTextNativeInput.registerNativeFieldPresenter("card", null);
        assertThrows(IllegalArgumentException.class, () -> showCard("card"));
    }

    @Test
    public void systemPresenterIdIsReservedAndIdsMustBeNormalized() {
        UniTextNativeInput.initialize();
        CardPresenter card = new CardPresenter();
        // "system" is reserved even with a leading space, and a blank id is refused.
        assertThrows(IllegalArgumentException.class,
                () -> UniTextNativeInput.registerNativeFieldPresenter("system", card));
        assertThrows(IllegalArgumentException.class,
                () -> UniTextNativeInput.registerNativeFieldPresenter(" system", card));
        assertThrows(IllegalArgumentException.class,
                () -> UniTextNativeInput.registerNativeFieldPresenter("  ", card));
        UniTextNativeInput.registerNativeFieldPresenter("card", card);
        // Shows do not trim: " card" and a null id are refused before a card is created.
        assertThrows(IllegalArgumentException.class, () -> showCard(" card"));
        assertThrows(IllegalArgumentException.class, () -> showCard(null));
        assertEquals(0, card.creates);
    }

    @Test
    public void keyboardGeometryIsReportedAsEventsAndArea() {
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(1, 1, TEXT, DONE, true);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The second identical insets give a keyboard event but no second area change; hiding
        // gives both, with height 0, and the events report the display width.
        keyboard(true, 600);
        keyboard(true, 600);
        keyboard(false, 0);

        assertEquals(List.of(
                "OnKeyboardEvent 0|0|0|" + width + "|600|0|2|0|0",
                "OnKeyboardAreaChanged 1|600",
                "OnKeyboardEvent 2|0|0|" + width + "|600|0|2|0|0",
                "OnKeyboardEvent 3|0|0|" + width + "|0|0|2|0|0",
                "OnKeyboardAreaChanged 0|0",
                "OnKeyboardEvent 4|0|0|" + width + "|0|0|2|0|0"), sent());
    }

    @Test
    public void failedRebindToANewActivityIsReportedAsAFault() {
        CardPresenter card = new CardPresenter();
        card.failOnRecreate = true;
        UniTextNativeInput.registerNativeFieldPresenter("card", card);
        UniTextNativeInput.initialize();
        showCard("card");
        EditText field = (EditText) focused();

        // Building a second activity and calling initialize again moves the plug-in to it, and
        // recreating the card there throws.
        Activity next = unityActivity();
        UniTextNativeInput.initialize();

        // The fault carries showCard's session 6 and epoch 4, then the exception's text.
        assertEquals(List.of("OnNativeInputFault 6|4|java.lang.IllegalStateException: card lost"),
                sent());
        // The field is detached from the old activity despite the failure.
        assertNull(field.getParent());
        // The input is bound to the new activity and starts over there.
        UniTextNativeInput.showKeyboardTransparent(1, 1, TEXT, DONE, true);
        assertSame(next.getWindow().getDecorView(), focused(next).getRootView());
    }

    // ---- rules ----------------------------------------------------------------------------

    @Test
    public void sessionIdsAndEpochsMustBePositive() {
        UniTextNativeInput.initialize();
        assertThrows(IllegalArgumentException.class,
                () -> UniTextNativeInput.showKeyboardTransparent(0, 1, TEXT, DONE, true));
        assertThrows(IllegalArgumentException.class,
                () -> UniTextNativeInput.showKeyboardTransparent(1, 0, TEXT, DONE, true));
        assertThrows(IllegalArgumentException.class, () -> showSystemField(1, 0, "", 0));
        assertThrows(IllegalArgumentException.class, () -> UniTextNativeInput.closeInput(0));
        assertThrows(IllegalArgumentException.class, () -> UniTextNativeInput.abortInput(-1));
        assertThrows(IllegalArgumentException.class, () -> UniTextNativeInput.quiesceInput(0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> UniTextNativeInput.quiesceInput(1, 0, 0));
        // A middle value of 3 is refused; the other tests pass 0 or 1 there.
        assertThrows(IllegalArgumentException.class, () -> UniTextNativeInput.quiesceInput(1, 3, 1));
        assertThrows(IllegalArgumentException.class, () -> UniTextNativeInput.focusNativeField(0, 1));
        assertThrows(IllegalArgumentException.class, () -> UniTextNativeInput.focusNativeField(1, 0));
        // Every refused call throws before anything is sent.
        assertEquals(0, UnityPlayer.sentMessages.size());
    }

    @Test
    public void staleSessionsAndEpochsAreDroppedOrRefused() {
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(1, 1, TEXT, DONE, true);
        InputConnection old = focused().onCreateInputConnection(new EditorInfo());
        UniTextNativeInput.quiesceInput(1, 0, 1);
        // The same session renewed under a new epoch keeps its text; the old epoch is stale.
        UniTextNativeInput.showKeyboardTransparent(1, 2, TEXT, DONE, true);
        InputConnection renewed = focused().onCreateInputConnection(new EditorInfo());
        UnityPlayer.sentMessages.clear();
        assertTrue(old.commitText("lost", 1));
        renewed.commitText("kept", 1);
        // The old connection still returns true but its text is dropped, and the counter of the
        // renewed epoch starts again at 1.
        assertEquals(List.of("OnTextInput 1|2|1|kept"), sent());
        // No session 2 was opened, so quiescing it is a state error.
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.quiesceInput(2, 0, 1));

        UniTextNativeInput.quiesceInput(1, 0, 2);
        showSystemField(3, 1, "", 0);
        UnityPlayer.sentMessages.clear();
        // A reconcile for session 2, which is not open, is ignored without an exception, while
        // focusing or updating it throws.
        UniTextNativeInput.reconcileNativeField(2, -1, 9, "stale", 0, 0);
        assertEquals("", ((EditText) focused()).getText().toString());
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.focusNativeField(2, 1));
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.updateNativeField(2, 1,
                TEXT, DONE, 0, false, false, false, true, false, -1, "system", "", "", ""));
        assertTrue(old.commitText("lost", 1));
        assertEquals(0, UnityPlayer.sentMessages.size());
    }

    @Test
    public void revisionsAcknowledgeInOrderAndAuthorityNeverMovesBack() {
        UniTextNativeInput.initialize();
        showSystemField(2, 1, "", 0);
        EditText field = (EditText) focused();
        InputConnection ic = field.onCreateInputConnection(new EditorInfo());
        ic.commitText("a", 1);

        // Revision 2 has not been sent, so acknowledging it throws, and -2 is out of range.
        assertThrows(IllegalStateException.class,
                () -> UniTextNativeInput.reconcileNativeField(2, 2, 1, "x", 0, 0));
        assertThrows(IllegalArgumentException.class,
                () -> UniTextNativeInput.reconcileNativeField(2, -2, 1, "x", 0, 0));
        // Revision 0 is older than the pending 1, and the repeat of 1 and the -1 under the lower
        // authority 3 are ignored too, leaving "ab".
        UniTextNativeInput.reconcileNativeField(2, 0, 1, "stale", 0, 0);
        UniTextNativeInput.reconcileNativeField(2, 1, 4, "ab", 2, 2);
        UniTextNativeInput.reconcileNativeField(2, 1, 4, "dup", 0, 0);
        UniTextNativeInput.reconcileNativeField(2, -1, 3, "older", 0, 0);
        assertEquals("ab", field.getText().toString());
        // Authority 4 is in force, so an update under 3 is refused, as is an acknowledgement of
        // the unsent revision 5.
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.updateNativeField(2, 3,
                TEXT, DONE, 0, false, false, false, true, false, -1, "system", "", "", ""));
        assertThrows(IllegalStateException.class,
                () -> UniTextNativeInput.reconcileNativeField(2, 5, 4, "x", 0, 0));

        // A replacement field of the same session keeps the revision and may not lower authority.
        UniTextNativeInput.quiesceInput(2, 0, 1);
        // Reopening session 2 under authority 3 is refused; under 4 it opens a new field.
        assertThrows(IllegalStateException.class, () -> showSystemField(2, 3, "ab", 2));
        showSystemField(2, 4, "ab", 2);
        assertNotSame(field, focused());
        focused().onCreateInputConnection(new EditorInfo()).commitText("c", 1);
        // The new field's edit is revision 3, after the quiesce's 2, under authority 4, inserting
        // "c" at 2 in "ab".
        assertEquals(List.of(
                "OnNativeFieldEdit 2|1|1|0|0|1|1|a",
                "OnNativeInputQuiesced 2|0|2|4|1",
                "OnNativeFieldEdit 2|3|4|2|0|3|3|c"), sent());
    }

    // ---- helpers --------------------------------------------------------------------------

    private static void showSystemField(int session, int authority, String text, int caret) {
        // Opens under epoch 1 with a caret and no selection, using the "system" presenter; the
        // last strings give the hint "Name" and the tag "name".
        UniTextNativeInput.showKeyboardNativeField(session, 1, authority, TEXT, DONE,
                UniTextNativeInput.RETURN_KEY_DONE, false, false, false, true, false, -1, text, caret,
                caret, "system", "Name", "name", "");
    }

    private static void showCard(String presenterId) {
        // Session 6, epoch 4, authority 1 and empty text, shown through the given presenter id.
        UniTextNativeInput.showKeyboardNativeField(6, 4, 1, TEXT, DONE, 0, false, false, false,
                true, false, -1, "", 0, 0, presenterId, "", "", "");
    }

    private View focused() {
        return focused(activity);
    }

    private static View focused(Activity owner) {
        // findFocus returns null when nothing in the window has focus, so callers that cast its
        // result rely on a session having focused its view.
        return owner.getWindow().getDecorView().findFocus();
    }

    /** The window system's IME insets reaching the plug-in's container. */
    private void keyboard(boolean visible, int height) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's last child is taken to be the plug-in's container.
        View container = content.getChildAt(content.getChildCount() - 1);
        container.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsets.Type.ime(), visible).build());
    }

    /** The messages sent to "_UniTextNativeInput" since the last call, fields split by '|'. */
    private static List<String> sent() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            // Every message must target the "_UniTextNativeInput" object; the method name and the
            // payload are joined with a space.
            assertEquals("_UniTextNativeInput", message[0]);
            out.add(message[1] + " " + message[2].replace('\u001f', '|'));
        }
        UnityPlayer.sentMessages.clear();
        return out;
    }
}
