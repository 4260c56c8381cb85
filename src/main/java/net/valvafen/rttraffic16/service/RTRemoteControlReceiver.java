/*
 * Maps media-button broadcasts to "NOTIFY_EVENT" broadcasts whose "Event Type" extra names a
 * report. Previous maps to a speed trap, next to an accident, and headset hook to a voice command.
 * Three independent checks run on every key-down, so one held previous or next key can send both
 * the plain event and its "_OTHER" long-press variant.
 */
package net.valvafen.rttraffic16.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import net.valvafen.rttraffic16.logic.Constants;

public class RTRemoteControlReceiver extends BroadcastReceiver implements Constants {
	@SuppressWarnings("unused")
	private static final String TAG = "RTRemoteControlReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		//FONCTIONNE POUR LES TOUCHES DE LA TELECOMMANDE
		String intentAction = intent.getAction();
		// Any action other than a media button is ignored.
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			return;
		}

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null) {
			return;
		}

		int action = event.getAction();

		// A held key first matches the repeat-0 check below with the plain event. It matches here
		// once the system flags a later repeat as a long press, sending the "_OTHER" variant.
		if (action == KeyEvent.ACTION_DOWN  && event.isLongPress() && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) )  {
			Intent i = new Intent();
			i.setAction("net.valvafen.rttraffic16.service.RTService.NOTIFY_EVENT");

			if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				i.putExtra("Event Type", "SPEEDTRAP_MEDIA_OTHER");	
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
				i.putExtra("Event Type", "ACCIDENT_MEDIA_OTHER");
			}
			context.sendBroadcast(i);
		}
		
		// Reacts only to the initial down (repeat count 0), so auto-repeats while the key is held
		// send no extra plain events.
		if (action == KeyEvent.ACTION_DOWN  && event.getRepeatCount() == 0 && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) )  {
			Intent i = new Intent();
			i.setAction("net.valvafen.rttraffic16.service.RTService.NOTIFY_EVENT");

			if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				i.putExtra("Event Type", "SPEEDTRAP_MEDIA");	
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
				i.putExtra("Event Type", "ACCIDENT_MEDIA");	
			}
			context.sendBroadcast(i);
		}

		// Fires once per press of the headset hook, on its first down event.
		if (action == KeyEvent.ACTION_DOWN  && event.getRepeatCount() == 0 && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK )  {
			Intent i = new Intent();
			i.setAction("net.valvafen.rttraffic16.service.RTService.NOTIFY_EVENT");
			i.putExtra("Event Type", "VOICE_COMMAND");	
			context.sendBroadcast(i);
		}
	}


}
