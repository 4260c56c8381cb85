/*
 * Shows and edits one notification point. onCreate decodes the type icons and looks up the item by
 * the id argument. onCreateView fills the holder views from it and picks an icon resource, and
 * onMapReady then places a draggable marker that combines that icon with an arrow rotated to the
 * bearing. Seek bar changes redraw that marker, and dragging updates the shown coordinates. The
 * save and delete menu actions run an XML-RPC call on a background thread; on an "Ok" reply the
 * callback applies the same change to the local SQLite table, hands control back to the activity
 * and refreshes the list fragment. Save reads IconMarker's position, so the map must have been set
 * up first.
 */
package net.valvafen.rttraffic16.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.Arrays;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCClient;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCException;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCFault;

import org.apache.http.conn.HttpHostConnectException;

/**
 * A fragment showing the details of a single notification, with a map to move
 * the point and controls to change its bearing, type and speed.
 */
public class NotificationDetailFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, GoogleMap.OnMapClickListener, OnMapReadyCallback, GoogleMap.OnMarkerDragListener, Constants {
	/**
	 * Bundle key whose String value is looked up in NotificationContent.ITEM_MAP during onCreate.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	private static final String TAG = "NotifListDetail";
	/**
	 * SQLite database opened by the save and delete callbacks for their local update.
	 */
	public static final String DATABASE_NAME = "RTTRAFFICDB";

	/**
	 * Formats coordinates with at most three decimals and no trailing zeros; e.g. 7.123456 gives
	 * "7.123" and 45.0 gives "45".
	 */
	private final DecimalFormat LocationDigits = new DecimalFormat("0.###"); 

	/**
	 * The notification item this fragment is presenting.
	 */
	private NotificationContent.NotificationItem mItem;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NotificationDetailFragment() {
	}

