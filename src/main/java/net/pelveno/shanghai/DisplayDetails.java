/*
 * Shows one venue row picked from the main list and lets the user share it, search for it in a
 * maps app or mark it as a favorite. onCreate reads the row id from the launching intent.
 * getresult loads that row through MyDatabase into three TextViews and sets is_fav from the url
 * column. The menu handlers read those TextViews back to build the share text or the map query,
 * and onClick_Fav flips the stored value and is_fav together. The helper and the cursor opened in
 * getresult stay in fields until onDestroy closes them.
 */
package net.pelveno.shanghai;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DisplayDetails extends AppCompatActivity {

    /**
     * Row id of the shown venue, taken from the intent; onClick_Fav passes it to the database
     * updates.
     */
    Long message;
    /**
     * True when the row's url value starts with "fav". The favorite menu icon is drawn from it in
     * both onPrepareOptionsMenu and onOptionsItemSelected.
     */
    Boolean is_fav = false;
    private MyDatabase db;
    private Cursor details;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_details);

        mToolbar = (Toolbar)findViewById(R.id.toolbar_details);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Runs before the fragment transaction below is committed, so the views it looks up are
        // found only if the activity layout itself holds them.
        getresult();

        // Only on first creation; after a re-creation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both were opened in getresult; the null checks cover an activity destroyed before
        // getresult set them.
        if (details!= null) {details.close();}
        if (db!= null) {db.close();}
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.display_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mreturn=true;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            mreturn = true;
        }else if (id == R.id.action_maps) {
            onClick_Map();

        } else if (id == R.id.action_share) {
            onClick_Share();

        }else if (id == R.id.action_fav) {

            // onClick_Fav has already flipped is_fav, so the icon set here shows the new state.
            onClick_Fav();
            //Update menu bar
            if (is_fav) {item.setIcon(R.drawable.ic_action_fav);}
            else{item.setIcon(R.drawable.ic_action_not_fav);}

        }else{
            // Items not handled above, such as the home button, get the default handling.
            mreturn =super.onOptionsItemSelected(item);
        }

        return mreturn;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown, so the icon matches the is_fav value that getresult set
        // in onCreate.
        MenuItem switchButton =  menu.findItem(R.id.action_fav);

        if (is_fav) {switchButton.setIcon(R.drawable.ic_action_fav);}
        else{switchButton.setIcon(R.drawable.ic_action_not_fav);}

        return super.onPrepareOptionsMenu(menu);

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
            View rootView = inflater.inflate(R.layout.fragment_display_details, container, false);


            return rootView;
        }



    }



    public void getresult(){



        Intent intent = getIntent();
        // 255 is used when the intent carries no long under this key.
        message = intent.getLongExtra(MainActivity.EXTRA_MESSAGE, 255);

        db = new MyDatabase(this);
        // getDetails has already moved the cursor to its first row, so the columns below read that
        // row directly.
        details = db.getDetails(message);





        // Indexes follow the select list in getDetails: 0 _id, 1 addressch, 2 name, 3 addressen, 4
        // smartshanghai_id, 5 url.
        String addressch = details.getString(1);
        String name = details.getString(2);
        String addressen = details.getString(3);
        // A null url turns into "null " here, so indexOf still works. A result of 0 means the
        // value starts with "fav", so "fav " matches and "notfav " does not.
        String fav = details.getString(5) + " ";

        if (fav.indexOf("fav")==0){
            is_fav = true;
        }

        TextView address = (TextView)findViewById(R.id.textViewAddressCH);
        address.setText(addressch);


        TextView nameView = (TextView)findViewById(R.id.textViewName);
        nameView.setText(name);

        TextView addresse = (TextView)findViewById(R.id.textViewAddressen);
        addresse.setText(addressen);



    }



    public void onClick_Share(){

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // The share text is rebuilt from the TextViews that getresult filled, not from the cursor.
        String addressch = ((TextView)findViewById(R.id.textViewAddressCH)).getText().toString();
        String addressen = ((TextView)findViewById(R.id.textViewAddressen)).getText().toString();
        String name = ((TextView)findViewById(R.id.textViewName)).getText().toString();

        // substring(5) drops the first five characters of addressch. For a 12-character value, the
        // last 7 are kept.
        String shareBody = name + " - " + addressen + " - " + addressch.substring(5) + " (Shared from Shanghai Places on Android)";

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Shanghai Places");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via..."));



    }

    public void onClick_Map(){

        String addressch = ((TextView)findViewById(R.id.textViewAddressCH)).getText().toString();

        String preresult;
        // With a comma, only the text from index 5 up to the last comma is kept, so "xxxxxA St,
        // Room 3" gives "A St". Without a comma, everything from index 5 on is kept.
        if (addressch.contains(",")) {
            preresult = addressch.substring(5, addressch.lastIndexOf(","));
            OpenGMaps(preresult);
        }else{
            preresult = addressch.substring(5);
            OpenGMaps(preresult);
        }

    }

    public void onClick_Fav(){

        // The stored value and is_fav change together, so the next icon update matches the
        // database.
        if (is_fav) {db.UpdateNotFav(message); is_fav=false;}
        else{ db.UpdateFav(message); is_fav=true;}



    }

    public void OpenGMaps(String preresult){
        // The fixed prefix and a space go in front of the trimmed address before it is encoded
        // below.
        String result=  "上海 " + preresult;

        // geo:0,0 with a q parameter asks a maps app to search the query text instead of showing
        // fixed coordinates. The text is encoded so spaces, # and & stay part of the query.
        String uri = "geo:0,0?q=" + Uri.encode(result);
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri)));
    }




}
