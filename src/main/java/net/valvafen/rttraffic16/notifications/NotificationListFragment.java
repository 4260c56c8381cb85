/*
 * Loads the current user's notifications from an XML-RPC server and shows them as a selectable
 * list that reports clicks to its host activity. RefreshNotifications, started from the refresh
 * menu item, removes any map and detail fragments, picks a device identifier, then runs the call
 * on a background XMLRPCMethod thread. That thread hands the result back through a Handler. The
 * callback parses each row into NotificationContent.ITEMS and hands that list to
 * setNotificationItems. The checked row position is saved and restored across recreation so the
 * selection survives rotation.
 */
package net.valvafen.rttraffic16.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;

import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCClient;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCException;
import net.valvafen.rttraffic16.xmlrpc.XMLRPCFault;

public class NotificationListFragment extends ListFragment implements Constants {
	private static final String TAG = "NotifListFrag";
	/**
	 * Holds a copy of the list last given to setNotificationItems; it is cleared and refilled on
	 * each call.
	 */
	private List<NotificationContent.NotificationItem> NotificationItems = new ArrayList<NotificationContent.NotificationItem>();
	public interface Callbacks { void onItemSelected(String id); }
	/**
	 * Identifier sent to the server and stored in every item; it is chosen in RefreshNotifications
	 * from the SIM serial, then the device ID, then the Android ID.
	 */
	private String SimSer = "unknown";
	private TelephonyManager tm;
	private XMLRPCClient client;
	/**
	 * Keeps at most three decimals, so a latitude of 45.1234567 is shown as 45.123.
	 */
	private final DecimalFormat LocationDigits = new DecimalFormat("0.###"); 
	private URI uri;
    /**
     * No-op callbacks used while no activity is attached, so clicks then do nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
		public void onItemSelected(String id) {}
	};
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Row currently checked; INVALID_POSITION means none, and then nothing is saved in
     * onSaveInstanceState.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    
    public NotificationListFragment() {}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setListAdapter(new NotificationArrayAdapter(getActivity()));
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // The host must implement Callbacks; attaching to any other activity fails here.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
	public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The position indexes NotificationContent.ITEMS, which the refresh callback fills in the
        // same order it hands to setNotificationItems.
        mCallbacks.onItemSelected(NotificationContent.ITEMS.get(position).id);
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * For INVALID_POSITION it unchecks the previously stored row; otherwise it checks the new one.
     * The position is stored either way, so it can be saved later.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }
    
 	public void setNotificationItems(List<NotificationContent.NotificationItem> NotificationItems) {
		this.NotificationItems.clear();
		// The list is copied rather than kept, so later clearing of the caller's list does not
		// empty this one.
		this.NotificationItems.addAll(NotificationItems);	
		((NotificationArrayAdapter) getListAdapter()).notifyDataSetChanged();
	}
 	
	//Reloads the notification list from the server
	public void RefreshNotifications(){
		// Removes any map and detail fragments before reloading. Exceptions are swallowed, so a
		// missing activity or fragment manager does not stop the refresh.
		try{
			final SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.notification_map);
		    if (mapFragment != null) {getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();}
		    final Fragment DetailFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.notification_detail_container);
		    if (DetailFragment != null) {getActivity().getSupportFragmentManager().beginTransaction().remove(DetailFragment).commit();}
		} catch(Exception e) {}	
		tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
		if(tm !=null){
			SimSer = tm.getSimSerialNumber();
			if(SimSer == null){
				//If SIM Serial number is not available, we use the IMEI
				SimSer = tm.getDeviceId(); 
				if(SimSer == null){SimSer = "unknown";}
			}
		}	
		// Reached when neither SIM serial nor device ID gave a value, or the value is empty; the
		// Android ID is then used.
		if(SimSer.equals("unknown") || SimSer.equals("")){
			//Fall back to the Android ID as VIP Number
			Log.i(TAG, "VIP Number forced with Android ID: " + android.provider.Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			SimSer=android.provider.Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		//Create instance of the glob management server
		   uri = URI.create("https://rpc.traffic-service.example:443/xmlrpc-2.0/trafficrpc/server.php");
		   // A new client and endpoint are created on every refresh; uri is kept in a field so
		   // error messages can name its host.
		   client = new XMLRPCClient(uri, true);
		   getActivity().setProgressBarIndeterminateVisibility(true);

		   //Get the notifications of the user
		   XMLRPCMethod method = new XMLRPCMethod("rttraffic.GetUserNotifs", new XMLRPCMethodCallback() {
			           	@SuppressWarnings("unused")
						public void callFinished(Object result) {
			           	// The server result must be an array with one entry per notification.
			           	Object[] arr = (Object[]) result;
			           	
			           	try{getActivity().setProgressBarIndeterminateVisibility(false);} catch(Exception e) {}
			           	// Clearing first means each refresh replaces the list rather than
			           	// appending to it.
			           	NotificationContent.ITEMS.clear();
				     	  if(arr.length > 0){
				          	for(int HpIdx = 0; HpIdx < arr.length; HpIdx++){  	
				          			//Format each line of data
				        			String[] arrvalues = arr[HpIdx].toString().split("','");
					   	    		//Format Lat,Lon if no address available
					   	    		if(arrvalues[16].replace("'", "").equals("")){ 
					   	    			try{
												String Lat = LocationDigits.format(Float.parseFloat(arrvalues[1].replace("'", ""))).toString();
												String Lon = LocationDigits.format(Float.parseFloat(arrvalues[2].replace("'", ""))).toString();	
												arrvalues[16] = Lat + " - " +  Lon;
					   	    			} catch(NumberFormatException e) {Log.e(TAG, "Impossible to format lat,lon");}
					   	    		}
					  	    		SimpleDateFormat FromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					  	    		SimpleDateFormat ToFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					  	    		Date FromDate = new Date();
					  	    		try{
					  	    			// Field 7 is reordered from year-first to day-first; if
					  	    			// parsing fails, the raw text is kept.
					  	    			FromDate = FromFormat.parse(arrvalues[7].replace("'", ""));
					  	    			arrvalues[7] = ToFormat.format(FromDate);
					  	    		} catch (java.text.ParseException e){Log.e(TAG, "Impossible to convert POI timestamp");}
					   	    		// The item takes the id, date, fields 5, the address or
					   	    		// coordinates, 13, 15, latitude, longitude, 3, and the device
					   	    		// identifier, in that order.
					   	    		NotificationContent.addItem(new NotificationContent.NotificationItem(arrvalues[0].replace("'", ""), arrvalues[7].replace("'", ""), arrvalues[5].replace("'", ""), arrvalues[16].replace("'", ""), arrvalues[13].replace("'", ""), arrvalues[15].replace("'", ""), arrvalues[1].replace("'", ""), arrvalues[2].replace("'", ""), arrvalues[3].replace("'", ""),  SimSer));		      
				          	}
				     	 } else {
				     		try{
					     		// An empty result becomes one placeholder item whose fourth field
					     		// is the localized no-data text, so the list shows a message
					     		// instead of nothing.
					     		NotificationContent.addItem(new NotificationContent.NotificationItem("", "", "", getActivity().getBaseContext().getText(R.string.notification_no_data).toString(), "", "", "", "", "",  SimSer));
				     		} catch(Exception e) {}
				     	 }	     	 
				          setNotificationItems(NotificationContent.ITEMS);
			           	}
			           }, client);
		           		//Define parameters of the XMLRPC method GetUserNotifs
		           		Object[] ssnArray = {SimSer};
		           		// The server receives a single argument: an array holding just the device
		           		// identifier.
		           		Object[] params = {ssnArray};
		           // Starts the background thread; the method returns at once and the list updates
		           // later, through the callback.
		           method.call(params);
	}
	
	@Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	  inflater.inflate(R.menu.notif_list_menu, menu);
	 }
	    
	 /**
	  * The refresh item reloads from the server; the about item only shows a short toast.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	       case R.id.refresh_item:
	              // Reload the notifications
	    	   RefreshNotifications();
	              return true;
	       case R.id.about:
	              // Show a short about message
	    	   Toast.makeText(getActivity().getBaseContext(), "about from list", Toast.LENGTH_SHORT).show();
	              return true;
	        default:
	              // If we did not handle it, return super
	              return super.onOptionsItemSelected(item);
	    }
	 }    
	 
	/** XMLRPC method implementation */
	 class XMLRPCMethod extends Thread {
		   private String method;
		   private Object[] params;
		   private Handler handler;
		   private XMLRPCMethodCallback callBack;
		   private XMLRPCClient MyClient;

