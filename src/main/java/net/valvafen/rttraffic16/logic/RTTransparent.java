/*
 * Runs an invisible activity that, for a "VOICE_COMMAND" event, checks that a speech recognizer is
 * installed, schedules a 30-second self-close, opens the recognizer and plays a recorded WAV
 * prompt. The recognizer's reply comes back through onActivityResult. There the phrases are
 * matched against accident and speed trap phrases, and an "impossible" or "unknown command" prompt
 * is played when needed. Playing either of those error prompts closes the activity. The activity
 * binds to the remote registration service for its lifetime, and the connection callbacks do
 * nothing.
 */
package net.valvafen.rttraffic16.logic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.valvafen.rttraffic16.R;

/**
 * 
 * An invisible activity that starts the voice command if available and closes itself after a timeout
 *
 */

public class RTTransparent extends Activity implements Constants {

	/**
	 * Built in the constructor so it exists before onCreate schedules the timeout; its only
	 * handled message closes the activity.
	 */
	private Handler mHandler;

	/**
	 * Passed to startActivityForResult and checked in onActivityResult, so only the recognizer's
	 * reply is analyzed.
	 */
	private final static int VOICE_RECOGNITION_REQUEST_CODE = 5022;  	  // Voice command request code
	private final static int TIME_LEFT_VOICE_COMMAND = 5023;  	  // Voice command timeout message
	
