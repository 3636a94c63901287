/*
 * Shows one playlist, defined by the track resource arrays, as a list screen with playback
 * buttons, a seek bar, shuffle and repeat indicators, and a per-track context menu for ringtones,
 * sharing, caching and track details. Playback runs in the audio service, which onStart binds,
 * onStop unbinds, and the activity drives by sending action intents. The service's broadcasts
 * return through the receiver classes, which call the package-private methods here. An expandable
 * list is loaded or expanded by the playlist manager service and delivered by broadcast; otherwise
 * onCreate builds it directly. Shuffle and repeat choices live in shared preferences.
 */
package com.lannenix.waletsuper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

public class Audio160727 extends SherlockListActivity implements View.OnClickListener {

	private static ResourceResolver resourceHelper = new ResourceResolver();
	
	static boolean autoAdvance = true;

	/**
	 * -1 means the color is not yet resolved; onCreate replaces it with the theme color from
	 * ActivityHelper.
	 */
	int themeColor = -1;

	Playlist playlist;

	AudioService audioService;
	/**
	 * Reloaded from the podcast preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBindRequested keeps onStart and playTrack from binding a second time while a bind is
	 * pending. onStop clears both flags together, and only when serviceBound is set.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ServiceConnection serviceConnection = new PlayerServiceConnection(
			this);

	AudioCacheService cacheService;
	boolean cacheServiceActive;
	private ServiceConnection cacheConnection = new CacheServiceConnection(
			this);

	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * URI of the live stream whose statistics page last failed to load; isNewTrack compares
	 * against it. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBad7Html;

	/**
	 * Posted on the seek bar one second after updateSeekBar finds the service playing.
	 */
	Runnable positionUpdater = new ProgressUpdater(this);

	private Audio160727$AudioServiceReceiver audioServiceReceiver;
	private Audio160727$PlaylistManagerReceiver playlistReceiver;
	private Audio160727$SetRingtoneReceiver ringtoneReceiver;
	AudioDatabase audioDb;

	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Added to list positions to get playlist indexes. It is private and never assigned in this
	 * class, so it stays 0.
	 */
	private int listOffset;
	/**
	 * Carries the list view's scroll state from onRestoreInstanceState to the next onResume, which
	 * applies it once and then clears it.
	 */
	private Parcelable listState;
	private Toast statusToast = null;
	private MenuItem refreshMenuItem;
	private View trackInfoView;

	private final Handler uiHandler = new Handler();

	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show the spinner later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track arrays describe a list that the playlist manager has to load or expand
	 * rather than one built in onCreate. Saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next bindListAdapter call may start track 0. bindListAdapter clears the flag
	 * after checking it.
	 */
	boolean restorePending;

	/**
	 * Keeps the refresh item in the options menu. It is set whenever the list is expandable.
	 */
	private boolean needRefreshAction;

	private int lastRotation = -1;

	/**
	 * These five private flags are all true in this class. They gate the context menu entries, the
	 * ringtone actions, per-item sharing and the share action provider.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	boolean blinkVisible = false;

	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * with the instance state, and compared with the no-track string by the receivers.
	 */
	String statusText;

	/**
	 * Contents of the track details dialog (dialog 2). trackInfoItem is the item whose details are
	 * being fetched, and trackInfoTask is the running fetch; both are null when nothing is
	 * pending.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;

	private boolean retainingConfig;

	private CacheRefreshTask cacheRefreshTask;

	/**
	 * fadeCurrentTime starts this controller blinking, and showCurrentTime stops it and makes the
	 * time visible again.
	 */
	ViewFadeController progressController = new ViewFadeController(
			new BlinkRunnable(this));

