/*
 * Broadcast receiver that keeps a package-visible reference to the player activity and does no
 * work when a broadcast arrives.
 */
package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Changes nothing on receipt.
 */
public class Audio160728$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio160728 activity;

    public void onReceive(Context context, Intent intent)
    {
    }
}
