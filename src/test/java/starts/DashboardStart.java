/*
 * Walks the SDK's dashboard screen end to end under Robolectric and prints what it shows rather
 * than asserting. It stores configs, starts the SDK in debug mode, and launches DashboardActivity
 * through its companion starter. It then replays the started intent with buildActivity. Each tab
 * is clicked and its list read through rows, one toggle is flipped, and the Done button plus the
 * activity teardown lead to the report lines picked from the log.
 */
package starts;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.mibefen.sdk.R;
import com.mibefen.sdk.configuration.dashboard.ui.DashboardActivity;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.MibeFen;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app starts the SDK (in debug mode, with configs stored) and opens its dashboard for its mediation (AdMob); this prints each
 * tab's rows, flips the block-all toggle, and closes the screen, printing the report it logs.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardStart {

    /**
     * TABS and LISTS are parallel arrays: the loop expects the tab at index i to show the list at
     * index i.
     */
    private static final int[] TABS = {R.id.tab_general_info, R.id.tab_mediations, R.id.tab_ad_networks, R.id.tab_features};
    private static final int[] LISTS = {R.id.rv_general_info_section, R.id.rv_mediations_section,
            R.id.rv_ad_networks_section, R.id.rv_features_test_section};

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The configs as the device would hold them, so that the start in debug mode logs its table.
        app.getSharedPreferences("mibefen_sdk", Context.MODE_PRIVATE).edit()
                .putString("ge_bl", "{\"bdTs\": 1734400000}")
                .putString("ge_sdk_c", "{\"config_js\": \"41\", \"config_ts\": 1734400000,"
                        + " \"supported_versions\": {\"admob\": [\"23.6.0\"], \"amazon\": [\"9.9.0\"]}}")
                .putString("ge_sdk_w", "{}").commit();
        // true selects debug mode, which together with the three stored configs makes start log
        // its network table.
        MibeFen.start(app, "host-api-key", true);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MibeFen")) System.out.println("SDK start logged:" + item.msg);
        // The starter starts an intent on the application; the shadow hands that intent back, so
        // the activity is built with its extras, including the network passed here.
        DashboardActivity.Companion.start(app, AdSdk.ADMOB);
        ActivityController<DashboardActivity> controller =
                Robolectric.buildActivity(DashboardActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        DashboardActivity activity = controller.get();
        for (int i = 0; i < TABS.length; i++) {
            // The click switches which list is shown; visibility is printed so that a tab whose
            // list stays hidden shows up in the output.
            activity.findViewById(TABS[i]).performClick();
            TextView tab = activity.findViewById(TABS[i]);
            System.out.println("== tab " + tab.getText() + " (list shown: "
                    + (activity.findViewById(LISTS[i]).getVisibility() == View.VISIBLE) + ")");
            for (String row : rows(activity, LISTS[i])) System.out.println("  " + row);
        }
        RecyclerView features = activity.findViewById(R.id.rv_features_test_section);
        // The features list was laid out by the last rows call, so its children exist here; the
        // first item of its first section is expected to be the block-all switch.
        ViewGroup items = features.getChildAt(0).findViewById(R.id.ll_section_items);
        System.out.println("== flip \"Block all\"");
        items.getChildAt(0).<Switch>findViewById(R.id.sw_item_toggle).performClick();
        for (String row : rows(activity, R.id.rv_features_test_section)) System.out.println("  " + row);

        System.out.println("== close the screen (Done)");
        activity.findViewById(R.id.btn_done).performClick();
        // Done and the lifecycle teardown between them lead to the INTEGRATION_DASHBOARD_INFO line
        // read from the log below.
        controller.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MibeFen")) {
            if (item.msg.startsWith("INTEGRATION_DASHBOARD_INFO")) System.out.println("logged: " + item.msg);
        }
    }

    /** A list's rows, once the view model's background work has reached it. */
    private static List<String> rows(DashboardActivity activity, int listId) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Polls up to 500 times at 10 ms, about five seconds, because the view model fills lists
        // in the background; the loop stops once any row has been read.
        for (int attempt = 0; attempt < 500 && rows.isEmpty(); attempt++) {
            Thread.sleep(10);
            // Runs main-thread work posted from the background, such as adapter updates.
            shadowOf(Looper.getMainLooper()).idle();
            // A RecyclerView creates child views during layout, so it is measured and laid out at
            // a fixed 1080 by 20000 so that every section fits and gets a child.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View section = list.getChildAt(i);
                TextView title = section.findViewById(R.id.tv_section_title);
                if (title.getVisibility() == View.VISIBLE) rows.add("# " + title.getText());
                ViewGroup sectionItems = section.findViewById(R.id.ll_section_items);
                for (int j = 0; j < sectionItems.getChildCount(); j++) {
                    View row = sectionItems.getChildAt(j);
                    Switch toggle = row.findViewById(R.id.sw_item_toggle);
                    // A row with a switch prints as a checkbox with its label, such as "[x] Block
                    // all" when checked; other rows print "key | value", with line breaks in the
                    // value joined by ", ".
                    rows.add(toggle != null ? "[" + (toggle.isChecked() ? "x" : " ") + "] " + toggle.getText()
                            : ((TextView) row.findViewById(R.id.tv_item_key)).getText() + " | "
                            + ((TextView) row.findViewById(R.id.tv_item_value)).getText().toString().replace("\n", ", "));
                }
            }
        }
        return rows;
    }
}