	/**
	 * Builds the share text for one item. With title "T", artist "A", no album and year "Y" the
	 * argument is "T (A, Y)"; a shareable URI, when present, is appended after a space. With an
	 * empty title only the URI is used. A null item, or an empty title and URI, gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";

		if (item != null) {
			s = item.getTitle();

			if (s != null && s.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean noartist = true;
				boolean noalbum = true;
				boolean noyear = true;

				if (artist != null && artist.length() > 0) {
					noartist = false;
				}
				if (album != null && album.length() > 0) {
					noalbum = false;
				}
				if (year != null && year.length() > 0) {
					noyear = false;
				}

				// The brackets appear only if at least one of artist, album or year is non-empty.
				// Example: an empty artist with album "B" and year "Y" gives "T (B, Y)", and a
				// year alone gives "T (Y)".
				if (!noartist || !noalbum || !noyear) {
					s += " (";
					if (!noartist) {
						s += artist;
						if (!noalbum) {
							s += ", " + album;
						}
						if (!noyear) {
							s += ", " + year;
						}
					} else if (!noalbum) {
						s += album;
						if (!noyear) {
							s += ", " + year;
						}
					} else if (!noyear) {
						s += year;
					}
					s += ")";
				}

				if (item.isShareableUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.getUri();
				}
			} else {
				// Without a title the URI stands alone, whether or not the item calls it
				// shareable.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					s = item.getUri();
				} else {
					s = "";
				}
			}
		}

		return (s.length() > 0) ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Maps the three RingtoneManager types to their display strings. Any other value throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item
	 * and, for the ringtone type, telephony, and shows a toast at the first failure. When every
	 * check passes, the item, the playlist folder and the type go to SetRingtoneService. The
	 * ringtone receiver is registered for that service's result broadcasts.
	 */
	private void setRingtone(int trackNdx, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(trackNdx)) {
				item = playlist.getItem(trackNdx);
			}

