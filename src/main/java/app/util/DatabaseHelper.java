/*
 * Opens the app's SQLite file "app.db" and creates two tables in it, favorites and
 * shipping_address.
 */
package app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database: the favorite vouchers and the saved shipping addresses.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String NAME = "app.db";
    private static final int VERSION = 1;

    public DatabaseHelper(Context context)
    {
        // The null factory gives default cursors, and VERSION decides whether onCreate or
        // onUpgrade runs.
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // This runs only when the database file does not exist yet.
        db.execSQL("create table favorites (id integer primary key autoincrement, product_id text,"
                + " provider_id integer, voucher_id integer)");
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text,"
                + " phone text, province_id integer, province text, city_id integer, city text,"
                + " postal_code text, address text)");
    }

    /**
     * This runs when VERSION exceeds the stored version, and it leaves the existing tables as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
