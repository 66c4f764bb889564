/*
 * Drives the game activity through a notification launch, a second tap while it runs, a plain
 * return and three calls the Unity side makes, and prints what was recorded after each step. State
 * between steps lives in the static lists that UnityPlayer, FirebaseAnalytics and
 * MessageForwardingService keep and in three fields here: two cursors into those lists and the
 * notification ids shown before the step. Each report call must follow the step it describes,
 * because it prints only entries added since the previous report and then moves shownBefore
 * forward.
 */
package starts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.belratro.pianomagictiles.AmaUnityPlayerActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as a tap on a local notification does: the launcher intent with the notification's
 * "data" extra. Then a second notification is tapped while the game runs. Prints what reached Unity,
 * Firebase and the notification manager at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private static final String FIRST = "{\"notification_id\":\"morning_reminder\",\"id\":1001}";
    private static final String SECOND = "{\"notification_id\":\"evening_reminder\",\"id\":1002}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Cursors into the static UnityPlayer.sentMessages and FirebaseAnalytics.loggedEvents lists;
     * both start at zero, so the first report prints every entry already there and later reports
     * print only new ones.
     */
    private int messagesShown;
    private int eventsShown;
    private List<Integer> shownBefore = new ArrayList<>();

    @Test
    public void start() {
        Notification shown = new Notification.Builder(app, "local")
                .setSmallIcon(android.R.drawable.star_on).build();
        notifications.notify(1001, shown);
        notifications.notify(1002, shown);
        notifications.notify(1003, shown);
        shownBefore = active();
        System.out.println("Showing notifications " + shownBefore);

        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("data", FIRST);
        System.out.println("\n== Launch from the tap on 1001: " + FIRST);
        ActivityController<AmaUnityPlayerActivity> game =
                Robolectric.buildActivity(AmaUnityPlayerActivity.class, tap).create();
        report("onCreate");
        // The rest of the launch lifecycle runs before the next report, so anything sent during
        // start, resume or focus gain shows up together under onResume.
        game.start().resume().visible().windowFocusChanged(true);
        report("onResume");

        System.out.println("\n== Tap on 1002 while the game runs: " + SECOND);
        // 1002 is posted again and shownBefore re-read, so the second tap starts with 1002 shown
        // whatever the launch did with it.
        notifications.notify(1002, shown);
        shownBefore = active();
        // Follows the platform order, where a running activity is paused before onNewIntent and
        // resumed after it.
        game.pause().newIntent(new Intent(tap).putExtra("data", SECOND)).resume();
        report("onNewIntent + onResume");
        // The shadow application only records startService calls, so the next recorded intent is
        // taken here and the service is run by hand on the next line.
        Intent forwarded = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1; onStartCommand records the intent in forwardedIntents and stops
        // itself with that id.
        Robolectric.buildService(MessageForwardingService.class, forwarded).create().startCommand(0, 1);
        for (Intent intent : MessageForwardingService.forwardedIntents) {
            System.out.println("  forwarded to MessageForwardingService: " + intent.getAction()
                    + " data=" + intent.getStringExtra("data"));
        }

        System.out.println("\n== Back to the game again (same data)");
        // A pause and resume with no new intent, showing what a plain return to the game reports.
        game.pause().resume();
        report("onResume");

        System.out.println("\n== Unity's calls");
        AmaUnityPlayerActivity activity = game.get();
        System.out.println("  UnityGetCountryCode() = " + activity.UnityGetCountryCode());
        System.out.println("  HasNotificationPermission() = " + AmaUnityPlayerActivity.HasNotificationPermission(activity));
        activity.Evaluate();
        report("Evaluate()");
        game.pause().stop().destroy();
    }

    private List<Integer> active() {
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification notification : shadowOf(notifications).getActiveNotifications()) {
            ids.add(notification.getId());
        }
        return ids;
    }

    private void report(String step) {
        System.out.println("after " + step + ":");
        // Example: with eventsShown at 2 and three events logged, only index 2 is printed and
        // eventsShown ends at 3.
        for (; eventsShown < FirebaseAnalytics.loggedEvents.size(); eventsShown++) {
            FirebaseAnalytics.Event event = FirebaseAnalytics.loggedEvents.get(eventsShown);
            System.out.println("  Firebase event " + event.name + " id=" + event.params.getString("id")
                    + " accumulated_count=" + event.params.getInt("accumulated_count"));
        }
        for (; messagesShown < UnityPlayer.sentMessages.size(); messagesShown++) {
            String[] m = UnityPlayer.sentMessages.get(messagesShown);
            System.out.println("  to Unity: " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
        List<Integer> shownNow = active();
        // Cancelled means shown before but not now: before [1001, 1002, 1003] and now [1002, 1003]
        // gives [1001].
        List<Integer> cancelled = new ArrayList<>(shownBefore);
        cancelled.removeAll(shownNow);
        System.out.println("  notifications cancelled: " + cancelled + ", still shown: " + shownNow);
        shownBefore = shownNow;
    }
}
