/*
 * Runs two keyboard sessions of the text-input plug-in against a Robolectric activity whose
 * content view is a UnityPlayer, whose constructor makes that activity the current one. Each
 * session goes in order: open, feed text through the InputConnection of whichever view holds
 * focus, quiesce, close, then print. print empties the static message list, so each printed block
 * holds one session's messages, and lastRevision reads that list before it is emptied.
 */
package starts;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.unity3d.player.UnityPlayer;
import com.valdelix.input.UniTextNativeInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's part of the text-input plug-in, as in the README: the player's activity is Unity's
 * current activity, and the C# side calls the plug-in's static methods. Prints each message that
 * the plug-in sends back to "_UniTextNativeInput" (fields split by '|').
 */
@RunWith(RobolectricTestRunner.class)
public class TextInputStart {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new UnityPlayer(activity));
        // The list is static, so clearing it drops messages left by earlier tests in the same JVM
        // before initialize runs.
        UnityPlayer.sentMessages.clear();

        UniTextNativeInput.initialize();

        System.out.println("-- transparent session 1");
        UniTextNativeInput.showKeyboardTransparent(1, 1, InputType.TYPE_CLASS_TEXT,
                EditorInfo.IME_ACTION_DONE, true);
        UniTextNativeInput.setInputFieldRect(40f, 300f, 600f, 80f);
        UniTextNativeInput.setTextContext(1, "", 0, 0, 0, false);
        // The view fills in the EditorInfo passed here; the returned connection is what an input
        // method would type through.
        InputConnection keyboard = focused(activity).onCreateInputConnection(new EditorInfo());
        keyboard.setComposingText("hel", 1);
        keyboard.commitText("hello", 1);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        UniTextNativeInput.quiesceInput(1, 1, 1);
        UniTextNativeInput.closeInput(1);
        print();

        System.out.println("-- native field session 2 (presenter \"system\")");
        UniTextNativeInput.showKeyboardNativeField(2, 1, 1, InputType.TYPE_CLASS_TEXT,
                EditorInfo.IME_ACTION_DONE, UniTextNativeInput.RETURN_KEY_DONE, false, false, false,
                true, false, -1, "hello", 5, 5, "system", "Your name", "name", "");
        InputConnection field = focused(activity).onCreateInputConnection(new EditorInfo());
        field.commitText(" world", 1);
        int revision = lastRevision();
        // Confirms text and caret (11 is the length of "hello world") against the revision the
        // plug-in last reported.
        UniTextNativeInput.reconcileNativeField(2, revision, 2, "hello world", 11, 11);
        UniTextNativeInput.quiesceInput(2, 1, 2);
        UniTextNativeInput.closeInput(2);
        print();
    }

    /** The view that has focus, as the input method finds it. */
    private static View focused(Activity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    private static int lastRevision() {
        String[] last = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        return Integer.parseInt(last[2].split("\u001f")[1]);
    }

    private static void print() {
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println(message[0] + "." + message[1] + "(" + message[2].replace('\u001f', '|') + ")");
        }
        UnityPlayer.sentMessages.clear();
    }
}
