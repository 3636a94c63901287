/*
 * Sets an ImageView's picture from a drawable resource id, using the deprecated
 * Resources.getDrawable with its warning suppressed.
 */
package com.lannenix.waletsuper;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageLoader
{

    private ImageLoader()
    {
    }

    @SuppressWarnings("deprecation")
    static void loadInto(ImageView imageView, Resources resources, int drawableId)
    {
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}