			if (item != null) {
				if (item.getType().isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasTelephony()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lannenix.waletsuper.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lannenix.waletsuper.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					intent.putExtra("com.lannenix.waletsuper.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved list file, passing maxAge in milliseconds.
	 * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts registered for in
	 * onStart.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.lannenix.waletsuper.Audio160727.PlaylistManager.action.LOAD", null, this,
				Audio160727_PlaylistManager.class);
		intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME",
				"Audio160727_playlist.json");
		intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
	 * view keeps one adapter. It then restores the scroll position stored by savePlaybackState. A
	 * null list view makes the call do nothing.
	 */
	void bindListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio160727));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// With nothing stored, both default to 0, which puts the first row at the top.
				int ndx = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(ndx, top);
			}

			// A pending restore starts track 0 when the service is idle, or when it is paused on
			// a different playlist. The flag is cleared either way.
			if (restorePending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				restorePending = false;
			}
		}
	}

	/**
	 * Fills the dialog fields for one item, which must not be null. With metadata, the title gets
	 * two line separators plus the stream title when that is non-empty, and the statistics text
	 * lists status, listeners, peak, maximum and bitrate, one per line. With null metadata or the
	 * shared empty instance, compared by reference, the statistics text is empty. Artist, album
	 * and year are always cleared, and the description comes from the item.
	 */
	void setTrackInfo(AudioItem item, IcecastMetadata metadata) {
		if (metadata != null && metadata != IcecastMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline
						+ metadata.getStreamTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the pending fetch first, so onSaveInstanceState no longer saves the item as in
	 * progress. It then posts a PlayTrackRunnable with the item and metadata to the main-thread
	 * handler.
	 */
	void showTrackInfo(AudioItem item, IcecastMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new PlayTrackRunnable(this, item, metadata));
		}
	}

	/**
	 * Any order other than SHUFFLE shows the off icon. A missing indicator view is ignored.
	 */
	private void updateShuffleIndicator(PlayOrder whichMode) {
		ImageView shuffleIcon = (ImageView) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (whichMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the activity's list and to the service's list, updates the icon, stores
	 * the name under PLAYLIST_MODE and toasts a non-empty message. Menu callers pass null to skip
	 * the toast.
	 */
	private void setShuffleMode(PlayOrder whichMode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(whichMode);
			if (whichMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(whichMode);
			if (whichMode == PlayOrder.SHUFFLE) {
				// The service's list is reshuffled only when the activity has no list or the two
				// lists are not already in the same order after the shuffle above.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(whichMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.lannenix.waletsuper.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", whichMode.name());
				// commit writes to storage before returning, so the stored mode is in place when
				// the toast appears.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode whichMode) {
		ImageView iView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (iView != null) {
			switch (whichMode) {
			case OFF:
				iView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				iView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				iView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				iView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's list, each only if present. It then
	 * updates the icon, stores the name under REPEAT_MODE and toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode whichMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(whichMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(whichMode);
		}

		updateRepeatIndicator(whichMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.lannenix.waletsuper.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", whichMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist, so a service playing another list still shows play here. The
	 * views are looked up on first use and cached in the fields.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean on = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (on) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (on) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it returns for a
	 * non-empty URI.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * True for any non-null URI that differs from lastBad7Html, so with lastBad7Html null every
	 * non-null URI counts as new. onPrepareDialog uses this to choose between fetching stream
	 * statistics and showing empty metadata.
	 */
	boolean isNewTrack(String trackUri) {

		return (trackUri != null && !trackUri.equals(lastBad7Html));
	}

	/**
	 * Marks the index as current, hands the list to the service, turns auto advance off and sends
	 * the play action with the track index. Without a service, only the current index changes.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter rather than from playlist, so the adapter has to be
		// set before this call.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.commitPlaylist();
				audioService.setAutoAdvance(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.lannenix.waletsuper.extra.TRACK_INDEX",
						index);
				startService(intent);

				// With trackTitle null, the next updateSeekBar refills the title from the
				// service's now-playing text.
				trackTitle = null;

				// If the service is not bound yet, the same intent is used to bind it. Otherwise
				// the seek bar is refreshed right away.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands the freshly loaded playlist to the service, carrying over the
	 * service's current track when it was playing an equal list.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.resetComparison();
				// When the service already holds the activity's current list by isSame, the index
				// search is skipped and only the playback state is copied.
				if (!current.isSame(playlist)) {
					// A service list that is a different playlist is left in place: the method
					// returns before setPlaylist.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int ndx = current.getCurrentIndex();
					// If the service's index is -1 or points at a different item than the one
					// playing, the playing item is looked up in the new list, first as an item and
					// then by its URI.
					if (ndx == -1
							|| !AudioItem.isSame(current.getItem(ndx),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							ndx = newPlaylist.indexOf(item);
							if (ndx == -1) {
								ndx = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							ndx = -1;
						}
					}
					if (newPlaylist.isValidIndex(ndx)) {
						newPlaylist.setCurrentIndex(ndx);
					}
				}
				// The service's playback state is copied onto the new list before the list is
				// handed over. The handover is reached when the service had no list, an identical
				// list, or an equal one.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.commitPlaylist();
		}
	}

	/**
	 * Reuses one Toast, created on first use, so a new message replaces the one already shown;
	 * empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private String ringtoneTypeNameFor(int ringtoneType) {
		return ringtoneTypeName(ringtoneType);
	}

	private void setTimeTotal(String total) {
		if (timeTotal == null) {
			timeTotal = (TextView) this.findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(total);
		}
	}

	/**
	 * Looks the view up once and caches it. onStop does not clear timeCurrent, unlike trackTitle
	 * and seekBar.
	 */
	final void setTimeCurrent(String current) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) this.findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(current);
		}
	}

	/**
	 * Builds a list with the current modes, makes it the manager's current playlist, and asks the
	 * manager to fill it from the four track arrays and save it to the list file.
	 * PlaylistManagerReceiver installs the result on PLAYLIST_EXPANDED and hides the spinner on an
	 * expansion error. If the builder returns null, a toast is shown and the adapter is rebound to
	 * the existing list.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.lannenix.waletsuper.Audio160727.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio160727_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Audio160727/playlist_631495_627229_160727")
				.setOrigin(PlaylistOrigin.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();
		if (newPlaylist != null) {
			Audio160727_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio160727_track_files);
			intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio160727_track_titles);
			intent.putExtra(
					"com.lannenix.waletsuper.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio160727_track_descriptions);
			intent.putExtra(
					"com.lannenix.waletsuper.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio160727_track_types);
			intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME",
					"Audio160727_playlist.json");
			intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			// If refreshMenuItem is still null, the spinner is deferred until the menu is built.
			showRefreshProgress();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the receivers and the saved state
	 * still see the latest title.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * Preferences take priority. When getSharedPreferences returns an object, the stored name, or
	 * OFF if none is stored, decides the mode, so the playlist, service and OFF fallbacks apply
	 * only when it returns null. A stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.lannenix.waletsuper.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * The same lookup as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder order = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.lannenix.waletsuper.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			order = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// With no rows shown, the offset defaults to 0. Example: row 5 scrolled 30 pixels above
		// the top is stored as index 5 and top -30, and setSelectionFromTop(5, -30) in
		// bindListAdapter puts it back.
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// ﾘｽﾄの位置を保持
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// 現在のプレイリストの位置を保持
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * False when either side is missing; otherwise it defers to isSamePlaylist. It tells whether
	 * the service holds this screen's list, not whether audio is playing.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Text comes from the service's track name (skipping the "no track" placeholder) plus any
	 * shareable URI. Otherwise it comes from the selected playlist item, and finally from the app
	 * label.
	 */
	private Intent createShareIntent() {
		String info = "";

		// A prepared service takes priority even when its track name is the placeholder. In that
		// case only a shareable URI can fill info, and the app-title fallback covers the rest.
		if (audioService != null && audioService.isPrepared()) {
			final String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track))) {
				info = getString(R.string.listening_to, trackName);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isShareableUri()) {
					if (info.length() > 0) {
						info += " ";
					}

					info += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			info = buildNowPlayingText(playlist.getCurrentItem());
		}

		if (info.length() == 0) {
			String shareTitle = ActivityHelper.getShareTitle(this, themeColor);
			info = getString(R.string.listening_to, shareTitle);
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, info);

		return intent;
	}

	/**
	 * When the menu is not built yet, the request is kept in startProgressWhenReady and replayed
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels a deferred spinner request, so a later menu build shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing until timeCurrent has been looked up. Otherwise it stops the blinking and sets
	 * the time text visible.
	 */
	void showCurrentTime() {
		if (progressController != null && timeCurrent != null) {
			progressController.stopBlinking();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	void fadeCurrentTime() {
		if (progressController != null) {
			progressController.startBlinking();
		}
	}

	// The cache pass that follows each audio service connection; onStop cancels it.
	void startCacheRefresh() {
		cacheRefreshTask = new CacheRefreshTask();
		// The owner is set before execute so the task has the activity when it runs.
		cacheRefreshTask.owner = this;
		cacheRefreshTask.execute();
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Always looks the seek bar up again, since onStop clears the field. The bar is disabled
	 * unless the service holds this playlist. When the service is prepared, the maximum is the
	 * duration and the progress and current time follow the position, with -1 shown as 0:00; a
	 * one-second update is scheduled while playing. Each enabled call installs a new SeekListener
	 * and syncs the buttons.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || isPlayingThisPlaylist() == false) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					final int dur = audioService.getDuration();
					if (dur != -1) {
						setTimeTotal(TimeFormat.format(dur));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The intent carries only the file name. The list itself is handed to the manager through
	 * setCurrentPlaylist just before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.lannenix.waletsuper.Audio160727.PlaylistManager.action.SAVE",
				null, this, Audio160727_PlaylistManager.class);
		intent.putExtra("com.lannenix.waletsuper.PlaylistManager.extra.FILENAME",
				"Audio160727_playlist.json");
		Audio160727_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control views wired in onCreate. Playback commands go to the service as action
	 * intents; shuffle and repeat change the stored modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's list to the service first, so it switches the
					// service to this list if it held another. The index defaults to 0 when there
					// is no list.
					audioService.setPlaylist(playlist);
					audioService.commitPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.lannenix.waletsuper.extra.TRACK_INDEX",
							index);
					intent.putExtra("com.lannenix.waletsuper.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this list, previous and next go to the service. Otherwise
				// only the list's current index moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two orders; any order other than SEQUENTIAL switches shuffle
				// off.
				PlayOrder curMode = getShuffleMode();
				if (curMode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode curMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
				switch (curMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}

	}

	/**
	 * The menu item's id is the row position and its group id selects the action. The position
	 * plus listOffset gives the playlist index. An id of -1, or a group with no case here, goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		int ndx = item.getItemId();
		if (ndx != -1) {
			handled = true;

			ndx += listOffset;
			int menuId = item.getGroupId();
			switch (menuId) {
			case 6: {
					if (playlist != null) {
						AudioItem content = playlist.getItem(ndx);
						if (content != null) {
							trackInfoItem = content;
							// Showing dialog 3 starts the fetch in onPrepareDialog, which reads
							// trackInfoItem, so the field has to be set first.
							showDialog(3);
						}
					}
					break;
			}

			case 1:
				if (ringtoneEnabled) {
					setRingtone(ndx, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (notificationEnabled) {
					setRingtone(ndx, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmEnabled) {
					setRingtone(ndx, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4: {
					Intent intent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem content = playlist.getItem(ndx);
							if (content != null) {
								// An item whose title and URI are both empty falls back to the
								// app's share title.
								String info = buildNowPlayingText(content);
								if (info.length() == 0) {
									String app = ActivityHelper.getShareTitle(this,
										themeColor);
									info = getString(R.string.listening_to, app);
								}
								intent = new Intent(
									android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT,
									info);
							} else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

			case 14:
				playTrack(ndx);
				break;

			case 15:
				playTrack(ndx);
				break;

			// Pause and stop act only when the service holds this list and the chosen row is its
			// current index. The list is committed and auto advance turned off before the action
			// is sent.
			case 16:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					boolean sameTrack = samePlaylist
							&& playlist.isCurrentIndex(ndx);
					if (sameTrack) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					boolean sameTrack = samePlaylist
							&& playlist.isCurrentIndex(ndx);
					if (sameTrack) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;

			// For the current track of the service's list, this seeks to 0. With a cache service,
			// the stored progress for the row's track key is reset to 0 either way. The rows are
			// redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean samePlaylist = playlist.isSamePlaylist(audioService
							.getPlaylist());
					boolean sameTrack = samePlaylist
							&& playlist.isCurrentIndex(ndx);
					if (sameTrack) {
						audioService.commitPlaylist();
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getTrackKey(ndx), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(
								playlist.getTrackKey(ndx), 0);
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy through the bound cache service, or with a DELETE intent
			// when the service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem content = playlist.getItem(ndx);
					if (content != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(content.getUri());
						} else {
							Intent intent = new Intent(
									"com.lannenix.waletsuper.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.lannenix.waletsuper.extra.FROM_URI",
									content.getUri());
							startService(intent);
						}
					}
				}
				break;

			// Downloads without autoplay; entry 11 below does the same with autoplay. Live streams
			// and non-cacheable items are skipped. The bound service is called directly, otherwise
			// a DOWNLOAD intent is sent, and the third argument of download matches the AUTOPLAY
			// extra of the other path.
			case 12:
				if (playlist != null) {
					AudioItem content = playlist.getItem(ndx);
					if (content != null && content.isCacheable()) {
						if (!content.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(content.getUri(),
										false, false);
							} else {
								Intent intent = new Intent(
										"com.lannenix.waletsuper.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.lannenix.waletsuper.extra.FROM_URI",
										content.getUri());
								intent.putExtra("com.lannenix.waletsuper.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem content = playlist.getItem(ndx);
					if (content != null && content.isCacheable()) {
						if (!content.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(content.getUri(),
										false, true);
							} else {
								Intent intent = new Intent(
										"com.lannenix.waletsuper.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.lannenix.waletsuper.extra.FROM_URI",
										content.getUri());
								intent.putExtra("com.lannenix.waletsuper.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;

			// Cancelling works only while the cache service is bound; there is no intent for the
			// unbound case.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem content = playlist.getItem(ndx);
					if (content != null) {
						cacheService.cancelDownload(content.getUri());
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return (handled);
	}

	/**
	 * Order matters here. The controls are inflated and wired first, then the saved state is read,
	 * and only then is the list loaded or built, because the max age passed to loadPlaylist
	 * depends on the restored dialog flags. While the manager is already loading or expanding, no
	 * new request is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout already has.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = controls
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A color string that fails to parse leaves the default text color.
					try {
						int color = ColorParser.parse("#bebebe");
						trackTitle.setTextColor(color);
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		if (themeColor == -1) {
			themeColor = ActivityHelper.getThemeColor(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setupActionBar(actionBar, false, resourceHelper.getResourceId(this, "button_grid"));
			ActivityHelper.applyTheme(this, actionBar, themeColor);
		}

		ListView listView = getListView();
		this.registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio160727_background_image);
		}
		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			// An ARGB value with alpha 0x7f, about half opacity, laid over the background image.
			final int argb = 0x7f333333;
			background.setBackgroundColor(argb);
		}

		boolean onLoading = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved item means a details fetch was in progress when the state was saved, since
			// showTrackInfo clears the item once results arrive.
			onLoading = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Cleared here, so bindListAdapter starts no track unless restorePending is set again.
		restorePending = false;

		// A request is sent only while the manager is idle, so a recreated activity does not start
		// a second load or expansion.
		if (Audio160727_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Audio160727_track_types,
							R.array.Audio160727_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 is passed when the track info dialog was showing or a fetch was pending.
				long maxAge = (!showingTrackInfo && !onLoading) ? DateUtils.DAY_IN_MILLIS
						: 0L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built straight from the four arrays and bound at once,
				// without any manager broadcast.
				playlist = new PlaylistBuilder(this)
						.setName("Audio160727/playlist_631495_627229_160727")
						.setTracks(
								this,
								R.array.Audio160727_track_files,
								R.array.Audio160727_track_titles,
								R.array.Audio160727_track_descriptions,
								R.array.Audio160727_track_types)
						.setOrigin(PlaylistOrigin.AUTOMATIC).setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName())
						.build();
				bindListAdapter(listView);
			}
		} else {
			// Without saved state, the flags are recomputed from the arrays; with saved state they
			// keep the values read from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Audio160727_track_types,
								R.array.Audio160727_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio160727_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.onCreate(this, contentLayout);
		ThemeHelper.apply(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

	}

	/**
	 * Each entry uses the raw row position as its id and an action number as its group, which
	 * onContextItemSelected decodes. The ringtone entry also needs telephony. An invalid index
	 * leaves the menu empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int ndx = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(ndx)) {
			AudioItem item = playlist.getItem(ndx);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6,
						info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2,
						info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is the about box, 2 shows the track details from the trackInfo fields, and 3 is a
	 * cancelable progress dialog shown while they are fetched. trackInfoView is kept so
	 * onPrepareDialog and onSaveInstanceState can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return AboutDialogs.createAboutDialog(this);

		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener(this))
					.setOnCancelListener(new DialogCancelListener(this))
					.create();
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			return progressDialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so its text describes
					// the track current at that moment.
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// refreshMenuItem is kept only when the refresh action is needed, and a spinner requested
		// earlier is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		// Cancels a running details fetch and drops the service reference and the background
		// drawables.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		int ndx = position + listOffset;

		// Every row tap plays that row's track.
		if (ndx >= 0) {
			playTrack(ndx);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;

		case R.id.refresh:
			// The list position is saved before the rebuild so bindListAdapter can restore it when
			// the expanded list arrives.
			savePlaybackState();
			expandPlaylist();
			break;

		case R.id.share:
			startActivity(createShareIntent());
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			// Shuffle items apply the order but report unhandled, so ActivityHelper and then the
			// superclass still receive them. Repeat items are reported unhandled only when there
			// is no list.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			handled = false;
			break;
		}

		if (!handled) {
			if (ActivityHelper.handleOptionsItem(this, item)) {
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}

		}

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// The list position is saved on every pause, which keeps it current for bindListAdapter.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each field's heading, divider and text are shown when the value is non-empty
	 * and hidden otherwise, and an empty title shows the no-title string instead. For dialog 3,
	 * the fetch matching the item is started: stream statistics for a live stream with a new URI,
	 * asset metadata for an asset, or loading from the URI otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = trackInfoView
							.findViewById(R.id.title_text);
					if (tv != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							tv.setText(getString(R.string.track_has_no_title));
						} else {
							tv.setText(title);
						}
					}

					View artistHead = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					tv = trackInfoView.findViewById(R.id.artist_text);
					String artist = trackInfoArtist;
					if (artist != null && artist.length() > 0) {
						if (artistHead != null) {
							artistHead.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(artist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHead != null) {
							artistHead.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View albumHead = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);
					String album = trackInfoAlbum;
					if (album != null && album.length() > 0) {
						if (albumHead != null) {
							albumHead.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(album);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHead != null) {
							albumHead.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View yearHead = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);
					String year = trackInfoYear;
					if (year != null && year.length() > 0) {
						if (yearHead != null) {
							yearHead.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(year);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHead != null) {
							yearHead.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View cortHead = trackInfoView.findViewById(R.id.shoutcast_heading);
					View cortLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);
					String cort = trackInfoShoutcast;
					if (cort != null && cort.length() > 0) {
						if (cortHead != null) {
							cortHead.setVisibility(View.VISIBLE);
						}
						if (cortLine != null) {
							cortLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(cort);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (cortHead != null) {
							cortHead.setVisibility(View.GONE);
						}
						if (cortLine != null) {
							cortLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View dscpHead = trackInfoView
							.findViewById(R.id.description_heading);
					View dscpLine = trackInfoView
							.findViewById(R.id.description_line);
					tv = trackInfoView
							.findViewById(R.id.description_text);
					String dscp = trackInfoDescription;
					if (dscp != null && dscp.length() > 0) {
						if (dscpHead != null) {
							dscpHead.setVisibility(View.VISIBLE);
						}
						if (dscpLine != null) {
							dscpLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(dscp);
							tv.setVisibility(View.VISIBLE);
							ScrollView scrollView = trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new ScrollRunnable(this,
										scrollView));
							}
						}
					} else {
						if (dscpHead != null) {
							dscpHead.setVisibility(View.GONE);
						}
						if (dscpLine != null) {
							dscpLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {

					String trackUri = item.getUri();
					// A URI equal to lastBad7Html skips the fetch and shows the item with the
					// empty metadata.
					if (isNewTrack(trackUri)) {
						trackInfoItem = item;
						TrackErrorListener listener = new TrackErrorListener(this, item);

						MetadataRefreshTask task = new MetadataRefreshTask(
								listener);
						trackInfoTask = task;
						task.execute(trackUri);
					} else {
						showTrackInfo(item, IcecastMetadata.empty());
					}
				} else {

					trackInfoItem = item;
					MetadataCallback callback = new MetadataCallback(this, item);

					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.getUri();
							// Asset paths get the playlist folder as a prefix when one is set.
							// Example: folder "a" and URI "b.mp3" open "a/b.mp3".
							String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									fileName);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							// If the asset cannot be opened, the pending fetch is cleared and a
							// fallback runnable is posted with the item.
							ioe.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new FallbackInfoRunnable(
										this, item));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to fetch, a toast runnable is posted instead.
				if (uiHandler != null) {
					uiHandler.post(new UnableToGetInfoToast(this));
				}
			}
		}
	}

	/**
	 * Each time the menu opens, this checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem menuItem = subMenu
						.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = 0;
				RepeatMode whichMode = getRepeatMode();

				switch (whichMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only for expandable lists: it re-expands when the manager's last status is EXPANDED,
		// reloads with a one-day max age when it is SAVED, and does nothing for other statuses.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio160727_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is kept in the field as well as in the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollView = null;
		// TrackInfoScrollY is written only while the details dialog is showing; onCreate reads 0
		// when the key is absent.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	 * Binds the services and registers each receiver at most once. onStop undoes both.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeColor);

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind is made at most once until onStop resets the flags, even if the connection has
		// not completed yet.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.lannenix.waletsuper.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lannenix.waletsuper.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceActive) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lannenix.waletsuper.broadcast.STATE_CHANGED");
			filter.addAction("com.lannenix.waletsuper.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lannenix.waletsuper.broadcast.POSITION_CHANGED");
			filter.addAction("com.lannenix.waletsuper.broadcast.TRACK_CHANGED");
			filter.addAction("com.lannenix.waletsuper.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio160727$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lannenix.waletsuper.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lannenix.waletsuper.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio160727$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lannenix.waletsuper.Audio160727.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio160727$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Also runs before the service connects, in which case the seek bar is just disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable list is saved unless the manager is already saving or expanding. onStop
		// then cancels the cache pass, unbinds both services and unregisters the three receivers.
		if (playlistExpandable) {
			if (!Audio160727_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceActive) {
			unbindService(cacheConnection);
			cacheServiceActive = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing trackTitle makes the next updateSeekBar refill the title from the service.
		// Clearing seekBar forces a fresh lookup after restart.
		trackTitle = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
