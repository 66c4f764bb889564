/*
 * Hosts a UnityPlayer view as the activity's entire content and relays lifecycle, configuration,
 * focus and input events to it. onCreate builds the player, and every other callback dereferences
 * the player field, so none of them can run usefully before it. Permission results for request
 * code 0 are reduced to a status string and sent to the "UniAndroidPermission" object through
 * UnitySendMessage. New intents are repackaged for Firebase's MessageForwardingService, and each
 * resume clears the app's notifications.
 */
package com.soldavo.magictiles;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import permission.PermissionRegistry;

public class UnityPlayerActivity2 extends Activity {
    /**
     * Shared by every callback below; it stays null until onCreate assigns it.
     */
    protected UnityPlayer player;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE key events are injected here; other actions take the normal
        // dispatch path, which reaches onKeyDown and onKeyUp and injects them there.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return player.injectEvent(event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        player.configurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Gives the window surface an opaque 32-bit pixel format with no alpha channel.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Any existing player is quit before it is replaced, so one activity never holds two live
        // players.
        if (player != null) {
            player.quit();
            player = null;
        }

        player = new UnityPlayer(this);
        // The player fills the whole content view; requesting focus lets it receive key events.
        setContentView(player);
        player.requestFocus();

        Log.w("Unity", "Unity Access Here");

        Log.d("Unity", "getPackageResourcePath: " + getPackageResourcePath());

    }

    @Override
    protected void onDestroy() {
        // The player is quit before the activity's own teardown runs.
        player.quit();
        super.onDestroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return player.injectEvent(event);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return player.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return player.injectEvent(event);
    }

    public static int counter = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        // Copies the incoming intent's extras and data onto an explicit intent with the c2dm
        // RECEIVE action, so the Firebase forwarding service processes it as a received message.
        Intent service = new Intent(this, MessageForwardingService.class);
        service.setAction("com.google.android.c2dm.intent.RECEIVE");
        service.putExtras(intent);
        service.setData(intent.getData());
        startService(service);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // If either array is null, "OTHER" is reported without looking at the request code.
        if (permissions == null || grantResults == null) {
            UnityPlayer.UnitySendMessage("UniAndroidPermission",
                    "RequestPermissionResult", "OTHER");
            return;
        }

        // Only request code 0 is interpreted; any other code reports "OTHER".
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0) {
                    boolean isPermissionGranted = false;
                    // The scan stops at the first result that is GRANTED or DENIED, so that result
                    // alone picks the message; GRANTED reports USER_REPOSNE_YES.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            UnityPlayer.UnitySendMessage("UniAndroidPermission",
                                    "RequestPermissionResult", "USER_REPOSNE_YES");
                            isPermissionGranted = true;
                            break;
                        } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // After a denial, if any requested permission would not show a
                            // rationale, NERVER_ASK_ACTIVED is sent; USER_REPOSNE_NO goes out only
                            // when every permission would still show one. For example, with two
                            // permissions where the second returns false, the result is
                            // NERVER_ASK_ACTIVED.
                            for (int j = 0; j < permissions.length; j++) {
                                if (!UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissions[j])) {
                                    UnityPlayer.UnitySendMessage("UniAndroidPermission",
                                            "RequestPermissionResult", "NERVER_ASK_ACTIVED");
                                    return;
                                }
                            }

                            UnityPlayer.UnitySendMessage("UniAndroidPermission",
                                    "RequestPermissionResult", "USER_REPOSNE_NO");
                            return;
                        }
                    }

                    // This is reached only when no result was GRANTED or DENIED, and it falls back
                    // to the cached states in PermissionRegistry.
                    if (!isPermissionGranted) {
                        boolean hasPermission = false;
                        for (int i = 0; i < PermissionRegistry.permissions.length; i++) {
                            // One registered permission recorded as true is enough to report
                            // USER_REPOSNE_YES.
                            if (PermissionRegistry.permissionStates.get(PermissionRegistry.permissions[i])) {
                                hasPermission = true;
                                break;
                            }
                        }

                        if (hasPermission) {
                            UnityPlayer.UnitySendMessage("UniAndroidPermission",
                                    "RequestPermissionResult", "USER_REPOSNE_YES");
                            return;
                        }

                        // Never-ask is assumed unless at least one registered permission would
                        // still show a rationale.
                        Boolean isNeverAskActive = true;
                        for (int i = 0; i < PermissionRegistry.permissions.length; i++) {
                            if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(PermissionRegistry.permissions[i])) {
                                isNeverAskActive = false;
                                break;
                            }
                        }

                        if (isNeverAskActive) {
                            UnityPlayer.UnitySendMessage("UniAndroidPermission",
                                    "RequestPermissionResult", "NERVER_ASK_ACTIVED");
                            return;
                        }

                        UnityPlayer.UnitySendMessage("UniAndroidPermission",
                                "RequestPermissionResult", "USER_REPOSNE_NO");
                    }
                } else {
                    // An empty grant array for code 0 is reported as NERVER_ASK_ACTIVED.
                    UnityPlayer.UnitySendMessage("UniAndroidPermission",
                            "RequestPermissionResult", "NERVER_ASK_ACTIVED");
                }
                break;

            default:
                UnityPlayer.UnitySendMessage("UniAndroidPermission",
                        "RequestPermissionResult", "OTHER");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        player.resume();
        // All notifications are cancelled on every resume; any exception while getting the service
        // or cancelling is swallowed, so resume still completes.
        try {
            Context context = getApplicationContext();
            NotificationManager notifManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancelAll();
        } catch (Exception e) {
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return player.injectEvent(event);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwards focus changes after the framework has handled them.
        player.windowFocusChanged(hasFocus);
    }
}
