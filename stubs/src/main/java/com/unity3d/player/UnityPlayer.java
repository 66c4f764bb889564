/*
 * Stand-in for Unity's engine view (com.unity3d.player.UnityPlayer). Unity itself is not rebuilt:
 * this view only keeps the current activity, records and logs each message sent to the engine's
 * scripts, takes injected input events and the activity's lifecycle calls, and does the engine's
 * part of applying the safe area when it is created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /** Every message sent to Unity, in order, as {object, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    /** Every event injected into the engine, in order. */
    public final List<InputEvent> injectedEvents = new ArrayList<>();
    public boolean paused;
    public boolean quit;
    public boolean windowFocused;
    public Configuration configuration;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
        applySafeArea(activity);
    }

    /** The engine applies the safe area itself; SafeAreaHelper is package-private in the app. */
    private static void applySafeArea(Activity activity) {
        try {
            Method apply = Class.forName("com.unity3d.player.SafeAreaHelper")
                    .getMethod("applySafeArea", Activity.class);
            apply.setAccessible(true);
            apply.invoke(null, activity);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "no safe area helper: " + e);
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        synchronized (sentMessages) {
            sentMessages.add(new String[] {gameObject, method, message});
        }
    }

    public boolean injectEvent(InputEvent event) {
        injectedEvents.add(event);
        return true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** Unity ends its engine here; the stand-in only marks it, the process goes on. */
    public void quit() {
        quit = true;
    }

    public void windowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
    }

    public void configurationChanged(Configuration newConfig) {
        configuration = newConfig;
    }
}
