package com.lannenix.waletsuper;

import android.content.Context;

/**
 * Finds a drawable by its resource name.
 */
final class ResourceResolver
{

    /**
     * Returns 0 when the app has no drawable of that name.
     */
    int getResourceId(Context context, String name)
    {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
