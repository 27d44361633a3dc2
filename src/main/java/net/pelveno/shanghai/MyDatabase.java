/*
 * Opens main.sqlite, shipped as an asset, through SQLiteAssetHelper and runs every query of the
 * app against its one table, data. The read methods build queries with SQLiteQueryBuilder and
 * alias rowid as _id for list adapters. They return cursors already moved to the first row and
 * leave closing them to the caller. Favorites live in the url column: UpdateFav and UpdateNotFav
 * write "fav" or "notfav" there, and getFavorites selects on it. insertVenue and insertVenueTest
 * each open the writable database and close it after a single insert.
 */
package net.pelveno.shanghai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.HashMap;

public class MyDatabase extends SQLiteAssetHelper {

    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "main.sqlite";

    public MyDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // An installed database older than version 3 is overwritten by the asset copy. A later
        // raise of DATABASE_VERSION migrates in place with the
        // databases/main.sqlite_upgrade_<from>-<to>.sql scripts, keeping favorites and downloaded
        // venues.
        setForcedUpgrade(3);
    }

    public Cursor getEmployees(String SearchInput) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // rowid is aliased as _id because cursor adapters require a column with that name.
        String[] sqlSelect = {"rowid as _id", "name", "addressen" };
        String sqlTables = "data";
        // MATCH needs a full-text table. The trailing "*" makes it a prefix query, so "caf"
        // matches "cafe". Double quotes are dropped, as an unmatched one makes MATCH fail.
        String where = "name MATCH ?";
        String[] whereArgs = {SearchInput.replace("\"", "") + "*"};




        qb.setTables(sqlTables);

        Cursor c = qb.query(db, sqlSelect, where, whereArgs,
                null, null, "name");

        // moveToFirst returns false on an empty result, but the cursor is returned either way, so
        // callers use getCount to tell.
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    public Cursor getFavorites() {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"rowid as _id", "name", "addressen" };
        String sqlTables = "data";
        // Matches only the exact value 'fav', so rows holding 'notfav' or null are left out.
        String where = "url =" + "'fav'";




        qb.setTables(sqlTables);

        Cursor c = qb.query(db, sqlSelect, where, null,
                null, null, "name");

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public Cursor getDetails(Long message) {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // DisplayDetails reads these columns by position 1 to 5, so their order matters.
        String[] sqlSelect = {"rowid as _id", "addressch", "name", "addressen", "smartshanghai_id", "url"};
        String sqlTables = "data";
        // message is a Long, so this becomes "rowid=" followed by its digits, for example
        // rowid=42.
        String where = "rowid=" + message;



        qb.setTables(sqlTables);

        Cursor c = qb.query(db, sqlSelect, where, null,
                null, null, null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }



    public Cursor getMaxSmartshanghaiID() {
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] sqlSelect = {"smartshanghai_id"};
        String sqlTables = "data";


        qb.setTables(sqlTables);

        // The order argument also carries the LIMIT, so the query returns only the row with the
        // highest rowid. That row's smartshanghai_id is not necessarily the largest one.
        Cursor c = qb.query(db, sqlSelect, null, null,
                null, null, "rowid DESC LIMIT 1");




        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    public void insertVenue(HashMap<String, String> queryValues) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The keys are the upper-case names that JSONAsyncTask fills. ID is not copied, so SQLite
        // assigns the rowid.
        values.put("name", queryValues.get("NAME"));
        values.put("addressch", queryValues.get("ADDRESS_CH"));
        values.put("addressen", queryValues.get("ADDRESS_EN"));
        values.put("smartshanghai_id", queryValues.get("SMARTSHANGHAI_ID"));

        db.insert("data", null, values);
        db.close();
    }


    public void insertVenueTest() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", 10000);
        values.put("name", "Test");
        values.put("addressch", "Test");
        values.put("addressen", "Test");
        values.put("smartshanghai_id", 10000);

        db.insert("data", null, values);
        db.close();
    }





    public void UpdateFav(Long row_id){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // SQLite column names ignore case, so "URL" writes the url column that getFavorites reads.
        values.put("URL", "fav");

        // Only the row with the given rowid changes.
        db.update("data", values, "rowid="+ (row_id).toString(), null);

    }
    public void UpdateNotFav(Long row_id){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Writes "notfav" rather than clearing the value; getFavorites needs exactly "fav", and
        // DisplayDetails needs a leading "fav".
        values.put("URL", "notfav");

        db.update("data", values, "rowid="+ (row_id).toString(), null);

    }

}
