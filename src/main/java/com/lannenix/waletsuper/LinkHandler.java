package com.lannenix.waletsuper;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens the links of the about dialog's text.
 */
final class LinkHandler
{

    private static LinkHandler instance;

    private LinkHandler()
    {
    }

    static synchronized LinkHandler getInstance()
    {
        if (instance == null)
            instance = new LinkHandler();
        return instance;
    }

    /**
     * Links open as with LinkMovementMethod; when no app can open one, failedMessage is shown as a
     * toast.
     */
    static MovementMethod createMovementMethod(final String failedMessage)
    {
        return new LinkMovementMethod()
        {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
            {
                try
                {
                    return super.onTouchEvent(widget, buffer, event);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(widget.getContext(), failedMessage, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        };
    }
}
