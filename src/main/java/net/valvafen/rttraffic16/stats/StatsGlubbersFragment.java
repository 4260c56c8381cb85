/*
 * Shows how many users the stats service reports, next to a world map image, behind a loading
 * panel. onCreateView reads the stored user hash from shared preferences. onResume then finds the
 * views, sends an asynchronous request that carries the hash as an auth header, and starts loading
 * the map image. The count text is filled whenever the response arrives, but the loading panel is
 * swapped for the content panel only once the image has loaded. onPause cancels a map load that is
 * still pending.
 */
package net.valvafen.rttraffic16.stats;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

public class StatsGlubbersFragment extends Fragment implements Constants {
    private static final String TAG = "STATGlubbers";

    public final static String SettingsFile = "GlobSettings";

    private int PreferenceMode;

    private String UserSimSer = "unknown";

    private String UserHash;

    private String UserLogin;

    private TextView mGlubbers;
    private ImageView mGlubbersMap;

    private RelativeLayout rlLoader;
    private RelativeLayout rlContent;

    private ImageLoader ilGlubbersMap;

    /**
     * Gson fills these fields by name from the JSON reply. data is the count to show, and success
     * decides whether it is shown at all.
     */
    static class Glubbers {
        private int data;
        private boolean success;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // MODE_MULTI_PROCESS makes the preferences reread the file in case another process changed
        // it. The mode exists only from Honeycomb on, so older versions fall back to MODE_PRIVATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //Only support multiprocess for HONEYCOMB+
            PreferenceMode = Context.MODE_MULTI_PROCESS;
        } else {
            PreferenceMode = Context.MODE_PRIVATE;
        }

        SharedPreferences sharedPref = getContext()
                .getSharedPreferences(SettingsFile, PreferenceMode);

        // Missing keys default to empty text, and stored values are trimmed before use.
        UserLogin = sharedPref.getString("register", "").trim();
        UserHash = sharedPref.getString("user_hash", "").trim();

        return inflater.inflate(R.layout.stats_glubbers, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are looked up before the request starts because its callback writes to
        // mGlubbers.
        mGlubbers = (TextView) getView().findViewById(R.id.glubbers);
        mGlubbersMap = (ImageView) getView().findViewById(R.id.glubbersMap);
        getGlubbers();

        ilGlubbersMap = ImageLoader.getInstance();
        ilGlubbersMap.init(ImageLoaderConfiguration.createDefault(getContext()));

        ilGlubbersMap.displayImage("https://images.example/styles/img/map/rtusers_w_logo.png", mGlubbersMap,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        try {
                            // The panels are found only now, inside the completion callback. If
                            // the fragment's view is gone by then, the catch absorbs the resulting
                            // failure.
                            rlLoader = (RelativeLayout) getView().findViewById(R.id.gs_loader);
                            rlContent = (RelativeLayout) getView().findViewById(R.id.gs_content);

                            // Hide the loader and show the content once the map image is loaded
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                                final int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

                                rlLoader.setVisibility(View.GONE);

                                // The content panel becomes visible only when the fade's end
                                // callback runs.
                                rlLoader.animate()
                                        .setDuration(mediumAnimTime)
                                        .alpha(0f)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                rlContent.setVisibility(View.VISIBLE);
                                            }
                                        });
                            } else {
                                // Older versions switch the views without animation
                                rlLoader.setVisibility(View.GONE);

                                rlContent.setVisibility(View.VISIBLE);
                            }
                        }
                        catch(Exception e)
                        {

                        }
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a map load still in progress for this image view. Both fields are null if
        // onResume never ran.
        if(ilGlubbersMap!=null && mGlubbersMap!=null)
            ilGlubbersMap.cancelDisplayTask(mGlubbersMap);
    }

    public interface GlubbersAPI {
        /**
         * The path is resolved against the base URL given in getGlubbers, and the header value is
         * the stored user hash.
         */
        @GET("/api/stats/glubbers")
        Call<Glubbers> getGlubbers(@Header("Auth-Token") String token);
    }

    private void getGlubbers() {
        // A new client is built for every request, and Gson converts the reply body into a
        // Glubbers object.
        Retrofit client = new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        GlubbersAPI api = client.create(GlubbersAPI.class);
        Call<Glubbers> call = api.getGlubbers(UserHash);
        // enqueue runs the call in the background, and Retrofit delivers these callbacks on the
        // Android main thread, so they can change views directly.
        call.enqueue(new Callback<Glubbers>() {
            @Override
            public void onResponse(Call<Glubbers> call, Response<Glubbers> response) {

                // For an HTTP error status the reason is in errorBody, which is logged, and the
                // count view is left unchanged.
                if (!response.isSuccessful()) {
                    try {
                        Log.e(TAG, response.errorBody().string());
                    } catch (IOException e) {
                    }
                } else {
                    Glubbers decodedResponse = response.body();
                    if (decodedResponse != null) {
                        // A null body leaves the view as it is, and success false hides the count.
                        // A true flag shows data grouped by locale, for example 12345 as "12,345"
                        // in English.
                        if (decodedResponse.success == true) {
                            mGlubbers.setVisibility(View.VISIBLE);
                            mGlubbers.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(decodedResponse.data));
                        } else {
                            mGlubbers.setVisibility(View.GONE);
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<Glubbers> call, Throwable t) {
                // Transport and conversion failures end here and are only logged; the count view
                // keeps its previous state.
                try {
                    Log.e(TAG, "onFailure");
                    Log.e(TAG, t.getMessage());
                } catch (Exception e) {
                }
            }
        });
    }
}
