/*
 * Launches the app's launcher activity under Robolectric and prints the screen in plain text: the
 * title, the search hint in brackets, one line per list row, and the empty message when it is
 * visible. The test asserts nothing; it only prints.
 */
package net.pelveno.shanghai;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would, with Robolectric as its host, and prints what the screen
 * shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the activity class from the launch intent's component, so whatever the manifest
        // marks as the launcher is started.
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        System.out.println(activity.getTitle());
        System.out.println("[" + ((EditText) activity.findViewById(R.id.TBsearch)).getHint() + "]");
        ListView list = (ListView) activity.findViewById(R.id.listViewFromDB);
        // Only laid-out children are printed, so rows outside the visible area are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("- " + ((TextView) row.findViewById(R.id.textView_place_name)).getText()
                    + ", " + ((TextView) row.findViewById(R.id.textView_place_address)).getText());
        }
        TextView empty = (TextView) activity.findViewById(R.id.empty);
        // The empty view's text is printed only when it is visible, which in these tests happens
        // when the list has no rows.
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println(empty.getText());
        }
    }
}
