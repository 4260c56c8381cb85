/*
 * Runs the account screen, which has three forms (sign in, create account, reset password) and a
 * progress view in one layout; showProgress switches which of them is visible. Each form's button
 * checks its fields on the UI thread and then starts a single UserLoginTask. In the background,
 * the task builds a JSON request and posts it through doLogin, doRegister or doSendPassword, each
 * of which returns a Bundle keyed by "Success" and "Message". After a successful sign in or
 * registration, the task writes the account fields to the "GlobSettings" preferences and sends a
 * broadcast; onPostExecute then restores a form, shows a result text or finishes the activity. The
 * mAuthTask field is the shared guard against overlapping requests, and every request carries the
 * device identifier read in onCreate.
 */
package net.valvafen.rttraffic16.account;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import net.valvafen.rttraffic16.GlobApp;
import net.valvafen.rttraffic16.GlobApp.TrackerName;
import net.valvafen.rttraffic16.R;
import net.valvafen.rttraffic16.logic.Constants;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity implements Constants{
    /*
     * Variables and handles
     */
	private static final String TAG = "RTLogin";
	/**
	 * Mode used to open "GlobSettings": MODE_MULTI_PROCESS on API 11 and up, MODE_PRIVATE below.
	 * It is set in onCreate and set again by the sign-in branch of UserLoginTask, which writes
	 * this field rather than a local.
	 */
	private int PreferenceMode;
	/**
	 * Credentials read from preferences in onCreate, trimmed. A missing key reads as an empty
	 * string, and a non-empty UserLogin prefills the sign-in and reset address fields.
	 */
	private String UserLogin, UserPassword;
    
	/**
	 * Request in flight, or null. Every attempt method returns at once while this is set, and the
	 * task clears it in onPostExecute and onCancelled, so at most one request runs at a time.
	 */
	private UserLoginTask mAuthTask = null;

	/**
	 * Inputs of the three forms: the create form uses the pseudo, email and password fields, sign
	 * in uses mEmailView and mPasswordView, and reset uses mResetEmailView. The three address
	 * fields share one autocomplete adapter.
	 */
	private AutoCompleteTextView mCreateEmailView, mEmailView, mResetEmailView;
	private EditText mCreatePseudoView, mCreatePasswordView, mPasswordView;
    /**
     * Containers switched by showProgress. Every call made from this class sets at most one of the
     * four flags, so at most one container stays visible.
     */
    private View mLoginFormView;
    private View mRegisterFormView;
    private View mResetPassFormView;
    private RelativeLayout mProgressView;
    
    /**
     * Links that only switch between forms; none of them sends a request.
     */
    private TextView mShowRegister, mShowSignIn, mShowLostPass, mShowSignInFromLost;
    
	/**
	 * Created on first use by getConnectionManager, so bindService and both unbindService calls
	 * get the same ServiceConnection instance, which is how Android pairs an unbind with its bind.
	 */
	private ConnectionManager mRemoteConnection;
	
	/**
	 * Sent as SSN with every request. onCreate tries the SIM serial first, then the device id,
	 * then ANDROID_ID when the result is "unknown" or empty.
	 */
	private String UserSimSer = "unknown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Send AppView
        Tracker GlobTracker = ((GlobApp)getApplication()).setTrackerScreen(TrackerName.APP_TRACKER, "Login Screen");
		// setTrackerScreen may return null; in that case no hit is sent and only an error is
		// logged.
		if (GlobTracker != null) {
		        GlobTracker.send(new HitBuilders.AppViewBuilder().build());
	    } else {
	    	Log.e(TAG, "Error init tracker");
	    }
        
        // API 11+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // MODE_MULTI_PROCESS is only defined from API 11, so older releases open the file with
            // MODE_PRIVATE.
            PreferenceMode = Context.MODE_MULTI_PROCESS;
        }
		else {
		    PreferenceMode = Context.MODE_PRIVATE;
		}
		SharedPreferences sharedPref =this.getSharedPreferences("GlobSettings", PreferenceMode);
		UserLogin = sharedPref.getString("register", "").trim();
		UserPassword = sharedPref.getString("password", "").trim();
        
	    // Get SIM Serial
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
	        // getSimSerialNumber and getDeviceId both return null when no value is available,
	        // which drives this fallback chain. Example: a device without a SIM gets its device
	        // id; if that is also null, the value becomes "unknown" and the check below replaces
	        // it with ANDROID_ID.
	        UserSimSer = tm.getSimSerialNumber();
	        if (UserSimSer == null) {
	        	UserSimSer = tm.getDeviceId();
	        	if (UserSimSer == null)
	        		UserSimSer = "unknown";
	        }
        }
        // Handles both the "unknown" placeholder and an empty serial. A null TelephonyManager also
        // ends up here, because the field starts as "unknown".
        if (UserSimSer.equals("unknown") || UserSimSer.equals("")) {
        	// fall-back method
        	UserSimSer = Secure.getString(this.getBaseContext().getContentResolver(), Secure.ANDROID_ID);
        }

        // Set up the create inputs.
        mCreatePseudoView = (EditText) findViewById(R.id.create_pseudo);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.sign_email);
        mCreateEmailView = (AutoCompleteTextView) findViewById(R.id.create_email);
        mResetEmailView = (AutoCompleteTextView) findViewById(R.id.reset_email);
        
        // Set the mail address if we have one
        if (!UserLogin.equals("")) {
            // A saved login fills both fields that accept an address for an existing account; the
            // create form is left empty.
            mEmailView.setText(UserLogin);
            mResetEmailView.setText(UserLogin);
        }
        
        mCreatePasswordView = (EditText) findViewById(R.id.create_password);
        mPasswordView = (EditText) findViewById(R.id.sign_password);
        mShowRegister = (TextView) findViewById(R.id.goto_register);
        // Each navigation link calls showProgress with only its target form's flag set, which also
        // hides the progress view.
        mShowRegister.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showProgress(false, false, true, false);
					}
        });
        mShowSignIn = (TextView) findViewById(R.id.goto_sign_in);
        mShowSignIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(false, true, false, false);
            }
        });
        mShowSignInFromLost = (TextView) findViewById(R.id.reset_goto_sign_in);
        mShowSignInFromLost.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(false, true, false, false);
            }
        });
        mShowLostPass = (TextView) findViewById(R.id.goto_lost_pass);
        mShowLostPass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(false, false, false, true);
            }
        });

        Button mEmailSignInButton = (Button) findViewById(R.id.sign_in_button);
        // Sign in, create and reset each go through their own attempt method. Those methods share
        // the mAuthTask guard, so repeated taps while a request runs do nothing.
        mEmailSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button mRegisterButton = (Button) findViewById(R.id.create_button);
        mRegisterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptCreate();
            }
        });

        Button mResetButton = (Button) findViewById(R.id.reset_button);
        mResetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptReset();
            }
        });

        // Store pointers
        mLoginFormView = findViewById(R.id.login_form);
        mRegisterFormView = findViewById(R.id.register_form);
        mProgressView = (RelativeLayout) findViewById(R.id.login_progress);
        mResetPassFormView = findViewById(R.id.lost_pass_form);
        // Called after the three address views are found, because the task's result is attached to
        // those views on the UI thread.
        populateAutoComplete();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Binds on every resume with BIND_AUTO_CREATE through an intent action. Both connection
    	// callbacks are empty, so the binding only ties the service's lifetime to this screen
    	// being in front.
    	getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(), BIND_AUTO_CREATE);
        // The screen hit is sent again on each resume. On a first start, onCreate and onResume
        // each send one.
        Tracker GlobTracker = ((GlobApp)getApplication()).setTrackerScreen(TrackerName.APP_TRACKER, "Login Screen");
		if (GlobTracker != null) {
		        GlobTracker.send(new HitBuilders.AppViewBuilder().build());
	    } else {
	    	Log.e(TAG, "Error init tracker");
	    }
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Pairs with the bind in onResume and uses the same connection object.
    	getBaseContext().unbindService(getConnectionManager());
    }
    
    @Override
    protected void onDestroy() {
    	// onPause normally unbinds first, and unbindService throws IllegalArgumentException for a
    	// connection that is not bound. The catch absorbs that so super.onDestroy still runs.
    	try {
    		getBaseContext().unbindService(getConnectionManager());
    	} catch (Exception e) {
    		// Nothing to do, something bad happend...
    	}
    	
    	super.onDestroy();
    }
    
    // Getter
    private ConnectionManager getConnectionManager() {
    	// Lazy creation keeps one instance for the life of the activity.
    	if (null == mRemoteConnection) {
    		mRemoteConnection = new ConnectionManager();
    	}
    	return mRemoteConnection;
    }
    
    private void populateAutoComplete() {
        // The two nulls fill the Void varargs; doInBackground ignores its parameters.
        new SetupEmailAutoCompleteTask().execute(null, null);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // A request is already running, so this tap is ignored; the task clears the guard when it
        // ends.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        // cancel collects any failed check, and focusView ends up as the last failed field
        // checked. The address checks run after the password checks, so when both fail the address
        // field gets focus.
        boolean cancel = false;
        View focusView = null;
        
        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }
        
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isPseudoValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true, false, false, false);
            // Sign-in mode: empty pseudo, and both mode flags are false.
            mAuthTask = new UserLoginTask(email, password, "", false, false);
            mAuthTask.execute((Void) null);
        }
    }
    
    /**
     * Checks run in the order pseudo, password, address, so when several fields fail, focus goes
     * to the address field, then the password field, then the pseudo field.
     */
    private void attemptCreate() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mCreateEmailView.setError(null);
        mCreatePasswordView.setError(null);
        mCreatePseudoView.setError(null);

        // Store values at the time of the login attempt.
        String email = mCreateEmailView.getText().toString();
        String password = mCreatePasswordView.getText().toString();
        String pseudo = mCreatePseudoView.getText().toString();

        boolean cancel = false;
        View focusView = null;
        
        // Check for a valid pseudo address.
        if (TextUtils.isEmpty(pseudo)) {
            mCreatePseudoView.setError(getString(R.string.error_field_required));
            focusView = mCreatePseudoView;
            cancel = true;
        } else if (!isPseudoValid(pseudo)) {
            // A pseudo of four characters or fewer gets the same "required" message as an empty
            // one.
            mCreatePseudoView.setError(getString(R.string.error_field_required));
            focusView = mCreatePseudoView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mCreatePasswordView.setError(getString(R.string.error_field_required));
            focusView = mCreatePasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            mCreatePasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mCreatePasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mCreateEmailView.setError(getString(R.string.error_field_required));
            focusView = mCreateEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            // The address only has to contain '@' to pass.
            mCreateEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mCreateEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true, false, false, false);
            // Create mode. The argument order is email, password, pseudo, matching the
            // constructor, with the create flag set.
            mAuthTask = new UserLoginTask(email, password, pseudo, true, false);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Reset needs only an address. The task gets empty password and pseudo, and later passes the
     * address as both user and email to doSendPassword.
     */
    private void attemptReset() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mResetEmailView.setError(null);

        // Store values at the time of the login attempt.
        String email = mResetEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;
        
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mResetEmailView.setError(getString(R.string.error_field_required));
            focusView = mResetEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mResetEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mResetEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true, false, false, false);
            // Reset mode: only the last flag is set.
            mAuthTask = new UserLoginTask(email, "", "", false, true);
            mAuthTask.execute((Void) null);
        }
    }
    /**
     * Only checks for '@': "a@" passes and "ab.cd" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Length rule shared by pseudo and sign-in address: more than four characters.
     */
    private boolean isPseudoValid(String pseudo) {
        return pseudo.length() > 4;
    }

    /**
     * Same length rule as isPseudoValid, so both rules move together if one is changed.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Shows the progress UI or the requested form and hides the others.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean showProgress, final boolean showLogin, final boolean showCreate, final boolean showLostPass) {
        // On API 13 and up, each view gets its final visibility at once and its alpha is animated
        // toward 1 or 0. Below that, only visibility is switched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

            // Visibility is set before the fade so a view being shown is laid out while its alpha
            // rises, and the end listener sets the same value again. A view being hidden goes GONE
            // at once, so its fade-out is not drawn.
            mLoginFormView.setVisibility(showLogin ? View.VISIBLE : View.GONE);
            // The alpha target is 1 for the view being shown and 0 for the others; the duration is
            // the platform's medium animation time.
            mLoginFormView.animate().setDuration(mediumAnimTime).alpha(
                    showLogin ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(showLogin ? View.VISIBLE : View.GONE);
                }
            });

            mRegisterFormView.setVisibility(showCreate ? View.VISIBLE : View.GONE);
            mRegisterFormView.animate().setDuration(mediumAnimTime).alpha(
                    showCreate ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRegisterFormView.setVisibility(showCreate ? View.VISIBLE : View.GONE);
                }
            });

            mResetPassFormView.setVisibility(showLostPass ? View.VISIBLE : View.GONE);
            mResetPassFormView.animate().setDuration(mediumAnimTime).alpha(
                    showLostPass ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mResetPassFormView.setVisibility(showLostPass ? View.VISIBLE : View.GONE);
                }
            });

            // The progress view follows the same pattern; every call with showProgress false hides
            // it.
            mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(mediumAnimTime).alpha(
                    showProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                	mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            // Without animation, the same four flags map straight to VISIBLE or GONE.
            mLoginFormView.setVisibility(showLogin ? View.VISIBLE : View.GONE);
            mRegisterFormView.setVisibility(showCreate ? View.VISIBLE : View.GONE);
            mResetPassFormView.setVisibility(showLostPass ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Add emails to autocomplete forms
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(LoginActivity.this,
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

        // One adapter serves all three address fields, so each offers the same contact addresses.
        mEmailView.setAdapter(adapter);
        mCreateEmailView.setAdapter(adapter);
        mResetEmailView.setAdapter(adapter);
    }

    /**
     * Helper to make logins
     */
    private Bundle doLogin(String user, String password, String SSN) {
		// Starts as a failure. A rejected user sets a Message, an exception sets the exception
		// text, and a response with no body returns Success false with no Message.
		Bundle RetData = new Bundle();
		RetData.putBoolean("Success", false);

		try {
   			// JSON forms
  			JSONObject jsonForm = new JSONObject();
  			// Credentials are trimmed here, and the same trimmed values are returned for storage.
  			jsonForm.put("login", user.trim());
  			jsonForm.put("password", password.trim());
  			jsonForm.put("SSN", SSN);
  			jsonForm.put("Stats", "y");
  			// JsonOptions
  			JSONObject jsonFuncParams = new JSONObject();
  			jsonFuncParams.put("form", jsonForm);
  			// Request
  			JSONObject json = new JSONObject();
  			// The request envelope is {app, func, funcParams:{form}}. The three request helpers
  			// differ only in func and in the form fields.
  			json.put("app", "user");
  			json.put("func", "checkRemoteAuth");
  			json.put("funcParams", jsonFuncParams);
   			// Timeouts
  			HttpParams httpParams = new BasicHttpParams();
   			// 10000 ms for both connecting and reading, so a silent server fails into the catch
   			// after about ten seconds per phase.
   			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
  			HttpConnectionParams.setSoTimeout(httpParams, 10000);
  			// Request; https on the platform's TLS socket factory (httpclient's default one clashes with it)
  			HttpClient client = new DefaultHttpClient(httpParams);
  			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
  			String url = "https://remote.example/remoting.php?mode=sync";
  			// Fire
  			HttpPost request = new HttpPost(url);
  			// The body is the JSON text as UTF-8 bytes, with no content type set on the entity.
  			request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
  			HttpResponse response = client.execute(request);
  			// Wait for response
  			if(response.getEntity() != null) {
  				String ResponseText = EntityUtils.toString(response.getEntity());
  				
  				// Parse request
  				JSONObject JsonResponse = new JSONObject(ResponseText);
  				// params holds name/value rows. If the array is missing, getJSONArray throws
  				// before result is read, so the call fails even for a verified user.
  				JSONArray JsonParams = JsonResponse.getJSONArray("params");
  				
  				// Defaults kept when a row is absent: distance -1, time -1, points 0, empty id.
  				float UserDistance = -1;
  				String UserId = "";
  				long UserPoints = 0, UserTime = -1;
  				
  				for (int i=0; i<JsonParams.length(); i++) {
  					// The user id comes from the first row only.
  					if (UserId.equals("")) {
  						UserId = JsonParams.getJSONObject(i).getString("up_user_id");
  					}
  					// Example: rows {distance,"12.5"} and {points,"40"} give UserDistance 12.5,
  					// UserPoints 40 and UserTime -1. A value that is not a number throws
  					// NumberFormatException into the catch.
  					if (JsonParams.getJSONObject(i).getString("up_name").equals("distance")) {
  						UserDistance = Float.parseFloat(JsonParams.getJSONObject(i).getString("up_value"));
  					} else if (JsonParams.getJSONObject(i).getString("up_name").equals("time")) {
  	  					UserTime = Long.parseLong(JsonParams.getJSONObject(i).getString("up_value"));
  					} else if (JsonParams.getJSONObject(i).getString("up_name").equals("points")) {
  	  					UserPoints = Long.parseLong(JsonParams.getJSONObject(i).getString("up_value"));
  					}
  					Log.d(TAG, JsonParams.getJSONObject(i).getString("up_name") + " : " + JsonParams.getJSONObject(i).getString("up_value") + " (" + UserId + ")" );  					
  				}
  				
  				// Only an exact match on result counts; any other text is reported as wrong
  				// credentials.
  				if (JsonResponse.getString("result").equals("User Verified")) {
  					RetData.putBoolean("Success", true);
  					RetData.putString("register", user.trim());
  					RetData.putString("password", password.trim());
  					RetData.putString("ssn", SSN);
  					RetData.putString("user_hash", JsonResponse.getString("hash"));
  					RetData.putFloat("user_distance", UserDistance);
  					RetData.putLong("user_time", UserTime);
  					RetData.putString("user_id", UserId);
  					RetData.putLong("user_points", UserPoints);
  				} else {
  					// Message is read from the base context's string resources.
  					RetData.putString("Message", this.getBaseContext().getText(R.string.register_wrong_user).toString());
  				}
  			}
		} catch (Throwable t) {
  			// Network, JSON and number errors all land here; Message carries the exception text
  			// and the error is logged.
  			RetData.putString("Message", "Error: " + t.toString());
  			Log.e(TAG, "Register Request failed: " + t.toString());
  		}

		return RetData;
    }

    /**
     * Same request pattern as doLogin with func register. The pseudo goes in register and the
     * password is sent untrimmed as passwd, with currentLanguage read from a string resource.
     */
    private Bundle doRegister(String user, String email, String password, String SSN) {
		Bundle RetData = new Bundle();
		RetData.putBoolean("Success", false);

		try {
   			// JSON forms
  			JSONObject jsonForm = new JSONObject();
  			jsonForm.put("register", user);
  			jsonForm.put("email", email);
  			jsonForm.put("passwd", password);
  			jsonForm.put("SSN", SSN);
  			jsonForm.put("currentLanguage", this.getBaseContext().getText(R.string.login_lang).toString());
  			// JsonOptions
  			JSONObject jsonFuncParams = new JSONObject();
  			jsonFuncParams.put("form", jsonForm);
  			// Request
  			JSONObject json = new JSONObject();
  			json.put("app", "user");
  			json.put("func", "register");
  			json.put("funcParams", jsonFuncParams);
   			// Timeouts
  			HttpParams httpParams = new BasicHttpParams();
   			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
  			HttpConnectionParams.setSoTimeout(httpParams, 10000);
  			// Request; https on the platform's TLS socket factory (httpclient's default one clashes with it)
  			HttpClient client = new DefaultHttpClient(httpParams);
  			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
  			String url = "https://remote.example/remoting.php?mode=sync";
  			// Fire
  			HttpPost request = new HttpPost(url);
  			request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
  			HttpResponse response = client.execute(request);
  			HttpEntity entity = response.getEntity();
  			
  			// Wait for response
  			if(entity != null) {
  				String ResponseText = EntityUtils.toString(response.getEntity());
  				Log.i(TAG,"Request result is : " + ResponseText);
  				// Success needs the body to be exactly the JSON string "user created", quotes
  				// included; any other body is returned as Message.
  				if (ResponseText.equals("\"user created\"")) {
  					RetData.putBoolean("Success", true);
  				} else {
  					RetData.putString("Message", ResponseText);
  				}
  			}
		} catch (Throwable e) {
  			// Unlike doLogin, the exception is returned in Message without a prefix and is not
  			// logged here.
  			RetData.putString("Message", e.toString());
  		}

		return RetData;
    }
    
    /**
     * Same pattern with func forcepass and no password field.
     */
    private Bundle doSendPassword(String user, String email, String SSN) {
		Bundle RetData = new Bundle();
		RetData.putBoolean("Success", false);

		try {
   			// JSON forms
  			JSONObject jsonForm = new JSONObject();
  			jsonForm.put("register", user);
  			jsonForm.put("email", email);
  			jsonForm.put("SSN", SSN);
  			jsonForm.put("currentLanguage", this.getBaseContext().getText(R.string.login_lang).toString());
  			// JsonOptions
  			JSONObject jsonFuncParams = new JSONObject();
  			jsonFuncParams.put("form", jsonForm);
  			// Request
  			JSONObject json = new JSONObject();
  			json.put("app", "user");
  			json.put("func", "forcepass");
  			json.put("funcParams", jsonFuncParams);
   			// Timeouts
  			HttpParams httpParams = new BasicHttpParams();
   			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
  			HttpConnectionParams.setSoTimeout(httpParams, 10000);
  			// Request; https on the platform's TLS socket factory (httpclient's default one clashes with it)
  			HttpClient client = new DefaultHttpClient(httpParams);
  			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
  			String url = "https://remote.example/remoting.php?mode=sync";
  			// Fire
  			HttpPost request = new HttpPost(url);
  			request.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
  			HttpResponse response = client.execute(request);
  			HttpEntity entity = response.getEntity();

  			// Wait for response
  			if(entity != null) {
  				String ResponseText = EntityUtils.toString(response.getEntity());
  				Log.i(TAG,"Request result is : " + ResponseText);
  				// Success needs the body to be exactly the JSON string "forcepass done", quotes
  				// included; any other body is returned as Message.
  				if (ResponseText.equals("\"forcepass done\"")) {
  					RetData.putBoolean("Success", true);
  				} else {
  					RetData.putString("Message", ResponseText);
  				}
  			}
		} catch (Throwable e) {
  			RetData.putString("Message", e.toString());
  		}

		return RetData;
    }

    
    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The mode comes from the two flags: create when mUseCreate is set, reset when mUseReset
         * is set, and sign in when both are false. No caller sets both.
         */
        private final String mEmail;
        private final String mPseudo;
        private final String mPassword;
        private final boolean mUseCreate;
        private final boolean mUseReset;

        UserLoginTask(String email, String password, String pseudo, boolean useCreate,boolean useReset) {
            mEmail = email;
            mPassword = password;
            mPseudo = pseudo;
            mUseCreate = useCreate;
            mUseReset = useReset;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	// Placeholder only; each branch replaces it with the Bundle returned by its helper.
        	Bundle UserData = new Bundle();
    		UserData.putBoolean("Success", false);

        	if (mUseCreate) {
        		// doRegister takes user, email, password, SSN, so the pseudo becomes the register
        		// name.
        		UserData = doRegister(mPseudo, mEmail, mPassword, UserSimSer);
        		if (!UserData.getBoolean("Success",false)) {
        			Log.d(TAG, "Create error. Error Message: "+UserData.getString("Message"));
        		} else {
        			// Register settings
                    int PreferenceMode = Context.MODE_PRIVATE;
                    // Build.VERSION.SDK holds the API level as a string; parsing it gives the same
                    // number as SDK_INT.
                    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
                        PreferenceMode = Context.MODE_MULTI_PROCESS;

        			// Update Preferences
        			SharedPreferences sharedPref = getSharedPreferences("GlobSettings",PreferenceMode);
        			SharedPreferences.Editor editor = sharedPref.edit();
        			// After registration, the address becomes the stored login, the hash is
        			// cleared, and the stats are reset to the defaults doLogin uses for missing
        			// rows (distance -1, time -1, points 0). No user_id is written.
        			editor.putString("register", mEmail);
        			editor.putString("password", mPassword);
                    editor.putString("ssn", UserSimSer);
        			editor.putString("user_hash", "");
                    editor.putFloat("user_distance", -1);  
                    editor.putLong("user_time", -1);
                    editor.putLong("user_points", 0);

                    // apply is only available from API 9, so older releases write synchronously
                    // with commit.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                        editor.commit();
                    else
                        editor.apply();
                    
                    // The broadcast after registration carries only the result flag and the
                    // trimmed address, with no hash or id.
                    Intent i = new Intent();
                    i.putExtra("authResult","true");
                    i.putExtra("authUser",mEmail.trim());
                    i.setAction("com.glob.login.PROCESSED");
                    getBaseContext().sendBroadcast(i);
        		}
        		return UserData.getBoolean("Success",false);
        	} else if (!mUseCreate && !mUseReset) {
        		// Sign-in branch; the values stored are the trimmed ones doLogin returned, not the
        		// raw inputs.
        		UserData = doLogin(mEmail, mPassword, UserSimSer);
        		if (!UserData.getBoolean("Success",false)) {
        			Log.d(TAG, "Login error. Error Message: "+UserData.getString("Message"));
        		} else {
        			Log.d(TAG,"UserHash received");
        			Log.d(TAG,"UserId: " + UserData.getString("user_id"));

        		    // API 11+
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        PreferenceMode = Context.MODE_MULTI_PROCESS;
                    }
        			else {
        			    PreferenceMode = Context.MODE_PRIVATE;
        			}
        			
        			// Update Preferences
        			SharedPreferences sharedPref = getSharedPreferences("GlobSettings",PreferenceMode);
        			SharedPreferences.Editor editor = sharedPref.edit();
        			// Every field returned by a verified login is written in one edit.
        			editor.putString("register", UserData.getString("register"));
        			editor.putString("password", UserData.getString("password"));
        			editor.putString("ssn", UserData.getString("ssn"));
        			editor.putString("user_hash", UserData.getString("user_hash"));
        			editor.putString("user_id", UserData.getString("user_id"));
                    editor.putFloat("user_distance", UserData.getFloat("user_distance"));  
                    editor.putLong("user_time", UserData.getLong("user_time"));
                    editor.putLong("user_points", UserData.getLong("user_points"));

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                        editor.commit();
                    else
                        editor.apply();

                    Intent i = new Intent();
                    i.putExtra("authResult","true");
                    i.putExtra("authUser",mEmail.trim());
                    i.putExtra("authHash",UserData.getString("user_hash"));
                    i.putExtra("authUserId",UserData.getString("user_id"));
                    i.setAction("com.glob.login.PROCESSED");
                    // Limited to this app's package, so only its own receivers get the hash and
                    // id.
                    i.setPackage(getPackageName());
                    getBaseContext().sendBroadcast(i);
        		}
        		return UserData.getBoolean("Success",false);
        	} else {
        		// Lostpass
            	UserData = doSendPassword(mEmail, mEmail, UserSimSer); 
            	// Nothing is stored after a reset; only a failure is logged.
            	if (!UserData.getBoolean("Success",false)) {
        			Log.d(TAG, "Reset error. Error Message: "+UserData.getString("Message"));
        		}
        		return UserData.getBoolean("Success",false);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new attempt can start once the form is back.
            mAuthTask = null;

            // Restores the form that matches the mode and hides the progress view, whatever the
            // result.
            if (mUseCreate)
                showProgress(false, false, true, false);
            else if (!mUseCreate && !mUseReset)
                showProgress(false, true, false, false);
            else
                showProgress(false, false, false, true); 
                
            // After a successful sign in, the activity finishes. After a successful create or
            // reset, every form is hidden and only the result text is shown.
            if (success) {
            	if (mUseCreate) {
            	    // We use results
            	    TextView mResultText = (TextView) findViewById(R.id.login_result);
            	    mResultText.setText(getBaseContext().getText(R.string.create_result).toString());
            	    showProgress(false,false,false,false);
            		mResultText.setVisibility(View.VISIBLE);
            	} else if (!mUseCreate && !mUseReset)
            		LoginActivity.this.finish();
            	else {
                    TextView mResultText = (TextView) findViewById(R.id.login_result);
                    mResultText.setText(getBaseContext().getText(R.string.reset_result).toString());
                    showProgress(false,false,false,false);
                	mResultText.setVisibility(View.VISIBLE);
            	}
            } else {
            	// Failure messages are fixed per mode. A failed create always reports an existing
            	// user whatever Message held, and Message itself is only logged in doInBackground.
            	if (mUseCreate) {
                    mCreateEmailView.setError(getString(R.string.register_user_already_exists));
                    mCreateEmailView.requestFocus();
            	} else if (!mUseCreate && !mUseReset) {
		            mEmailView.setError(getString(R.string.error_wrong_email_pass));
		            mEmailView.requestFocus();
            	} else {
		            mResetEmailView.setError(getString(R.string.error_email_not_found));
		            mResetEmailView.requestFocus();            		
            	}
            }
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as onPostExecute: clears the guard and restores the form that matches
            // the mode.
            mAuthTask = null;

            if (mUseCreate)
                showProgress(false, false, true, false);
            else if (!mUseCreate && !mUseReset)
                showProgress(false, true, false, false);
            else
                showProgress(false, false, false, true); 

        }
    }

    /**
     * Use an AsyncTask to fetch the user's email addresses on a background thread, and update
     * the email text field with results on the main UI thread.
     */
    class SetupEmailAutoCompleteTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... voids) {
            // Collects address rows from the contacts provider off the UI thread.
            ArrayList<String> emailAddressCollection = new ArrayList<String>();

            // Get all emails from the user's contacts and copy them to a list.
            ContentResolver cr = getContentResolver();
            // Query with all columns and no selection, so every email row of every contact is
            // returned.
            Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    null, null, null);
            while (emailCur.moveToNext()) {
                // The DATA column of an email row holds the address; duplicates are kept.
                String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract
                        .CommonDataKinds.Email.DATA));
                emailAddressCollection.add(email);
            }
            // Closed after the loop so the cursor is released before the list goes to the UI
            // thread.
            emailCur.close();

            return emailAddressCollection;
        }

        @Override
        protected void onPostExecute(List<String> emailAddressCollection) {
            // Runs on the UI thread, so the adapter can be attached to the views here.
            addEmailsToAutoComplete(emailAddressCollection);
        }
    }
    
    /**
     * Interaction manager
     */
    private class ConnectionManager implements ServiceConnection {
		/**
		 * The binder is ignored; the connection object exists only so that bind and unbind have an
		 * instance to pair.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Nothing to do when we connect
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Nothing to do when we disconnect
		}
	}
}
