/*
 * Opens one screen named by the screen system property, Audio160728 by default, prints its title
 * and a depth-first dump of its visible views, then draws the decor view into an ARGB_8888 bitmap
 * and saves it as a PNG under target. print() treats a ListView as a leaf, asking its adapter for
 * every row and flattening each row's visible texts with texts(). Other views print one line by
 * kind, then their children.
 */
package com.lannenix.waletsuper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command, not a test: `mvn -q test -Dtest=ScreenStart -Dscreen=Audio160728`
 * opens that screen as the launcher does, prints what it shows and writes target/<screen>.png
 * (drawn only with -Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStart
{
    @Test
    public void start() throws Exception
    {
        String name = System.getProperty("screen", "Audio160728");
        // The name is looked up in the app's package; a class that isn't an Activity makes
        // asSubclass throw ClassCastException.
        Class<? extends Activity> type = Class.forName("com.lannenix.waletsuper." + name).asSubclass(Activity.class);
        Activity activity = new Host().launch(type);
        System.out.println("Screen " + name + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        png.getParentFile().mkdirs();
        try(OutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent)
    {
        // An invisible or gone view is skipped with its whole subtree.
        if(view.getVisibility() != View.VISIBLE)
            return;
        // Only positive ids have a resource entry name; 0 or View.NO_ID (-1) gives null, which the
        // branches below treat as unnamed.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        if(view instanceof ListView)
        {
            Adapter adapter = ((ListView)view).getAdapter();
            // A list without an adapter prints as 0 rows.
            int count = adapter == null ? 0 : adapter.getCount();
            System.out.println(indent + "list: " + count + " rows");
            for(int i = 0; i < count; i++)
            {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ListView)view), row);
                // Rows are numbered from 1, and each row string starts with a space from texts(),
                // so the line reads like "  1. Morning Bell A bright tone…".
                System.out.println(indent + "  " + (i + 1) + "." + row);
            }
            return;
        }
        // At most one line per view: non-empty text first, then a named progress bar as
        // progress/max, then a named image; unnamed bars and images print nothing, but children
        // are still walked.
        if(view instanceof TextView && ((TextView)view).getText().length() > 0)
            System.out.println(indent + (id == null ? "text" : id) + ": " + ((TextView)view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        else if(view instanceof ProgressBar && id != null)
            System.out.println(indent + id + ": " + ((ProgressBar)view).getProgress() + "/" + ((ProgressBar)view).getMax());
        else if(view instanceof ImageView && id != null)
            System.out.println(indent + id + (view.isEnabled() ? "" : " (disabled)"));
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i), indent);
        }
    }

    private static void texts(View view, StringBuilder row)
    {
        if(view.getVisibility() != View.VISIBLE)
            return;
        // A TextView's text is appended even when empty, which leaves a lone space.
        if(view instanceof TextView)
            row.append(" ").append(((TextView)view).getText());
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                texts(((ViewGroup)view).getChildAt(i), row);
        }
    }
}
