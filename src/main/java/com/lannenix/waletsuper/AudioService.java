package com.lannenix.waletsuper;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it on one MediaPlayer. Screens bind to it to read its state,
 * send it the actions of the get*Action() methods with startService, and follow it through the
 * broadcasts their AudioServiceReceiver listens for.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track the player was last opened on. It stays after a stop or an error, so a screen can
     * still find it in its playlist; null until the first track is opened.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until the player is reset: only then do position and duration exist.
     */
    private boolean prepared;
    /**
     * Whether a completed track moves on to the next one as the playlist's repeat mode and play
     * order say; otherwise playback stops at its end.
     */
    private boolean autoAdvance = true;
    /**
     * The PLAYER_TYPE extra of the last intent that carried one, echoed in STATE_CHANGED.
     */
    private int playerType;

    public String getPlayAction()
    {
        return "com.lannenix.waletsuper.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.lannenix.waletsuper.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.lannenix.waletsuper.audio.action.STOP";
    }

    public String getPrevAction()
    {
        return "com.lannenix.waletsuper.audio.action.PREVIOUS";
    }

    public String getNextAction()
    {
        return "com.lannenix.waletsuper.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        playerType = intent.getIntExtra("com.lannenix.waletsuper.extra.PLAYER_TYPE", playerType);
        // START (com.lannenix.waletsuper.audio.action.START) only creates the service.
        if(getPlayAction().equals(action))
            play(intent.getIntExtra("com.lannenix.waletsuper.extra.TRACK_INDEX", -1));
        else if(getPauseAction().equals(action))
            pause();
        else if(getStopAction().equals(action))
            stopPlayback();
        else if(getPrevAction().equals(action) && playlist != null)
        {
            playlist.moveToPrevious();
            open(playlist.getCurrentItem());
        }
        else if(getNextAction().equals(action) && playlist != null)
        {
            playlist.moveToNext(AdvanceReason.MANUAL);
            open(playlist.getCurrentItem());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if(player != null)
        {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * Settles the playlist handed by setPlaylist: from now on its current index, repeat mode and
     * play order are the service's, and it shows the service's playback state.
     */
    public void commitPlaylist()
    {
        if(playlist != null)
            playlist.setPlaybackState(state);
    }

    public void setAutoAdvance(boolean autoAdvance)
    {
        this.autoAdvance = autoAdvance;
    }

    public void setRepeatMode(RepeatMode repeatMode)
    {
        if(playlist != null)
            playlist.setRepeatMode(repeatMode);
    }

    public RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public PlayOrder getPlayOrder()
    {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * Stopped before any track was opened.
     */
    public boolean isIdle()
    {
        return state == PlaybackState.Stopped && currentItem == null;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isStreaming()
    {
        return currentItem != null && currentItem.getType().isLiveStream();
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * "Title - Artist", the title alone without an artist, the URI without a title; "" before the
     * first track.
     */
    public String getNowPlayingText()
    {
        if(currentItem == null)
            return "";
        String text = currentItem.getTitle();
        if(text == null || text.length() == 0)
            text = currentItem.getUri();
        String artist = currentItem.getArtist();
        if(artist != null && artist.length() > 0)
            text = text + " - " + artist;
        return text;
    }

    /**
     * Milliseconds into the prepared track, -1 when none is prepared.
     */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the prepared track in milliseconds, -1 when none is prepared or it is a live
     * stream.
     */
    public int getDuration()
    {
        return prepared && !isStreaming() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if(prepared && !isStreaming())
        {
            player.seekTo(position);
            Intent intent = new Intent("com.lannenix.waletsuper.broadcast.POSITION_CHANGED");
            intent.putExtra("com.lannenix.waletsuper.extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    /**
     * An invalid index means the playlist's current track, or the first one when it has none. The
     * track the player already holds goes on from where it is, resuming when paused.
     */
    private void play(int index)
    {
        if(playlist == null || playlist.size() == 0)
            return;
        if(!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        playlist.setCurrentIndex(index);
        if(prepared && AudioItem.isSame(playlist.getItem(index), currentItem))
        {
            if(state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
        else
            open(playlist.getItem(index));
    }

    private void pause()
    {
        if(state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stopPlayback()
    {
        if(player != null)
            player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    /**
     * Starts preparing the item; onPrepared starts it. Bundled assets are read from the playlist's
     * folder, other tracks from their URI.
     */
    private void open(AudioItem item)
    {
        if(item == null)
            return;
        if(player == null)
        {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else
            player.reset();
        prepared = false;
        currentItem = item;
        setState(PlaybackState.Preparing);
        send(new Intent("com.lannenix.waletsuper.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.lannenix.waletsuper.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.lannenix.waletsuper.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(textIntent);
        try
        {
            if(item.isAsset())
            {
                try(AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri()))
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else
                player.setDataSource(item.getUri());
            player.prepareAsync();
        }
        catch(IOException | RuntimeException e)
        {
            // A missing asset, an unreadable URI or a data source the player refuses.
            fail();
        }
    }

    /**
     * Stops, then tells the screens which track could not be played.
     */
    private void fail()
    {
        String text = getNowPlayingText();
        stopPlayback();
        Intent intent = new Intent("com.lannenix.waletsuper.broadcast.ERROR");
        intent.putExtra("com.lannenix.waletsuper.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, text));
        send(intent);
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if(playlist != null)
            playlist.setPlaybackState(newState);
        Intent intent = new Intent("com.lannenix.waletsuper.broadcast.STATE_CHANGED");
        // Sent as the constant's name: the receivers read it back with PlaybackState.valueOf.
        intent.putExtra("com.lannenix.waletsuper.extra.STATE", newState.name());
        intent.putExtra("com.lannenix.waletsuper.extra.PLAYER_TYPE", playerType);
        send(intent);
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * With auto-advance the playlist moves on as its repeat mode and play order say; past the last
     * track with repeat off, or without auto-advance, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if(autoAdvance && playlist != null)
        {
            playlist.moveToNext(AdvanceReason.COMPLETED);
            if(playlist.isValidIndex(playlist.getCurrentIndex()))
            {
                open(playlist.getCurrentItem());
                return;
            }
        }
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Handled: no onCompletion follows.
        return true;
    }
}
