/*
 * Receives the ringtone service's broadcasts for the activity it is built with; onReceive reads
 * the action and compares it with RINGTONE_SET and ERROR, but changes no state and calls nothing
 * on the activity.
 */
package com.lannenix.waletsuper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio160735$SetRingtoneReceiver extends BroadcastReceiver
{

	final Audio160735 activity;

    public Audio160735$SetRingtoneReceiver(Audio160735 audioactivity)
    {
        super();
        activity = audioactivity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if (!"com.lannenix.waletsuper.SetRingtoneService.RINGTONE_SET".equals(s))
        {
            "com.lannenix.waletsuper.SetRingtoneService.ERROR".equals(s);
        }
    }
}
