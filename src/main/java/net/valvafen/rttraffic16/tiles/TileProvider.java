/*
 * Fetches and caches zoom-16 map tiles around a position and picks the way the device is most
 * likely on. getLocationTiles converts the position to a tile with GlobalMercator and queues the
 * center tile and its eight neighbours as TilesDownloader tasks on a small thread pool. A counter
 * that tileHandler decrements stops a new batch from starting until the previous one has drained.
 * getAddressFromTile scans a tile's GeoJSON for the nearest named segment whose bearing fits the
 * course, reads its speeds through getSpeed and posts the result to the caller's handler. The
 * remaining methods read and write the TILE_DATA and SPEED_DATA tables through the shared
 * TilesDbHelper; rows older than five days are ignored on read and removed by cleanTiles.
 */
package net.valvafen.rttraffic16.tiles;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.valvafen.rttraffic16.logic.Constants;
import net.valvafen.rttraffic16.logic.GlobalMercator;
import net.valvafen.rttraffic16.logic.Haversine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance, obtained through getInstance; every database method goes through
 * TilesDbHelper.getInstance with the stored context.
 */
public class TileProvider implements Constants {
	
    public static final String TAG = "TileProvider";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static TileProvider sInstance;
    /**
     * Static and assigned only in the constructor, so only the context passed on the first
     * getInstance call is ever used.
     */
    private static Context mCtx;
    
    /**
     * Latitude, Longitude, Course and addHandler hold the arguments of the latest getLocationTiles
     * call; the download thread reads Latitude and Longitude from these fields when it starts.
     */
    Double Latitude;
    Double Longitude;
    Double Course;
    Handler addHandler;
    /**
     * Meters of the previous batch's position, compared against the next one to decide whether
     * only the center tile needs refreshing.
     */
    Object[] lastMeters;

    /**
     * Pool that runs one TilesDownloader per tile; it is built in the constructor over
     * mDownloadWorkQueue.
     */
    private ThreadPoolExecutor executor;
	
    /**
     * Synchronized so that two threads calling at the same time cannot each build an instance; the
     * context argument is ignored once the instance exists.
     */
    public static synchronized TileProvider getInstance(Context context) {
 
        if (sInstance == null) {
        	sInstance = new TileProvider(context);
        }
        return sInstance;
    }
    
