/*
 * Shows a signed-in user's statistics overview. The login values kept in the shared settings file
 * are read when the view is built. Each resume sends two independent Retrofit requests, one for
 * the user's credential summary and one for notification counts. Each successful reply goes into
 * its own slot of a two-item dataset, and the list adapter is rebuilt from the whole array, so
 * whichever reply lands second produces the full list. Three sibling panels (login prompt, list,
 * loader) are switched by showLogin and hideLoader, and a rejected, empty or unsuccessful reply
 * switches to the login prompt.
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

import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public class StatsOverviewFragment extends Fragment implements Constants {
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private OverviewAdapter mAdapter;
    /**
     * These panels are looked up again on every showLogin or hideLoader call, so the fields only
     * hold the result of the last lookup.
     */
    private RelativeLayout lGotoLogin, lOverViewList, lOverViewLoader;

    /**
     * The top-ten screen reads the same file name, so both screens see one stored login.
     */
    public static final String SettingsFile = "GlobSettings";
    /**
     * View-type codes handed to the adapter; they also match the dataset slots, with the summary
     * first and notifications second.
     */
    public static final int SUMMARY = 0;
    public static final int NOTIFS = 1;

    private static final String TAG = "STATOverview";

    private String UserLogin,UserHash,UserId;
    private String UserSimSer = "unknown";
    private int PreferenceMode;

    /**
     * Starts with empty response objects so the adapter always has two items to bind, even when
     * only one reply has arrived. Slot 0 is replaced by the credential reply and slot 1 by the
     * notification reply.
     */
    private Object[] mDataset = {new CredentialResponse(), new NotifsResponse()};
    /**
     * Runs parallel to mDataset: entry i gives the view type of item i.
     */
    private int[] mDatasetTypes = {SUMMARY, NOTIFS};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // MODE_MULTI_PROCESS (API 11 and up) makes the getter reload the file when another process
        // has changed it; older releases fall back to MODE_PRIVATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) PreferenceMode = Context.MODE_MULTI_PROCESS; else PreferenceMode = Context.MODE_PRIVATE;
        SharedPreferences sharedPref = getContext().getSharedPreferences(SettingsFile, PreferenceMode);
        // A missing key yields "", and trim also turns a blank value into "", which onResume
        // treats as signed out.
        UserLogin = sharedPref.getString("register", "").trim();         // Chargement des données
        UserHash = sharedPref.getString("user_hash", "").trim();         // Chargement des données
        UserId = sharedPref.getString("user_id", "").trim();             // Chargement des données

        return inflater.inflate(R.layout.stats_overview, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both values are required: the hash is sent as the Auth-Token header of both calls and
        // the id fills the {userId} path segment. An empty value in either skips the network
        // entirely and shows the login prompt.
        if (UserHash.equals("") || UserId.equals("")) {
            showLogin();
        } else {
            // The layout manager and client are rebuilt on every resume, so coming back to the
            // screen fetches fresh data.
            mRecyclerView = (RecyclerView) getView().findViewById(R.id.overview_recycler_view);
            mLayoutManager = new LinearLayoutManager((getContext()));
            mRecyclerView.setLayoutManager(mLayoutManager);

            // The interface paths begin with "/", which Retrofit resolves from the host root of
            // this base URL.
            Retrofit client = new Retrofit.Builder()
                    .baseUrl("https://rest.stats-backend.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            RequestInterface api = client.create(RequestInterface.class);
            Call<CredentialResponse> call = api.getCredentials(UserHash, UserId);
            // Both calls are queued before either returns. Retrofit runs them in the background
            // and on Android delivers each callback on the main thread, in no fixed order between
            // the two, so the views can be touched directly here.
            call.enqueue(new Callback<CredentialResponse>() {
                @Override
                public void onResponse(Call<CredentialResponse> call, Response<CredentialResponse> response) {
                    // The loader is hidden before the body is checked. A 2xx reply with a null
                    // body or success false shows the login panel, as a rejected session does.
                    hideLoader();
                    // Any non-2xx status, for example 401 or 500, logs the server's error body and
                    // sends the user to the login prompt.
                    if (!response.isSuccessful()) {
                        try {
                            Log.e(TAG, response.errorBody().string());
                        } catch (IOException ignored) {
                        }
                        showLogin();
                    } else {
                        CredentialResponse decodedResponse = response.body();
                        if (decodedResponse != null && decodedResponse.success) {
                            // Writing into the shared array and then building a new adapter over
                            // it keeps any notification reply already stored in slot 1.
                            mDataset[0] = decodedResponse;
                            mAdapter = new OverviewAdapter(mDataset, mDatasetTypes);
                            mRecyclerView.setAdapter(mAdapter);
                            hideLoader();
                        } else {
                            showLogin();
                        }
                    }
                }
                // A transport failure (no network, timeout, unparsable body) does not show the
                // login prompt. It only hides the loader, which reveals the list panel with
                // whatever adapter the notification reply may have set.
                @Override
                public void onFailure(Call<CredentialResponse> call, Throwable t) {
                    Log.e(TAG, "onFailure");
                    // The catch stops any throw from the logging call, such as one for a null
                    // message, from leaving the callback.
                    try {
                        Log.e(TAG, t.getMessage());
                    } catch (Exception ignored) {

                    }
                    hideLoader();
                }
            });

            // Only the Auth-Token header identifies the user here; no id goes in the path.
            Call<NotifsResponse> callNotifs = api.getNotifs(UserHash);
            callNotifs.enqueue(new Callback<NotifsResponse>() {
                @Override
                public void onResponse(Call<NotifsResponse> call, Response<NotifsResponse> response) {
                    if (!response.isSuccessful()) {
                        try {
                            Log.e(TAG, response.errorBody().string());
                        } catch (IOException ignored) {
                        }
                        // Unlike the credential call, this request hides the loader only on
                        // success; every other outcome switches to the login prompt.
                        showLogin();
                    } else {
                        NotifsResponse decodedResponse = response.body();
                        if (decodedResponse == null) {
                            showLogin();
                            return;
                        }
                        if (decodedResponse.success) {
                            Log.d(TAG, "- success notifs:      " + decodedResponse.success);
                        }
                        if (decodedResponse.success) {
                            // This uses the same replace-the-slot-and-rebuild step as the
                            // credential branch, so a summary already in slot 0 stays in the list.
                            mDataset[1] = decodedResponse;
                            mAdapter = new OverviewAdapter(mDataset, mDatasetTypes);
                            mRecyclerView.setAdapter(mAdapter);
                            hideLoader();
                        } else {
                            showLogin();
                        }
                    }
                }
                @Override
                public void onFailure(Call<NotifsResponse> call, Throwable t) {
                    // showLogin runs before the logging, so a throw while logging cannot keep the
                    // login prompt from appearing.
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
     * Hides the list and loader, then shows the login prompt. From API 18 the prompt appears only
     * when a fade of the loader's alpha to 0 ends, about config_mediumAnimTime later; the loader
     * is already gone, so the fade itself is not seen. Every exception is swallowed and leaves the
     * panels as they were, such as the NullPointerException from getView() when a reply arrives
     * after the view is destroyed.
     */
    public void showLogin() {
        try{
            lGotoLogin = (RelativeLayout) getView().findViewById(R.id.overview_login);
            lOverViewList = (RelativeLayout) getView().findViewById(R.id.overview_list);
            lOverViewLoader = (RelativeLayout) getView().findViewById(R.id.overview_loader);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                lOverViewList.setVisibility(View.GONE);
                lOverViewLoader.setVisibility(View.GONE);
                lOverViewLoader.animate().setDuration(mediumAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lGotoLogin.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                lOverViewList.setVisibility(View.GONE);
                lOverViewLoader.setVisibility(View.GONE);
                lGotoLogin.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Works as the mirror of showLogin: hides the loader and login prompt and shows the list, from
     * API 18 only after the loader fade ends. A successful credential reply calls it twice, and
     * the repeat leaves the same panels visible.
     */
    public void hideLoader() {
        try{
            lGotoLogin = (RelativeLayout) getView().findViewById(R.id.overview_login);
            lOverViewList = (RelativeLayout) getView().findViewById(R.id.overview_list);
            lOverViewLoader = (RelativeLayout) getView().findViewById(R.id.overview_loader);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                lOverViewLoader.setVisibility(View.GONE);
                lGotoLogin.setVisibility(View.GONE);
                lOverViewLoader.animate().setDuration(mediumAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lOverViewList.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                lOverViewLoader.setVisibility(View.GONE);
                lGotoLogin.setVisibility(View.GONE);
                lOverViewList.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Retrofit endpoint definitions; the Auth-Token header carries the stored user hash.
     */
    public interface RequestInterface {
        @GET("/api/credentials/{userId}")
        Call<CredentialResponse> getCredentials(@Header("Auth-Token") String key, @Path("userId") String id);

        @GET("/api/stats/user")
        Call<NotifsResponse> getNotifs(@Header("Auth-Token") String key);
    }

    /**
     * Gson fills these fields from JSON keys of the same names. The fragment reads success
     * directly, and data holds the counts.
     */
    public class NotifsResponse {
        private boolean success;
        private UserNotif data;

        public UserNotif getNotifs() {
            return data;
        }
    }

    /**
     * Counts for the notification row of the overview; user_position is kept as a raw Gson value
     * with no accessor.
     */
    public class UserNotif {
        private int notifs;
        private int confirmed;
        private int canceled;
        private Object user_position;

        public int getCanceledCount() {
            return canceled;
        }

        public int getConfirmedCount() {
            return confirmed;
        }

        public int getNotifsCount() {
            return notifs;
        }
    }

    /**
     * Gson decodes the credential summary field by field from same-named JSON keys. A key missing
     * from the reply leaves null for strings and 0 or false for numbers and booleans, so a reply
     * without success is treated as a login failure. Only the version, distance, speed and time
     * getters are exposed.
     */
    public class CredentialResponse {
        private String globVersion;
        private String creationTS;
        private String updateTS;
        private String avgSpeed;
        private long totalTime;
        private String sessionid;
        private long userid;
        private String username;
        private String firstname;
        private String lastname;
        private String pseudo;
        private String description;
        private String email;
        private String born;
        private int gender;
        private String subscription;
        private int team;
        private boolean success;
        private Object rights;
        private String gender_label;
        private String totalDistance;
        private int activity;

        public String getVersion() {
            return globVersion;
        }

        public String getTotalDistance() {
            return totalDistance;
        }

        public String getAvgSpeed() {
            return avgSpeed;
        }

        public long getTotalTime() { return totalTime; }
    }

}