	/**
	 * Views of the detail layout plus the chosen icon resource id; only created when mItem is
	 * non-null.
	 */
	private ViewHolder holder;
	/**
	 * Mode passed to getSharedPreferences when the callbacks read the table name.
	 */
	private int PreferenceMode;
	/**
	 * Flipped by XMLRPCMethod each time a call fails.
	 */
	private boolean mToggleIndeterminate = true;
	/**
	 * Table holding the points; before each update or delete it is replaced by the
	 * "RTPOINTS_TABLE" preference, which defaults to this same name.
	 */
	private String RTPOINTS_TABLE = "EVENTS_POINTS";
	/**
	 * Assigned only in onMapReady; onProgressChanged checks it for null before redrawing the
	 * marker.
	 */
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	private Vibrator vibrator;  //for vibrator
	private Bitmap mPolice; //map_speedtrap
	private Bitmap mOtherAccident; //map_incident
	private Bitmap mTraffic; //map_light
	private Bitmap mSpeed; //map_speedcam
	private Bitmap mSegment; //map_segment
	private Bitmap mTempRadar; //map_speedcam
	private Bitmap mTempTraffic; //map_light
	private Bitmap mRoadWork; //map_roadworks
	private Bitmap mAccident; //map_accident
	private Bitmap mError; //shown when the type cannot be parsed
	private Bitmap mEmpty; //blank_tile
	/**
	 * Set in onCreateView when the hosting activity's layout contains
	 * notification_detail_container.
	 */
	private boolean mTwoPane;
	/**
	 * Draggable marker created in setUpMap; its current position is what save sends to the server
	 * and writes to the database.
	 */
	Marker IconMarker;
	/**
	 * Circle around the original point, added hidden with zero colours.
	 */
	Circle IconCircle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MODE_MULTI_PROCESS exists from Honeycomb on; older platforms fall back to MODE_PRIVATE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			this.PreferenceMode = Context.MODE_MULTI_PROCESS; 
		} else {   
			this.PreferenceMode = Context.MODE_PRIVATE; 
		}
		// Without this, onCreateOptionsMenu is never called and the save, cancel and delete items
		// do not appear.
		setHasOptionsMenu(true);
		vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		// Decoded once for the holder's ImageView; the map marker decodes its own copy from
		// holder.IconDrawable instead.
		mPolice = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_speedtrap);
		mOtherAccident = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_incident);
		mTraffic = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_light);
		mSpeed = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_speedcam);
		mSegment = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_segment);
		mTempRadar = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_speedcam);
		mTempTraffic = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_light);
		mRoadWork = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_roadworks);
		mAccident = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.map_accident);
		mError = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.cancel_notif);
		mEmpty = BitmapFactory.decodeResource(getActivity().getBaseContext().getResources(), R.drawable.blank_tile);

		// If the key is absent or the id is not in ITEM_MAP, mItem stays null and onCreateView
		// leaves the views unfilled.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			mItem = NotificationContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_notification_detail, container, false);
		// The activity's layout having the detail container marks the two-pane layout.
		if (getActivity().findViewById(R.id.notification_detail_container) != null) {
			mTwoPane = true;
		}

		if (mItem != null) {
			holder = new ViewHolder();
			holder.location = ((TextView) rootView.findViewById(R.id.notification_location));
			holder.timestamp = ((TextView) rootView.findViewById(R.id.notification_timestamp));
			holder.icon = ((ImageView) rootView.findViewById(R.id.notification_type_icon));
			holder.bearing = ((SeekBar) rootView.findViewById(R.id.notification_bearing));
			holder.bearingvalue = ((TextView) rootView.findViewById(R.id.bearing_value));
			holder.type = ((Spinner) rootView.findViewById(R.id.notification_type));
			holder.speed = ((Spinner) rootView.findViewById(R.id.notification_speed));
			holder.speedlabel = ((TextView) rootView.findViewById(R.id.speed_label));

			holder.timestamp.setText(mItem.timestamp);

			holder.location.setText(LocationDigits.format(mItem.lat)+" - "+LocationDigits.format(mItem.lon));
			holder.bearing.setOnSeekBarChangeListener(this);
			// Progress is bearing minus one, and every reader adds one back, so the range starts
			// at 1°; e.g. bearing 90 sets progress 89. The listener is attached first, so a change
			// here also updates bearingvalue through onProgressChanged; mMap is still null here,
			// so the marker is not redrawn.
			holder.bearing.setProgress((int)mItem.bearing-1);
			holder.bearingvalue.setText((int)mItem.bearing+"°");
			// Spinner positions follow the order of the entryvalues arrays, so the item's stored
			// speed and type strings are located by indexOf in those arrays.
			int speed_position = Arrays.asList(getResources().getStringArray(R.array.entryvalues_list_speeds)).indexOf(mItem.speed);
			holder.speed.setSelection(speed_position);
			int position = Arrays.asList(getResources().getStringArray(R.array.entryvalues_list_radar_types)).indexOf(mItem.type);
			holder.type.setSelection(position);
			// Speed spinner and its label are shown only when the selected type's value parses to
			// 13.
			holder.type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (Integer.parseInt(getResources().getStringArray(R.array.entryvalues_list_radar_types)[position]) == 13) {
						holder.speed.setVisibility(View.VISIBLE);
						holder.speedlabel.setVisibility(View.VISIBLE);
					} else {
						holder.speed.setVisibility(View.GONE);
						holder.speedlabel.setVisibility(View.GONE);
					}
				}
				public void onNothingSelected(AdapterView<?> parent) { 
				}
			});
			// Init the view with the right type
			if ("13".equals(mItem.type)) {
				holder.speed.setVisibility(View.VISIBLE);
				holder.speedlabel.setVisibility(View.VISIBLE);
			} else {
				holder.speed.setVisibility(View.GONE);
				holder.speedlabel.setVisibility(View.GONE);
			}
			// Picks the list icon and the drawable id later used for the map marker. The tests run
			// in order; e.g. type "1" from a source starting with "SCDB" gets the traffic icon,
			// while type "1" from another source reaches the speed test: speed "50" gives the
			// speed icon and "0" the blank tile.
			try {
				if (Integer.parseInt(mItem.type) == 11) {
					holder.icon.setImageBitmap(mPolice);
					holder.IconDrawable = R.drawable.map_speedtrap;
				} else if (Integer.parseInt(mItem.type) == 10) {
					holder.icon.setImageBitmap(mOtherAccident);
					holder.IconDrawable = R.drawable.map_incident;
				} else if (Integer.parseInt(mItem.type) == 1 && mItem.source.startsWith("SCDB") || Integer.parseInt(mItem.type) == 2 && mItem.source.startsWith("speedcamerapoi")) {
					holder.icon.setImageBitmap(mTraffic);
					holder.IconDrawable = R.drawable.map_light;
				} else if (Integer.parseInt(mItem.type) == 12) {
					holder.icon.setImageBitmap(mSegment);
					holder.IconDrawable = R.drawable.map_segment;
				} else if (Integer.parseInt(mItem.type) == 13) {
					holder.icon.setImageBitmap(mTempRadar);
					holder.IconDrawable = R.drawable.map_speedcam;
				} else if (Integer.parseInt(mItem.type) == 14) {
					holder.icon.setImageBitmap(mTempTraffic);
					holder.IconDrawable = R.drawable.map_light;
				} else if (Integer.parseInt(mItem.type) == 15) {
					holder.icon.setImageBitmap(mRoadWork);
					holder.IconDrawable = R.drawable.map_roadworks;
				} else if (Integer.parseInt(mItem.type) == 16) {
					holder.icon.setImageBitmap(mAccident);
					holder.IconDrawable = R.drawable.map_accident;
				} else if (Integer.parseInt(mItem.speed) > 0) {
					holder.icon.setImageBitmap(mSpeed);
					holder.IconDrawable = R.drawable.map_speedcam;
				} else {
					holder.icon.setImageBitmap(mEmpty);
					holder.IconDrawable = R.drawable.blank_tile;
				}
			} catch (NumberFormatException e) {
				holder.icon.setImageBitmap(mError);      	  
				holder.IconDrawable = R.drawable.cancel_notif;
			}


			
		}
		setUpMapIfNeeded(savedInstanceState);
		return rootView;
	}
	
	@Override
	public  void onDetach() {
	    super.onDetach();
	    try {
	    	// Removes the map fragment from the activity's fragment manager when this fragment
	    	// detaches; any exception from the lookup or commit is swallowed.
	    	SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notification_map);
	    	if (mapFragment != null) {
	    		getActivity().getSupportFragmentManager().beginTransaction().remove(getActivity().getSupportFragmentManager()
	    				.findFragmentById(R.id.notification_map)).commit();
	    	}
	    } catch (Exception e) {
	    	// Ignore the error this exception
	    } 
	}  

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.notif_detail_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.save_changes:
			//Send the changes to the server, then update the local DB
			int typeposition = Arrays.asList(getResources().getStringArray(R.array.entries_list_radar_types)).indexOf(holder.type.getSelectedItem().toString());
			String typevalue = getResources().getStringArray(R.array.entryvalues_list_radar_types)[typeposition];
			String s = "Save item id:"+mItem.id+" SSN:"+mItem.ssn+" Lat,Lon:"+IconMarker.getPosition().latitude+","+IconMarker.getPosition().longitude+" Bearing:"+(holder.bearing.getProgress()+1)+" type:"+typevalue+" speed:"+holder.speed.getSelectedItem().toString();
			// The uri and client fields are replaced on each action; the XMLRPCException handler
			// reads uri's host for its message.
			uri = URI.create("https://rpc.notification-host.example:443/xmlrpc-2.0/trafficrpc/server.php");
			client = new XMLRPCClient(uri,true);
			// callFinished runs on the UI thread via the worker's Handler, and only while
			// getActivity() is non-null.
			XMLRPCMethod SaveMethod = new XMLRPCMethod("rttraffic.SaveUserNotif", new XMLRPCMethodCallback() {
				public void callFinished(Object result) {
					// Only the exact reply "Ok" updates the local copy; anything else shows a
					// toast and leaves the database untouched.
					if (result.toString().equals("Ok")) {
						SQLiteDatabase UpdateNotifDB = null ;
						SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("GlobTempSettings",  PreferenceMode);
						// The table name is re-read from preferences so the update targets the
						// table currently configured.
						RTPOINTS_TABLE = prefs.getString("RTPOINTS_TABLE", "EVENTS_POINTS");
						try {
							UpdateNotifDB = getActivity().getBaseContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null); 
							try {
								// Extract type and speed
								int typeposition = Arrays.asList(getResources().getStringArray(R.array.entries_list_radar_types)).indexOf(holder.type.getSelectedItem().toString());
								String TmpType = getResources().getStringArray(R.array.entryvalues_list_radar_types)[typeposition];
								String TmpSpeed = holder.speed.getSelectedItem().toString();
								// Speed is stored only for type 13; every other type stores "0",
								// whereas the server call sent the spinner's speed.
								if (Integer.parseInt(TmpType) != 13) {TmpSpeed="0"; }
								// Column values are bound as ? parameters and written as strings;
								// the table name is concatenated because SQLite cannot bind
								// identifiers.
								UpdateNotifDB.execSQL("UPDATE "+RTPOINTS_TABLE+" SET "+
										"PTLAT = ?, "+
										" PTLON = ?, "+
										" PTBEARFRONT = ?, "+
										" PTSPEED = ?, "+
										" PTTYPE = ? WHERE PTID = ?",
										new Object[] { String.valueOf(IconMarker.getPosition().latitude),
												String.valueOf(IconMarker.getPosition().longitude),
												String.valueOf(holder.bearing.getProgress()+1),
												TmpSpeed, TmpType, String.valueOf(mItem.id) });
							} catch( Exception ExUp ) {
								Log.e(TAG, "Error while updating Hot Point '" + mItem.id +"': "+ExUp.toString());
							}
						} catch( Exception e ) {
							Log.e(TAG, "Error while opening DB for updating Hot Point: "+e.toString());
						} finally {
							if (UpdateNotifDB != null && UpdateNotifDB.isOpen()) {
								UpdateNotifDB.close();
								SQLiteDatabase.releaseMemory();
							}
						}
						// After the local update, a null item is passed to the host activity's
						// onOptionsItemSelected; cancel and delete make the same call.
						getActivity().onOptionsItemSelected(null);
					} else {
						Toast.makeText(getActivity().getBaseContext(), "Impossible to save your changes. Try later!",  Toast.LENGTH_SHORT).show();
					}
					// The list refresh runs for both outcomes; any exception, such as no list
					// fragment in the layout, is only logged.
					try {
						NotificationListFragment NotificationListFragment = (NotificationListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notification_list);
						NotificationListFragment.RefreshNotifications();
					} catch (Exception e) {
						Log.e(TAG, "Impossible to refresh POI list as it looks like allready loading");
					}
				}
			}, client);
			// Wrapped in a one-element params array so the server method receives a single array
			// argument: id, ssn, lat, lon, bearing as progress+1, type value and speed.
			Object[] SaveArray = { mItem.id, mItem.ssn, IconMarker.getPosition().latitude, IconMarker.getPosition().longitude, (holder.bearing.getProgress()+1), typevalue, holder.speed.getSelectedItem().toString() };
			Object[] SaveParams = { SaveArray };
			// Starts the worker thread; a Thread can be started only once, so a new XMLRPCMethod
			// is built on every tap.
			SaveMethod.call(SaveParams);        
			return true;
		case R.id.cancel_changes:
			//Cancel changes action
			getActivity().onOptionsItemSelected(null);
			try {
				NotificationListFragment NotificationListFragment = (NotificationListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notification_list);
				NotificationListFragment.RefreshNotifications();
			} catch (Exception e) {
				Log.e(TAG, "Impossible to refresh POI list as it looks like allready loading");
			}
			return true;
		case R.id.delete_item:
			//Request server to delete notification
			uri = URI.create("https://rpc.notification-host.example:443/xmlrpc-2.0/trafficrpc/server.php");
			client = new XMLRPCClient(uri,true);
			XMLRPCMethod DeleteMethod = new XMLRPCMethod("rttraffic.CancelUserNotif", new XMLRPCMethodCallback() {
				public void callFinished(Object result) {
					if (result.toString().equals("Ok")) {
						SQLiteDatabase UpdateNotifDB = null ;
						SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("GlobTempSettings",  PreferenceMode);
						RTPOINTS_TABLE = prefs.getString("RTPOINTS_TABLE", "EVENTS_POINTS");
						try {
							UpdateNotifDB = getActivity().getBaseContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null); 
							try {
								// Removes the row whose PTID matches the notification's id.
								UpdateNotifDB.execSQL("DELETE FROM "+RTPOINTS_TABLE+" WHERE PTID = ?", new Object[] { String.valueOf(mItem.id) });
							} catch( Exception ExUp ) {
								Log.e(TAG, "Error while deleting Hot Point '" + mItem.id +"': "+ExUp.toString());
							}
						} catch( Exception e ) {
							Log.e(TAG, "Error while opening DB for deleting Hot Point: "+e.toString());
						} finally {
							if (UpdateNotifDB != null && UpdateNotifDB.isOpen()) {
								UpdateNotifDB.close();
								SQLiteDatabase.releaseMemory();
							}
						}
						// Here the activity call is wrapped, so an exception from it is ignored
						// before the list refresh.
						try {
							getActivity().onOptionsItemSelected(null);
						} catch (Exception e) {}
					} else {
						Toast.makeText(getActivity().getBaseContext(), "Impossible to cancel this request. Try later!",  Toast.LENGTH_SHORT).show();
					}
					try {
						NotificationListFragment NotificationListFragment = (NotificationListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notification_list);
						NotificationListFragment.RefreshNotifications();
					} catch (Exception e) {
						Log.e(TAG, "Impossible to refresh POI list as it looks like allready loading");
					}
				}
			}, client);
			Object[] array = { mItem.id, mItem.ssn };
			Object[] params = { array };
			DeleteMethod.call(params);  
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * On recreation (saved state present) the found map fragment is asked for its map and the
	 * method returns. Otherwise it retains that fragment, then, while mMap is null, requests the
	 * map through the activity's manager and then through the child manager. Since getMapAsync
	 * answers later, mMap is normally still null at the second check. Each failure, such as a null
	 * fragment cast, is only logged.
	 */
	private void setUpMapIfNeeded(Bundle savedInstanceState) {

		SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notification_map);
		if (mapFragment != null) {
			try {
				if (savedInstanceState==null) {
					// Retained fragments survive configuration changes instead of being recreated.
					mapFragment.setRetainInstance(true);
				} else {
					mapFragment.getMapAsync(this);
					return;
				}
			} catch (Exception ExMapFrag) {
				Log.e(TAG, "Error while creating mapFragment."+ExMapFrag.getMessage());
			}			
		}
		if (mMap == null) {
			try {
				((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notification_map)).getMapAsync(this);
			} catch (Exception ExMapFrag) {
				Log.e(TAG, "Error while creating SupportMapFragment."+ExMapFrag.getMessage());
			}
		}
		if (mMap == null) {
			try {
				((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.notification_map)).getMapAsync(this);
			} catch (Exception ExMapFrag) {
				Log.e(TAG, "Error while creating SupportMapFragment from ChildFragmentManager."+ExMapFrag.getMessage());
			}
		}
	}

	/**
	 * Update the bearing and event arrow on the map
	 * 
	 */
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
		// The shown bearing is progress+1; e.g. progress 0 shows "1°".
		holder.bearingvalue.setText((progress+1)+"°");
		if (mMap!=null) {
			// Redraw the icon on the map
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(), holder.IconDrawable);
			Bitmap arrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.event_bearing);
			Matrix matrix = new Matrix();
			// Rotating by the bearing minus the camera bearing makes the arrow point along the
			// compass bearing on screen; e.g. progress 89 with camera bearing 0 rotates 90 degrees
			// clockwise.
			matrix.postRotate((progress+1)-mMap.getCameraPosition().bearing);
			// Creating with a rotation matrix enlarges the bitmap to the rotated bounds, so at 45
			// degrees a square arrow comes out wider than the original.
			Bitmap rotatedBmp = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
			Bitmap mergeBmp = Bitmap.createBitmap(iconBitmap.getWidth()+arrowBitmap.getWidth(), iconBitmap.getHeight()+arrowBitmap.getWidth(), conf);
			Canvas canvas = new Canvas(mergeBmp);
			canvas.drawBitmap(iconBitmap, 0, 0, null);
			// Icon goes at the top-left corner and the rotated arrow is centred at half the canvas
			// width on both axes.
			canvas.drawBitmap(rotatedBmp, mergeBmp.getWidth()/2-rotatedBmp.getWidth()/2, mergeBmp.getWidth()/2-rotatedBmp.getHeight()/2, null);
			// IconMarker exists whenever mMap is set, since onMapReady creates it through
			// setUpMap.
			IconMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mergeBmp));
		}
	}
	@Override
	public void onStartTrackingTouch (SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch (SeekBar seekBar) {
	}

	/**
	 * Called from onMapReady with the item's bearing, the holder's icon resource and a radius in
	 * metres. It draws the same composite as onProgressChanged, adds the marker and the hidden
	 * circle, moves the camera to the point at zoom 12 and opens the info window.
	 */
	private void setUpMap(float Bearing, int IconDrawable, int Radius) {
		// Use default InfoWindow renderer
		mUiSettings = mMap.getUiSettings();
		// With rotation disabled the camera bearing stays fixed, so the arrow's rotation of
		// Bearing minus camera bearing stays in line with the compass.
		mUiSettings.setRotateGesturesEnabled(false);  //disable rotation
		mMap.setOnMapClickListener(this);
		mMap.setOnMarkerDragListener(this);        

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap iconBitmap = BitmapFactory.decodeResource(this.getResources(), IconDrawable);
		Bitmap arrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.event_bearing);
		Matrix matrix = new Matrix();
		matrix.postRotate(Bearing-mMap.getCameraPosition().bearing);
		Bitmap rotatedBmp = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
		Bitmap mergeBmp = Bitmap.createBitmap(iconBitmap.getWidth()+arrowBitmap.getWidth(), iconBitmap.getHeight()+arrowBitmap.getWidth(), conf);
		Canvas canvas = new Canvas(mergeBmp);
		int fillColor = 0;
		int strokeColor = 0;
		canvas.drawBitmap(iconBitmap, 0, 0, null);
		canvas.drawBitmap(rotatedBmp, mergeBmp.getWidth()/2-rotatedBmp.getWidth()/2, mergeBmp.getWidth()/2-rotatedBmp.getHeight()/2, null);
		String TempLoc=LocationDigits.format(mItem.lat)+" - "+LocationDigits.format(mItem.lon);
		IconMarker = mMap.addMarker(new MarkerOptions()
		.position(new LatLng(mItem.lat, mItem.lon))
		.icon(BitmapDescriptorFactory.fromBitmap(mergeBmp))   
		.anchor(0.5f,0.5f) //position of icon  
		.draggable(true)
		.title(mItem.location)
		.snippet(getResources().getText(R.string.marker_help).toString())  //actual help on marker
		.visible(true));  
		// When the item's location text is just its formatted coordinates, the title shows the
		// unknown-address string instead.
		if (TempLoc.equals(mItem.location)) {IconMarker.setTitle(getResources().getText(R.string.unknown_address).toString()); }

		//Draw the arround circle
		IconCircle = mMap.addCircle(new CircleOptions()
		.center(new LatLng(mItem.lat, mItem.lon))
		.radius(Radius)
		.strokeWidth(2)
		.strokeColor(strokeColor)
		.fillColor(fillColor)
		.visible(false));


		//Zoom to mark
		LatLng mCameraLatLng = new LatLng(mItem.lat, mItem.lon);
		CameraUpdate mCamera = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
		.target(mCameraLatLng)
		.zoom(12)
		.build());
		// moveCamera jumps to the position without animation.
		mMap.moveCamera(mCamera);

		//force infoWindows to appear

		IconMarker.showInfoWindow();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap=map;
		if (mMap!=null) {
			// 500 becomes the circle's radius in metres.
			setUpMap(mItem.bearing, holder.IconDrawable, 500);
		}
	}

	@Override
	public void onMapClick(LatLng point) {
	}    

	@Override
	public void onMarkerDrag(Marker marker) {
		// Keeps the coordinate text live while the marker moves.
		holder.location.setText(LocationDigits.format(marker.getPosition().latitude)+" - "+LocationDigits.format(marker.getPosition().longitude));
	}

	/**
	 * Show the location
	 * 
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		// On drop, the snippet's help text is replaced by the new coordinates; save later reads
		// this final marker position.
		holder.location.setText(LocationDigits.format(marker.getPosition().latitude)+" - "+LocationDigits.format(marker.getPosition().longitude));
		IconMarker.setSnippet(LocationDigits.format(marker.getPosition().latitude)+" - "+LocationDigits.format(marker.getPosition().longitude));
		IconMarker.showInfoWindow();
		marker.setAnchor(0.5f,0.5f);
	}
	@Override
	public void onMarkerDragStart(Marker marker) {
		IconMarker.hideInfoWindow();
		// A 50 ms pulse to signal that dragging has started; it needs the VIBRATE permission.
		vibrator.vibrate(50); //50ms vibrator
	}

	/*
	 * PRIVATE VARIABLES 
	 */
	private URI uri;
	/**
	 * Client for the latest action, handed to each XMLRPCMethod.
	 */
	private XMLRPCClient client;

	/**
	 * Receives either the server's result or the caught XMLRPCFault or XMLRPCException.
	 */
	interface XMLRPCMethodCallback {
		void callFinished(Object result);
	}

	/**
	 * Runs one XML-RPC call on its own thread and posts the outcome to the thread that constructed
	 * it, which is the UI thread when built in onOptionsItemSelected.
	 */
	class XMLRPCMethod extends Thread {
		private String method;
		private Object[] params;
		private Handler handler;
		private XMLRPCMethodCallback callBack;
		private XMLRPCClient MyClient;

		public XMLRPCMethod(String method, XMLRPCMethodCallback callBack, XMLRPCClient Client) {
			this.method = method;
			this.callBack = callBack;
			this.MyClient = Client;
			// new Handler() binds to the constructing thread's Looper, so creating it in run()
			// would throw, since a plain worker thread has no Looper.
			handler = new Handler();
		}

		public void call() {
			call(null);
		}

		/**
		 * Stores the params and starts the thread; calling again on the same instance throws
		 * IllegalThreadStateException.
		 */
		public void call(Object[] params) {
			this.params = params;
			start();
		}       	  

		public void run() {
			try {
				// callEx blocks this worker thread until the server answers or fails.
				final Object result = MyClient.callEx(method, params);
				handler.post(new Runnable() {
					public void run() {
						// Skipped once the fragment is detached, because every callback goes
						// through getActivity().
						if (getActivity() != null) callBack.callFinished(result);
					} 
				});
			} catch (final XMLRPCFault e) {
				// Each failure branch flips the flag and, for GetPoints methods, logs a retry
				// notice.
				mToggleIndeterminate = !mToggleIndeterminate;
				if (method.startsWith("rttraffic.GetPoints")) {Log.d(TAG,"Impossible to collect hot points. Try again in 30 seconds");}

				handler.post(new Runnable() { //log error, then report the failure to the callback
					public void run() {
						Log.e(TAG,"Fault message: " + e.getFaultString() + "\nFault code: " + e.getFaultCode(),e);
						if (getActivity() != null) callBack.callFinished(e);
					}
				});
			} catch (final XMLRPCException e) {
				mToggleIndeterminate = !mToggleIndeterminate;
				if (method.startsWith("rttraffic.GetPoints")) {Log.d(TAG,"Impossible to collect hot points. Try again in 30 seconds");}
				handler.post(new Runnable() { //log error, then report the failure to the callback
					public void run() {
						Throwable cause = e.getCause();
						String ErrMsg;
						// Connection failures get a message naming the current uri's host; other
						// transport errors name the method.
						if (cause instanceof HttpHostConnectException) {
							ErrMsg = "Cannot connect to " + uri.getHost() + "\nMake sure you are connected to internet !!!";
						} else {
							ErrMsg = "Error XML-RPC (" + method + "): " + e.getMessage();
						}
						Log.e(TAG,ErrMsg, e);
						if (getActivity() != null) callBack.callFinished(e);
					}
				});
			} catch(Exception e) {
				mToggleIndeterminate = !mToggleIndeterminate;
				if (method.startsWith("rttraffic.GetPoints")) {Log.d(TAG,"Impossible to collect hot points. Try again in 30 seconds");}
				// Other exceptions are only logged; the callback is never called, so no toast or
				// list refresh follows.
				Log.d(TAG,"XMLRPC Exception "+e.getMessage());  //just log error
			}
		}

		private void ErrorRetry(String method) {
			if (method.startsWith("rttraffic.GetPoints")) {
				Log.d(TAG,"Impossible to collect hot points. Try again in 30 seconds");
			}
		}
	}

	/**
	 * Caches the views looked up once in onCreateView; IconDrawable is the resource id used to
	 * draw the map marker.
	 */
	static class ViewHolder {
		TextView location;
		TextView timestamp;
		TextView speedlabel;
		ImageView icon;
		SeekBar bearing;
		TextView bearingvalue;
		Spinner type;
		Spinner speed;
		int IconDrawable;
	}   
}
