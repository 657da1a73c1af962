/*
 * Shows a list of audio tracks and drives its playback through a bound AudioService, with cache
 * actions through AudioCacheService. The list is either built directly from string-array resources
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio309749_PlaylistManager, which hands the list back through its static current-playlist
 * holder and reports results by local broadcast. onStart binds the player service and registers
 * three local receivers, and onStop undoes both, so the seek bar, times, title and play or pause
 * buttons follow the service only between those calls. The playlist field and audioService are the
 * shared state, and a pending auto-play request is used by whichever of showPlaylist or
 * onServiceConnected first finds both set. Context menus add track-info dialogs, sharing, cache
 * actions and setting a track as ringtone, notification or alarm sound after permission prompts.
 */
package com.pelverel.greendaylagu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the PlaylistAdapter's row-click and
 * context-menu callback, so the adapter reports rows by position and this class maps each position
 * to a playlist item.
 */
public class Audio309749 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio309749_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means the station has not been looked up yet; onCreate fills it from AppUtils, and the
	 * share actions use it for the fallback "listening to" text.
	 */
	int stationIndex = -1;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private CacheHelper playlistLoader;
	/**
	 * Cancelled and cleared in onStop; the task reports through onPostExecute whether the rows
	 * need redrawing.
	 */
	private CacheStateUpdateTask cacheTask;
	private boolean cacheBound;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Together with pendingTrackIndex, remembers a sound request while permission dialogs, the
	 * system prompt or the settings screen are open. Codes 1, 2 and 3 stand for ringtone,
	 * notification and alarm sound, and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private int toolbarColor;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and its text replaced, so a quick series of mode changes updates one
	 * message instead of queueing several.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarColors, which onCreate calls; primaryColor tints the
	 * controls and the "on" mode icons, accentColor the "off" mode icons.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBound turns true in onServiceConnected, serviceBinding as soon as bindService is
	 * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
	 * bind still in progress is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries and whether the share action-bar item are
	 * offered; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created along with the activity on the UI thread, so its runnables run there; task callbacks
	 * post through it before touching views or dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Every receiver here is registered with the in-process LocalBroadcastManager, so only
	 * broadcasts sent through it within this app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * On connect, the service's playlist is reconciled with this one and any pending auto-play is
	 * started; on disconnect only serviceBound is cleared.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service in serviceRef; the checks that follow allow for get()
			// returning null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			refreshPlayerUi();
			
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startTimeBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service without tracks is given this list, set to start at index 0 with
				// auto-start turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When the service already holds the same tracks, its instance is adopted here
					// and in the adapter, so the current index and state shown are the service's
					// own.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A requested track index wins over plain auto-start. Both flags are cleared once
				// used, so a later rebind in onStart does not start playback again. As in
				// showPlaylist, a track starts only if the service is stopped, or is paused on
				// another playlist.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (canStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			
			// The icons follow the stored preferences, not the service.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file first and then merges this activity's own cache file;
	 * cacheBound and playlistLoader follow the connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio309749_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	
	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the field and
	 * goes to the service, a missing file triggers expansion, and an expand error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must run before the field is replaced: it compares the service's list with
				// the old list, so a service that has no list, or was following this activity's
				// list, is given the new one.
				boolean updateService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						updateService = true;
					}
				}
				
				// Ensure user's repeat and shuffle preferences are set
				// in the loaded playlist.
				
				Playlist.RepeatMode r = getRepeatMode();
				Playlist.PlayMode s = getShuffleMode();
				
				// The list travels through the manager's static holder, not through the intent.
				Playlist downloadedPlaylist = Audio309749_PlaylistManager.getCurrentPlaylist();
				if (downloadedPlaylist != null) {
					playlist = downloadedPlaylist;
					playlist.repeatMode = r;
					playlist.playMode = s;
					
					// Runs before showPlaylist so the service's current track and player state can
					// be copied onto the new list before it is drawn.
					syncServicePlaylist(playlist);
					
					showPlaylist();
					updateModeIcons();
					// Writes the list back through the manager with the user's repeat and shuffle
					// modes set on it.
					savePlaylistFile();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshPlayerUi();
					
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startTimeBlinking();
					}
				}
				
			} else if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is built again from the resources.
				expandPlaylist();

			} else if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						updateService = true;
					}
				}
				
				// Ensure user's repeat and shuffle preferences are set
				// in the expanded playlist.
				
				Playlist.RepeatMode r = getRepeatMode();
				Playlist.PlayMode s = getShuffleMode();
				
				Playlist downloadedPlaylist = Audio309749_PlaylistManager.getCurrentPlaylist();
				if (downloadedPlaylist != null) {
					playlist = downloadedPlaylist;
					playlist.repeatMode = r;
					playlist.playMode = s;

					syncServicePlaylist(playlist);
					
					showPlaylist();
					updateModeIcons();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Stopped whether or not the manager returned a list.
				stopRefreshAnimation();
				
			} else if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name, since valueOf throws on any
				// other text; only an expansion error needs handling, to stop the spinner that
				// expandPlaylist started.
				String status = intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.pelverel.greendaylagu.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
		
	}

	/**
	 * Updates the player controls from the audio service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are dropped unless the service is on this activity's playlist, so
			// playback started from another list does not move this seek bar or title.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.pelverel.greendaylagu.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.pelverel.greendaylagu.extra.STATE");
				intent.getIntExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
				
				// valueOf throws NullPointerException on a missing STATE extra and
				// IllegalArgumentException on an unknown name. Senders must always include a valid
				// PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

				switch (playerState) {
					// A new track is loading: its title is shown, the pause button appears and
					// progress goes back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						
						// Passing true asks for the pause button, but setPlayButtonsVisible still
						// checks that this playlist is in the service.
						setPlayButtonsVisible(true);					
						stopTimeBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					// onStop clears seekBar, so it is looked up again before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						setPlayButtonsVisible(false);
						stopTimeBlinking();
						
						// The title is blanked unless it already shows the "no track" text, which
						// is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
						
					case Playing:
						refreshPlayerUi();
						setPlayButtonsVisible(true);
						stopTimeBlinking();
						break;
						
					// Paused shows the play button and starts the current-time label blinking
					// until a later state stops it.
					case Paused:
						setPlayButtonsVisible(false);
						startTimeBlinking();
						break;

					default:
						break;
				}
				
				// Every state change redraws the rows so their play-state marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// refreshPlayerUi set the seek bar's maximum from the service's duration, so
					// this position uses the same scale.
					int position = intent.getIntExtra("com.pelverel.greendaylagu.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				
			} else if ("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.pelverel.greendaylagu.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string. When the service is stopped, any
				// other text is blanked instead, unless the title is unset or already reads "no
				// track", matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitleText(text);
				
			} else if ("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.pelverel.greendaylagu.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an error without a message changes nothing.
				String message = intent.getStringExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
		
	}
	
	/**
	 * Index from the launching intent's AutoPlayTrack extra, -1 for none; it is cleared once used,
	 * so a later rebind does not play it again.
	 */
	private int autoPlayTrackIndex = -1;
	
	/**
	 * These fields hold the content of the track-info dialog (id 2); they are saved in
	 * onSaveInstanceState and restored in onCreate, so a rotation keeps the dialog's text and
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is set while the progress dialog (id 3) works, and
	 * it is saved so a recreated activity starts the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * Cancelled by onDestroy and by cancelling the progress dialog; cleared when its result
	 * arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * Holds the last error body returned by a stream lookup; onPrepareDialog skips a new lookup
	 * for an item whose uri equals it. Declared volatile because a task callback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open; its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated body of the track-info dialog, kept for onPrepareDialog and for saving its
	 * scroll offset.
	 */
	private View trackInfoView;	
	/**
	 * True when the manager service loads, expands and saves the list; false when onCreate builds
	 * it straight from the resources.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the activity is about to be recreated for a configuration change and cleared in
	 * each onPause.
	 */
	private boolean resumingFromConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, or when refresh is not offered; startRefreshAnimation
	 * then only sets startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Marks a spinner request made before the menu existed, which onCreateOptionsMenu then starts.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the menu keeps the refresh item; set for expandable lists.
	 */
	private boolean needRefreshAction;
	/**
	 * The last text passed to setTrackTitleText; it is saved across recreation and compared with
	 * the "no track" string to decide whether the title may be overwritten.
	 */
	private String statusText;
	private Playlist playlist;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio309749_activity_title);

		// With View.NO_ID the inflated root keeps whatever id its own layout gives it instead of
		// taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are kept in fields because setPlayButtonsVisible toggles them
		// often; the other buttons only need their listener.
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
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);
    	
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	
    	// Looked up once; a value already set is kept.
    	if (stationIndex == -1) {
    		stationIndex = AppUtils.getStationIndex(this);
    	}
		
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// An open info dialog or a pending lookup both count, and make the load below pass
			// zero as the file age.
			wasShowingTrackInfo = showingTrackInfo || (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(BUNDLE_STATE_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		
		// For example, a rotation (saved state present) or a tap on the notification gives false,
		// and then any requested track index is dropped as well.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
		if (!autoPlayOnStart) {
			autoPlayTrackIndex = -1;
		}
		
		// While the manager is busy, its result arrives later as a broadcast, so only the
		// expandable flag and the spinner are set up here.
		if (!Audio309749_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio309749_track_types,
							R.array.Audio309749_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// One day is passed to the manager as the accepted age of the saved file; zero is
				// passed when a track-info dialog is being restored.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (wasShowingTrackInfo) {
					maxAge = 0;
				}
				
				loadPlaylistFile(maxAge);
				
			} else {
				// A list that cannot be expanded is built synchronously and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio309749/playlist_793270_495624_309749";
				
				builder = builder.fromResources(this,
							R.array.Audio309749_track_files,
							R.array.Audio309749_track_titles,
							R.array.Audio309749_track_descriptions,
							R.array.Audio309749_track_types);
				
				// The path is the same one expandPlaylist gives the list.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				
				playlist = builder.build();
				
				showPlaylist();
			}

		} else {
			// On recreation the restored flags are kept; a fresh launch works them out from the
			// resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio309749_track_types,
						R.array.Audio309749_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio309749_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the theme's color, as no toolbar swatch is known yet.
		applyToolbarColors(-1);
	}
	
	
	/**
	 * Works out primaryColor and accentColor and tints the controls: primary for play, pause,
	 * previous, next, title and times, accent for the shuffle and repeat indicators. -1 takes the
	 * primary color from the toolbar theme when that attribute resolves, and any other value is
	 * used as it is. The accent blends the theme color with the primary one when the attribute
	 * exists, and otherwise equals the primary color.
	 */
	private void applyToolbarColors(int swatch) {
				
		if (swatch == -1) {
			// No swatch: derive the color from the toolbar theme.

			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				int c = ThemeUtils.themeColor(this, attr);
				primaryColor = ThemeUtils.getPrimaryColor(c);
			}

		} else {
			primaryColor = swatch;
		}
		
		accentColor = primaryColor;

		int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			accentColor = ThemeUtils.blendColor(ThemeUtils.themeColor(this, attr), primaryColor);
		}
		
		ImageView i;
		
		i = (ImageView) findViewById(R.id.play);
		if (i != null) {
			i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		i = (ImageView) findViewById(R.id.pause);
		if (i != null) {
			i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView t;
		
		t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		
		i = (ImageView) findViewById(R.id.prev);
		if (i != null) {
			i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		i = (ImageView) findViewById(R.id.next);
		if (i != null) {
			i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		i = (ImageView) findViewById(R.id.indicator_shuffle);
		if (i != null) {
			i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		i = (ImageView) findViewById(R.id.indicator_repeat);
		if (i != null) {
			i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(primaryColor);
		}	
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
        	if (layout != null) {
        		layout.setBackgroundColor(toolbarColor);
        	}
        }
		
		applyToolbarColors(textColor);
	}




	/**
	 * Gives "audio_event": the lowercased type name with "_event" appended.
	 */
	static private String getEventName() {
		String eventName = ("Audio").toLowerCase() + "_event";
		
		return eventName;
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int SETTINGS_ACTIVITY_ID = 50;

	/**
	 * Preference keys for the repeat and shuffle modes; the stored values are enum names read back
	 * with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Extras read from the launching intent in onCreate.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Keys shared by onSaveInstanceState and onCreate; each must be the same in both.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_STATE_TEXT = "StatusText";
	
	@Override
	protected void onStart() {
		super.onStart();
		 
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
			// playerConnection.
			Intent bindIntent = new Intent("com.pelverel.greendaylagu.audio.action.START",
					null,
					this,
					AudioService.class);
			
			bindIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);			
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.pelverel.greendaylagu.broadcast.STATE_CHANGED");
			iFilter.addAction("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.pelverel.greendaylagu.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.pelverel.greendaylagu.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.pelverel.greendaylagu.Audio309749.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
		
		// Until the service connects this reflects whatever audioService holds, which is null on
		// the first start, giving the idle "no track" state.
		refreshPlayerUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio309749_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		resumingFromConfigChange = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio309749_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
			
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds while a bind is still pending too, since bindService was already called.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumingFromConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					this.trackInfoScrollY = v.getScrollY();
					outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(BUNDLE_STATE_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	

	/**
	 * Builds an empty list with the same path and modes, places it in the manager's static holder
	 * before starting the service, and passes the resource array ids and file name so the manager
	 * can fill the list and save it. The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio309749_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio309749/playlist_793270_495624_309749";
		
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		
		Playlist p = builder.build();
		Audio309749_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309749_track_files);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309749_track_titles);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309749_track_descriptions);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309749_track_types);
		
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309749_playlist.json");
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on the first call and swaps its list afterwards, scrolls to the row
	 * savePlaybackState stored, then starts a pending auto-play when the service allows it.
	 */
	private void showPlaylist() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio309749));
			
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	// Row 0 is used when nothing was saved.
	    	int newIndex = prefs.getInt("listIndex", 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(newIndex);
	    	}
	    }

	    // Without a bound service, the pending auto-play is left for onServiceConnected. With one,
	    // a track is started only if the service is stopped, or is paused on another playlist.
	    if (playlist != null && audioService != null) {
	    	
            if (autoPlayTrackIndex >= 0) {
	    		boolean playlistIsInService = playlist.matches(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !playlistIsInService)) {
	    			playTrack(autoPlayTrackIndex);
				}
	    		autoPlayTrackIndex = -1;
	    		
	    	} else if (autoPlayOnStart) {
	    		boolean playlistIsInService = playlist.matches(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !playlistIsInService)) {
		    		playTrack(0);
				}
	    	} else {
	    		// With no pending request there is nothing to clear.
	    		return;
	    	}
	    	
	    	autoPlayOnStart = false;
	    }
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the track current, hands this list to the service and asks it to play the given index.
	 * Nothing is sent when the adapter has no item at that index or the service is not connected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		
		if (item == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			
			// Clearing the cached view makes refreshPlayerUi replace the title with the service's
			// now-playing text.
			trackTitleView = null;

			// If the binding was lost, the play intent doubles as the bind intent.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}
	
	/**
	 * Repeat and shuffle live in this named file, while the list position uses getPreferences,
	 * which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelverel.greendaylagu.AudioActivity", android.content.Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode to the service, the list, the icon and the preferences; commit writes
	 * synchronously, so a following getRepeatMode reads the new value. A null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode r, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(r);
		}
		if (playlist != null) {
			playlist.repeatMode = r;
		}
		
		updateRepeatIcon(r);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, r.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shuffles this list, then shuffles the service's list only when its order differs, so a
	 * service list already in this order, such as the same instance, is not shuffled a second
	 * time.
	 */
	private void setShuffleMode(Playlist.PlayMode s, String message) {
		if (playlist != null) {
			playlist.playMode = s;
			if (s == Playlist.PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.playMode = s;
			if (s == Playlist.PlayMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(s);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, s.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Returns the stored mode, OFF when nothing is stored; the list and the service are consulted
	 * only when the preferences are unavailable. A stored name that is not a RepeatMode makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode r = null;
			
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			r = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		
		if (r == null) {
			if (playlist != null) {
				r = playlist.repeatMode;
			} else if (audioService != null) {
				r = audioService.getRepeatMode();
			} else {
				r = Playlist.RepeatMode.OFF;
			}
		}
		
		return r;
	}
	
	/**
	 * Same as getRepeatMode, with SEQUENTIAL when nothing is stored; an unknown stored name also
	 * makes valueOf throw.
	 */
	private Playlist.PlayMode getShuffleMode() {
		Playlist.PlayMode s = null;
			
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			s = Playlist.PlayMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlayMode.SEQUENTIAL.name()));
		}
		
		if (s == null) {
			if (playlist != null) {
				s = playlist.playMode;
			} else if (audioService != null) {
				s = audioService.getShuffleMode();
			} else {
				s = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		
		return s;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is, along with the list's player state
	 * and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION) {
			firstVisibleItem = 0;
		}
		
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				
				if (this.playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();				
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				int id = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.PlayMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode r = getRepeatMode();
				
				int id = R.id.repeat_mode_off;
				switch (r) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
			
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass()));
				}
				result = true;
				break;
				
			case R.id.share:
				// Prefers the service's now-playing title and the item's uri: title "X" and uri
				// "u" give the listening_to text for "X" followed by " u". Without a current
				// service track the list's current item is used, and the station name when all
				// else is empty.
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getStationName(this, stationIndex));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				result = true;
				break;
				
			case R.id.refresh:
				
				// The list position is saved first so showPlaylist can return to it when the
				// expanded list arrives.
				savePlaybackState();
				
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				result = true;
				break;
				
			case R.id.goto_current_track:
				
				// Answers with the "no current track" toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
				
			default:
				break;
		}
		
		return result || super.onOptionsItemSelected(item);
	}
	
	/**
	 * False when either side is null; otherwise Playlist.matches decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Context-menu items carry the action in their group id and the track position in their item
	 * id.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int SOURCE_GROUP_ID = 6;
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(SOURCE_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled) {
			menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case RINGTONE_GROUP_ID:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
				
			case NOTIFICATION_GROUP_ID:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
				
			case ALARM_GROUP_ID:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
				
			case SHARE_GROUP_ID:
				if (shareEnabled) {
					Intent intent = null;
					String nowPlaying = "";
					
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getStationName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			case SOURCE_GROUP_ID:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog step starts the
						// lookup for pendingItem.
						showDialog(3);
					}
				}
				break;
				
			case 11:
				// Play now, fetching the track through the audio cache.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// Each PendingIntent gets a fresh request code, since PendingIntent
						// matching ignores extras and would otherwise reuse an earlier intent
						// carrying another track.
						int requestId = RequestIdGenerator.next();
						
						Playlist currentPlaylist = this.playlist;
						String trackTitle = audioItem.title;
						
						Intent playIntent = new Intent("com.pelverel.greendaylagu.audio.action.PLAY", null,
								this,
								AudioService.class);
						playIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_MANAGER_PREFIX", Audio309749_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.pelverel.greendaylagu.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio309749_PlaylistManager.createLoadIntent(this, "Audio309749_playlist.json");
						playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
						
						// The play intent is handed to the cache service to be sent later; without
						// a connected cache service the same request goes out through
						// startService.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						
							getEventName();
							getActivityTitleForAnalytics();
							
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			case 12:
				// Download to the audio cache.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
				
			case 13:
				// Stop a cache download.
				if (this.playlist != null && audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			case 14:
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 15:
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 16:
				// Pause
				if (audioService != null && this.playlist != null) {
					// Acts only on the row the service is currently on.
					if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this,
								audioService.getClass()));
					}
				}
				break;
				
			case 17:
				// Stop
				if (audioService != null && this.playlist != null) {
					if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null,
								this,
								audioService.getClass()));
					}
				}
				break;
				
			case 18:
				// Reset the playback position.
				if (audioService != null && this.playlist != null) {
					boolean changed = false;
					// The current track is rewound in the player and its cache progress reset; any
					// other row only has its cache progress reset, which needs the cache service.
					if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}
						changed = true;
						
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(this.playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				// Delete from the audio cache.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
				
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/**
	 * With storage permission granted the sound is set at once; otherwise a rationale dialog or
	 * the system prompt runs and onRequestPermissionsResult finishes using pendingTrackIndex. The
	 * pending values are cleared on every exit except those that wait for a prompt.
	 */
	private void requestStoragePermissionAndSetRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String rationale = getString(R.string.file_save_permission_request);

				showPermissionDialog(rationale, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// The field is read because the parameter is not final and cannot be
							// captured by this listener; it still holds the same code.
							ActivityCompat.requestPermissions(Audio309749.this, new String[] {
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
					
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
					
				});
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its button argument.
	 */
	private void showPermissionDialog(String rationale,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		
		new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * The positive button opens the system write-settings screen for this package;
	 * onActivityResult then continues with the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelverel.greendaylagu"));
						startActivityForResult(intent, SETTINGS_ACTIVITY_ID);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
			
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			
		});
	}
	
	/**
	 * Before API 23 this permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	
	/**
	 * Forgets the track-info request, as the task's result arrives.
	 */
	void resetTrackInfo() {
		currentTask = null;
		pendingItem = null;
	}
	
	/**
	 * The track-info dialog is built anew from the fields when it is next shown.
	 */
	void refreshTrackInfoViews() {
		removeDialog(2);
	}
	
	/**
	 * The dialog then opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Null never counts as new; any other text counts unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Clears the request fields at once and builds the dialog text on the UI thread. For example,
	 * item title "T" and song title "S" give "T", two line breaks, then "S". Online status,
	 * current and unique listeners, peak, maximum and bitrate each become one line of the stream
	 * section.
	 */
	void postTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		currentTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// empty() is compared by identity, so it acts as a single sentinel for "no
					// stream details".
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Adapts StreamMetadataTask results: success passes an empty body and the info, an error
	 * passes the returned body and null.
	 */
	class StreamMetadataTaskListener implements StreamMetadataTask.LoadListener {
		AudioItem item;
		
		StreamMetadataTaskListener(AudioItem item) {
			this.item = item;
		}
		
		public void onLoaded(ShoutcastInfo info) {
			onTrackInfoTaskResult("", info);
		}
		
		public void onError(String html, int code) {
			onTrackInfoTaskResult(html, null);
		}
		
		public void onTrackInfoTaskResult(String html, ShoutcastInfo info) {
			// A null body means nothing usable came back: a toast replaces the progress dialog and
			// no info dialog is shown.
			if (html == null) {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
							Toast toast = Toast.makeText(Audio309749.this, R.string.problem_getting_metadata_from_internet, Toast.LENGTH_LONG);
							if (toast != null) {
								toast.show();
							}
						}
					});
				}
				return;
			}
			
			ShoutcastInfo newInfo = ShoutcastInfo.empty();
			
			// A non-empty body is remembered as lastBadHtml and the dialog then shows without
			// stream details.
			if (html.length() > 0) {
				if (isNewHtml(html)) {
					lastBadHtml = html;
				}
			} else {
				if (info != null) {
					newInfo = info;
				}
			}
			
			final ShoutcastInfo finalInfo = newInfo;
			postTrackInfo(item, finalInfo);
		}

	}
	
	/**
	 * Fills the dialog from a TrackInfo's artist only; album, year and stream sections stay empty.
	 */
	class BasicInfoTaskListener implements TrackInfoCallback {
		AudioItem item;
		
		BasicInfoTaskListener(AudioItem item) {
			this.item = item;
		}
		
		@Override
		public void onTrackInfo(TrackInfo info) {
			onTrackInfoTaskResult(info != null ? info.artist : null);
		}
		
		public void onTrackInfoTaskResult(final String info) {
			currentTask = null;
			pendingItem = null;
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					public void run() {
						removeDialog(3);
						if (info != null && info.length() > 0) {
							trackInfoTitle = item.title;
							trackInfoArtist = info;
						} else {
							trackInfoTitle = item.title;
							trackInfoArtist = "";
						}
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}
		
		public void onTrackInfoTaskResult(String html, ShoutcastInfo info) {
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
						
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
						
					}).create();

			case 3:
				dialog = new ProgressDialog(this);
				
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a task runs; the dialog is then removed so a
						// later lookup builds a fresh one.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				
				break;
		}

		if (dialog != null) {
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView t;
				
				t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					} else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									// Posted so it runs after layout, when the scroll view knows
									// its content height.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
					
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
        	final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use StreamMetadataTask unless the uri equals lastBadHtml, in which
				// case the dialog shows without stream details; other items read their details
				// from an asset file or through StreamInfoTask.
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						
						StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTaskListener(item));
						currentTask = task;
						String[] tracks = new String[]
								{ item.uri };
						task.execute(tracks);
					} else {
						postTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					
					BasicInfoTaskListener listener = new BasicInfoTaskListener(item);
					
					if (item.isAsset()) {
						// Bundled asset: read the metadata from the asset file.
						
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" and uri "a.mp3" open "audio/a.mp3". An empty folder leaves
							// the uri unchanged. Before the playlist has loaded (a lookup restored
							// with the activity), the folder is the one the playlist's path names.
							String folder = playlist != null ? playlist.folder : "Audio309749";
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							AssetFileDescriptor[] assets = new AssetFileDescriptor[]
								{ afd };
							
							task.execute(assets);
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still shows the title
							// and description.
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, a pending request continues with the storage step if write
		// access is now granted; otherwise it is dropped.
		if (requestCode == SETTINGS_ACTIVITY_ID) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Phone type NONE means no telephony; when the service is unavailable, telephony is assumed.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return result;
	}
	
	/**
	 * Checks, in order, mounted external storage, a list, a valid index, a non-stream item and
	 * telephony for ringtones, with a toast for the first check that fails. SetRingtoneService is
	 * then started with the item, folder and type, and reports back to SetRingtoneReceiver.
	 */
	private void setRingtone(final int trackIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_TYPE", type);
		
		startService(intent);
	}
	
	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String result = null;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	
	/**
	 * Worked example: title "T", album "A", no artist, year "Y" gives "T (A, Y)", followed by a
	 * space and the URI when the item has one. Without a title, only the URI is used. A non-empty
	 * result is wrapped in R.string.listening_to; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				s = item.title;
				
				// Another case: artist "B" and year "Y" with no album give "T (B, Y)".
				if (hasAlbum || hasArtist || hasYear) {
					s += " (";
					
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else {
						if (hasArtist) {
							s += artist;
							if (hasYear) {
								s += ", " + year;
							}
						} else {
							if (hasYear) {
								s += year;
							}
						}
					}
					
					s += ")";
				}
				
				if (item.hasUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
				
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				}
			}
		}

		s = s.length() > 0 ? getString(R.string.listening_to, s) : "";
		
		return s;
	}

	@Override
	public void onClick(View v) {
		
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this,
						audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null,
						this,
						audioService.getClass());
				startService(playIntent);
			}
			
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
				startService(playIntent);
			}
			
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getPreviousAction(), null,
						this,
						audioService.getClass());
				startService(playIntent);
			} else {

				if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null,
						this,
						audioService.getClass());
				startService(playIntent);
			} else {

				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			
		} else if (id == R.id.indicator_shuffle) {

			if (this.getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = getRepeatMode();
			
			String message = null;
			
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
					
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
					
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				
				default:
					break;
			}
		}
	}

	/**
	 * When the menu is not ready, the request waits in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Refreshes the position and time once a second and reposts itself only while the service is
	 * playing, so it stops after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			
			if (seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Looks the seek bar up anew each call and returns when the controls are absent. When the
	 * service plays this list, it sets the range from the duration, shows position and total, and
	 * seeks on user drags; otherwise it resets everything to the idle "no track" state and redraws
	 * the rows.
	 */
	private void refreshPlayerUi() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			
			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service's text replaces the title only when the view was not cached, nothing
				// was shown yet or it reads "no track", so an error message or the blank title
				// after a stop is kept.
				if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))  {
					String text = audioService.getNowPlayingText();
					setTrackTitleText(text);
				}
				
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				position = audioService.getDuration();
				if (position != -1) {
					setTotalTimeText(TimeFormatter.format(position));
				} else {
					setTotalTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromTouch) {
					// Only drags by the user seek, and only on this list; updates from
					// progressUpdater arrive with fromTouch false.
					if (fromTouch && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			
			setPlayButtonsVisible(audioService.isPlaying());
			
		} else {
			
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			setPlayButtonsVisible(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			
			setTrackTitleText(getString(R.string.no_track));
			stopTimeBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}		
	}
	
	/**
	 * Asks the manager to load the saved file, passing maxAge in milliseconds; the answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.LOAD", null,
				this,
				Audio309749_PlaylistManager.class);
		
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309749_playlist.json");
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list is placed in the manager's static holder before the service starts, since the
	 * intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.pelverel.greendaylagu.Audio309749.PlaylistManager.action.SAVE", null,
				this,
				Audio309749_PlaylistManager.class);
		
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309749_playlist.json");
		Audio309749_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows pause only when visible is true and the service is on this list, and play otherwise;
	 * for example, true while another list plays gives the play button.
	 */
	private void setPlayButtonsVisible(boolean visible) {
		boolean display = (visible && isPlayingThisPlaylist());
				
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (display) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (display) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primary; the other modes set the shuffle
	 * drawable in the accent tint.
	 */
	private void updateShuffleIcon(Playlist.PlayMode s) {
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			switch (s) {
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}		
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode r) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (r) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					// The second color filter replaces the first, so the icon ends up in
					// primaryColor.
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.themeColorAttr(this, R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * service's current track and player state when it holds the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepareMerge();
			
			// When the service's list is the same as the current field, the index is left alone
			// and only the player state is copied.
			if (!servicePlaylist.isSameAs(playlist)) {
				// A service on unrelated tracks keeps its own list, and the new one is not handed
				// over.
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				
				int newIndex = servicePlaylist.getCurrentIndex();
				// The service's index is kept while it still points at the service's current item;
				// otherwise that item is searched in the new list, first as an item and then by
				// uri. For example, a current item found at row 5 of the new list moves the index
				// to 5.
				if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						newIndex = newPlaylist.indexOf(item);
						if (newIndex == -1) {
							newIndex = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						newIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(newIndex)) {
					newPlaylist.setCurrentIndex(newIndex);
				}
			}
			
			newPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void showToast(String message) {
		
		// Null or empty messages show nothing.
		if (message == null || message.length() == 0) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}		
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is set even when the view is missing, so the saved state and the title checks
	 * still see the text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True only with a connected cache service, a non-empty name and an existing file at the
	 * service's path for it.
	 */
	private static boolean isCachedFile(Audio309749 activity, String filename) {
		return activity.audioCacheService != null && filename != null && filename.length() > 0
				&& new File(activity.audioCacheService.getFilePath(filename)).exists();
	}
	
	/**
	 * Walks the list in the background, reconciling each tracked cache entry with the files on
	 * disk and with the player, and returns whether any entry changed so onPostExecute can redraw.
	 * Each loop checks isCancelled, so the cancel in onStop ends it early.
	 */
	final class CacheStateUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Audio309749 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				int count;
				
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
					
					AudioItem item;
					if (playlistMatches) {
						item = activity.audioService.getCurrentItem();
					} else {
						// A placeholder item keeps isSameAs from receiving null when the
						// service is playing another playlist. No row then counts as current.
						item = AudioItem.empty();
					}
					
					count = activity.playlist.size();
					
					for (int i=0; i<count && !this.isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean sameTrack = audioItem.isSameAs(item);
							
	 						if (activity.audioCacheService.isTracked(uri)) {
	 							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// A saved entry whose file is missing, or with caching off, is
								// unmarked; a downloaded entry becomes saved when its file exists
								// and goes back to NONE otherwise.
								if (cacheItem.saved) {
									if (!(cacheEnabled && isCachedFile(activity, cacheItem.filename))) {
										activity.audioCacheService.markSaved(uri, false);
										changed = true;
									}
									
								} else {
	 								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled && isCachedFile(activity, cacheItem.filename)) {
											activity.audioCacheService.markSaved(uri, true);
										} else {
		 									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
	 								}
								}
								
	 							CacheItem.CacheState status = cacheItem.state;
								
	 							// With auto-download on, queued items that are downloadable and
	 							// not live streams start downloading.
	 							if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
		 							if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
 										activity.audioCacheService.download(audioItem.uri);
	 								}
	 								
	 							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
	 								// A playing or streaming mark left on a row that is no longer
	 								// current becomes STOPPED.
	 								if (!playlistMatches || !sameTrack) {
	 									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
	 								}
	 							}
							}
	 						
	 						// The current row takes STREAMING, PLAYING or PAUSED from the service.
	 						if (playlistMatches && sameTrack) {
	 							if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
				    				changed = true;

	 							} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
				    				changed = true;
	 							}
								
							}
						}
					}
				} else {
					
					// Without a player service only the file checks run.
					count = activity.playlist.size();
					
					for (int i=0; i<count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							
	 						if (activity.audioCacheService.isTracked(uri)) {
	 							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

	 							if (cacheItem.saved) {
									if (!(cacheEnabled && isCachedFile(activity, cacheItem.filename))) {
										activity.audioCacheService.markSaved(uri, false);
										changed = true;
									}
	 								
	 							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && isCachedFile(activity, cacheItem.filename)) {
										activity.audioCacheService.markSaved(uri, true);
									} else {
	 									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
	
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
				
			return new Boolean(changed);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the rows as they are.
			if (isCancelled()) {
				return;
			}
			
			if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
	    }
		
	}

	/**
	 * Each tick flips the current-time label between visible and invisible.
	 */
	private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
		
	});
	
	private void startTimeBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	/**
	 * The blinker is stopped, and the label left visible, only once the label view has been found.
	 */
	private void stopTimeBlinking() {
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
}
