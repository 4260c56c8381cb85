/*
 * Stores destinations in a SQLite FTS3 virtual table and answers destination searches by merging
 * stored rows with place results passed in by the caller. Callers construct it with a Context,
 * call open() before any other method, and call close() when done, since mDb is set only by
 * open(). createDestination removes any earlier home or work row before inserting a new one of
 * that type. searchDestination returns a single MergeCursor with place rows before stored rows,
 * already moved to its first row. Deletes and timestamp updates address rows by their FTS docid.
 */
package net.valvafen.rttraffic16.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

import net.valvafen.rttraffic16.rest.GlobRest;

public class GlobDestinationDbAdapter implements Constants
{
	/**
	 * Raising this number makes onUpgrade drop the table and recreate it empty on the next open.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "DestinationDbAdapter";

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE =
			"CREATE VIRTUAL TABLE DestinationInfo USING fts3(" +
					"destination," + 				 // Full address
					"destination_type," +  // home, work, search, history
					"destination_timestamp," + // time stamp
					"searchData," +  // destination and time stamp
					"destination_lat," +  // coordinates
					"destination_lon" +  // coordinates
					" UNIQUE" +
					" (destination, destination_type));";

	private static final String DATABASE_NAME = "DestinationData";
	private static final String FTS_VIRTUAL_TABLE = "DestinationInfo";

	/**
	 * Both stay null until open() runs, so calling any query method first throws
	 * NullPointerException.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;

	// List of tables with fields

	// DestinationInfo
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DESTINATION = "destination"; // destination
	public static final String KEY_TYPE = "destination_type"; // type = "home", "work", "search" or "history"
	public static final String KEY_TS = "destination_timestamp"; // time stamp
	/**
	 * Holds the destination and the timestamp joined by a space; it is the column that
	 * searchDestination runs MATCH against.
	 */
	public static final String KEY_SEARCH = "searchData";
	public static final String KEY_LAT = "destination_lat";
	public static final String KEY_LON = "destination_lon";


	/**
	 * Database helper to create and verify we have it in place. The version
	 * is 2
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// create the full text search table
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// The version numbers are ignored; any upgrade drops every stored destination, home
			// and work included.
			db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
			onCreate(db);
		}
	}


	/**
	 * Constructor - takes the context to allow the database to be
	 * created/opened.
	 *
	 * @param ctx The context within which to work
	 */
	public GlobDestinationDbAdapter(Context ctx)
	{
		// Only stores the context; no database work happens until open().
		this.mCtx = ctx;
	}

	public GlobDestinationDbAdapter open() throws SQLException
	{
		// Each call builds a fresh helper; getWritableDatabase runs onCreate or onUpgrade as
		// needed and throws if the database cannot be opened.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();

		return this;
	}

	public void close()
	{
		// Guarded so close() before open() does nothing; closing the helper also closes mDb.
		if (mDbHelper != null)
		{
			mDbHelper.close();
		}
	}

	// Destination
	public long createDestination( String Destination, String DetinationType, String TimeStamp, Double Latitude, Double Longitude)
	{
		// If input is a new home or work, replace it. Only one can exist
		if (DetinationType.equals("home") || DetinationType.equals("work"))
		{
			// Home and work each keep a single row: saving "home" twice leaves only the second.
			// Rows of other types such as search or history accumulate.
			String[] DeleteArg = {DetinationType};
			mDb.delete(FTS_VIRTUAL_TABLE, KEY_TYPE + "=?", DeleteArg);
		}

		ContentValues initialValues = new ContentValues();

		// Example: "Main Street 5" with TimeStamp "42" gives searchData "Main Street 5 42", so a
		// MATCH on "Main" or "42" finds the row.
		String searchValue = Destination + " " + TimeStamp;

		initialValues.put(KEY_DESTINATION, Destination);
		initialValues.put(KEY_TYPE, DetinationType);
		initialValues.put(KEY_TS, TimeStamp);
		initialValues.put(KEY_SEARCH, searchValue);
		initialValues.put(KEY_LAT, Latitude);
		initialValues.put(KEY_LON, Longitude);

		// Returns the new row id, or -1 if the insert failed.
		return mDb.insert(FTS_VIRTUAL_TABLE, null, initialValues);
	}

