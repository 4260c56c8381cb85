/*
 * Drives a home-screen widget that shows a traffic graph image for the city stored under
 * "widget_city" in "GlobSettings", defaulting to "idf". onUpdate and updateAppWidget both start
 * UpdateService. On a worker thread the service builds RemoteViews from a freshly downloaded PNG,
 * from a cached copy in app storage, or from an error message if both fail. It wires the icon to
 * open GlobMap and the refresh button to restart itself with Manual=y, which adds a 50 ms
 * vibration. It then pushes the views to the widget instances and stops itself.
 */
package net.valvafen.rttraffic16.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.gps.GlobMap;
import net.valvafen.rttraffic16.logic.Constants;

public class RTWidget extends AppWidgetProvider implements Constants {
	private static final String TAG = "RTWidget";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		context.startService(new Intent(context, UpdateService.class));
	}

	/**
	 * Starts the same refresh as onUpdate; the city shown comes from the widget_city preference
	 * read in buildUpdate.
	 */
	public static void updateAppWidget(Context context, String newCity) {

		context.startService(new Intent(context, UpdateService.class));
	}

	public static class UpdateService extends Service {

		@Override
		public void onStart(Intent intent, int startId) {

			boolean DoVibrate = false;

			// Vibrer seulement sur un rafraichissement manuel
			try {
				// The surrounding try also absorbs a null intent or a non-string "Manual" extra,
				// leaving DoVibrate false.
				if (intent.hasExtra("Manual")) {
					if (intent.getStringExtra("Manual").equals("y")) {
						DoVibrate = true;
					}
				}

			} catch (Exception e) {
			}

			final boolean ThreadVibrate = DoVibrate;

			// onStart runs on the main thread, so the blocking download in buildUpdate is moved to
			// this worker.
			new Thread("GetWidgetGraph") {
				public void run() {
					RemoteViews updateViews = buildUpdate(getBaseContext(), ThreadVibrate);

					// Push update for this widget to the home screen
					AppWidgetManager manager = AppWidgetManager.getInstance(getBaseContext());
					ComponentName thisWidget = new ComponentName(getBaseContext(), RTWidget.class);
					int [] AppWidgetIds = manager.getAppWidgetIds(thisWidget);
					int N = AppWidgetIds.length;
					for (int i=0; i<N; i++) {
						manager.updateAppWidget(AppWidgetIds[i], updateViews);
						manager.updateAppWidget(thisWidget, updateViews);
					}
					// stopSelf(startId) stops the service only if no newer start request arrived,
					// so a refresh tapped during a download keeps it running.
					stopSelf(startId);
				}
			}.start();
		}




		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Build a widget update showing the traffic graph of the current city,
		 * downloaded or taken from the cache. Will block until the download ends.
		 */
		public RemoteViews buildUpdate(Context context, boolean DoVibrate) {

			Bitmap BitmapCache = null;
			Bitmap BitmapNet = null;
			InputStream inStream;

			// Reads the SDK level by parsing the legacy string field.
			int AndroidLevel = Integer.parseInt(android.os.Build.VERSION.SDK);
			int PreferenceMode = Context.MODE_PRIVATE;

			if (AndroidLevel >= Build.VERSION_CODES.HONEYCOMB) {
				PreferenceMode=Context.MODE_MULTI_PROCESS;
			}

			SharedPreferences sharedPref = getSharedPreferences("GlobSettings", PreferenceMode);
			String CurrentCity = sharedPref.getString("widget_city", "idf");

			try {
				// Charger depuis le cache
				FileInputStream ImgFileStream = context.openFileInput("WidgetGraph"+CurrentCity);
				BitmapCache = BitmapFactory.decodeStream(ImgFileStream);
				ImgFileStream.close();
			} catch (Exception ex) {
				Log.d(TAG, "Error getting "+CurrentCity+" Widget Graph from cache "+ex.getMessage());
			}

			// These options apply only to the network decode. RGB_565 uses 2 bytes per pixel
			// instead of 4 and drops alpha.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inSampleSize = 1;
			try {

				// Charger le graphe depuis le réseau
				URL _url = null;
				HttpURLConnection _conn=null;
				_url = new URL("http://widgets-host.example/"+CurrentCity+"_s.png");
				_conn = (HttpURLConnection) _url.openConnection();
				_conn.setDoInput(true);
				Log.d(TAG,"Before Connect");
				_conn.connect();
				Log.d(TAG,"Connected");


				inStream = _conn.getInputStream();

				BitmapNet = BitmapFactory.decodeStream(inStream, null, opts);
				// getContentLength is -1 when the server sends no length.
				Log.d(TAG,"Bitmap is "+_conn.getContentLength()+" bytes for WidgetGraph"+CurrentCity);

				inStream.close();
				_conn.disconnect();

				// On sauvegarde dans la cache
				if (BitmapNet != null) {
					FileOutputStream fos = context.openFileOutput("WidgetGraph"+CurrentCity, Context.MODE_WORLD_READABLE);
					// PNG is lossless, so the quality argument 0 has no effect.
					BitmapNet.compress(Bitmap.CompressFormat.PNG, 0, fos);
					fos.flush();
					fos.close();
				}

			} catch (Exception ex) {
				Log.d(TAG,"Error getting "+CurrentCity+" Widget Graph from network "+ex.toString());
			}


			RemoteViews updateViews = new RemoteViews(
					context.getPackageName(), R.layout.widget_message);



			try
			{ 
				// When user clicks on the icon, open the map
				Intent configIntent = new Intent(context,GlobMap.class);
				configIntent.setAction(Intent.ACTION_VIEW);
				PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);

				updateViews.setOnClickPendingIntent(R.id.icon, configPendingIntent);


			} catch (Exception e) {
				Log.e(TAG,"Trying to launch Glob from widget but glob doesn't exists ??? "+e.getMessage());
			}

			// When user clicks on refresh, rebuild the widget manually
			Intent refreshIntent = new Intent(context, getClass());
			refreshIntent.putExtra("Manual", "y");
			PendingIntent refreshPendingIntent = PendingIntent.getService(context, 0, refreshIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent);

			// Precedence: the fresh download wins, then the cached bitmap, then the error text.
			if (BitmapNet !=null) {
				Log.d(TAG, "Refreshing graph from fresh data");
				updateViews.setImageViewBitmap(R.id.graph, BitmapNet);
			}
			else if (BitmapCache !=null) {
				Log.d(TAG, "Refreshing graph from cache");
				updateViews.setImageViewBitmap(R.id.graph, BitmapCache);
			} else {
				updateViews.setTextViewText(R.id.message, "Error while downloading graph...");
			}


			if (DoVibrate) {
				Vibrator vibrator = (Vibrator) context.getSystemService(
						context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);
			}

			return updateViews;
		}



	}
}
