/*
 * Runs one playlist screen: it lists the tracks, binds to AudioService for playback and to
 * AudioCacheService for downloads, and mirrors the service state in play and pause buttons, a seek
 * bar and time labels. The playlist is built straight from four resource arrays, or, when those
 * arrays are expandable, it goes through Audio160735_PlaylistManager as LOAD, EXPAND and SAVE
 * intents whose broadcasts onStart registers for. onStart binds both services and registers three
 * receivers; onStop saves the playlist, cancels the cache pass, unbinds and unregisters, so the
 * two calls must stay paired. Shuffle and repeat choices persist in shared preferences and are
 * pushed to both this activity's playlist and the service's. Context-menu actions cover ringtones,
 * sharing, track info, caching and per-track transport, and static helpers that take the activity
 * as their first argument let other classes reach its private state.
 */
package com.lannenix.waletsuper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio160735 extends SherlockListActivity
    implements View.OnClickListener
{
    private Audio160735$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's own playlist. It is null until onCreate builds it or it is assigned from
     * outside, so nearly every method checks it before use. It is compared with the service's
     * playlist through isSamePlaylist to decide whether controls act on the service or only move
     * the local current index.
     */
    Playlist playlist;
    /**
     * Created by startCacheSync each time it runs, and cancelled and cleared in onStop so that no
     * cache pass outlives the bound cache service.
     */
    private CacheSyncTask2 cacheSyncTask;
    private boolean notificationEnabled = true;
    boolean blinkVisible = false;
    /**
     * When true, the next refreshListAdapter call that finds both a playlist and a bound service
     * may start track 0, and it then clears the flag so this happens at most once per setting.
     * onCreate resets it to false.
     */
    boolean needsListRefresh;
    static boolean autoAdvance = true;
    /**
     * serviceBindRequested stops onStart and playTrack from issuing a second bindService while a
     * bind is already pending; onStop clears both flags together once it unbinds.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True when the track arrays are expandable. Such a playlist is loaded, expanded and saved
     * through the playlist manager, onRestart reloads it and onStop saves it; a non-expandable one
     * is built once in onCreate. The value survives recreation through the PlaylistIsExpandable
     * key.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved as NeedRefreshAction so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * The refresh item from the last built options menu, or null when the menu has none;
     * showProgress and hideProgress swap its action view between the spinner and nothing.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Shared by every instance; onCreate uses it to look up the button_grid resource id by name
     * for the action bar.
     */
    private static ResourceResolver resourceResolver = new ResourceResolver();
    /**
     * Added to adapter positions to get playlist indices. No method in this class assigns it, so
     * it is 0 and list positions equal playlist indices.
     */
    private int positionOffset;
    TextView currentTimeView;
    /**
     * -1 means not yet read; onCreate fills it from ActivityHelper once, and it then themes the
     * action bar and the generic share title.
     */
    int themeColor = -1;
    private int displayRotation = -1;
    /**
     * True while the track-info dialog is open. It is saved across recreation and makes onCreate
     * reload the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Last value used by hasNewHtml to decide whether a live stream's metadata should be fetched.
     * volatile makes a write from one thread visible to reads on another without locking.
     */
    volatile String lastBad7Html;
    /**
     * The item whose track info is being fetched, or null when none is pending. It is saved as
     * GettingTrackInfo, and a non-null value restored in onCreate forces a fresh playlist load.
     */
    AudioItem gettingTrackItem;
    /**
     * These six strings feed the track-info dialog. onTrackInfoFetched fills them, onPrepareDialog
     * shows each section only when its string is non-empty, and onSaveInstanceState keeps them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState only while the
     * dialog shows; onCreate restores it with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task for the track-info dialog; onDestroy cancels it with interruption.
     */
    TrackInfoTask fetchTask;
    AudioService audioService;
    ViewFadeController fadeController;
    /**
     * A Handler made with no arguments posts to the looper of the thread that constructs the
     * activity; results from the metadata tasks are posted through it.
     */
    private final Handler handler = new Handler();
    AudioDatabase audioDb;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, created lazily by showToast.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * updateSeekBar looks this up again on every call, and onStop clears it, so holding on to it
     * across a stop is never relied on.
     */
    SeekBar seekBar;
    private TextView totalTimeView;
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    /**
     * Last title given to setTrackTitle, saved as StatusText so onCreate can restore the title
     * label before the service reports anything.
     */
    String statusText;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * List scroll state taken in onSaveInstanceState, held by onRestoreInstanceState and applied
     * and cleared in onResume.
     */
    private Parcelable listState;
    private Audio160735$AudioServiceReceiver audioServiceReceiver;
    private Audio160735$SetRingtoneReceiver ringtoneReceiver;
    /**
     * The five feature flags gate both which context-menu entries onCreateContextMenu adds and
     * whether onContextItemSelected acts on them; shareMenuEnabled instead decides whether the
     * share action stays in the options menu. Each starts true and nothing in this class changes
     * them.
     */
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Scheduled by updateSeekBar one second ahead on the seek bar's message queue while the
     * service is playing.
     */
    Runnable progressRunnable;

    /**
     * Each helper object receives this activity as its only argument, so the service connections,
     * the fade controller and the progress task exist from construction, before onCreate or
     * onStart use them.
     */
    public Audio160735()
    {
        audioServiceConnection = new PlaybackServiceConnection(this);
        audioCacheConnection = new CacheServiceConnection2(this);
        fadeController = new ViewFadeController(new BlinkRunnable2(this));
        progressRunnable = new ProgressUpdateTask(this);
    }

    /**
     * Builds the share text for one item. Extra fields go inside parentheses, comma-separated,
     * only when non-empty. Example: title "Song", artist "A", album "B" and no year gives "Song
     * (A, B)"; with a shareable URI, the URI follows after a space. With no title only the URI is
     * used. A null item, or empty title and URI, gives "".
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String result;
        
        // A null item skips every field check and falls straight to the empty result, so callers
        // get "" rather than an exception.
        if (audioItem != null)
        {
            String text = audioItem.getTitle();
            
            if (text != null && text.length() > 0)
            {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                else
                {
                    hasArtist = false;
                }
                
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                else
                {
                    hasAlbum = false;
                }
                
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                else
                {
                    hasYear = false;
                }
                
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Separators are added only between fields that are present. Example: artist
                    // missing, album "B" and year "1999" gives "Song (B, 1999)"; only a year gives
                    // "Song (1999)".
                    String details = text + " (";
                    
                    if (hasArtist)
                    {
                        details = details + artist;
                        
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    
                    text = details + ")";
                }
                
                // result holds the text, while text is reused so the URI suffix gets a separating
                // space only after non-empty text.
                result = text;
                if (audioItem.isShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    
                    result = text + audioItem.getUri();
                }
            }
            else
            {
                // With no title, the item's URI alone is used if it is non-empty, whether or not
                // it is shareable.
                String uri = audioItem.getUri();
                
                if (uri != null && uri.length() > 0)
                {
                    result = audioItem.getUri();
                }
                else
                {
                    result = "";
                }
            }
        }
        else
        {
            result = "";
        }
        // listening_to wraps the text; an empty result stays "" so createShareIntent and the share
        // menu entry can detect it and use the generic share title.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Hands the item at pos to SetRingtoneService with one of the types getRingtoneLabel accepts:
     * ringtone, notification or alarm. Every refusal shows a long toast instead of starting
     * the service.
     */
    private void setRingtone(int pos, int ringtoneType)
    {
        // Any storage state other than MEDIA_MOUNTED, including read-only, is refused before the item
        // is looked at.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
           Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem audioItem = null;
            
            // An index outside the playlist leaves audioItem null, so the user sees the
            // could-not-get-item toast rather than an exception.
            if (playlist.isValidIndex(pos))
            {
                audioItem = playlist.getItem(pos);
            }
            
            if (audioItem != null)
            {
                // Live streams are refused for every type; the toast names the requested type
                // through getRingtoneLabel.
                if (audioItem.getType().isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The service receives the item, the playlist folder and the type as extras;
                    // ringtoneReceiver is registered in onStart for its RINGTONE_SET and ERROR
                    // actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lannenix.waletsuper.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lannenix.waletsuper.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.lannenix.waletsuper.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
     * onCreate passes 0 or one day and onRestart passes one day; the manager's loaded, not-loaded
     * and error broadcasts are among those registered in onStart.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.lannenix.waletsuper.Audio160735.PlaylistManager.action.LOAD", null, this, Audio160735_PlaylistManager.class);
        
        intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME", "Audio160735_playlist.json");
        intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The first call creates the adapter and later calls hand the current playlist to the existing
     * one. The saved scroll position is then restored from this activity's own preferences,
     * defaulting to row 0 at offset 0. Nothing happens when listView is null.
     */
    private void refreshListAdapter(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio160735));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            
            if (sharedPreferences != null)
            {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                int listTop = sharedPreferences.getInt("listTop", 0);
                // listTop is the pixel offset saved by saveListPosition. Example: row 12 scrolled
                // 30 pixels past the top was saved as listIndex 12 and listTop -30, and is
                // restored to that same place.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // Auto-start needs all three: the flag, a playlist and a bound service. Without a
            // service the flag stays set, so a later call can still start playback.
            if (needsListRefresh && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Evaluates as isIdle() || (isStopped() && !samePlaylist). An idle service always
                // starts track 0; a stopped one starts it only when it holds a different playlist.
                if (audioService.isIdle() || audioService.isStopped() && !samePlaylist)
                {
                    playTrack(0);
                }
                
                needsListRefresh = false;
            }
        }
    }

    /**
     * Static bridge to refreshListAdapter for callers that hold only the activity reference.
     */
    static void refreshList(Audio160735 audio, ListView listView)
    {
        audio.refreshListAdapter(listView);
    }

    /**
     * Fills the track-info fields from stream metadata. The check compares by reference with the
     * value IcecastMetadata.empty() returns. A non-empty stream title is added after a blank line:
     * title "Radio" and stream title "Song" give "Radio", two line breaks, "Song". The Icecast
     * block lists the status, where any non-zero status shows online, then listener counts, peak
     * and maximum listeners and bitrate, one per line.
     */
    static void onTrackInfoFetched(Audio160735 audio, AudioItem audioItem, IcecastMetadata icecastMetadata)
    {
        if (icecastMetadata != null && icecastMetadata != IcecastMetadata.empty())
        {
            String lineEnd = System.getProperty("line.separator");
            
            if (icecastMetadata.getStreamTitle().length() > 0)
            {
                audio.trackInfoTitle = audioItem.getTitle() + lineEnd + lineEnd + icecastMetadata.getStreamTitle();
            }
            else
            {
                audio.trackInfoTitle = audioItem.getTitle();
            }
            
            audio.trackInfoShoutcast = (icecastMetadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline))
                    + lineEnd + audio.getString(R.string.metadata_current_listeners, icecastMetadata.getCurrentListeners(), icecastMetadata.getUniqueListeners())
                    + lineEnd + audio.getString(R.string.metadata_peak_listeners, icecastMetadata.getPeakListeners())
                    + lineEnd + audio.getString(R.string.metadata_max_listeners, icecastMetadata.getMaxListeners())
                    + lineEnd + audio.getString(R.string.metadata_bitrate, icecastMetadata.getBitrate());
        }
        else
        {
            audio.trackInfoTitle = audioItem.getTitle();
            audio.trackInfoShoutcast = "";
        }
        
        // Artist, album and year are always cleared and the description comes from the item, so
        // after a stream result only the title, Icecast block and description sections can show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Clears the pending request first, so a save or recreation after this point no longer reports
     * a fetch in progress. It then posts StreamReadyTask to the handler, so the result is applied
     * in a later message on the handler's thread rather than inside the caller.
     */
    private void onTrackInfoFetchedAndClear(AudioItem audioItem, IcecastMetadata icecastMetadata)
    {
        fetchTask = null;
        gettingTrackItem = null;
        
        if (handler != null)
        {
            handler.post(new StreamReadyTask(this, audioItem, icecastMetadata));
        }
    }

    /**
     * Static bridge to onTrackInfoFetchedAndClear for callers holding only the activity reference.
     */
    static void postTrackInfo(Audio160735 audio, AudioItem audioItem, IcecastMetadata icecastMetadata)
    {
        audio.onTrackInfoFetchedAndClear(audioItem, icecastMetadata);
    }

    /**
     * Any play order other than SHUFFLE, including those the switch does not name, shows the off
     * icon.
     */
    private void updateShuffleIcon(PlayOrder playOrder)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if (imageView != null)
        {
            switch (playOrder)
            {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the order to the activity's list and to the service's list, reshuffling when shuffle
     * turns on. It then stores the choice and toasts message if it is non-empty.
     */
    private void setShuffleMode(PlayOrder playOrder, String message)
    {
        if (playlist != null)
        {
            playlist.setPlayOrder(playOrder);
            
            // Turning shuffle on reshuffles the local list at once; turning it off only changes
            // the order flag.
            if (playOrder == PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlayOrder(playOrder);
            
            // The service list is reshuffled only when hasSameOrder against the activity list is
            // false; with no activity list it is always reshuffled.
            if (playOrder == PlayOrder.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(playOrder);
        // Stored by enum name under PLAYLIST_MODE in the shared mode file. getShuffleMode parses
        // it back with valueOf, so a stored name must match an existing PlayOrder constant.
        SharedPreferences sharedPreferences = getSharedPreferences("com.lannenix.waletsuper.AudioActivity", MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Any repeat mode the switch does not name shows the off icon.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (imageView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Unlike shuffle, the mode goes to the service itself rather than to its playlist, then to the
     * activity's list. It is stored by name under REPEAT_MODE and toasted when message is
     * non-empty. onClick cycles it from OFF to ONE_TRACK to ALL_TRACKS and back to OFF through
     * this method.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
        
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.lannenix.waletsuper.AudioActivity", MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this activity's playlist;
     * otherwise play shows. Buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Combining the flag with isPlayingPlaylist keeps pause hidden while the service plays
        // some other playlist, so this screen never offers to pause playback it did not start.
        boolean isPlaying = playing && isPlayingPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service holds a downloaded copy of the given URI.
    static boolean isCached(Audio160735 audio, String uri)
    {
        // The checks short-circuit before getPath, so an unbound cache service or a null or empty
        // URI gives false without touching the file system.
        return audio.audioCacheService != null && uri != null && uri.length() > 0 && new File(audio.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Null never counts as new. Any other string that differs from lastBad7Html does, including
     * when lastBad7Html is still null.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Starts the row at itemIndex. The playlist's current index moves first, then the item is
     * fetched through the list adapter, which must already be set. The service adopts and commits
     * this playlist with auto-advance off, and a play intent names the track. Without an item or a
     * bound service nothing starts, though the current index has already moved.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }
        
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(itemIndex);
        
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.commitPlaylist();
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lannenix.waletsuper.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the view again and
            // fill it with the service's now-playing text.
            trackTitleView = null;
            
            // When not yet bound, the same intent is used to bind. The
            // seek bar is refreshed only when already bound.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    static void syncServicePlaylist(Audio160735 audio, Playlist playlist)
    {
        if (audio.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                // Playlist.resetComparison is called before the isSame checks that follow.
                Playlist.resetComparison();
                
                // When isSame reports that the service list matches this activity's playlist,
                // index mapping is skipped and only the playback state is copied into the new
                // list.
                if (!servicePlaylist.isSame(audio.playlist))
                {
                    // If the service holds a different playlist altogether, the method returns
                    // here and the given playlist is not handed to the service.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    
                    int index = servicePlaylist.getCurrentIndex();
                    
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise that item is searched in the new list, first
                    // by indexOf and then by URI. Example: the service index is 3 but its current
                    // item sits at 5 in the new list, so index becomes 5. With no current item it
                    // is -1.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // An index still at -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                
                playlist.setPlaybackState(audio.audioService.getState());
            }
            
            // This runs even when the service had no playlist, so the given one is always handed
            // over and committed once both are present.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.commitPlaylist();
        }
    }

    /**
     * Static bridge used to update the play and pause buttons from outside the activity.
     */
    static void showPlaying(Audio160735 audio, boolean playing)
    {
        audio.updatePlayPauseButtons(playing);
    }

    /**
     * Reuses one Toast, so rapid changes replace its text instead of queuing.
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Static bridge to hasNewHtml for callers holding only the activity reference.
     */
    static boolean isNewHtml(Audio160735 audio, String html)
    {
        return audio.hasNewHtml(html);
    }

    /**
     * Maps the three ringtone types to labels. Any other value throws, so callers must pass one of
     * them.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The view is cached here and also used by stopTimeBlink, which needs it already looked up
     * before it can make the label visible.
     */
    final void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell carrying the stored shuffle and repeat modes and registers it
     * as the manager's current playlist. The manager is then asked to fill it from the four
     * resource arrays and save it to the JSON file, with the refresh spinner shown meanwhile. If
     * the builder returns null the user is told and the list is refreshed with the current
     * playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.lannenix.waletsuper.Audio160735.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio160735_PlaylistManager.class);
        Playlist newPlaylist = (new PlaylistBuilder(this)).setName("Audio160735/playlist_631495_627229_160735").setOrigin(PlaylistOrigin.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
        
        if (newPlaylist != null)
        {
            // The playlist goes through a static setter before startService, because the intent
            // carries only resource ids, the file name and the save flag.
            Audio160735_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio160735_track_files);
            intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio160735_track_titles);
            intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio160735_track_descriptions);
            intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio160735_track_types);
            intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME", "Audio160735_playlist.json");
            intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * statusText is set before the view lookup, so onSaveInstanceState keeps the title even when
     * the view cannot be found.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF when nothing is stored. valueOf never returns null,
     * so the fallbacks to the playlist, the service and OFF run only when getSharedPreferences
     * itself returns null.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.lannenix.waletsuper.AudioActivity", MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored PLAYLIST_MODE name defaults to SEQUENTIAL, and the
     * playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    final PlayOrder getShuffleMode()
    {
        PlayOrder playOrder = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.lannenix.waletsuper.AudioActivity", MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            playOrder = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        
        if (playOrder == null)
        {
            if (playlist != null)
            {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null)
            {
                playOrder = audioService.getPlayOrder();
            }
            else
            {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        
        return playOrder;
    }

    /**
     * Saves the first visible row and its top offset, which refreshListAdapter passes to
     * setSelectionFromTop, plus the playlist's player state and current index. These go to
     * getPreferences, this activity's own file, not the shared file holding shuffle and repeat
     * modes. An empty list saves offset 0.
     */
    private void saveListPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstItem = getListView().getChildAt(0);
        int listTop = firstItem == null ? 0 : firstItem.getTop();
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches. The
     * transport controls and the seek bar use this to choose between commanding the service and
     * changing only the local list.
     */
    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only when both the controller and the cached time label exist. The label is set VISIBLE
     * after blinking stops so it does not stay hidden.
     */
    static void stopTimeBlink(Audio160735 audio)
    {
        if (audio.fadeController != null && audio.currentTimeView != null)
        {
            audio.fadeController.stopBlinking();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null manager counts as telephony present. PHONE_TYPE_NONE both
     * hides and blocks the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony;
        
        if (telephonyManager == null)
        {
            hasTelephony = true;
        }
        else
        {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return hasTelephony;
    }

    /**
     * Prefers the service's now-playing text while the service is prepared, skipping the no_track
     * placeholder, and appends a shareable URI after a space. Otherwise the local current item
     * goes through getNowPlayingText. If either path leaves the text empty, the generic share
     * title from ActivityHelper is used.
     */
    private Intent createShareIntent()
    {
        String shareText = "";
        
        if (audioService != null && audioService.isPrepared())
        {
            String currentTrackTitle = audioService.getNowPlayingText();
            
            if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, currentTrackTitle);
            }
            
            AudioItem currentTrackItem = audioService.getCurrentItem();
            
            if (currentTrackItem != null && currentTrackItem.isShareableUri())
            {
                if (shareText.length() > 0)
                {
                    shareText += " ";
                }
                
                shareText += currentTrackItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            shareText = getNowPlayingText(playlist.getCurrentItem());
        }
        
        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to, ActivityHelper.getShareTitle(this, themeColor));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * The spinner cannot show before the options menu exists. startProgressWhenReady records the
     * request and onCreateOptionsMenu replays it.
     */
    private void showProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Zeroes the seek bar and time label; the seek bar is looked up first when it is null, as it
     * is after onStop.
     */
    static void resetProgress(Audio160735 audio)
    {
        if (audio.seekBar == null)
        {
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        }
        
        if (audio.seekBar != null)
        {
            audio.seekBar.setProgress(0);
        }
        
        audio.setCurrentTime("0:00");
    }

    /**
     * Also clears startProgressWhenReady, so an options menu built later does not bring the
     * spinner back.
     */
    final void hideProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        
        startProgressWhenReady = false;
    }

    final void updateSeekBar()
    {
        // Looked up on every call, so this works after onStop has cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this activity's playlist; otherwise
            // it is disabled and its values are left as they are.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared())
                {
                    // Max and progress use the units the service's getDuration and getPosition
                    // return, and TimeFormat.format renders them for the labels. A -1 from either
                    // means the value is unknown and shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int seekPosition = audioService.getPosition();
                    
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int trackDuration = audioService.getDuration();
                    
                    if (trackDuration != -1)
                    {
                        setTotalTime(TimeFormat.format(trackDuration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    
                    // While playing, progressRunnable is scheduled one second ahead on the seek
                    // bar's queue.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new SeekBarListener is attached on every call, replacing any earlier one, and
                // the buttons follow the service's playing state.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Like expandPlaylist, the playlist goes through the static setter before the SAVE intent,
     * which carries only the file name.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.lannenix.waletsuper.Audio160735.PlaylistManager.action.SAVE", null, this, Audio160735_PlaylistManager.class);
        intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME", "Audio160735_playlist.json");
        Audio160735_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only the controller is needed here; stopTimeBlink is the call that also needs the time
     * label.
     */
    static void startTimeBlink(Audio160735 audio)
    {
        if (audio.fadeController != null)
        {
            audio.fadeController.startBlinking();
        }
    }

    /**
     * Refreshes both indicator icons from the stored modes, not from the playlist or service.
     */
    static void updateModeIcons(Audio160735 audio)
    {
        audio.updateShuffleIcon(audio.getShuffleMode());
        audio.updateRepeatIcon(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio160735 audio)
    {
        audio.playTrack(0);
    }

    // The cache pass that follows each audio service connection; onStop cancels it.
    static void startCacheSync(Audio160735 audio)
    {
        // The activity is set on the task before execute, and onStop cancels the task through this
        // field.
        audio.cacheSyncTask = new CacheSyncTask2();
        audio.cacheSyncTask.audio = audio;
        audio.cacheSyncTask.execute();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts from its current index, or from 0 with no
     * playlist, with PLAYER_TYPE 0. Pause and stop go to the service whatever it is playing. All
     * three do nothing without a bound service.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.commitPlaylist();
                    
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    if (playlist != null)
                    {
                        playIntent.putExtra("com.lannenix.waletsuper.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    }
                    else
                    {
                        playIntent.putExtra("com.lannenix.waletsuper.extra.TRACK_INDEX", 0);
                    }
                    
                    playIntent.putExtra("com.lannenix.waletsuper.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
                
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
                    
                    if (baseAdapter != null)
                    {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
                    
                    if (baseAdapter != null)
                    {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Shuffle toggles between its two orders with a toast naming the new state.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL)
                {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step;
                // any other mode is left unchanged.
                RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Item ids carry adapter positions and group ids pick the action; positionOffset converts the
     * position into a playlist index. A group whose feature flag is false is still reported as
     * handled, so it does not reach super. An id of -1 or an unknown group goes to super.
     */
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        boolean didHandleItem;
        
        if (itemId != -1)
        {
            int listPos = itemId + positionOffset;
            
            switch (menuItem.getGroupId())
            {
            // Groups 1, 2 and 3 map to the ringtone, notification and alarm types.
            case 1:
                if (ringtoneEnabled)
                {
                    setRingtone(listPos, RingtoneManager.TYPE_RINGTONE);
                }
                
                didHandleItem = true;
                break;
                
            case 2:
                if (notificationEnabled)
                {
                    setRingtone(listPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                didHandleItem = true;
                break;
                
            case 3:
                if (alarmEnabled)
                {
                    setRingtone(listPos, RingtoneManager.TYPE_ALARM);
                }
                
                didHandleItem = true;
                break;
                
            case 4:
                // Share builds its text from the chosen row, not from the playing track. An empty
                // text falls back to the generic share title, and a missing playlist or item shows
                // a toast instead of starting a chooser.
                if (shareEnabled)
                {
                    Intent intent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listPos);
                        
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, ActivityHelper.getShareTitle(this, themeColor));
                            }
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                
                didHandleItem = true;
                break;
                
            case 6:
                // Records the item and opens dialog 3; onPrepareDialog for that dialog starts the
                // actual fetch.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(listPos);
                    
                    if (trackItem != null)
                    {
                        gettingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                
                didHandleItem = true;
                break;
                
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listPos);
                    
                    // Only cacheable, non-live items download. The last argument of download
                    // matches the AUTOPLAY extra of the intent path: true here, false for the next
                    // group. Without a bound cache service a DOWNLOAD intent starts the service
                    // with the same request.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.getUri(), false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.lannenix.waletsuper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.lannenix.waletsuper.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                
                didHandleItem = true;
                break;
                
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listPos);
                    
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.getUri(), false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.lannenix.waletsuper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.lannenix.waletsuper.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                
                didHandleItem = true;
                break;
                
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback as
                // downloads and deletes have.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(listPos);
                    
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                
                didHandleItem = true;
                break;
                
            case 14:
                playTrack(listPos);
                didHandleItem = true;
                break;
                
            case 15:
                playTrack(listPos);
                didHandleItem = true;
                break;
                
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows leave playback alone.
                if (audioService != null && playlist != null)
                {
                    boolean sameTrack = true;
                    
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        sameTrack = playlist.isCurrentIndex(listPos);
                    }
                    else
                    {
                        sameTrack = false;
                    }
                    
                    if (sameTrack)
                    {
                        audioService.commitPlaylist();
                        audioService.setAutoAdvance(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                
                didHandleItem = true;
                break;
                
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean sameTrack = true;
                    
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        sameTrack = playlist.isCurrentIndex(listPos);
                    }
                    else
                    {
                        sameTrack = false;
                    }
                    
                    if (sameTrack)
                    {
                        audioService.commitPlaylist();
                        audioService.setAutoAdvance(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                
                didHandleItem = true;
                break;
                
            case 18:
                // For the current track of the playing playlist this seeks to 0 and resets its
                // cache progress; for any other row only the stored progress is reset, keyed by
                // getTrackKey. The list redraws only when one of these happened, and the second
                // needs the cache service.
                if (audioService != null && playlist != null)
                {
                    boolean wasTrackChangeHandled = false;
                    
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPos))
                    {
                        wasTrackChangeHandled = true;
                        audioService.commitPlaylist();
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackKey(listPos), 0);
                        }
                    }
                    else if (audioCacheService != null)
                    {
                        wasTrackChangeHandled = true;
                        audioCacheService.setProgress(playlist.getTrackKey(listPos), 0);
                    }
                    
                    if (wasTrackChangeHandled)
                    {
                        BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
                        
                        if (baseAdapter != null)
                        {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                }
                
                didHandleItem = true;
                break;
                
            case 19:
                // Deletes the cached copy of any row, through the bound cache service or by a
                // DELETE intent when it is unbound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listPos);
                    
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteAudio(audioItem.getUri());
                        }
                        else
                        {
                            Intent intent = new Intent("com.lannenix.waletsuper.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                
                didHandleItem = true;
                break;
                
            default:
                didHandleItem = super.onContextItemSelected(menuItem);
                break;
            }
        }
        else
        {
            didHandleItem = super.onContextItemSelected(menuItem);
        }
        
        return didHandleItem;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The music controls are inflated from a stub; setInflatedId with NO_ID keeps the inflated
        // layout's own id. A null result hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            
            if (inflatedControls == null)
            {
                musicControls.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitle = inflatedControls.findViewById(R.id.track_title);
                
                if (trackTitle != null)
                {
                    try
                    {
                        // An IllegalArgumentException from ColorParser is ignored and the title
                        // keeps its layout colour.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException illegalargumentexception) { }
                }
            }
        }
        
        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // controls only need their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        
        if (shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }
        
        View repeatView = findViewById(R.id.indicator_repeat_box);
        
        if (repeatView != null)
        {
            repeatView.setOnClickListener(this);
        }
        
        if (themeColor == -1)
        {
            themeColor = ActivityHelper.getThemeColor(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null)
        {
            ActivityHelper.setupActionBar(actionBar, false, resourceResolver.getResourceId(this, "button_grid"));
            ActivityHelper.applyTheme(this, actionBar, themeColor);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        
        if (backgroundImage != null)
        {
            ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio160735_background_image);
        }
        
        View backgroundForeground = findViewById(R.id.background_frosting);
        
        if (backgroundForeground != null)
        {
            backgroundForeground.setBackgroundColor(0x7f333333);
        }
        
        // Becomes true when a fetch was pending or the track-info dialog was open at save time.
        boolean reloadPlaylist = false;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            reloadPlaylist = gettingTrackItem != null || showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown at once, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsListRefresh = false;
        
        // When the manager is already loading or expanding, no new request is made. A fresh start
        // then only recomputes expandability, and the spinner is requested if an expansion is
        // running.
        if (!Audio160735_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio160735_track_types, R.array.Audio160735_track_files);
            
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is a day normally, and 0 when track info was open or pending.
                loadPlaylist(!showingTrackInfo && !reloadPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four arrays with the
                // stored modes and shown at once.
                playlist = (new PlaylistBuilder(this)).setName("Audio160735/playlist_631495_627229_160735").setTracks(this, R.array.Audio160735_track_files, R.array.Audio160735_track_titles, R.array.Audio160735_track_descriptions, R.array.Audio160735_track_types).setOrigin(PlaylistOrigin.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
                refreshListAdapter(listView);
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio160735_track_types, R.array.Audio160735_track_files);
                playlistExpandable = needRefreshAction;
            }
            
            if (Audio160735_PlaylistManager.isExpanding(this))
            {
                showProgress();
            }
        }
        
        // The volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ThemeHelper.apply(this);
        // The display rotation is recorded in a field for later reads.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Every entry uses the adapter position as its item id, so onContextItemSelected adds
     * positionOffset back. The track-info entry needs a non-null item and the ringtone entry also
     * needs telephony. Rows outside the playlist get no entries and no header.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        super.onCreateContextMenu(menu, view, info);
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)info;
        int listPos = adapterContextMenuInfo.position + positionOffset;
        
        if (playlist != null && playlist.isValidIndex(listPos))
        {
            AudioItem audioItem = playlist.getItem(listPos);
            
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                menu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled)
            {
                menu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                menu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
            
        }
    }

    /**
     * Dialog 0 is the about dialog; 2 inflates the track-info view and keeps it in trackInfoView
     * for onPrepareDialog and onSaveInstanceState; 3 is an indeterminate progress dialog whose
     * cancel goes to LegacyTaskCancelListener. The default label sits before case 2, but Java
     * still matches 2 and 3 by value.
     */
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        
        switch (dialogId)
        {
        case 0:
            dialog = AboutDialogs.createAboutDialog(this);
            break;
            
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
            
        case 2:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new LegacyPlaybackDismissListener(this)).setOnCancelListener(new LegacyPlaybackCancelListener(this)).create();
            break;
        }
        
        case 3:
        {
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new LegacyTaskCancelListener(this));
            dialog = dlg;
            break;
        }
        }
        
        return dialog;
    }

    /**
     * The share provider gets its intent when the menu is created, so it reflects the track
     * playing at that moment. The refresh item is kept only when needRefreshAction is set, and a
     * spinner request made before the menu existed is replayed here.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            
            if (shareMenuItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        menuInflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
            {
                showProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running metadata fetch with interruption and drops the pending item, the service
     * reference and the background image drawables.
     */
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        
        if (fetchTask != null)
        {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        
        gettingTrackItem = null;
        audioService = null;
        
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
        
    }

    /**
     * Any tap on a non-negative row plays that row.
     */
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        int listPos = position + positionOffset;
        
        if (listPos >= 0)
        {
            playTrack(listPos);
        }
        
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Items not handled here go to ActivityHelper and then super. Both shuffle items change the
     * mode but leave didHandleItem false, so they are passed on as well, and the repeat items
     * count as handled only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean didHandleItem = false;
        
        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            
            didHandleItem = true;
            break;
            
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            didHandleItem = true;
            break;
            
        case R.id.share:
            startActivity(createShareIntent());
            didHandleItem = true;
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;
            
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                didHandleItem = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                didHandleItem = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                didHandleItem = true;
            }
            break;
            
        case R.id.goto_current_track:
            // This item always shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            didHandleItem = true;
            break;
        }
        
        if (!didHandleItem)
        {
            didHandleItem = ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
        
        
        return didHandleItem;
    }

    /**
     * Saves the list position and playlist state on every pause.
     */
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 fills the track-info view from the stored strings; dialog 3 starts the fetch for
     * gettingTrackItem.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Each of the five optional sections shows heading, divider and text only when its string
        // is non-empty and hides all three otherwise; the title falls back to track_has_no_title.
        if (dialogId == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // These local views share names with the string fields, so the fields are
                    // reached through this.
                    TextView trackInfoTitle = null;
                    View trackInfoArtistHeading = null;
                    View trackInfoArtistLine = null;
                    TextView trackInfoArtist = null;
                    
                    View trackInfoAlbumHeading = null;
                    View trackInfoAlbumLine = null;
                    TextView trackInfoAlbum = null;
                    View trackInfoYearHeading = null;
                    View trackInfoYearLine = null;
                    TextView trackInfoYear = null;
                    View trackInfoShoutcastHeading = null;
                    View trackInfoShoutcastLine = null;
                    TextView trackInfoShoutcast = null;
                    
                    View trackInfoDescriptionHeading = null;
                    View trackInfoDescriptionLine = null;
                    TextView trackInfoDescription = null;
                    trackInfoTitle = trackInfoView.findViewById(R.id.title_text);
                    
                    if (trackInfoTitle != null)
                    {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        {
                            trackInfoTitle.setText(this.trackInfoTitle);
                        }
                        else
                        {
                            trackInfoTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoArtist = trackInfoView.findViewById(R.id.artist_text);
                    
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoArtist != null)
                        {
                            trackInfoArtist.setText(this.trackInfoArtist);
                            trackInfoArtist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoArtist != null)
                        {
                            trackInfoArtist.setVisibility(View.GONE);
                        }
                    }
                    
                    trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoAlbum = trackInfoView.findViewById(R.id.album_text);
                    
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoAlbum != null)
                        {
                            trackInfoAlbum.setText(this.trackInfoAlbum);
                            trackInfoAlbum.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoAlbum != null)
                        {
                            trackInfoAlbum.setVisibility(View.GONE);
                        }
                    }
                    
                    trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoYear = trackInfoView.findViewById(R.id.year_text);
                    
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoYear != null)
                        {
                            trackInfoYear.setText(this.trackInfoYear);
                            trackInfoYear.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoYear != null)
                        {
                            trackInfoYear.setVisibility(View.GONE);
                        }
                    }
                    
                    trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoShoutcast != null)
                        {
                            trackInfoShoutcast.setText(this.trackInfoShoutcast);
                            trackInfoShoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoShoutcast != null)
                        {
                            trackInfoShoutcast.setVisibility(View.GONE);
                        }
                    }
                    
                    trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoDescription = trackInfoView.findViewById(R.id.description_text);
                    
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (trackInfoDescription != null)
                        {
                            trackInfoDescription.setText(this.trackInfoDescription);
                            trackInfoDescription.setVisibility(View.VISIBLE);
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            
                            if (scrollView != null)
                            {
                                // Posted to the scroll view's queue so it runs after this method
                                // returns, once the description has been set.
                                scrollView.post(new ScrollToPositionTask2(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if (trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        
                        if (trackInfoDescription != null)
                        {
                            trackInfoDescription.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            AudioItem audioItem = gettingTrackItem;
            
            if (audioItem != null)
            {
                // For a live stream, metadata is fetched only when its URI differs from
                // lastBad7Html; otherwise empty metadata is delivered at once.
                if (audioItem.getType().isLiveStream())
                {
                    if (hasNewHtml(audioItem.getUri()))
                    {
                        // The live-stream fetch runs through MetadataRefreshTask with the URI; its
                        // callback holds the item.
                        gettingTrackItem = audioItem;
                        MetadataRefreshTask metadataRefreshTask = new MetadataRefreshTask(new LegacyAudioStreamCallback(this, audioItem));
                        fetchTask = metadataRefreshTask;
                        metadataRefreshTask.execute(audioItem.getUri());
                    }
                    else
                    {
                        onTrackInfoFetchedAndClear(audioItem, IcecastMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackItem = audioItem;
                    LegacyTrackInfoHandler trackInfoHandler = new LegacyTrackInfoHandler(this, audioItem);
                    
                    // Assets are opened by file descriptor, with the playlist folder prefixed when
                    // one is set. On IOException the request state is cleared and LegacyTrackReadyTask
                    // is posted, so a result still reaches the main thread.
                    if (audioItem.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(trackInfoHandler);
                        fetchTask = metadataTask;
                        AssetFileDescriptor assetFileDescriptor = null;
                        
                        try
                        {
                            String filename = audioItem.getUri();
                            // The asset path is the folder and the URI joined by a slash. Example:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3"; with no folder,
                            // "a.mp3" alone.
                            String folder = playlist.getFolder();
                            
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            
                            assetFileDescriptor = getAssets().openFd(filename);
                            metadataTask.execute(new AssetFileDescriptor[] {
                                                     assetFileDescriptor
                                                 });
                        }
                        catch (IOException ioexception)
                        {
                            ioexception.printStackTrace();
                            fetchTask = null;
                            gettingTrackItem = null;
                            
                            if (handler != null)
                            {
                                handler.post(new LegacyTrackReadyTask(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // A non-asset item is read from its URI by MetadataLoadTask.
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(trackInfoHandler);
                        fetchTask = metadataLoadTask;
                        metadataLoadTask.execute(audioItem.getUri());
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item an error task is posted instead of starting a fetch.
                handler.post(new LegacyTrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Each time the menu shows, the sub-menu entries matching the stored shuffle and repeat modes
     * are checked.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleOptions != null)
        {
            SubMenu shuffleSubMenu = shuffleOptions.getSubMenu();
            
            if (shuffleSubMenu != null)
            {
                boolean isSequential = getShuffleMode() == PlayOrder.SEQUENTIAL;
                int itemId;
                
                if (isSequential)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }
                
                MenuItem item = shuffleSubMenu.findItem(itemId);
                
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
        
        if (repeatOptions != null)
        {
            SubMenu repeatSubMenu = repeatOptions.getSubMenu();
            
            if (repeatSubMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                    
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }
                
                MenuItem option = repeatSubMenu.findItem(menuItemId);
                
                if (option != null)
                {
                    option.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are reloaded. EXPANDED runs the expansion again; SAVED loads with
     * a one-day max age.
     */
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            ActivityHooks.onRestart();
            PlaylistStatus playlistStatus = Audio160735_PlaylistManager.readStatus(this);
            
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The list state is only held here; onResume applies it and then clears it.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    protected void onResume()
    {
        super.onResume();
        
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityHooks.onResume(this);
    }

    /**
     * Marks a configuration change before handing back super's retained object.
     */
    public Object onRetainNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the flags and track-info strings onCreate reads back. The scroll offset is refreshed
     * from the live dialog only while it shows; otherwise none is written and onCreate reads 0.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // GettingTrackInfo is written only while a fetch is pending, so onCreate reads null
        // otherwise.
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service if
     * not yet bound, registers the three receivers once each, and then refreshes the seek bar.
     */
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart(this);
        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.lannenix.waletsuper.audio.action.START", null, this, AudioService.class);
            // The START intent carries PLAYER_TYPE 0, the same value the play button sends.
            startIntent.putExtra("com.lannenix.waletsuper.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lannenix.waletsuper.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lannenix.waletsuper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lannenix.waletsuper.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lannenix.waletsuper.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lannenix.waletsuper.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio160735$AudioServiceReceiver(this);
            
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lannenix.waletsuper.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lannenix.waletsuper.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio160735$SetRingtoneReceiver(this);
            
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lannenix.waletsuper.Audio160735.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio160735$PlaylistManagerReceiver(this);
            
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * the work of onStart.
     */
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Audio160735_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing serviceBindRequested lets the next onStart bind again.
            serviceBindRequested = false;
        }
        
        if (cacheServiceBound)
        {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Dropping the cached views forces fresh lookups after a restart.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
        ActivityHooks.onStop(this);
    }

    protected void onUserLeaveHint()
    {
    }
}
