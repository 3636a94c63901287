package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that changes nothing on receipt.
 */
public class Audio160727$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio160727 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