	/**
	 * favoritesOnly is unboxed, so a null value throws NullPointerException; inputText is used
	 * only in the non-favorites branch and in the fallback row, and Places may be null.
	 */
	public Cursor searchDestination( String inputText, Boolean favoritesOnly, List<GlobRest.Place> Places) throws SQLException
	{
		Cursor mCursor = null;
		String query = "";

		// ORDER BY and LIMIT apply to the whole UNION, so types sort descending alphabetically
		// (work, search, home, history), newest first within a type, and at most 10 rows come
		// back.
		if (favoritesOnly)
		{
			// Here is how the query in the database looks
			query = "SELECT docid as _id,destination,destination_type,destination_timestamp,destination_lat,destination_lon " +
					"FROM " + FTS_VIRTUAL_TABLE + " " +
					"WHERE destination_type = 'home' OR destination_type = 'work' " +
					"UNION ALL " +
					" SELECT docid as _id,destination,destination_type,destination_timestamp,destination_lat,destination_lon " +
					"FROM " + FTS_VIRTUAL_TABLE + " " +
					"WHERE destination_type != 'home' AND destination_type != 'work' " +
					" ORDER BY destination_type DESC, destination_timestamp DESC " +
					" LIMIT 10;";

			// If the database is closed or the query throws, mCursor stays null.
			if (mDb.isOpen())
			{
				try
				{
					mCursor = mDb.rawQuery(query, null);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Error getting home or work address from destination table. " + ex.getMessage());
				}
			}
		}
		else
		{
			query = "SELECT docid as _id,destination,destination_type,destination_timestamp,destination_lat,destination_lon " +
					"FROM " + FTS_VIRTUAL_TABLE + " " +
					"WHERE " + KEY_SEARCH + " MATCH ?;";

			if (mDb.isOpen())
			{
				try
				{
					mCursor = mDb.rawQuery(query, new String[] { inputText });
					// getCount makes the query actually run, so a malformed MATCH expression fails
					// inside this try and mCursor is reset to null instead of failing later.
					mCursor.getCount();
				}
				catch (Exception ex)
				{
					mCursor = null;
					Log.e(TAG, "Error getting record from destination history. " + ex.getMessage());
				}

			}
		}

		// Add location results (if any) with "search" as type to result set
		MatrixCursor matrixCursor = new MatrixCursor(new String[]{ "_id", "destination", "destination_type", "destination_timestamp", "destination_lat", "destination_lon" } );

		// Each place becomes one row with the same columns as the database query, typed "search";
		// the timestamp column carries the place's icon, or "" when there is none.
		if (Places != null)
		{
			for (GlobRest.Place MyPlace : Places)
			{
				// Highway label: name (only if it differs from the road), road, postcode, town.
				// Example: name "Ring", road "A1", postcode "1000", town "X" gives "Ring, A1 1000
				// X ", with a trailing space.
				if (MyPlace.getClass_().equals("highway"))
				{
					matrixCursor.addRow(new Object[]{ MyPlace.getOsmId(),
							((MyPlace.getAddress().getRoad() != null) && (MyPlace.getNameDetails() != null) && (MyPlace.getNameDetails().getName() != null) && (!MyPlace.getNameDetails().getName().equals(MyPlace.getAddress().getRoad())) ? MyPlace.getNameDetails().getName() + ", " : "") +
									((MyPlace.getAddress().getRoad() == null) ? "" : MyPlace.getAddress().getRoad() + " ") +
									((MyPlace.getAddress().getPostcode() == null) ? "" : MyPlace.getAddress().getPostcode() + " ") +
									((MyPlace.getAddress().getTown() == null) ? "" : MyPlace.getAddress().getTown() + " "),
							"search",
							(MyPlace.getIcon() == null) ? "" : MyPlace.getIcon(),
							MyPlace.getLat(),
							MyPlace.getLon() } );
				}
				else if (MyPlace.getNameDetails() != null)
				{
					// Label starts with the name, else the operator, else nothing, followed by
					// house number, road, footway, postcode and town where present.
					matrixCursor.addRow(new Object[]{ MyPlace.getOsmId(),
							(MyPlace.getNameDetails().getName() == null ? (MyPlace.getNameDetails().getOperator() == null ? "" : (MyPlace.getNameDetails().getOperator() + ", ")) : MyPlace.getNameDetails().getName() + ", ") +
									((MyPlace.getAddress().getHouseNumber() == null) ? "" : MyPlace.getAddress().getHouseNumber() + " ") +
									((MyPlace.getAddress().getRoad() == null) ? "" : MyPlace.getAddress().getRoad() + " ") +
									((MyPlace.getAddress().getFootway() == null) ? "" : MyPlace.getAddress().getFootway() + ", ") +
									((MyPlace.getAddress().getPostcode() == null) ? "" : MyPlace.getAddress().getPostcode() + " ") +
									((MyPlace.getAddress().getTown() == null) ? "" : MyPlace.getAddress().getTown() + " "),
							"search",
							(MyPlace.getIcon() == null) ? "" : MyPlace.getIcon(),
							MyPlace.getLat(),
							MyPlace.getLon() } );
				}
				else
				{
					// Places without name details use their display name unchanged.
					matrixCursor.addRow(new Object[]{ MyPlace.getOsmId(), MyPlace.getDisplayName(), "search", (MyPlace.getIcon() == null) ? "" : MyPlace.getIcon(), MyPlace.getLat(), MyPlace.getLon() } );
				}
			}
		}

		// Fallback row only when a places list was given but yielded no rows and the database
		// query succeeded with zero rows; it echoes inputText with id -10000 and coordinates 0.0.
		if ((Places != null) && (matrixCursor != null) && (matrixCursor.getCount() == 0) && (mCursor != null) && (mCursor.getCount() == 0))
		{
			// still no results
			matrixCursor.addRow(new Object[]{ -10000, inputText, "search", "",0.0D, 0.0D } );
		}

		// merge location results and database results
		MergeCursor mergeCursor = new MergeCursor(new Cursor[] { matrixCursor, mCursor });

		// MergeCursor skips null entries, so a failed database query still returns the place rows.
		if (mergeCursor != null)
		{
			// Returns the cursor already on row 0; on an empty result moveToFirst just returns
			// false.
			mergeCursor.moveToFirst();
		}

		return mergeCursor;
	}

	public boolean deleteAllDestinations()
	{
		String[] DeleteArg = {"history"};
		// Removes only "history" rows; home, work and search rows stay. True when at least one row
		// was deleted.
		return mDb.delete(FTS_VIRTUAL_TABLE, KEY_TYPE + "=?", DeleteArg) > 0;
	}

	public boolean deleteSingleDestination(String rowId)
	{
		String[] DeleteArg = {rowId};
		// docid is what the search queries expose as _id, so an _id from a stored row fits here;
		// place rows carry OSM ids instead.
		return mDb.delete(FTS_VIRTUAL_TABLE, "docid=?", DeleteArg) > 0;
	}

	public boolean updateDestinationTs(String rowId, String TimeStamp)
	{
		String[] updateArg = {rowId};
		ContentValues updateFields = new ContentValues();

		updateFields.put(KEY_TS, TimeStamp);

		// Only the timestamp column changes; searchData keeps the timestamp written at creation.
		int updateDone = mDb.update(FTS_VIRTUAL_TABLE, updateFields, "docid=?", updateArg);

		// Logs the count of updated rows at warning level.
		Log.w(TAG, Integer.toString(updateDone));

		return updateDone > 0;
	}
}