	/**
	 * One player shared by every prompt: SaySomething resets it before each new file, and
	 * onDestroy releases it.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private ConnectionManager mRemoteConnection;
	/**
	 * Prompt files are looked up as this folder plus the prompt text plus ".wav", e.g. prompt
	 * "abc" gives the root followed by "abc.wav".
	 */
	private final String destFileNameRoot = Environment.getExternalStorageDirectory().getPath() + "/Glob/Custom/TTS/";
	public int SecondsLeft = 10;
	private final String TAG = "RTTransparent";
	/**
	 * Becomes true only when the "GPS Fix" extra is exactly "true"; any other value leaves it
	 * false.
	 */
	private boolean HasGPSFix = false;
    
	
	public RTTransparent() {
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) 
				{
				case TIME_LEFT_VOICE_COMMAND:
					finish();
				      break;
				}
			}
		};
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        
        //set invisible layout
		setContentView(R.layout.transparent);        

		Bundle b = this.getIntent().getExtras();

		// Only this event type starts recognition; for other types the activity just binds to the
		// service below.
		if ( b.getString("Event Type").equals("VOICE_COMMAND"))
		{
			//check if we have GPS Fix
			if ( b.getString("GPS Fix").equals("true"))
				HasGPSFix = true;
				
			//check if speech recognizer exist
			PackageManager pm = getPackageManager();
			// An empty list means no app handles the recognize-speech intent, so the activity
			// closes at once instead of launching it.
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0) {
				// Clearing a pending timeout first keeps a single countdown; after 30 * 1000 =
				// 30000 ms the handler finishes the activity even if the recognizer is still open.
				mHandler.removeMessages(TIME_LEFT_VOICE_COMMAND);
				mHandler.sendMessageDelayed(	mHandler.obtainMessage(TIME_LEFT_VOICE_COMMAND), 30 * 1000);
				startVoiceRecognitionActivity();
			}
			else
			{
				finish();
			}
		}

    	//connect to the service
   	    getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(),Context.BIND_AUTO_CREATE);	
		
	}	
	

	  
	  @Override 
	  protected void onResume() {
		  
		  super.onResume();
		  
	   	    getBaseContext().bindService(new Intent("net.valvafen.rttraffic16.interfaces.IRemoteRegistration"), getConnectionManager(),Context.BIND_AUTO_CREATE);
	   	    
	  }
	  
	  
	    /**
	     * Unbind activity from service
	     */
	    @Override
	    protected void onPause() {
	    	super.onPause();
	    	
	    	// Pairs with the bind in onResume, using the same connection object returned by
	    	// getConnectionManager.
	    	getBaseContext().unbindService(getConnectionManager());
	    }
		
	    
	    /**
	     * Unbind activity from service. Same as pause but only call if pause was not performed yet.
	     * Then release the player.
	     */
	    @Override
	    protected void onDestroy() {
	    	try {    		    			
	    		    		
	    		
	    		// When onPause has already unbound, this call throws; the catch lets onDestroy
	    		// still release the player.
	    		getBaseContext().unbindService(getConnectionManager());

	    	} catch (Exception e) {}

	    	mp.release();
	    	super.onDestroy();
	    }
		  
	    
	    /**
	     * Retrieves the connection token, creates one if necessary
	     */
	    private ConnectionManager getConnectionManager() {
	    	// A single lazily created instance is used for every bind and unbind, because
	    	// unbindService matches the exact connection object that was bound.
	    	if ( mRemoteConnection == null )
	    		mRemoteConnection = this.new ConnectionManager();
	    	return mRemoteConnection;
	    }

	
	    
	    //service manager
	    private class ConnectionManager implements ServiceConnection {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
							
				

			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
                
				
				
			}
	    	
	    }
	    
	    
	    
		/**
		 * Plays the WAV named after the prompt text if the file exists, and skips playback
		 * silently otherwise; the close check below runs either way.
		 */
		private void SaySomething(String TTSSound)
		{

			//check if file exist
			File file =  new File(destFileNameRoot + TTSSound + ".wav");
			
		    if ( file.exists() ==  true)
		    {
		    	
				try
				{

					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Returns the player to its idle state so setDataSource is allowed after an
					// earlier prompt.
					mp.reset();
				    mp.setDataSource(destFileNameRoot + TTSSound + ".wav");
				    // Synchronous prepare, so start can follow directly.
				    mp.prepare();
				    mp.start();
				}
				catch(Exception ex)
				{
					
					Log.i(this.TAG, "TTS sound not found."  + ex.getMessage());
				}			
		    }
		    
		    //in case of error return to the map
		    if (	TTSSound.equals(getResources().getText(R.string.tts_unknown_command).toString()) ||
		    		TTSSound.equals(getResources().getText(R.string.tts_impossible_command).toString()))
		    {
		    	 // Error prompts end the flow; the player keeps sounding until onDestroy releases
		    	 // it.
		    	 finish();
		    }
		       
		}	    

		
	    /**
	     * Send voice command to the device
	     */
	    private void startVoiceRecognitionActivity() {
	        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getText(R.string.voice_example).toString());
	        // The reply arrives in onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
	        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	        // Played after the recognizer is launched, so the spoken cue overlaps its prompt
	        // screen.
	        SaySomething(getResources().getText(R.string.tts_start_talking).toString());
	    }
	 
	   
	        

	 
	    
	    /**
	     * We then analyze the voice service data
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      // Only a successful reply to this request is analyzed; other results just reach the
	      // superclass.
	      if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
	          // Strings the recognizer thought it could have heard
	          ArrayList<String> matches = data.getStringArrayListExtra(
	                  RecognizerIntent.EXTRA_RESULTS);
	          
	          int SpeachFound = 0;
	          for(int i = 0, N = matches.size(); i < N; i++){
	        	  
	        	  // Lowercased and then compared with equals, so a phrase matches only when it
	        	  // equals the resource text exactly.
	        	  String SpeachValue = matches.get(i).toLowerCase();         	  

	        	  if ( SpeachValue.equals(getResources().getText(R.string.voice_result_accident).toString()) || SpeachValue.equals(getResources().getText(R.string.voice_result_accident_other).toString()) )
	        	  {
	        		  
	        		  SpeachFound = 1;
	        		  
	        		  // With a GPS fix a matched command plays no prompt here.
	        		  if ( this.HasGPSFix == false)
	        		  {
	        			  SaySomething(getResources().getText(R.string.tts_impossible_command).toString());
	        		  }
	        	  }
	        	  else
	        	  {
		        	  if ( SpeachValue.equals(getResources().getText(R.string.voice_result_speedtrap).toString()) || SpeachValue.equals(getResources().getText(R.string.voice_result_speedtrap_other).toString()) )
		        	  {
		        		  
		        		  SpeachFound = 1;
		        		  if ( this.HasGPSFix == false)
		        		  {
		        			  SaySomething(getResources().getText(R.string.tts_impossible_command).toString());
		        		  }
		        	  } 	        		  
	        	  }
	        	  
	        		
	        		
	        		//break if found
	        		if ( SpeachFound == 1 )
	        			break;
	        		
	          }
	          
	          // Example: a reply of "hello" and "world" matches neither command, the flag stays 0,
	          // and the unknown-command prompt plays, which closes the activity.
	          if (SpeachFound == 0 )
	          {
	        	  SaySomething(getResources().getText(R.string.tts_unknown_command).toString());
	          }   
	          
	          
	          
	      }
	      else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_CANCELED) {
	    	  
	    	  Log.i(this.TAG,"User resquest to cancel Voice Command");

	    	  // Cancelling the recognizer closes this invisible activity.
	    	  finish();
	      }
	      
	      super.onActivityResult(requestCode, resultCode, data);
	    }
	    
	    
	}
