/*
 * Holds the activity passed to its constructor and receives the two ringtone-service broadcasts
 * the activity registers it for in onStart; onReceive compares the action with both names and
 * changes no state.
 */
package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio160727$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio160727 activity;

	public Audio160727$SetRingtoneReceiver(Audio160727 audio160727) {
		activity = audio160727;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.lannenix.waletsuper.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.lannenix.waletsuper.SetRingtoneService.ERROR".equals(action)) {

		}
	}

}
