/*
 * When its dialog is cancelled, cancels the fetch task on Audio160728 and removes dialog 3. If no
 * fetch task is set, nothing is done.
 */
package com.lannenix.waletsuper;

import android.content.DialogInterface;

final class TaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    TaskCancelListener(Audio160728 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(audio.fetchTask != null)
        {
            // Passing true lets the task's thread be interrupted.
            audio.fetchTask.cancel(true);
            audio.removeDialog(3);
        }
    }

    final Audio160728 audio;
}
