/*
 * Robolectric tests that drive the app through its screens: the search screen, the details screen,
 * the about screen and the upgrade prompt. Each test starts the launcher activity through
 * `launch`, which keeps its controller in `main` so the test can later pause, resume or destroy
 * that same activity. Helpers type into the search field, read the list, tap rows, pick toolbar
 * items and read the stored favourite value. Each helper drains the main looper after acting, so
 * the asserts see what the app posted in response. Favourite state is set or checked through
 * `MyDatabase` directly, and the screens must agree with it.
 */
package net.pelveno.shanghai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The Robolectric application; it also serves as the context for opening `MyDatabase` outside
     * any activity.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can call pause, resume or destroy on the same activity they read from.
     */
    private ActivityController<MainActivity> main;

    /**
     * Starts the activity the package manager names for the launcher intent, so the test follows
     * the launcher path. `setup` takes it through create, start and resume.
     */
    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return main.get();
    }

    /**
     * Idling the main looper runs any filtering the text change posted, so `rows` sees the new
     * list.
     */
    private void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.TBsearch)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts come from the adapter rather than from child views, so rows that are not laid out are
     * still read. Each item is a cursor row, and its "name" column is collected.
     */
    private List<String> rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listViewFromDB);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            names.add(row.getString(row.getColumnIndex("name")));
        }
        return names;
    }

    /**
     * Returns the adapter's current cursor so tests can check that replaced cursors get closed.
     */
    private SQLiteCursor shown(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listViewFromDB);
        return (SQLiteCursor) ((CursorAdapter) list.getAdapter()).getCursor();
    }

    /**
     * Returns the intent the click started, as recorded by the shadow, or null if none was
     * started.
     */
    private Intent tapRow(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listViewFromDB);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    private DisplayDetails details(String search) {
        MainActivity activity = launch();
        type(activity, search);
        return openFirstRow(activity);
    }

    /**
     * Builds the details screen from the intent the tap produced, so it gets exactly the extras
     * the list sends.
     */
    private DisplayDetails openFirstRow(MainActivity activity) {
        return Robolectric.buildActivity(DisplayDetails.class, tapRow(activity, 0)).setup().get();
    }

    /**
     * Calls `onOptionsItemSelected` directly with the toolbar's own item; no real tap takes place.
     * The returned item lets tests check its icon afterwards.
     */
    private MenuItem pick(Activity activity, int toolbar, int item) {
        MenuItem picked = ((Toolbar) activity.findViewById(toolbar)).getMenu().findItem(item);
        activity.onOptionsItemSelected(picked);
        shadowOf(Looper.getMainLooper()).idle();
        return picked;
    }

    /**
     * Resource id of the drawable the item's icon was created from.
     */
    private int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean emptyShown(MainActivity activity) {
        return activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE;
    }

    /**
     * Looks up the place by search text, takes column 0 of the result as the id, and returns
     * column 5 of its details. Tests compare that value with "fav" or "notfav".
     */
    private String stored(String name) {
        Cursor place = new MyDatabase(app).getEmployees(name);
        return new MyDatabase(app).getDetails(place.getLong(0)).getString(5);
    }

    /**
     * A fresh database has no favourites, so the empty view shows and the list has no rows.
     */
    @Test
    public void startShowsEmptyFavorites() {
        MainActivity activity = launch();
        assertTrue(emptyShown(activity));
        assertEquals(0, rows(activity).size());
    }

    /**
     * "t" matches every place that has a word starting with t, for example both temples and "The
     * Bund", in the order asserted. Typing "to" must close the previous cursor, and the new cursor
     * must use the same database object, so only cursors are swapped. The clear control is the
     * second child of the search field's parent. Clearing brings back the empty favourites view
     * and closes the first favourites cursor. Destroying the activity closes the last cursor.
     */
    @Test
    public void searchListsPlacesWithAWordStartingWithTheTextAndClearShowsFavorites() {
        MainActivity activity = launch();
        SQLiteCursor favorites = shown(activity);
        type(activity, "t");
        assertFalse(emptyShown(activity));
        assertEquals(Arrays.asList("Jade Buddha Temple", "Jing'an Temple", "Oriental Pearl Tower",
                "Shanghai Tower", "The Bund"), rows(activity));
        SQLiteCursor found = shown(activity);
        type(activity, "to");
        assertTrue(found.isClosed());
        assertSame(found.getDatabase(), shown(activity).getDatabase());

        EditText search = (EditText) activity.findViewById(R.id.TBsearch);
        ((ViewGroup) search.getParent()).getChildAt(1).performClick();
        assertEquals("", search.getText().toString());
        assertTrue(emptyShown(activity));
        assertEquals(0, rows(activity).size());
        assertTrue(favorites.isClosed());
        main.destroy();
        assertTrue(shown(activity).isClosed());
    }

    @Test
    public void searchRules() {
        MainActivity activity = launch();
        type(activity, "zzz");
        assertEquals(0, rows(activity).size());
        // A leading double quote must not stop the match on "yu".
        type(activity, "\"yu");
        assertEquals(Arrays.asList("Yu Garden"), rows(activity));

        type(activity, "shanghai");
        EditText search = (EditText) activity.findViewById(R.id.TBsearch);
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(search, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        ListView list = (ListView) activity.findViewById(R.id.listViewFromDB);
        // A down at y=30 and then a move to y=130 scrolls the list by 100 px. That scroll must
        // hide the keyboard shown just before.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 30, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 130, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void tappingARowShowsItsDetails() {
        DisplayDetails details = details("zoo");
        assertEquals("Shanghai Zoo", text(details, R.id.textViewName));
        assertEquals("2381 Hongqiao Lu, Changning", text(details, R.id.textViewAddressen));
        assertEquals("中文地址：长宁区虹桥路2381号,近动物园地铁站", text(details, R.id.textViewAddressCH));
    }

    @Test
    public void starMarksAFavoriteThatTheSearchScreenLists() {
        // Starring stores "fav" and swaps the icon. After pause and resume, the empty search must
        // list the new favourite.
        DisplayDetails details = details("yu");
        MenuItem star = pick(details, R.id.toolbar_details, R.id.action_fav);
        assertEquals("fav", stored("yu"));
        assertEquals(R.drawable.ic_action_fav, icon(star));

        main.pause().resume();
        type(main.get(), "");
        assertEquals(Arrays.asList("Yu Garden"), rows(main.get()));
        assertFalse(emptyShown(main.get()));
    }

    @Test
    public void favoriteRules() {
        // Marks the place as a favourite before launch, so the first screen must already list it
        // and the details star must start filled.
        Cursor place = new MyDatabase(app).getEmployees("yu");
        new MyDatabase(app).UpdateFav(place.getLong(0));
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Yu Garden"), rows(activity));

        DisplayDetails details = openFirstRow(activity);
        Toolbar toolbar = (Toolbar) details.findViewById(R.id.toolbar_details);
        assertEquals(R.drawable.ic_action_fav, icon(toolbar.getMenu().findItem(R.id.action_fav)));

        // A second press toggles it back. The stored value, the icon and the list after resume all
        // follow.
        MenuItem star = pick(details, R.id.toolbar_details, R.id.action_fav);
        assertEquals("notfav", stored("yu"));
        assertEquals(R.drawable.ic_action_not_fav, icon(star));
        main.pause().resume();
        assertEquals(0, rows(activity).size());
        assertTrue(emptyShown(activity));
    }

    @Test
    public void shareSendsNameAndAddresses() {
        DisplayDetails details = details("bund");
        pick(details, R.id.toolbar_details, R.id.action_share);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the prefix is checked: name, English address, then Chinese address, joined by " -
        // ", followed by an opening parenthesis.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("The Bund - Zhongshan Dong Yi Lu, Huangpu - 黄浦区中山东一路,近南京东路 ("));
    }

    /**
     * The map query is "上海 " plus the Chinese address cut at its last comma, sent as an encoded
     * geo URI.
     */
    @Test
    public void mapQueriesTheChineseAddressUpToItsLastComma() {
        DisplayDetails details = details("oriental");
        pick(details, R.id.toolbar_details, R.id.action_maps);
        assertEquals("geo:0,0?q=" + Uri.encode("上海 浦东新区世纪大道1号"),
                shadowOf(details).getNextStartedActivity().getDataString());
    }

    /**
     * With no comma in the address, the whole Chinese address is kept.
     */
    @Test
    public void mapKeepsAnAddressWithoutCommaToItsEnd() {
        DisplayDetails details = details("yu");
        pick(details, R.id.toolbar_details, R.id.action_maps);
        assertEquals("geo:0,0?q=" + Uri.encode("上海 黄浦区安仁街218号"),
                shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutItemOpensTheAboutScreen() {
        MainActivity activity = launch();
        pick(activity, R.id.toolbar, R.id.action_settings);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(about.class.getName(), next.getComponent().getClassName());
        // Building the about activity from the same intent checks that it starts without throwing.
        Robolectric.buildActivity(about.class, next).setup();
    }

    /**
     * Opens the refresh item's dialog, presses its neutral button and returns whatever activity it
     * tried to start.
     */
    private Intent playStore(MainActivity activity) {
        pick(activity, R.id.toolbar, R.id.action_refresh);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void refreshShowsTheUpgradePromptWhoseButtonOpensTheStore() {
        // With nothing registered, the prompt is expected to use the store-app URI.
        assertEquals("market://details?id=net.pelveno.shanghaipro", playStore(launch()).getDataString());
    }

    @Test
    public void storeFallsBackToTheWebPageWithoutAStoreApp() {
        String page = "https://play.google.com/store/apps/details?id=net.pelveno.shanghaipro";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page intent is given a handler. With activity checking on, starting the
        // store-app URI finds no handler, so the prompt must fall back to the page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf((android.app.Application) app).checkActivities(true);
        assertEquals(page, playStore(launch()).getDataString());
    }
}
