/*
 * Runs AmaUnityPlayerActivity under Robolectric and checks what it passes on. This covers
 * lifecycle, focus, configuration and input going to the hosted UnityPlayer, and notification taps
 * going to Firebase Analytics and to Unity. It also covers passcode checks, the country code,
 * music loading through NativeAudioPlayer, and permission results. The tests read what
 * UnityPlayer.sentMessages and FirebaseAnalytics.loggedEvents recorded. These are static lists, so
 * clearRecords empties them before each test.
 */
package com.belratro.pianomagictiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import Ama.NativeAudioPlayer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AmaUnityPlayerActivityTest {
    /**
     * Tap data with click id daily_1 and notification id 7; the test expects the activity to
     * cancel notification 7.
     */
    private static final String TAP = "{\"notification_id\":\"daily_1\",\"id\":7}";
    /**
     * The object and method that permission results go to; the result text follows the last bar.
     */
    private static final String PERMISSION = "UniAndroidPermission|RequestPermissionResult|";
    /**
     * The object and method that passcode results go to; the result text follows the last bar.
     */
    private static final String PASSCODE = "UnityPasscode|OnEvaluatePolicyFinished|";
    /** The runtime permission that the game asks for. */
    private static final String[] ASKED = {Manifest.permission.POST_NOTIFICATIONS};

    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void clearRecords() {
        // Without this, counts and message lists would still hold entries from earlier tests.
        UnityPlayer.sentMessages.clear();
        FirebaseAnalytics.loggedEvents.clear();
    }

    /** The launcher's intent, with a notification's "data" extra when data is not null. */
    private static Intent launchIntent(String data) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A null data gives a plain launch with no "data" extra.
        return data == null ? intent : intent.putExtra("data", data);
    }

    private static AmaUnityPlayerActivity launch() {
        // setup runs creation through resume, so the activity is fully on screen when returned.
        return Robolectric.buildActivity(AmaUnityPlayerActivity.class, launchIntent(null)).setup().get();
    }

    /** Messages sent to Unity as "object|method|message". */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) {
            // Each recorded message is a triple of object, method and text, joined as "a|b|c".
            messages.add(String.join("|", m));
        }
        return messages;
    }

    private static void assertClick(int index, String id, int accumulatedCount) {
        // The index counts every event logged since clearRecords, so the first click is at 0.
        FirebaseAnalytics.Event event = FirebaseAnalytics.loggedEvents.get(index);
        assertEquals("ln_click", event.name);
        assertEquals(id, event.params.getString("id"));
        assertEquals(accumulatedCount, event.params.getInt("accumulated_count"));
    }

    @Test
    public void launchHostsUnityAndForwardsLifecycleFocusConfigurationAndInput() {
        ActivityController<AmaUnityPlayerActivity> controller =
                Robolectric.buildActivity(AmaUnityPlayerActivity.class, launchIntent(null)).setup();
        AmaUnityPlayerActivity activity = controller.get();
        // The UnityPlayer is expected as the first child of the activity's content view.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(player.isFocused());

        controller.pause();
        assertTrue(player.paused);
        // Resuming unpauses the player, and window focus is passed on to it separately.
        controller.resume().windowFocusChanged(true);
        assertFalse(player.paused);
        assertTrue(player.windowFocused);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, player.configuration.orientation);

        long now = SystemClock.uptimeMillis();
        // A typed-characters event, sent alongside plain key, touch and joystick events.
        KeyEvent typed = new KeyEvent(now, "é", 0, 0);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0);
        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0.5f, 0, 0);
        // A joystick source makes the move a generic motion event rather than a touch.
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        activity.dispatchKeyEvent(typed);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        activity.dispatchTouchEvent(touch);
        activity.dispatchGenericMotionEvent(stick);
        // The player must receive the same event objects, in dispatch order.
        assertEquals(Arrays.asList(typed, down, up, touch, stick), player.injectedEvents);

        controller.pause().stop().destroy();
        // Destroying the activity makes the player quit.
        assertTrue(player.quit);
    }

    @Test
    public void notificationTapLogsTheClickCancelsItAndTellsUnityOncePerNewData() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(app, "local")
                .setSmallIcon(android.R.drawable.star_on).build();
        notifications.notify(7, notification);
        // Two notifications are posted, so the test can tell the tapped one (7) from the rest (8).
        notifications.notify(8, notification);

        // Cold start from the tap: the click is logged and its notification cancelled at once.
        ActivityController<AmaUnityPlayerActivity> controller =
                Robolectric.buildActivity(AmaUnityPlayerActivity.class, launchIntent(TAP)).create();
        // Creation alone logs the click, with accumulated count 1.
        assertEquals(1, FirebaseAnalytics.loggedEvents.size());
        assertClick(0, "daily_1", 1);
        assertNull(shadowOf(notifications).getNotification(7));
        // At creation only the notification named in the data, id 7, is cancelled.
        assertNotNull(shadowOf(notifications).getNotification(8));
        // Resume clears the rest; the data was handled at creation, so Unity is not told.
        controller.start().resume();
        // Resuming cancels all remaining notifications.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(messages().isEmpty());

        // A second tap while the game runs.
        String second = "{\"notification_id\":\"daily_2\",\"id\":9}";
        controller.pause().newIntent(launchIntent(second)).resume();
        // The tap data is also handed to Firebase's MessageForwardingService as a RECEIVE intent
        // with the same "data" extra.
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(second, forwarded.getStringExtra("data"));
        assertEquals(Arrays.asList("[@LocalPushManager]|NotificationClickOnBackground|" + second), messages());
        // The second click is logged with accumulated count 2.
        assertClick(1, "daily_2", 2);
        SharedPreferences prefs = app.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE);
        // The stored counter stands one above the last logged count: clicks logged as 1 and 2
        // leave 3.
        assertEquals(3, prefs.getInt("accumulated_count_ln_click", 0));

        // The same data again on a later resume is neither logged nor sent again.
        controller.pause().resume();
        // Resuming with data already handled neither sends nor logs it again.
        assertEquals(1, messages().size());
        assertEquals(2, FirebaseAnalytics.loggedEvents.size());
    }

    @Test
    public void tapDataWithoutAClickIdLogsNothingButStillReachesUnity() {
        String noId = "{\"id\":5}";
        // A click id of "-1" is expected to be treated like a missing one.
        String minusOne = "{\"notification_id\":\"-1\",\"id\":6}";
        ActivityController<AmaUnityPlayerActivity> controller =
                Robolectric.buildActivity(AmaUnityPlayerActivity.class, launchIntent(noId)).setup();
        controller.pause().newIntent(launchIntent(minusOne)).resume();

        assertTrue(FirebaseAnalytics.loggedEvents.isEmpty());
        assertFalse(app.getSharedPreferences("UnityNotification", Context.MODE_PRIVATE)
                .contains("accumulated_count_ln_click"));
        // Unlike TAP above, data without a click id that was given at launch does reach Unity,
        // ahead of the new intent's data.
        assertEquals(Arrays.asList("[@LocalPushManager]|NotificationClickOnBackground|" + noId,
                "[@LocalPushManager]|NotificationClickOnBackground|" + minusOne), messages());
    }

    @Test
    public void evaluateAsksForTheDeviceCredentialAndReportsSuccess() {
        AmaUnityPlayerActivity activity = launch();
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        // A secure device makes Evaluate ask for the device credential instead of failing at once.
        shadowOf(keyguard).setIsDeviceSecure(true);

        activity.Evaluate();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9999, request.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, request.intent.getAction());
        // An OK result for the request code 9999 is reported as "success".
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(PASSCODE + "success"), messages());
    }

    @Test
    public void passcodeReportsNoLockCancellationAndOtherRequests() {
        AmaUnityPlayerActivity activity = launch();
        activity.Evaluate();
        // Without a secure keyguard, no credential screen starts and "Passcode not set" is sent.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).callOnActivityResult(9999, Activity.RESULT_CANCELED, null);
        // A cancel for 9999, and any result for another request code, even OK, both report
        // "Canceled by user".
        shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(PASSCODE + "Passcode not set", PASSCODE + "Canceled by user",
                PASSCODE + "Canceled by user"), messages());
    }

    @Test
    public void countryCodeComesFromTheNetwork() {
        AmaUnityPlayerActivity activity = launch();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("vn");
        // The network ISO fills both parts of the reply, "code,country".
        assertEquals("vn,vn", activity.UnityGetCountryCode());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryCodeFallsBackToTheLocale() {
        AmaUnityPlayerActivity activity = launch();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("");
        // With an empty network ISO, the locale gives the country code and its display name.
        assertEquals("FR," + Locale.FRANCE.getDisplayCountry(), activity.UnityGetCountryCode());
    }

    /** Names each loaded range by the size of the file it lies in and its offset. */
    private static void nameDataSourcesByFileSizeAndOffset() {
        // Each loaded range is named by its file's size and offset; a 1234-byte file loaded from 0
        // reads "1234@0".
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return new FileInputStream(fd).getChannel().size() + "@" + offset;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Every source reads as 60000 ms long with no preparation delay, so prepare succeeds and a
        // seek to 1500 ms lies inside it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static DataSource loaded() {
        // The data source of whichever player NativeAudioPlayer loaded last.
        return shadowOf(NativeAudioPlayer.mediaPlayer).getDataSource();
    }

    @Test
    public void musicFromAFilePlaysAtAPositionWithItsVolumes() throws IOException {
        nameDataSourcesByFileSizeAndOffset();
        File song = temp.newFile("song.mp3");
        Files.write(song.toPath(), new byte[1234]);
        AmaUnityPlayerActivity activity = launch();

        // With the asset flag false, the path is read as a whole file from offset 0.
        assertTrue(activity.UnityLoadMusicPlayer(song.getPath(), false, "song.mp3"));
        assertEquals(DataSource.toDataSource("1234@0"), loaded());
        activity.UnityPlayAtPostion(1500, 0.25f, 0.75f);
        // The main looper is run so that work posted to the main thread has happened before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = NativeAudioPlayer.mediaPlayer;
        assertTrue(player.isPlaying());
        assertEquals(1500, player.getCurrentPosition());
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(0.75f, shadowOf(player).getRightVolume(), 0);

        // The same loaded player is reused and seeks back to 0.
        activity.UnityPlayMuteAtStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(1f, shadowOf(player).getRightVolume(), 0);
    }

    @Test
    public void musicFromAnAssetPlaysItsRangeOfThePackage() throws Exception {
        nameDataSourcesByFileSizeAndOffset();
        AmaUnityPlayerActivity activity = launch();
        // A package holding one uncompressed asset, added to the activity's assets.
        File apk = temp.newFile("songs.apk");
        byte[] bytes = new byte[300];
        CRC32 crc = new CRC32();
        crc.update(bytes);
        ZipEntry entry = new ZipEntry("assets/music/song.mp3");
        // A STORED entry needs its size and CRC set before it is written.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(entry);
            zip.write(bytes);
        }
        // addAssetPath is called by reflection, which adds the package to the activity's assets so
        // openFd can find the asset.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), apk.getPath());
        // openFd works only on an uncompressed entry, which is why the entry above is STORED.
        long offset = activity.getAssets().openFd("music/song.mp3").getStartOffset();
        // Asset music is read from the app's own package file, so its size names the expected
        // source.
        long packageSize = new File(activity.getPackageResourcePath()).length();

        // With the asset flag true, the path argument is ignored and the asset's range within the
        // package is loaded.
        assertTrue(activity.UnityLoadMusicPlayer("ignored", true, "music/song.mp3"));
        assertEquals(DataSource.toDataSource(packageSize + "@" + offset), loaded());
        // The flag picks the source: an existing file is not read as an asset, nor a missing one.
        File file = temp.newFile("other.mp3");
        // The file exists but is not an asset, so loading it as one fails.
        assertFalse(activity.UnityLoadMusicPlayer(file.getPath(), true, file.getName()));
        // The asset name exists but the flag asks for a file, and the file is missing, so loading
        // fails.
        assertFalse(activity.UnityLoadMusicPlayer(file.getPath() + ".missing", false, "music/song.mp3"));
    }

    @Test
    public void grantedPermissionIsReportedToUnity() {
        AmaUnityPlayerActivity activity = launch();
        activity.onRequestPermissionsResult(0, ASKED, new int[] {PackageManager.PERMISSION_GRANTED});
        // The reply text is checked exactly as the activity spells it.
        assertEquals(Arrays.asList(PERMISSION + "USER_REPOSNE_YES"), messages());
    }

    @Test
    public void deniedEmptyNullAndForeignPermissionResults() {
        AmaUnityPlayerActivity activity = launch();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ASKED[0], true);
        activity.onRequestPermissionsResult(0, ASKED, denied);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ASKED[0], false);
        activity.onRequestPermissionsResult(0, ASKED, denied);
        activity.onRequestPermissionsResult(0, ASKED, new int[0]);
        // Empty and null results each report "OTHER".
        activity.onRequestPermissionsResult(0, null, null);
        // A request code other than 0 is reported as "OTHER" even when a result is given.
        activity.onRequestPermissionsResult(1, ASKED, denied);
        assertEquals(Arrays.asList(PERMISSION + "USER_REPOSNE_NO", PERMISSION + "NERVER_ASK_ACTIVED",
                PERMISSION + "NERVER_ASK_ACTIVED", PERMISSION + "OTHER", PERMISSION + "OTHER"), messages());
    }

    @Test
    public void undecidedResultsFallBackToTheRegistrysGrantedStates() {
        AmaUnityPlayerActivity activity = launch();
        // The value 1 is neither granted nor denied, so the outcome comes from the registry's
        // granted state and the rationale flag.
        int[] undecided = {1};
        activity.onRequestPermissionsResult(0, ASKED, undecided);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ASKED[0], true);
        activity.onRequestPermissionsResult(0, ASKED, undecided);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED[0]);
        activity.onRequestPermissionsResult(0, ASKED, undecided);
        // The three cases give: not granted without rationale, never ask; with rationale, no;
        // granted, yes.
        assertEquals(Arrays.asList(PERMISSION + "NERVER_ASK_ACTIVED", PERMISSION + "USER_REPOSNE_NO",
                PERMISSION + "USER_REPOSNE_YES"), messages());
    }

    @Test
    public void notificationSwitchAndLogOnlyCalls() {
        AmaUnityPlayerActivity activity = launch();
        assertTrue(AmaUnityPlayerActivity.HasNotificationPermission(activity));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The check follows whether the NotificationManager has notifications enabled.
        assertFalse(AmaUnityPlayerActivity.HasNotificationPermission(activity));

        AmaUnityPlayerActivity.TestStatic();
        activity.UnityTest();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            logged.add(item.msg);
        }
        // Both calls only write to the "Unity" log tag and send nothing to Unity.
        assertTrue(logged.containsAll(Arrays.asList("Unity TestStatic Ne Java", "Test Native")));
        assertTrue(messages().isEmpty());
    }

    @Test
    public void safeAreaLetsTheGameDrawIntoTheCutout() {
        // The window draws into the display cutout in every orientation.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                launch().getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
