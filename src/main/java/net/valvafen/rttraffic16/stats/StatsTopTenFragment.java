/*
 * Shows the top-ten ranking. The stored user hash is read when the view is built, and on each
 * resume, if the hash is present, the ranking is requested with it as the Auth-Token header. A
 * successful reply is copied into a list that backs a new rank adapter, and the loader gives way
 * to the list. A missing hash, non-2xx status, empty body, success false or transport failure each
 * switch to the login prompt, using the same three-panel switching by showLogin and hideLoader as
 * the overview screen.
 */
package net.valvafen.rttraffic16.stats;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

public class StatsTopTenFragment extends Fragment implements Constants {
    private GlubberRankAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<GlubberRank> data;
    /**
     * These are refreshed from the view on each showLogin or hideLoader call.
     */
    private RelativeLayout lGotoLogin, lTopTenList, lTopTenLoader;

    public static final String SettingsFile = "GlobSettings";
    private static final String TAG = "STATTopTen";

    private String UserLogin,UserHash;
    private String UserSimSer = "unknown";
    private int PreferenceMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses the same settings file and mode choice as the overview screen, so both screens see
        // one stored login.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) PreferenceMode = Context.MODE_MULTI_PROCESS; else PreferenceMode = Context.MODE_PRIVATE;
        SharedPreferences sharedPref = getContext().getSharedPreferences(SettingsFile, PreferenceMode);
        UserLogin = sharedPref.getString("register", "").trim();                // Chargement des données
        UserHash = sharedPref.getString("user_hash", "").trim();                // Chargement des données

        return inflater.inflate(R.layout.stats_top_ten, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "User unknown");

        // Only the hash is checked, since the ranking request takes no user id.
        if (UserHash.equals("")) {
            showLogin();
        } else {
            recyclerView = (RecyclerView) getView().findViewById(R.id.card_recycler_view);
            // Tells the RecyclerView its own size does not depend on adapter content, so it skips
            // re-measuring itself when items change.
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            Retrofit client = new Retrofit.Builder()
                    .baseUrl("https://rest.stats-backend.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            RequestInterface api = client.create(RequestInterface.class);
            Call<JSONResponse> call = api.getTopTen(UserHash);
            // Retrofit delivers this callback on the Android main thread, so the list and panels
            // can be updated directly.
            call.enqueue(new Callback<JSONResponse>() {
                @Override
                public void onResponse(Call<JSONResponse> call, Response<JSONResponse> response) {
                    if (!response.isSuccessful()) {
                        try {
                            Log.e(TAG, response.errorBody().string());
                        } catch (IOException ignored) {
                        }
                        showLogin();
                    } else {
                        JSONResponse decodedResponse = response.body();
                        if (decodedResponse == null) {
                            showLogin();
                            return;
                        }
                        if (decodedResponse.success) {
                            // Copies the received array, in server order, into a resizable list.
                            // The new adapter replaces any adapter left from an earlier resume.
                            data = new ArrayList<>(Arrays.asList(decodedResponse.getRank()));
                            adapter = new GlubberRankAdapter(data);
                            recyclerView.setAdapter(adapter);
                            hideLoader();
                        } else {
                            showLogin();
                        }
                    }
                }
                @Override
                public void onFailure(Call<JSONResponse> call, Throwable t) {
                    // showLogin comes first so the login prompt appears even if the logging after
                    // it throws, for example on a null message.
                    try {
                        showLogin();
                        Log.e(TAG, "onFailure");
                        Log.e(TAG, t.getMessage());
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }

    /**
     * Switches from the list and loader to the login prompt. From API 18, the first block reveals
     * the prompt only when a fade of the already hidden loader ends. The second block then hides
     * the list and shows the prompt at once without touching the loader, so the prompt appears
     * immediately and still appears when the first block has thrown. Exceptions such as getView()
     * returning null after the view is destroyed are swallowed.
     */
    public void showLogin() {
        try{
            lGotoLogin = (RelativeLayout) getView().findViewById(R.id.top_ten_login);
            lTopTenList = (RelativeLayout) getView().findViewById(R.id.top_ten_list);
            lTopTenLoader = (RelativeLayout) getView().findViewById(R.id.top_ten_loader);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                lTopTenList.setVisibility(View.GONE);
                lTopTenLoader.setVisibility(View.GONE);
                lTopTenLoader.animate().setDuration(mediumAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lGotoLogin.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                lTopTenList.setVisibility(View.GONE);
                lTopTenLoader.setVisibility(View.GONE);
                lGotoLogin.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {

        }

        try{
            lGotoLogin = (RelativeLayout) getView().findViewById(R.id.top_ten_login);
            lTopTenList = (RelativeLayout) getView().findViewById(R.id.top_ten_list);
            lTopTenList.setVisibility(View.GONE);
            lGotoLogin.setVisibility(View.VISIBLE);
        } catch(Exception e) {
        }
    }

    /**
     * Hides the loader and login prompt and shows the list, from API 18 only once the loader fade
     * ends; exceptions are swallowed as in showLogin.
     */
    public void hideLoader() {
        try{
            lGotoLogin = (RelativeLayout) getView().findViewById(R.id.top_ten_login);
            lTopTenList = (RelativeLayout) getView().findViewById(R.id.top_ten_list);
            lTopTenLoader = (RelativeLayout) getView().findViewById(R.id.top_ten_loader);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                lTopTenLoader.setVisibility(View.GONE);
                lGotoLogin.setVisibility(View.GONE);
                lTopTenLoader.animate().setDuration(mediumAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lTopTenList.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                lTopTenLoader.setVisibility(View.GONE);
                lGotoLogin.setVisibility(View.GONE);
                lTopTenList.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Defines the single Retrofit endpoint; its leading slash resolves against the host root of
     * the base URL.
     */
    public interface RequestInterface {
        @GET("/api/stats/top/10")
        Call<JSONResponse> getTopTen(
            @Header("Auth-Token") String authToken
        );
    }

    /**
     * Gson fills success and data from JSON keys of the same names; onResume reads success
     * directly.
     */
    public class JSONResponse {
        private boolean success;
        private GlubberRank[] data;

        public GlubberRank[] getRank() {
            return data;
        }
    }

    /**
     * Holds one ranking row as decoded by Gson behind read-only accessors. rank comes from the
     * reply and is independent of the row's place in the list.
     */
    public class GlubberRank {
        private long distance;
        private int rank;
        private String pseudo;
        public int getRank() {
            return rank;
        }
        public String getPseudo() {
            return pseudo;
        }
        public long getDistance() {
            return distance;
        }
    }

}
