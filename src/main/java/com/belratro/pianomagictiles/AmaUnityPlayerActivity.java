package com.belratro.pianomagictiles;

import Ama.NativeAudioPlayer;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.soldavo.magictiles.UnityPlayerActivity2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import permission.PermissionRegistry;

public class AmaUnityPlayerActivity extends UnityPlayerActivity2 {
    public static int isTapNotify = 0;
    /**
     * data must be JSON with an int "id". Any failure, such as bad JSON or a missing id, is logged
     * and not thrown.
     */
    private void CancelNotification(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            int id = jsonObj.getInt("id");
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id); // Hủy thông báo có ID được chỉ định
        } catch (Exception ex) {
            Log.e("Notification", "CancelNotification error: " + ex);
        }
    }
    private String[] GetCountryInfo(String strCountryCode, String strCountryName) {
        // getLocales() needs API 24 or higher. Index 0 is the user's first-choice locale.
        Locale locale = player.getContext().getResources().getConfiguration().getLocales().get(0);
        String country= locale.getCountry();
        String unicodeCountry= locale.getDisplayCountry();
        return new String[] {country, unicodeCountry};
    }

    /**
     * Checks the app-level notification switch, not any single runtime permission.
     */
    public static boolean HasNotificationPermission(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        return notificationManager.areNotificationsEnabled();
    }
    
    /**
     * Needs a "data" extra holding JSON with a string "notification_id". An id of "-1" or "" means
     * nothing is logged and nothing is stored.
     */
    private void LogEventNotificationClick(){
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null && bundle.containsKey("data")) {
            String data = bundle.getString("data");
            try {
                JSONObject jsonObj = new JSONObject(data);
                String strId = jsonObj.getString("notification_id");
                if (strId.equals("-1") || strId.isEmpty()) {
                    return;
                }
                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE);
                // The count starts at 1 and rises after each logged click, so the first click
                // reports 1.
                int accumulated_count = prefs.getInt("accumulated_count_ln_click", 1);
                Bundle params = new Bundle();
                params.putString("id", strId);
                params.putInt("accumulated_count", accumulated_count);
                List<FirebaseApp> apps = FirebaseApp.getApps(context);
                // Makes sure a default FirebaseApp exists before FirebaseAnalytics.getInstance is
                // called.
                if (apps.isEmpty()) {
                    FirebaseApp.initializeApp(context);
                }
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent("ln_click", params);
                Log.v("UnityNotifications", "LogAppEvent({\"logEvent\":\"ln_click\",\"parameters\":{\"id\":\"" + strId + "\",\"accumulated_count\":\"" + accumulated_count + "\"}})");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("accumulated_count_ln_click", accumulated_count + 1).apply();// Cập nhật accumulated_count
                // Storing the data here means a launch that passed through onCreate makes the
                // later onResume check see the same data as already handled.
                editor.putString("last_notification_data", data).apply();
                CancelNotification(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs on every resume. Unity gets the data only when it differs from the last stored copy,
     * but the notification is cancelled every time.
     */
    private void SendMessageNotificationClickOnBackground(){
        Intent intent = this.getIntent();
        if(intent != null){
            String data = intent.getStringExtra("data");
            if (data != null)
            {
                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE);
                String lastNotificationData = prefs.getString("last_notification_data", "");
                // Check if the new notification data is different from the last one sent to Unity
                if (!data.equals(lastNotificationData)) 
                {
                    List<FirebaseApp> apps = FirebaseApp.getApps(context);
                    if (apps.isEmpty()) {
                        FirebaseApp.initializeApp(context);
                    }
                    LogEventNotificationClick();
                    // The GameObject name and method must match the Unity scene exactly.
                    UnityPlayer.UnitySendMessage("[@LocalPushManager]", "NotificationClickOnBackground", data);
                    // Update the last notification data in SharedPreferences
                    prefs.edit().putString("last_notification_data", data).apply();
                }
                CancelNotification(data);
            }
        }
    }    
    public static void TestStatic(){
        Log.e("Unity","Unity TestStatic Ne Java");
    }

    /**
     * Request code 9999 pairs with onActivityResult. The result is reported to
     * UnityPasscode.OnEvaluatePolicyFinished either way.
     */
    public void Evaluate() {
        // createConfirmDeviceCredentialIntent gives no intent without a secure lock, so that case
        // reports "Passcode not set" straight away.
        if (IsPasswordSetup()) {
            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            Intent authIntent =myKM.createConfirmDeviceCredentialIntent("Authentication", "Enter your password to make sure Kid Mode cannot be turned off without password.");
            UnityPlayer.currentActivity.startActivityForResult(authIntent, 9999);
        }else{
            // Send Message to notify if no thing be setup
            UnityPlayer.UnitySendMessage("UnityPasscode","OnEvaluatePolicyFinished", "Passcode not set");
        }
    }

    /**
     * True when the device has a PIN, pattern or password, or when the SIM card is locked.
     */
    public boolean IsPasswordSetup(){
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.isKeyguardSecure();
    }
    
    public void UnityTest(){
        Log.w("Unity","Test Native");
    }

    /**
     * The result is a comma-joined pair. The network ISO code is lowercase and may be empty, for
     * example with no SIM or in airplane mode.
     */
    public String UnityGetCountryCode(){
        Log.w("Unity", "GetCountryCode Native");
        String strCountryCode = "";
        try {
            TelephonyManager telephonyManager=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            strCountryCode=telephonyManager.getNetworkCountryIso();
            Log.w("Unity", "GetCountryCode1:" + strCountryCode+","+strCountryCode);
        } catch (Exception telephoneException) {
             Log.w("Unity","GetCountryCode Telephone Exception:" + telephoneException.getMessage());  
        }
        if(strCountryCode.length()<1){
            try {
                Log.w("Unity", "GetCountryCode Native");
                String strCountryName="";
                String[] countryInfo = GetCountryInfo(strCountryCode,strCountryName);
                strCountryCode=countryInfo[0];
                strCountryName=countryInfo[1];
                Log.w("Unity", "GetCountryCode:" + strCountryCode+","+strCountryName);
                return strCountryCode+","+strCountryName;
            } catch (Exception exception) {
                Log.w("Unity","GetCountryCode Exception:" + exception.getMessage());
                return "";
            }
        }
        return strCountryCode+","+strCountryCode;
    }

    /**
     * The call succeeds only if the native player accepts the settings. Any exception is logged
     * and gives false.
     */
    public boolean UnityLoadMusicPlayer(String fileName, boolean musicIsInStreammingAssets, String filePath)
    {
        Log.d("Unity", "UnityLoadMusicPlayer, filePath: " + fileName + "\tisLocal: " + musicIsInStreammingAssets + "\tsongName: " + filePath);
        try 
        {
            // Default data path (Unity) is in assets but for android it's not that way.
            int fileAoffset = 0;
            int fileAlength = 0;
            String path = fileName;

            // Assets live inside the APK. The player opens the APK path and reads only the byte
            // range at offset and length. openFd throws for compressed assets, which makes this
            // method return false.
            if (musicIsInStreammingAssets)
            {
                // full path to android file data.
                path = this.getPackageResourcePath();
                AssetFileDescriptor afd = getAssets().openFd(filePath);
                // The long values are cast to int, so the offset and length must stay below 2 GB.
                fileAoffset = (int)afd.getStartOffset();
                fileAlength = (int)afd.getLength();

                try
                {
                    // Only the numbers are kept, so the descriptor can be closed before the player
                    // opens the path itself.
                    afd.getParcelFileDescriptor().close();
                }
                catch (IOException e)
                {
                    Log.e("Unity", "Close error");
                }
            }
            else
            {
                File fileHandle = new File(fileName);
                // A plain file plays from offset 0. A missing file reports a length of 0.
                fileAlength = (int)fileHandle.length();
            }

            // Load the file to the player manager.
            Log.d("Unity", "UnityLoadMusicPlayer, path: " + path + "\tfileAoffset: " + fileAoffset + "\tfileAlength: " + fileAlength);
            NativeAudioPlayer.onSettingMusicPlayer(path, fileAoffset, fileAlength);

            return true;
        } 
        catch (Exception e) 
        {
            Log.e("UnityError", "UnityLoadMusicPlayer" + e.getMessage());
        }

        return false;
    }
    
    public void UnityPlayAtPostion(long audioPosition, float leftVolume, float rightVolume)
    {
        Log.d("UNITY","Unity UnityPlayAtPostion:"+audioPosition+","+leftVolume+","+rightVolume); 
        NativeAudioPlayer.onPlayAtPosition(audioPosition, leftVolume, rightVolume);
    }

    public void UnityPlayMuteAtStart(){
       Log.d("UNITY","Unity UnityPlayMuteAtStart"); 
       NativeAudioPlayer.onPlayAtPosition(0, 0, 1); 
    }
    
    /**
     * Any request code other than 9999 is also reported to Unity as "Canceled by user".
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999) {
            if (resultCode == RESULT_OK)
            { 
                UnityPlayer.UnitySendMessage("UnityPasscode","OnEvaluatePolicyFinished", "success");
            }
            else
            {    
                UnityPlayer.UnitySendMessage("UnityPasscode","OnEvaluatePolicyFinished", "Canceled by user");
            }
        } 
        else 
        {
            UnityPlayer.UnitySendMessage("UnityPasscode","OnEvaluatePolicyFinished", "Canceled by user");      
        }
    }

    // Setup activity layout
	@Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        // This must come before super.onCreate, because window features cannot be requested after
        // the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        // Covers a cold start from a notification tap.
        LogEventNotificationClick();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Without setIntent, getIntent() in onResume would still return the launch intent and miss
        // the new notification data.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override protected void onDestroy ()
    {
        // Unity is shut down before the activity itself is torn down.
        player.quit();
        super.onDestroy();
    }
 // Pause Unity

    @Override 
    protected void onPause()
    {
        super.onPause();
    }
 // Resume Unity

 
    @Override 
    protected void onResume()
    {
        super.onResume();
        SendMessageNotificationClickOnBackground();// Trong case mở ứng dụng sẽ bắn về Unity
    }
   
   


    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        player.configurationChanged(newConfig);
    }
    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
         super.onWindowFocusChanged(hasFocus);
         player.windowFocusChanged(hasFocus);
    }
    // Force event injection by overriding dispatchKeyEvent().
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to Unity. Other key events take the normal path and
        // reach onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return player.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return player.injectEvent(event);
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return player.injectEvent(event);
    }
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return player.injectEvent(event);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return player.injectEvent(event);
    }

    /**
     * This must match the requestCode used when the permissions are requested.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    // Delegate you callback related to getting the permissions of not
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Null arrays are reported as OTHER. The result strings must match the Unity side exactly.
        if (permissions == null || grantResults == null) {
            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "OTHER");
            return;
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
            {
                // Each result is GRANTED or DENIED, so the first result decides the outcome.
                if (grantResults.length > 0) {
                    // Boolean to record the user's decision
                    boolean isUserUnderatand = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        // If the user selects an option for one of the permissions request,
                        // record it according to the result and break
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "USER_REPOSNE_YES");
                            isUserUnderatand = true;
                            break;
                        } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // The user has denied the permission or select the option to "Never ask again"
                            // Loop through all the permission to figure out if the user has ever selected No before
                            for (String permission : permissions) {
                                // shouldShowRequestPermissionRationale is also false for a
                                // permission that was never requested, so that case reports
                                // NERVER_ASK_ACTIVED too.
                                if (!UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission)) {
                                    // The user has denied more than once and we should not ask again
                                    // Record the status and break
                                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "NERVER_ASK_ACTIVED");
                                    return;
                                }
                            }

                            // Breaking here because all the permission check will return the same status
                            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "USER_REPOSNE_NO");
                            isUserUnderatand = true;
                            return;
                        }
                    }

                    // This handles when there are two consecutive permissions on the grantResult
                    if (!isUserUnderatand) {
                        // Process if any of the permission is granted by the user
                        // This will be returned if any one of the permission's result is granted
                        for (String permission : PermissionRegistry.permissions) {
                            // Every name in PermissionRegistry.permissions needs an entry in
                            // permissionStates, because the Boolean is unboxed here and a missing
                            // entry throws.
                            if (PermissionRegistry.permissionStates.get(permission)) {
                                // There is already a granted permission, we don't need to check the second permission this time
                                isUserUnderatand = true;
                                break;
                            }
                        }
                        if (isUserUnderatand) {
                            // User already reply in the first permission
                            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "USER_REPOSNE_YES");
                            return;
                        }

                        Boolean isNeverAsked = true;
                        // Process if the permission has never been asked by the user
                        for (String permission : PermissionRegistry.permissions) {
                            // If there are still two permission left, notice we don't have to ask again at the same time
                            if (UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission)) {
                                isNeverAsked = false;
                                break;
                            }
                        }

                        // If all the permission are permanently denied => Send message Never Ask Again
                        if (isNeverAsked) {
                            UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "NERVER_ASK_ACTIVED");
                            return;
                        }

                        // We ended up on this process if the user has made a No in one of the permission
                        // Where there has another permission have not been yet request (new build)
                        UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "USER_REPOSNE_NO");
                    }

                    return;
                }

                // Only the case the user has "Never ask again"  has been selected
                // All the grantResult is empty so the OS is not ask for the native permission popup
                UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "NERVER_ASK_ACTIVED");
            }
            break;
            default: {
                // Request codes other than PERMISSION_REQUEST_CODE are reported as OTHER.
                UnityPlayer.UnitySendMessage("UniAndroidPermission", "RequestPermissionResult", "OTHER");
            }
            break;
        }
    }
}
