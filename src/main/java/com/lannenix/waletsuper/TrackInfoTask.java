package com.lannenix.waletsuper;

/**
 * A running track info fetch that the progress dialog can cancel. AsyncTask's own cancel(boolean)
 * implements it.
 */
public interface TrackInfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
