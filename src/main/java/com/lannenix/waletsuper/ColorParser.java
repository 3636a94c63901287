package com.lannenix.waletsuper;

import android.graphics.Color;

final class ColorParser
{

    private ColorParser()
    {
    }

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name; throws IllegalArgumentException for anything else.
     */
    static int parse(String color)
    {
        if (color == null)
            throw new IllegalArgumentException("No color");
        return Color.parseColor(color);
    }
}
