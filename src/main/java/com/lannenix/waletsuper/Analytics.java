package com.lannenix.waletsuper;

/**
 * Stand-in for the app's analytics service, which is not rebuilt here. It records nothing.
 */
final class Analytics
{

    private static Analytics instance;

    private Analytics()
    {
    }

    static synchronized Analytics getInstance()
    {
        if (instance == null)
            instance = new Analytics();
        return instance;
    }
}