    /**
     * Each TilesDownloader is given this handler, and a 4101 message on it counts as one finished
     * tile, which lowers the counter that gates getLocationTiles.
     */
    private final Handler tileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch(msg.what){
          case 4101:
        	  // When this reaches 0, the next getLocationTiles call may start a new batch; msg.obj
        	  // carries the finished TileModel.
        	  nbRunningDownloads--;
        	  TileModel downloadedTile = (TileModel) msg.obj;
        	  if (nbRunningDownloads == 0){
        	  }
              break;
          default:
              super.handleMessage(msg);
              break;
          }
        }
      }; 
    
    /**
     * Count of tiles in the current batch that have not yet reported 4101; it is set to 9, or to 1
     * when only the center tile is redone.
     */
    private int nbRunningDownloads = 0;
    // Threads are terminated if inactive for more than 10 seconds.
	// Uses a work queue to hold tasks before they are executed.
    private final BlockingQueue<Runnable> mDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
	
    /**
     * Private so that instances come only from getInstance.
     */
    private TileProvider(Context context) {
    	int NUMBER_OF_CORES =Runtime.getRuntime().availableProcessors();
    	// Core and max sizes are equal, with a floor of 1: for example, 8 cores gives 8/3 = 2
    	// threads and 2 cores gives 1. The queue is unbounded, so extra tasks wait rather than add
    	// threads.
    	executor = new ThreadPoolExecutor(Math.max(NUMBER_OF_CORES/3, 1), // Initial pool size
    			Math.max(NUMBER_OF_CORES/3, 1), // Max pool size
				10,
				TimeUnit.SECONDS,
				mDownloadWorkQueue);
		mCtx = context;
    }
    
	/**
	 * Starts a background batch that downloads the tile under the position and its neighbours,
	 * unless a previous batch is still counted as running, in which case it only logs. Results go
	 * to myHandler through each TilesDownloader.
	 */
	public void getLocationTiles(
			Double myLatitude, 
			Double myLongitude,
			Double myCourse, 
			Handler myHandler) {
		this.Latitude = myLatitude;
		this.Longitude = myLongitude;
		this.Course = myCourse;
		this.addHandler = myHandler;
		
		if (this.nbRunningDownloads == 0){
			// One center tile plus its 8 neighbours at zoom 16, counted before the thread starts so
			// that a call made meanwhile finds the batch running.
			this.nbRunningDownloads = 3 * 3;
			// Mercator conversion and task creation run off the calling thread; the thread ends
			// once every task has been handed to the executor.
			Thread myThread = new Thread("checkLocationTiles"){
				public void run(){
					// The loops below walk offsets from -1 to 1 on x and from 1 down to -1 on y,
					// with threadCount numbering the tiles as they are queued.
					int LpX, LpY, threadCount = 0;
					int middleX = -1;
					int middleY = 1;
					int endX = 1;
					int endY = -1;
					
					boolean onlyDoCenter = false;
		        	GlobalMercator mercator = new GlobalMercator();
		        	// Returns x and y in meters, which are then passed to MetersToTile at zoom 16
		        	// to get the TMS tile indices in myTMSTile.
		        	Object[] myMeters = mercator.LatLonToMeters(Latitude, Longitude);
		        	Object[] myTMSTile = mercator.MetersToTile(Double.parseDouble(myMeters[0].toString()), Double.parseDouble(myMeters[1].toString()), 16);
					// Same position as last time: only the center tile is refreshed
					if (lastMeters != null && lastMeters[0].equals(myMeters[0]) && lastMeters[1].equals(myMeters[1])){
						// The meters are compared with equals, so only an exactly identical
						// position gives a repeat; the counter is then cut to the single center
						// download.
						onlyDoCenter = true;
						TileProvider.this.nbRunningDownloads = 1;
					}
					// Stored before any download starts, so the next call compares against this
					// position even if this batch fails.
					lastMeters = myMeters;
					// Removes tasks still waiting in the queue, so only this batch's tiles are
					// pending.
					executor.purge();
					mDownloadWorkQueue.clear();
					Object[] myCenterTileBounds;
					Object[] myCenterGoogleTile;
	        		// Bounds are read back as minX, minY, maxX, maxY, in that index order.
	        		myCenterTileBounds = mercator.TileLatLonBounds(
	        				Double.parseDouble(myTMSTile[0].toString()),
	        				Double.parseDouble(myTMSTile[1].toString())
	        				, 16);
	        		// GoogleTile turns the TMS indices into the x and y that are stored on the
	        		// TileModel and used as the TILEX and TILEY keys in the database.
	        		myCenterGoogleTile = mercator.GoogleTile(
	        				Double.parseDouble(myTMSTile[0].toString()),
	        				Double.parseDouble(myTMSTile[1].toString())
	        				, 16);
			        TileModel myCenterDownloadTile = new TileModel();
			        // The center tile always gets id 0 and isCenter true, and it is queued before
			        // any neighbour.
			        myCenterDownloadTile.id = threadCount;
					myCenterDownloadTile.x = Double.parseDouble(myCenterGoogleTile[0].toString());
					myCenterDownloadTile.y = Double.parseDouble(myCenterGoogleTile[1].toString());
			        myCenterDownloadTile.minX = Double.parseDouble(myCenterTileBounds[0].toString());
			        myCenterDownloadTile.minY = Double.parseDouble(myCenterTileBounds[1].toString());
			        myCenterDownloadTile.maxX = Double.parseDouble(myCenterTileBounds[2].toString());
			        myCenterDownloadTile.maxY = Double.parseDouble(myCenterTileBounds[3].toString());
			        myCenterDownloadTile.latitude = myLatitude;
			        myCenterDownloadTile.longitude = myLongitude;
			        myCenterDownloadTile.course = myCourse;
			        myCenterDownloadTile.zoom = 16;
			        myCenterDownloadTile.isCenter = true;
			        executor.execute(new TilesDownloader(myCenterDownloadTile, addHandler, tileHandler, mCtx));
					threadCount++;

					if(!onlyDoCenter){
						// Neighbour ids follow loop order: (-1,1)=1, (-1,0)=2, (-1,-1)=3, (0,1)=4,
						// (0,-1)=5, (1,1)=6, (1,0)=7, (1,-1)=8.
						for (LpX = middleX; LpX <= endX; LpX++) {
							for (LpY = middleY; LpY >= endY; LpY--) {
									// Skips offset (0,0) because the center tile was already
									// queued above.
									if (!(LpX == 0 && LpY == 0)) {
						        		Object[] myTileBounds;
						        		Object[] myGoogleTile;
						        		// Offsets are added to the TMS indices before the
						        		// conversion, so the neighbour's Google tile and bounds
						        		// are derived the same way as the center's.
						        		myTileBounds = mercator.TileLatLonBounds(
						        				Double.parseDouble(myTMSTile[0].toString()) + LpX,
						        				Double.parseDouble(myTMSTile[1].toString()) + LpY
						        				, 16);
						        		myGoogleTile = mercator.GoogleTile(
						        				Double.parseDouble(myTMSTile[0].toString()) + LpX,
						        				Double.parseDouble(myTMSTile[1].toString()) + LpY
						        				, 16);
								        TileModel myDownloadTile = new TileModel();
								        myDownloadTile.id = threadCount;
										myDownloadTile.x = Double.parseDouble(myGoogleTile[0].toString());
										myDownloadTile.y = Double.parseDouble(myGoogleTile[1].toString());
								        myDownloadTile.minX = Double.parseDouble(myTileBounds[0].toString());
								        myDownloadTile.minY = Double.parseDouble(myTileBounds[1].toString());
								        myDownloadTile.maxX = Double.parseDouble(myTileBounds[2].toString());
								        myDownloadTile.maxY = Double.parseDouble(myTileBounds[3].toString());
								        myDownloadTile.latitude = myLatitude;
								        myDownloadTile.longitude = myLongitude;
								        myDownloadTile.course = myCourse;
								        myDownloadTile.zoom = 16;
								        myDownloadTile.isCenter = false;
								        executor.execute(new TilesDownloader(myDownloadTile, addHandler, tileHandler, mCtx));
										threadCount++;
									}
								}
							}
						}
				}
				
			};
			myThread.start();
		} else {
			Log.i(TAG, "getLocationTiles. Impossible to start location tiles download as previous process is not finished");
		}
	}
	
	/**
	 * Returns nothing; on success it posts what 4100 with an Intent holding OsmId, Name, Ref,
	 * Speed and Avg to myAddHandler. With no matching segment, the strings stay empty and Speed
	 * and Avg stay null. On any parse or lookup exception it only logs and posts nothing.
	 */
	public void getAddressFromTile(TileModel myTile, Boolean fromDB, Handler myAddHandler) {
			// Starting best distance; a segment must be closer than this and also within 100 to be
			// taken.
			double lastAddressAccuracy = 2000;
			String lastAddressName = "";
			String lastAddressRef = "";
			String lastAddressOsmId = "";
			Double lastAddressSpeed = null;
			Double lastAddressAvg = null;
		try {
			JSONObject JsonResponse = new JSONObject(myTile.geoJSON);
			JSONArray Features = JsonResponse.getJSONArray("features");

			// Loop around all results ways
			for (int i = 0; i < Features.length(); i++) {
				// Parsing Each Way list
				JSONObject tmpFeature = Features.getJSONObject(i);
				JSONObject geometry = tmpFeature.getJSONObject("geometry");
				JSONObject properties = tmpFeature.getJSONObject("properties");
				JSONArray coordinates = geometry.getJSONArray("coordinates");
				// tmp var
				String name = ""; 
				String ref = ""; 
				String osm_id = ""; 					
				
				if(properties.has("name"))
					name = properties.getString("name");
				if(properties.has("ref"))
					ref = properties.getString("ref");
				if(properties.has("id"))
					osm_id = properties.getString("id");
				// distinction between LineString and MultiLineString
				double startLocationLat = 0;
				double startLocationLon = 0;

				// A MultiLineString holds an array of lines, and a LineString holds a single line;
				// both are walked one segment at a time.
				if(geometry.getString("type").equals("MultiLineString")){
					// loop on the coordinates line by line
					for (int j = 0; j < coordinates.length(); j++) { 
						// Reset for each line, so that no segment is formed between the end of one
						// line and the start of the next.
						startLocationLat =  0;
						startLocationLon =  0;
						JSONArray coordinate = coordinates.getJSONArray(j);
						// loop again around the lng line to get all Points of the way
						for (int k = 0; k < coordinate.length(); k++) {
							// GeoJSON positions are [longitude, latitude], hence index 1 for
							// latitude and 0 for longitude. A point at exactly 0,0 is taken as a
							// new start rather than a segment end.
							JSONArray mCoordinate = coordinate.getJSONArray(k);
							// check if this point is the start of the way
							if (startLocationLat == 0 && startLocationLon == 0) {
								// preload first line point
								startLocationLat = mCoordinate.getDouble(1);
								startLocationLon = mCoordinate.getDouble(0);
							} else {
								// All other points of the way
								// get latitude and longitude of the end of the line
								double stopLocationLat = mCoordinate.getDouble(1);
								double stopLocationLon = mCoordinate.getDouble(0);
								// Distance from the tile's stored position to this segment,
								// compared below against the limit of 100 and the best distance
								// found so far.
								double distanceFromSeg = Haversine.getGeoDistancePointToSegment (startLocationLat, startLocationLon, stopLocationLat, stopLocationLon, myTile.latitude, myTile.longitude);
								double segmentBearing = Haversine.bearingToLocation (startLocationLat, startLocationLon, stopLocationLat, stopLocationLon);
								// Smallest angle between segment bearing and course: for a segment
								// at 350 and a course of 10, |350-10| % 360 = 340 and |360-340| %
								// 360 = 20, so the delta is 20 and within 70.
								double DeltaBearingH = Math.abs(segmentBearing - myTile.course) % 360.0d;
								double DeltaBearingAH = Math.abs(360.0d - DeltaBearingH) % 360.0d;
								double BearingDelta = Math.min(Math.abs(DeltaBearingH), Math.abs(DeltaBearingAH));
								Boolean courseMatch = false;
								// A course of -1 accepts any bearing; otherwise the reversed
								// segment is also tried, so a way that is travelled against its
								// point order still matches.
								if (BearingDelta <= 70 || myTile.course == -1) {
									courseMatch = true;
								} else {
									// Try the segment in the opposite direction
									segmentBearing = Haversine.bearingToLocation (stopLocationLat, stopLocationLon, startLocationLat, startLocationLon);
									DeltaBearingH = Math.abs(segmentBearing - myTile.course) % 360.0d;
									DeltaBearingAH = Math.abs(360.0d - DeltaBearingH) % 360.0d;
									if (Math.min(Math.abs(DeltaBearingH), Math.abs(DeltaBearingAH)) <= 70 || myTile.course == -1) {
										courseMatch = true;
									}
								}
								// Strictly closer than the best so far, so on equal distances the
								// first segment found is kept.
								if (lastAddressAccuracy > distanceFromSeg && distanceFromSeg <= 100 && courseMatch) {
										// Ways with a blank name and a blank ref never win, even
										// when they are nearest.
										if(!name.trim().equals("") || !ref.trim().equals("")){
											lastAddressAccuracy = distanceFromSeg;
											lastAddressName = name;
											lastAddressRef = ref;
											lastAddressOsmId = osm_id;
											// getSpeed returns -1 for a field when the way has no
											// SPEED_DATA row.
											Object[] speeds = this.getSpeed(osm_id);					
											if (speeds[0] != null)
												lastAddressSpeed = Double.parseDouble(speeds[0].toString());
											else 
												lastAddressSpeed = (double) 0;
											if (speeds[1] != null)
												lastAddressAvg = Double.parseDouble(speeds[1].toString());
											else 
												lastAddressAvg = (double) 0;
										}
								}
								
								// The segment end becomes the next segment's start, so each
								// consecutive pair of points is tested once.
								startLocationLat = stopLocationLat;
								startLocationLon = stopLocationLon;
							}
						}
					}
				} else if (geometry.getString("type").equals("LineString")){
					// All other points of the way
					JSONArray coordinate = coordinates;
					// loop again around the lng line to get all Points of the way
					for (int k = 0; k < coordinate.length(); k++) {
						// Same per-segment test as in the MultiLineString branch, over a single
						// line.
						JSONArray mCoordinate = coordinate.getJSONArray(k);
						// check if this point is the start of the way
						if (startLocationLat == 0 && startLocationLon == 0) {
							// preload first line point
							startLocationLat = mCoordinate.getDouble(1);
							startLocationLon = mCoordinate.getDouble(0);
						} else {
							// All other points of the way
							// get latitude and longitude of the end of the line
							double stopLocationLat = mCoordinate.getDouble(1);
							double stopLocationLon = mCoordinate.getDouble(0);
							double distanceFromSeg = Haversine.getGeoDistancePointToSegment (startLocationLat, startLocationLon, stopLocationLat, stopLocationLon, myTile.latitude, myTile.longitude);
							double segmentBearing = Haversine.bearingToLocation (startLocationLat, startLocationLon, stopLocationLat, stopLocationLon);
							double DeltaBearingH = Math.abs(segmentBearing - myTile.course) % 360.0d;
							double DeltaBearingAH = Math.abs(360.0d - DeltaBearingH) % 360.0d;
							double BearingDelta = Math.min(Math.abs(DeltaBearingH), Math.abs(DeltaBearingAH));
							Boolean courseMatch = false;
							if (BearingDelta <= 70 || myTile.course == -1) {
								courseMatch = true;
							} else {
								// Try the segment in the opposite direction
								segmentBearing = Haversine.bearingToLocation (stopLocationLat, stopLocationLon, startLocationLat, startLocationLon);
								DeltaBearingH = Math.abs(segmentBearing - myTile.course) % 360.0d;
								DeltaBearingAH = Math.abs(360.0d - DeltaBearingH) % 360.0d;
								if (Math.min(Math.abs(DeltaBearingH), Math.abs(DeltaBearingAH)) <= 70 || myTile.course == -1) {
									courseMatch = true;
								}
							}
							if (lastAddressAccuracy > distanceFromSeg && distanceFromSeg <= 100 && courseMatch) {
									if(!name.trim().equals("") || !ref.trim().equals("")){
										lastAddressAccuracy = distanceFromSeg;
										lastAddressName = name;
										lastAddressRef = ref;
										lastAddressOsmId = osm_id;
										Object[] speeds = this.getSpeed(osm_id);					
										if (speeds[0] != null)
											lastAddressSpeed = Double.parseDouble(speeds[0].toString());
										else 
											lastAddressSpeed = (double) -1;
										if (speeds[1] != null)
											lastAddressAvg = Double.parseDouble(speeds[1].toString());
										else 
											lastAddressAvg = (double) -1;
									}
							}
							
							startLocationLat = stopLocationLat;
							startLocationLon = stopLocationLon;
						}
					}
				}
			}
			// Built only for the log line below; the Intent carries the same values as separate
			// extras.
			String lastAddress = lastAddressName + "/" + lastAddressRef + " (" + lastAddressOsmId + "). Limit:"+ lastAddressSpeed  + " Avg:"+ lastAddressAvg;
			Log.i(TAG, "Found address: " + lastAddress);
			 
			Intent iAddress = new Intent();
			iAddress.putExtra("OsmId", lastAddressOsmId);
			iAddress.putExtra("Name", lastAddressName);
			iAddress.putExtra("Ref", lastAddressRef);
			iAddress.putExtra("Speed", lastAddressSpeed);
			iAddress.putExtra("Avg", lastAddressAvg);
			// 4100 is the message code the receiving handler gets for an address result.
			myAddHandler.obtainMessage(4100, iAddress).sendToTarget();
		} catch (Exception ex) {
			// The raw GeoJSON is appended to the log so that the failing tile can be inspected.
			Log.e(TAG, "Error parsing tile geoJSON ("+myTile.id+","+myTile.x+","+myTile.y+"): " + ex.getMessage() + " //// " + myTile.geoJSON);
		}
	}

	/**
	 * Removes every TILE_DATA row with this tile's x and y at any zoom; returns false only when
	 * SQLite throws.
	 */
	public boolean deleteTile(
			TileModel myTile
			) {
		boolean deleteSuccess = false;
		TilesDbHelper helper = TilesDbHelper.getInstance(mCtx);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			// Coordinates are concatenated into the SQL as numbers rather than bound as
			// parameters.
			database.execSQL("DELETE FROM TILE_DATA WHERE TILEX = "+myTile.x+" AND TILEY = "+myTile.y);
			deleteSuccess = true;
		} catch (SQLException e) {
			Log.e(TAG, "deleteTile error:" + e.getMessage());
		}
		return deleteSuccess;
	}
	
	/**
	 * Stores the tile's GeoJSON with a local timestamp; it returns false and inserts nothing when
	 * the GeoJSON does not parse or the insert throws.
	 */
	public boolean insertTile(
			TileModel myTile
			) {
		boolean insertSuccess = false;
		TilesDbHelper helper = TilesDbHelper.getInstance(mCtx);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			try{
				// The text is parsed first, so invalid JSON is rejected before reaching the table,
				// and the stored form is re-serialized by JSONObject.
				JSONObject myTileJSON = new JSONObject(myTile.geoJSON);
				// sqlEscapeString quotes the JSON and doubles its single quotes so it can be
				// embedded as a SQL literal.
				database.execSQL( 
						"INSERT INTO TILE_DATA ("+
							"TILEX, "+
							"TILEY, "+
							"TILEZOOM , "+
							"TILEGEOJSON, "+
							"TILEUPDATETS) VALUES ("+
							myTile.x+","+
							myTile.y+","+
							myTile.zoom+","+
							DatabaseUtils.sqlEscapeString(myTileJSON.toString())+","+
							"DATETIME('now','localtime'))");
			insertSuccess = true;
			} catch (JSONException e) {
				Log.e(TAG, "insertTile JSON parse error:" + e.getMessage());
			}
				
		} catch (SQLException e) {
			Log.e(TAG, "insertTile error:" + e.getMessage());
		}
		return insertSuccess;
	}

	/**
	 * Removes all SPEED_DATA rows for this tile's x and y; returns false only when SQLite throws.
	 */
	public boolean deleteSpeed(
			TileModel myTile
			) {
		boolean deleteSuccess = false;
		TilesDbHelper helper = TilesDbHelper.getInstance(mCtx);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			database.execSQL("DELETE FROM SPEED_DATA WHERE TILEX = "+myTile.x+" AND TILEY = "+myTile.y);
			deleteSuccess = true;
		} catch (SQLException e) {
			Log.e(TAG, "deleteSpeed error:" + e.getMessage());
		}
		return deleteSuccess;
	}
	
	/**
	 * Inserts one SPEED_DATA row per entry in the "ways" array of speedData. There is no
	 * surrounding transaction, so rows inserted before a JSONException stay and the method returns
	 * false. An empty array inserts nothing and returns true.
	 */
	public boolean insertSpeed(
			TileModel myTile,
			JSONObject speedData
			) {
		boolean insertSuccess = false;
		TilesDbHelper helper = TilesDbHelper.getInstance(mCtx);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			try{
				// getJSONArray throws JSONException when "ways" is absent, which is caught below.
				JSONArray ways = speedData.getJSONArray("ways");
				for (int i = 0; i < ways.length(); i++) {

					JSONObject way = ways.getJSONObject(i);
					// tmp var
					String avg_speed = ""; 
					String maxspeed = ""; 
					String osm_id = ""; 	
					
					if(way.has("avg_speed"))
						avg_speed = way.getString("avg_speed");
					if(way.has("maxspeed"))
						maxspeed = way.getString("maxspeed");
					if(way.has("osm_id"))
						osm_id = way.getString("osm_id");
					
					// Way values are bound as parameters. A JSON null read with getString comes
					// back as the text "null" and is stored as "-1"; a missing key is stored as an
					// empty string.
					database.execSQL( 
						"INSERT INTO SPEED_DATA ("+
							"OSM_ID, "+
							"SPEEDLIMIT, "+
							"SPEEDAVERAGE, "+
							"TILEX, "+
							"TILEY, "+
							"TILEZOOM, "+
							"SPEEDUPDATETS) VALUES (?,?,?,"+
							myTile.x+","+
							myTile.y+","+
							myTile.zoom+","+
							"DATETIME('now','localtime')"+");",
						new Object[] {
							osm_id,
							(maxspeed.equals("null")?"-1":maxspeed),
							(avg_speed.equals("null")?"-1":avg_speed)
						});
					// Runs once per way, so the tile's SPEEDUPDATETS ends up at the time of the
					// last insert; getTileFromDb reads it back as SPEEDDELTATS.
					database.execSQL( 
							"UPDATE TILE_DATA SET SPEEDUPDATETS = DATETIME('now','localtime') WHERE TILEX = "+myTile.x+" AND TILEY = "+myTile.y+";");
				}
				insertSuccess = true;
			} catch (JSONException e) {
				Log.e(TAG, "insertSpeedTile JSON parse error:" + e.getMessage());
			}

				
		} catch (SQLException e) {
			Log.e(TAG, "insertSpeedTile error:" + e.getMessage());
		}
		return insertSuccess;
	}
	
	/**
	 * Returns {limit, average} as Doubles for the way's id, with both set to -1 when no row is
	 * found or the query fails.
	 */
	public Object[] getSpeed(
			String osmId
			) {
		// Defaults are returned unchanged when the cursor is empty or an exception is caught.
		Object[] resu = {(double) -1, (double) -1};
		
		Cursor cursor = null;
		TilesDbHelper helper = TilesDbHelper.getInstance(mCtx);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			// If several rows share the id, the one with the highest limit wins, and then the one
			// with the highest average.
			cursor =  
				database.rawQuery(
				"SELECT SPEEDLIMIT, SPEEDAVERAGE FROM SPEED_DATA WHERE OSM_ID = ? ORDER BY SPEEDLIMIT DESC, SPEEDAVERAGE DESC LIMIT 1"
				, new String[] { String.valueOf(osmId) });
			int LpLimitColumnIndex  = cursor.getColumnIndexOrThrow ("SPEEDLIMIT");
			int LpAverageColumnIndex  = cursor.getColumnIndexOrThrow ("SPEEDAVERAGE");
			
            // getDouble returns a primitive that is boxed into the array, so neither entry is ever
            // null.
            if (cursor.moveToFirst()) {
            	resu[0] = cursor.getDouble(LpLimitColumnIndex);
            	resu[1] = cursor.getDouble(LpAverageColumnIndex);
            } 
		} catch (Exception e) {
			Log.e(TAG, "getSpeed error:" + e.getMessage());
		} finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}

		return resu;
	}

	/**
	 * Number of rows in TILE_DATA, or 0 when the query fails.
	 */
	public long getTileCount() {
		long NbRec = 0;
		Cursor cursor = null;
		TilesDbHelper helper = TilesDbHelper.getInstance(mCtx);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			// COUNT always yields exactly one row, so moveToFirst fails only if the cursor itself
			// is broken.
			cursor =  database.rawQuery(
			"SELECT COUNT(1) as NB FROM TILE_DATA"
			, null);
			int LpNbColumnIndex  = cursor.getColumnIndexOrThrow ("NB");
            if (cursor.moveToFirst()) {
            	NbRec = cursor.getLong(LpNbColumnIndex);
            } 
		} catch (Exception e) {
			Log.e(TAG, "getTileCount error:" + e.getMessage());
		} finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}
		return NbRec;
	}
	
	/**
	 * Returns a new TileModel: it is filled from the database when a row is found, and otherwise
	 * left with its constructed defaults. Callers have to tell the two cases apart from those
	 * defaults.
	 */
	public TileModel getTileFromDb(Long TileX, Long TileY) {
		TileModel myDbTile = new TileModel();
		Cursor cursor = null;
		TilesDbHelper helper = TilesDbHelper.getInstance(mCtx);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			// JulianDay differences are in days, so DELTATS < 5 keeps only tiles stored less than
			// five days ago; SQLite lets the WHERE clause use the DELTATS alias.
			cursor =  
				database.rawQuery(
				"SELECT TILEID, TILEX, TILEY"+
					", TILEZOOM , TILEGEOJSON"+
					", TILEUPDATETS, (JulianDay(DATETIME('now','localtime')) - JulianDay(TILEUPDATETS)) AS DELTATS"+
					", (JulianDay(DATETIME('now','localtime')) - JulianDay(SPEEDUPDATETS)) AS SPEEDDELTATS"+
					", DATETIME('now','localtime')"+
					" FROM TILE_DATA WHERE TILEX = "+TileX+" AND TILEY = "+TileY+" AND DELTATS < 5 LIMIT 1"
				, null);
			int LpIdColumnIndex  = cursor.getColumnIndexOrThrow ("TILEID");
			int LpXColumnIndex  = cursor.getColumnIndexOrThrow ("TILEX");
			int LpYColumnIndex  = cursor.getColumnIndexOrThrow ("TILEY");
			int LpJSONColumnIndex  = cursor.getColumnIndexOrThrow ("TILEGEOJSON");
			int LpSpeedTSDeltaColumnIndex  = cursor.getColumnIndexOrThrow ("SPEEDDELTATS");
            // Only the first matching row is read because of LIMIT 1.
            if (cursor.moveToFirst()) {
            	// FOUND TILE in DB
            	myDbTile.id =cursor.getInt(LpIdColumnIndex);
            	myDbTile.x = cursor.getInt(LpXColumnIndex);
            	myDbTile.y = cursor.getInt(LpYColumnIndex);
    			myDbTile.geoJSON = cursor.getString(LpJSONColumnIndex);
    			// getInt drops the fractional part, so a speed update 0.7 days old gives 0.
    			myDbTile.speedTSDelta = cursor.getInt(LpSpeedTSDeltaColumnIndex);
            } 
		} catch (Exception e) {
			Log.e(TAG, "getTileFromDb error:" + e.getMessage());
		} finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}
		return myDbTile;
	}

	/**
	 * Deletes tile and speed rows older than five days, using the same day arithmetic as
	 * getTileFromDb; returns false when either delete throws.
	 */
	public boolean cleanTiles() {
		boolean cleanSuccess = false;
		TilesDbHelper helper = TilesDbHelper.getInstance(mCtx);
		try {
			SQLiteDatabase database = helper.getWritableDatabase();
			// A row with a NULL timestamp yields NULL in the comparison and is never deleted.
			database.execSQL("DELETE FROM TILE_DATA WHERE (JulianDay(DATETIME('now','localtime')) - JulianDay(TILEUPDATETS)) > 5");
			database.execSQL("DELETE FROM SPEED_DATA WHERE (JulianDay(DATETIME('now','localtime')) - JulianDay(SPEEDUPDATETS)) > 5");
			cleanSuccess = true;
		} catch (SQLException e) {
			Log.e(TAG, "cleanSuccess error:" + e.getMessage());
		}
		return cleanSuccess;
	}

}
