/*
 * Runs the main screen: a search box over one ListView that shows either search results or the
 * favorite venues. A TextWatcher on the box calls getresult for any text and ShowFavorites when
 * the box is emptied, and onResume refreshes the favorites while the box is empty. Both list
 * methods share one MyDatabase helper and keep their cursors in fields, closing the old cursor
 * before each new query and leaving the last ones to onDestroy. Tapping a row opens DisplayDetails
 * with the row id. UpdateDB and JSONAsyncTask fetch venues newer than the last stored row and
 * insert them while a progress dialog shows their progress.
 */
package net.pelveno.shanghai;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.loopj.android.http.HttpGet;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Key under which the clicked row id is put; DisplayDetails reads it back through this same
     * field.
     */
    public static String EXTRA_MESSAGE;
    private MyDatabase db;
    /**
     * Cursor behind the search results, replaced and closed by getresult; UpdateDB also reuses it
     * for its id lookup.
     */
    private Cursor employees;
    /**
     * Cursor behind the favorites list, replaced and closed by ShowFavorites.
     */
    private Cursor favorites;
    private Toolbar mToolbar;
    /**
     * Set by both list methods once they have opened a cursor; onDestroy closes the cursors and
     * helper only when it is true.
     */
    public Boolean has_to_close_cursor = false;
    /**
     * Shared by UpdateDB and the background task's status messages; UpdateDB replaces the one
     * built in onCreate with a new dialog.
     */
    ProgressDialog prgDialog;

    // AdMob ad unit ID
    private String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ListenTBsearch();
        hideKeyboard();

        // Fills the list with the search for the current text; ShowFavorites below then swaps in
        // the favorites view, since the box starts empty.
        getresult();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        ShowFavorites();

        // Made not cancelable so the back key cannot dismiss it while an update runs.
        prgDialog = new ProgressDialog(this, R.style.MyMaterialTheme);
        prgDialog.setMessage("Updating Database. Please wait...");
        prgDialog.setCancelable(false);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

        //Refresh the display when you come back to the activity
        final EditText search = (EditText) findViewById(R.id.TBsearch);
        // Only an empty box reloads favorites, so a favorite changed in DisplayDetails shows up on
        // return. With text present, the search results stay as they were.
        if (search.length() == 0) {
            ShowFavorites();
        }
    }

    private void ListenTBsearch() {

        final ListView myList = (ListView) findViewById(R.id.listViewFromDB);
        final EditText search = (EditText) findViewById(R.id.TBsearch);


        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {


                final TextView textView = (TextView) findViewById(R.id.empty);

                // Every edit that leaves text reruns the search. The empty-favorites message
                // belongs only to the favorites view, so it is hidden here.
                if (search.length() > 0) {
                    textView.setVisibility(View.GONE);
                    getresult();

                } else if (search.length() == 0) {
                    // Reached when the box is cleared, including through onClick_ClearSearchBar.
                    ShowFavorites();
                } else {
                    myList.setAdapter(null);
                    textView.setVisibility(View.GONE);

                }


            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both list methods run in onCreate, so by the time the flag is true here both cursors and
        // the helper have been opened.
        if (has_to_close_cursor) {
            employees.close();
            favorites.close();
            db.close();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mreturn = true;
        int id = item.getItemId();
        if (id == R.id.action_settings) {

            // The settings item opens the about screen.
            Intent i = new Intent(this.getBaseContext(), about.class);
            startActivity(i);

        } else if (id == R.id.action_refresh) {

                // Refresh shows the upgrade dialog instead of starting a download.
                ShowDialog();


        } else {
            mreturn = super.onOptionsItemSelected(item);
        }

        return mreturn;
    }

    /**
     * Asks the server for venues after the last stored one by putting the smartshanghai_id of the
     * row with the highest rowid at the end of the request path. For example, 1234 ends the path
     * in /shanghai/1234.
     */
    public void UpdateDB() {

        db = new MyDatabase(this);
        employees = db.getMaxSmartshanghaiID();
        employees.moveToPosition(0);

        // parseInt throws on a null or non-numeric value, so that row must hold a number.
        Integer result = Integer.parseInt(employees.getString(0));

        String uri = "http://203.0.113.10:3001/shanghai/" + result.toString();
        prgDialog = new ProgressDialog(this);
        // Set Progress Dialog Text
        prgDialog.setMessage("Checking Updates...");
        prgDialog.setCancelable(false);
        // Shown before the task starts; onPostExecute hides it two seconds after the task ends.
        prgDialog.show();

        JSONAsyncTask task = new JSONAsyncTask();

        // The HTTP call and the inserts run off the main thread, in doInBackground.
        task.execute(uri);

    }

    public void getresult() {
        has_to_close_cursor = true;
        final EditText text = (EditText) findViewById(R.id.TBsearch);
        String SearchInput = text.getText().toString();

        //Open the database once; each new search closes the cursor it replaces
        if (db == null) {db = new MyDatabase(this);}

        //Run request
        if (employees != null) {employees.close();}
        // The old cursor is closed first because the adapter it fed is replaced just below. The
        // new cursor holds _id, name and addressen sorted by name, and SimpleCursorAdapter needs
        // the _id column.
        employees = db.getEmployees(SearchInput);


        // Maps the name and addressen columns, in order, to the two TextViews of each list row.
        ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_view_main,
                employees,
                new String[]{"name", "addressen"},
                new int[]{R.id.textView_place_name, R.id.textView_place_address});

        final ListView myList = (ListView) findViewById(R.id.listViewFromDB);
        myList.setAdapter(adapter);


        // Set again on every search; each call replaces the earlier listener.
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

                Intent intent = new Intent(getBaseContext(), DisplayDetails.class);



                // id is the row's _id, the rowid aliased in the query, which DisplayDetails uses
                // to load the venue.
                intent.putExtra(EXTRA_MESSAGE, id);

                startActivity(intent);
            }
        });



    }


    public void ShowFavorites() {
        has_to_close_cursor = true;

        //Open the database once; each refresh closes the cursor it replaces
        if (db == null) {db = new MyDatabase(this);}

        //Run request
        if (favorites != null) {favorites.close();}
        // Returns rows whose url is exactly 'fav', the value that UpdateFav writes from
        // DisplayDetails.
        favorites = db.getFavorites();

        final TextView textView = (TextView) findViewById(R.id.empty);

        // The empty message shows only when there are no favorites at all.
        if (favorites.getCount() == 0) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }


        ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_view_main,
                favorites,
                new String[]{"name", "addressen"},
                new int[]{R.id.textView_place_name, R.id.textView_place_address});

        // This is the same ListView as the search results; switching views only changes its
        // adapter and click listener.
        final ListView myList = (ListView) findViewById(R.id.listViewFromDB);
        myList.setAdapter(adapter);


        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

                Intent intent = new Intent(getBaseContext(), DisplayDetails.class);

                intent.putExtra(EXTRA_MESSAGE, id);

                startActivity(intent);
            }
        });


    }

    public void getcount() {

        final EditText text = (EditText) findViewById(R.id.TBsearch);
        String SearchInput = text.getText().toString();

        //Open the database
        db = new MyDatabase(this);

        //Run request
        employees = db.getEmployees(SearchInput);

        Integer details = employees.getCount();

    }

    /**
     * Emptying the box fires afterTextChanged, which switches the list back to favorites.
     */
    public void onClick_ClearSearchBar(View v) {

        ((EditText) findViewById(R.id.TBsearch)).setText("");

    }

    public void hideKeyboard() {
        final ListView myList = (ListView) findViewById(R.id.listViewFromDB);
        final EditText text = (EditText) findViewById(R.id.TBsearch);

        // Any change in scroll state, such as the user starting a drag, closes the soft keyboard
        // opened for the search box.
        myList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void HideDialog() {

        // hide leaves the dialog object in place, so later setMessage calls still act on it.
        prgDialog.hide();
    }
    public void setMessageDialog(String message) {
        prgDialog.setMessage(message);
    }
    /**
     * Built on each call; its one neutral button leads to the store page.
     */
    public void ShowDialog() {

        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

        // Setting Dialog Title
        alertDialog.setTitle("Upgrade to Pro");

        // Setting Dialog Message
        alertDialog.setMessage("Places (weekly) updates are only available in the Pro Version. Please visit the Play Store.");

        // Setting Play Store button
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Play Store", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                OpenPlayStore();
                // Dismissed after the store intent has been started.
                dialog.dismiss();

            }
        });

        // Showing Alert Message
        alertDialog.show();


    }

    public void OpenPlayStore(){
        try {
            // Tries the market: scheme first, which a store app handles. If no app handles it, the
            // ActivityNotFoundException branch opens the same page over https.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.pelveno.shanghaipro")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.pelveno.shanghaipro")));

        }
    }

    /**
     * Takes the request URL as its only argument and reads only urls[0]. It returns true when a
     * 200 response body parsed as a JSON array and false otherwise; onPostExecute does not use the
     * result.
     */
    class JSONAsyncTask extends AsyncTask<String, Void, Boolean> {

        HashMap<String, String> queryValues;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Replaces the activity's helper with a new one; insertVenue opens and closes the
            // writable database for each row.
            db = new MyDatabase(MainActivity.this);
            try {

                HttpGet httpget = new HttpGet(urls[0]);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httpget);

                int status = response.getStatusLine().getStatusCode();

                // Any other status falls through to return false with no new message, so the
                // dialog keeps its last text.
                if (status == 200) {
                    HttpEntity entity = response.getEntity();
                    String data = EntityUtils.toString(entity);

                    // The body must be a JSON array; anything else throws JSONException, which the
                    // outer catch turns into false.
                    JSONArray arr = new JSONArray(data);
                    try {

                        final Integer total = arr.length();

                        if (total!=0) {
                            for (int i = 0; i < arr.length(); i++) {
                                // The values are copied into finals because the Runnable may run
                                // after the loop has moved on. The counter starts at 0, so three
                                // updates show 0/3, 1/3 and 2/3.
                                final Integer index = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setMessageDialog("Downloading Updates : " + String.valueOf(index) + "/" + String.valueOf(total));
                                    }
                                });


                                // Each object needs all five keys. A missing key throws
                                // JSONException into the inner catch, which ends the loop but
                                // still returns true, and rows already inserted stay.
                                JSONObject obj = (JSONObject) arr.get(i);
                                queryValues = new HashMap<String, String>();
                                // ID is read, but insertVenue does not store it.
                                queryValues.put("ID", obj.get("ID").toString());
                                queryValues.put("NAME", obj.get("NAME").toString());
                                queryValues.put("ADDRESS_CH", obj.get("ADDRESS_CH").toString());
                                queryValues.put("ADDRESS_EN", obj.get("ADDRESS_EN").toString());
                                queryValues.put("SMARTSHANGHAI_ID", obj.get("SMARTSHANGHAI_ID").toString());

                                db.insertVenue(queryValues);
                                System.out.println(queryValues);

                            }
                        }
                        else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setMessageDialog("No updates Available");

                                }
                            });
                            System.out.println("No updates !");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Dialog changes must run on the main thread, hence runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setMessageDialog("Can't connect to the server. Check your connection or try later...");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }


            return false;
        }

        protected void onPostExecute(Boolean result) {

            // onPostExecute runs on the main thread, so this Handler posts to it; the two-second
            // delay leaves the last message readable before HideDialog.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HideDialog();

                }
            }, 2000);

        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated without attaching; the fragment manager adds the view to R.id.container.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);


            return rootView;
        }


    }







}
