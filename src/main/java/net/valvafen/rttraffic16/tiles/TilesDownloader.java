package net.valvafen.rttraffic16.tiles;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.DecimalFormat;

import net.valvafen.rttraffic16.logic.Constants;
import net.valvafen.rttraffic16.rest.GlobRest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches one tile, from the local database when it holds geoJSON, otherwise from remote together
 * with its speeds. Every outcome is posted to tileHandler as message 4101 carrying the tile, with
 * status 0 after a download, 1 from the database and 2 on any error.
 */
public class TilesDownloader implements Runnable, Constants {


    GlobRest.RequestInterface api;

    public static final String TAG = "TilesDownloader";
    /**
     * Static, so all instances share one context and each constructor call replaces it.
     */
    private static Context mCtx;

    private final DecimalFormat To0Digits = new DecimalFormat("0"); //Used to format tile coordinates in the URL

    TileModel threadTile; //Tile to process
    Handler addHandler; //Notified with the address of the center tile
    Handler tileHandler; //To be notified when new tiles are ready
    String tileUrl;


    public TilesDownloader(Context context)
    {
        mCtx = context;

    }

    public TilesDownloader(TileModel myTile, Handler myAddHandler, Handler myTileHandler, Context context)
    {
        threadTile = myTile;
        addHandler = myAddHandler;
        tileHandler = myTileHandler;
        mCtx = context;
        // Coordinates are printed without decimals, e.g. x 523.0 becomes 523.
        tileUrl = "http://tiles.example/tiles/roads/"+myTile.zoom+"/"+To0Digits.format(myTile.x)+"/"+To0Digits.format(myTile.y)+".json?api_key=YOUR_TILES_API_KEY";

    }
    @Override
    public void run() {
        // Naming the thread after the tile makes it identifiable in logs and thread dumps.
        Thread.currentThread().setName("TileDownloader-"+threadTile.id+"-"+threadTile.x+"-"+threadTile.y);
        TileProvider myTileProvider = TileProvider.getInstance(mCtx); //Used to query Tiles DB
        // The lookup uses x and y cast to long, dropping any fraction.
        TileModel myDbTile = myTileProvider.getTileFromDb((long) threadTile.x,(long) threadTile.y);
        //Search if tile geoJSON is in DB

        if(myDbTile==null || myDbTile.geoJSON == null || myDbTile.geoJSON.length()<=0)
        //If tile is not in DB, get it from remote
        {
            // An empty geoJSON counts as absent, so such a tile is downloaded again.
            getTile(tileUrl, threadTile);
        }
        else
        //If tile is in DB, copy its geoJSON, set status and notify the handler, then get the address for the center tile
        {
            threadTile.geoJSON = myDbTile.geoJSON;
            threadTile.status = 1;
            threadTile.statusMsg = "Success. Tile from DB";
            //success
            Message message = tileHandler.obtainMessage(4101, threadTile);
            message.sendToTarget();

            if(threadTile.isCenter) //If center, get address
            {
                myTileProvider.getAddressFromTile(threadTile, true, addHandler);

            }

        }
        Thread.currentThread().interrupt();
    }