		   public XMLRPCMethod(String method, XMLRPCMethodCallback callBack, XMLRPCClient Client) {
		          this.method = method; this.callBack = callBack; MyClient = Client;
		          // The Handler is bound to the thread that builds this object, here the UI
		          // thread, so results and error toasts run there.
		          handler = new Handler();
		   }

		   public void call() { call(null); }

		   public void call(Object[] params) {
		          this.params = params;
		          start();
		   }

		   @Override
		   public void run() {
		          try{
			   // Runs the network call off the UI thread; the result is posted back so the
			   // callback may touch views.
			   final Object result = MyClient.callEx(method, this.params);

			   handler.post(new Runnable() {
				          public void run() { callBack.callFinished(result); }
			   	  });
		          } catch (final XMLRPCFault e) {
		     		// Every failure path hides the progress spinner on the UI thread, so it does
		     		// not keep spinning.
		     		handler.post(new Runnable() { public void run() { try{ getActivity().setProgressBarIndeterminateVisibility(false); } catch(Exception e1) {} } });
		        	  // Only methods whose name starts with rttraffic.GetPoints reach ErrorRetry,
		        	  // which just writes a log line.
		        	  if(method.startsWith("rttraffic.GetPoints")){ErrorRetry(method);}
		        	  handler.post(new Runnable() {
						public void run(){ Log.e(TAG, "Fault message: " + e.getFaultString() + "\nFault code: " +e.getFaultCode(), e);
							try{ Toast.makeText(getActivity().getBaseContext(), e.getFaultString(), Toast.LENGTH_SHORT).show(); } catch(Exception e1) {} }
				  });
		          } catch (final XMLRPCException e) {
		     		handler.post(new Runnable() { public void run() { try{ getActivity().setProgressBarIndeterminateVisibility(false); } catch(Exception e1) {} } });
		        	  if(method.startsWith("rttraffic.GetPoints")){ErrorRetry(method);}
		        	  handler.post(new Runnable() {
					          public void run() {
					                 Throwable cause = e.getCause();
					                 String ErrMsg;
					                 // A refused connection gets a message naming the server host;
					                 // other transport errors show the method name and the
					                 // exception text.
					                 if (cause instanceof org.apache.http.conn.HttpHostConnectException ) {
									       ErrMsg = "Cannot connect to " + uri.getHost() + "\nMake sure you are connected to internet !!!";
					                 } else {
					                 	   ErrMsg = "Error XML-RPC ("+ method +"): "+ e.getMessage();
					                 }
							     	 Log.e(TAG, ErrMsg, e);
							     	 try{ Toast.makeText(getActivity().getBaseContext(), ErrMsg, Toast.LENGTH_SHORT).show(); } catch(Exception e1) {}
					          }
			   		  });
		          } catch (final Exception e) {
		     		handler.post(new Runnable() { public void run() { try{ getActivity().setProgressBarIndeterminateVisibility(false); } catch(Exception e1) {} } });
		        	  if(method.startsWith("rttraffic.GetPoints")){ErrorRetry(method);}
		        	  // Unexpected exceptions are only logged, with no toast.
		        	  Log.d(TAG,"XMLRPC Exception " + e.getMessage());
		         }
		   }
		   
		   private void ErrorRetry(String method){
			   if(method.startsWith("rttraffic.GetPoints")){
    	  		Log.d(TAG,"Impossible to collect hot points. Try again in 30 seconds");
			   }
		   }
		}
	 
	    // Callback interface
	interface XMLRPCMethodCallback { void callFinished(Object result); }
	
}
