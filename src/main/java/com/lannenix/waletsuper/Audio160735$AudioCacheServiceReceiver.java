/*
 * Broadcast receiver with a field for an Audio160735 activity that this class never assigns or
 * reads.
 */
package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Changes nothing on receipt.
 */
public class Audio160735$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio160735 activity;

    public void onReceive(Context context, Intent intent)
    {
    }
}