    private void getTile(String url, TileModel myTile)
    {
        try {
            //Get the tile geoJSON first, then its speeds
            try {
                HttpParams httpParams = new BasicHttpParams();
                // 10 s to connect and 10 s between reads; a timeout throws and ends in the
                // Throwable handler below.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000); //Timeout Limit
                HttpConnectionParams.setSoTimeout(httpParams, 10000); //Timeout Limit
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpGet request = new HttpGet(url);
                HttpResponse response = client.execute(request);

                HttpEntity entity = response.getEntity();

                if (entity != null)
                {
                    String ResponseText = EntityUtils.toString(response.getEntity());
                    JSONObject JsonResponse = new JSONObject(ResponseText);
                    // getString throws when a key is missing, so a tile without type or features
                    // also ends in that handler.
                    if(JsonResponse.getString("type").equals("") || JsonResponse.getString("features").equals(""))
                    {
                        Log.i(TAG,"Tile without type or features");
                        //Error message if geoJSON is not OK
                        threadTile.status = 2;
                        threadTile.statusMsg = "Error. Tile without type or features";
                        Message message = tileHandler.obtainMessage(4101, threadTile);
                        message.sendToTarget();
                    }
                    else
                    //Do this only if geoJSON from Response is OK
                    {
                        threadTile.geoJSON = ResponseText;
                        HttpParams httpParams2 = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams2, 10000); //Timeout Limit
                        HttpConnectionParams.setSoTimeout(httpParams2, 10000); //Timeout Limit
                        HttpClient client2 = new DefaultHttpClient(httpParams2);
                        // Bounds go in the order maxX, minY, minX, maxY.
                        String TILES_URL_2 = "http://rest.example/api/tiles/speeds/" + myTile.maxX + "/" + myTile.minY + "/" + myTile.minX + "/" + myTile.maxY;
                        HttpGet request2 = new HttpGet(TILES_URL_2);
                        HttpResponse response2 = client2.execute(request2);

                        HttpEntity entity2 = response2.getEntity();
                        if (entity2 != null)
                        //If speed call is OK
                        {
                            String ResponseText2 = EntityUtils.toString(response2.getEntity());
                            JSONObject JsonResponse2 = new JSONObject(ResponseText2);
                            // Any value other than "true" reports status 2 and leaves the stored
                            // speeds and tile untouched.
                            if (JsonResponse2.getString("success").equals("true")) {
                                //If speed response succes is OK, continue
                                TileProvider myTileProvider = TileProvider.getInstance(mCtx); //Used to insert into tile data into Tiles DB

                                // Stored speeds are replaced by delete then insert, before the
                                // tile row, so the tile is only reported once both are written.
                                myTileProvider.deleteSpeed(myTile); //Delete old speeds first
                                myTileProvider.insertSpeed(myTile, JsonResponse2.getJSONObject("data"));

                                // The old row is removed first; when insertTile fails it is not
                                // restored and status 2 is sent.
                                myTileProvider.deleteTile(myTile);
                                if(myTileProvider.insertTile(myTile))
                                {
                                    if(threadTile.isCenter)
                                    {
                                        // The address is looked up only after the tile row is
                                        // stored; this path passes false where the database path
                                        // passes true.
                                        myTileProvider.getAddressFromTile(threadTile, false, addHandler);
                                    }

                                    //success
                                    threadTile.status = 0;
                                    threadTile.statusMsg = "Success. Speed and geojson";
                                    Message message = tileHandler.obtainMessage(4101, threadTile);
                                    message.sendToTarget();
                                }
                                else
                                {
                                    Log.i(TAG, "Error. Inserting tile x:"+threadTile.x+", y:"+threadTile.y);
                                    threadTile.status = 2;
                                    threadTile.statusMsg = "Error inserting tile x:"+threadTile.x+", y:"+threadTile.y;
                                    Message message = tileHandler.obtainMessage(4101, threadTile);
                                    message.sendToTarget();
                                }
                            }
                            else
                            {
                                Log.i(TAG, "Speed Tile success is not true. "+ResponseText2);
                                //Error message if response success is not true
                                threadTile.status = 2;
                                threadTile.statusMsg = "Error. Speed Tile success is not true. "+ResponseText2;
                                Message message = tileHandler.obtainMessage(4101, threadTile);
                                message.sendToTarget();
                            }
                        }
                        else
                        {
                            Log.e(TAG , "getTileSpeed Request failed. No response");
                            //Error message if speed request fails
                            threadTile.status = 2;
                            threadTile.statusMsg = "Error. getTileSpeed Request failed. No response";
                            Message message = tileHandler.obtainMessage(4101, threadTile);
                            message.sendToTarget();
                        }
                    }
                }
                else
                {
                    Log.e(TAG , "getTile Request failed. No response");
                    //Error message if tile geoJSON from request is not OK
                    threadTile.status = 2;
                    threadTile.statusMsg = "Error. getTile Request failed. No response";
                    Message message = tileHandler.obtainMessage(4101, threadTile);
                    message.sendToTarget();
                }

        }
        catch (Throwable t)
        {
            // Log the URL without its query, which holds the API key
            Log.e(TAG , "getTile Request failed: "+t.toString()+" url:"+url.split("\\?")[0]);
            //Error message if get tile request fails
            threadTile.status = 2;
            threadTile.statusMsg = "Error. getTile Request failed: "+t.toString()+" url:"+url;
            Message message = tileHandler.obtainMessage(4101, threadTile);
            message.sendToTarget();
        }

        } catch (Exception e) {
            // The inner handler catches every Throwable, so this one runs only if that handler
            // itself throws.
            e.printStackTrace();
            //Error message on any other failure
            threadTile.status = 2;
            threadTile.statusMsg = "Error. "+e.getMessage();
            Message message = tileHandler.obtainMessage(4101, threadTile);
            message.sendToTarget();
        }

    }

}
