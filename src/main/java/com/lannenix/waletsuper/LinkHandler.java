/*
 * Builds a LinkMovementMethod variant for a TextView that opens a tapped URLSpan itself, so a
 * missing viewer app shows a toast. Other touches get the normal link handling. A lazily created
 * singleton is also offered.
 */
package com.lannenix.waletsuper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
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
        // Created on the first call. The method is synchronized so that concurrent first calls
        // share one instance.
        if (instance == null)
            instance = new LinkHandler();
        return instance;
    }

    /**
     * Links open as with LinkMovementMethod; when no app can open one, failedMessage is shown as a
     * toast. A tapped URL is opened here, since URLSpan itself drops that failure.
     */
    static MovementMethod createMovementMethod(final String failedMessage)
    {
        return new LinkMovementMethod()
        {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    Layout layout = widget.getLayout();
                    // Turns the touch's y into layout coordinates by removing the top padding and
                    // adding the scroll. For example, y 50, padding 10 and scroll 200 give 240,
                    // whose line is then found.
                    int line = layout.getLineForVertical((int)event.getY() - widget.getTotalPaddingTop() + widget.getScrollY());
                    // The same conversion along x gives the character offset nearest the tap on
                    // that line.
                    int offset = layout.getOffsetForHorizontal(line, event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX());
                    // These are the spans covering that offset. When several overlap, only the
                    // first is opened.
                    URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                    if (links.length != 0)
                    {
                        try
                        {
                            widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links[0].getURL())));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(widget.getContext(), failedMessage, Toast.LENGTH_LONG).show();
                        }
                        // The tap is consumed whether or not an app opened the link, so super does
                        // not open it a second time.
                        return true;
                    }
                }
                return super.onTouchEvent(widget, buffer, event);
            }
        };
    }
}
