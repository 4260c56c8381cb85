/*
 * Creates and upgrades a SQLite database named TILESDB that holds map tiles and road speeds,
 * handed out as one shared helper through a synchronized lazy accessor.
 */
package net.valvafen.rttraffic16.tiles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.valvafen.rttraffic16.logic.Constants;

public class TilesDbHelper extends SQLiteOpenHelper implements Constants{


    /**
     * Each tile row is keyed by TILEID and stores its update timestamps as text.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE TILE_DATA(TILEID INTEGER PRIMARY KEY, TILEX REAL, TILEY REAL, TILEZOOM INTEGER, TILEGEOJSON TEXT, TILEUPDATETS VARCHAR, SPEEDUPDATETS VARCHAR);";

    /**
     * Speed rows link to a tile by its X, Y and zoom, not by TILEID.
     */
    private static final String DATABASE_SPEED_CREATE = "CREATE TABLE SPEED_DATA(SPEEDID INTEGER PRIMARY KEY, OSM_ID INTEGER, SPEEDLIMIT REAL, SPEEDAVERAGE REAL, TILEX REAL, TILEY REAL, TILEZOOM INTEGER, SPEEDUPDATETS VARCHAR);";

    public static final String TAG = "TilesDbHelper";

    private static TilesDbHelper sInstance;
    public static synchronized TilesDbHelper getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new TilesDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private TilesDbHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context, "TILESDB", null,2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
        // A fresh install creates both tables here, so onUpgrade is not run for it.
        db.execSQL(DATABASE_SPEED_CREATE);
    }


    /**
     * Only adds SPEED_DATA and keeps TILE_DATA rows, so the existing database must not already
     * have that table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 2 adds the speed table
        db.execSQL(DATABASE_SPEED_CREATE);
    }
}
