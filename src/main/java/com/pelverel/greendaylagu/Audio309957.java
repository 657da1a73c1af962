/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with a transport bar, and drives
 * playback by binding to AudioService and sending it action intents. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio309957_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; AudioServiceReceiver turns the service's state, position and text
 * broadcasts into UI updates. onStart binds the service and registers the receivers, and onStop
 * undoes both, so the service and receiver fields are valid only between those calls. Per-track
 * context menu actions set a ringtone, notification or alarm sound through SetRingtoneService
 * after a WRITE_SETTINGS and storage permission chain, share the track, or open a track info
 * dialog filled by background metadata tasks. Shuffle and repeat modes are stored in shared
 * preferences and reapplied to every playlist the activity takes.
 */
package com.pelverel.greendaylagu;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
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
 * The adapter calls back into onItemClick for a row tap and onCreateItemContextMenu for a long
 * press, while the View.OnClickListener side handles each transport button by view id in onClick.
 */
public class Audio309957 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key on each call.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means not yet read; onCreate fills it once from AppUtils, and the share actions use it to
     * name the station when no track text is available.
     */
    int stationIndex = -1;

    /**
     * Request code for the system WRITE_SETTINGS screen opened with startActivityForResult;
     * onActivityResult matches on it to continue the ringtone flow.
     */
    private static final int PERMISSION_TO_WRITE_SETTINGS_CODE = 50;
    /**
     * These three values serve twice: as the runtime permission request code for
     * WRITE_EXTERNAL_STORAGE and as the selector that checkStoragePermissionAndSet and
     * onRequestPermissionsResult map to a RingtoneManager type, so they must stay distinct from
     * each other and from 50.
     */
    private static final int PERMISSION_TO_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_TO_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_TO_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * pendingPermissionRequest holds one of the three codes above and pendingRingtoneType holds
     * the playlist position, not a RingtoneManager type, while a permission dialog or the settings
     * screen is open; both return to -1 when the flow ends, is cancelled or is denied.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Context menu items carry their action in the group id and the playlist position in the item
     * id; onCreateItemContextMenu adds items only in the ringtone, notification, alarm, share and
     * track info groups, and onContextItemSelected dispatches on every group listed here.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    private static final int OFFLINE_PLAY_GROUP = 11;
    private static final int OFFLINE_SAVE_GROUP = 12;
    private static final int OFFLINE_REMOVE_GROUP = 13;
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int INSERT_PLAY_TRACK_GROUP = 15;
    private static final int INSERT_PLAY_NEXT_GROUP = 16;
    private static final int APPEND_TO_QUEUE_GROUP = 17;
    private static final int RESET_FROM_START_GROUP = 18;
    private static final int DELETE_CACHED_FILE_GROUP = 19;

    /**
     * Kept so showToast can reuse one Toast and replace its text instead of queuing a new toast
     * per message.
     */
    private Toast statusToast = null;

    /**
     * Starting values only; applyToolbarColors overwrites them from the toolbar theme or the
     * swatch title color before any control is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    // Audio
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private PlaylistCacheTask cacheTask;
    private CacheHelper cacheSettingsTask;
    /**
     * serviceBound turns true in onServiceConnected and serviceBinding when bindService is called;
     * onStart binds only when both are false and onStop unbinds when either is true, so a bind
     * still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
	/**
	 * Whether the playlist comes from Audio309957_PlaylistManager rather than straight from
	 * resources; saved in the instance state so a recreated activity keeps the choice while the
	 * manager is still busy.
	 */
	private boolean playlistExpandable;

    private boolean ringtoneEnabled = true; // Enable/disable ringtone, notification sound, and alarm functionality
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled controls the share item in the options menu, shareEnabled the per-track
     * share item in the context menu.
     */
    private boolean shareMenuEnabled = true;
    // Now playing
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped on each blink tick to alternate the current time between shown and hidden.
     */
    private boolean blinkVisible = false;
    private String statusText;
    // Blinks the current time while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the current time if blinkVisible is set and hides it otherwise, then
            // flips the flag, so successive ticks alternate; stopTimeBlink forces the view visible
            // again.
            if ((currentTimeView != null)) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Player UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Created with the activity, so it posts to the thread that built it; the track info callbacks
     * use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time once a second; it reschedules itself only while the
     * service reports playing, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int dur = audioService.getPosition();
                    // The service reports -1 when it has no position, and the time then reads
                    // 0:00.
                    if (dur != -1) {
                        seekBar.setProgress(dur);
                        setCurrentTime(TimeFormatter.format(dur));
                    } else {
                        seekBar.setProgress(dur);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // List control
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track Info
    View trackInfoView;
    /**
     * Text shown in the track info dialog: onTrackInfoLoaded fills it, onPrepareDialog reads it,
     * and it is saved in the instance state so an open dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a track info lookup is in flight: set when the progress dialog is
     * requested, cleared by clearTrackInfo, onTrackInfoLoaded or a cancel. It is saved as a
     * Parcelable so a recreated activity can restart the lookup.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * The running lookup task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewTrack; in this class it is assigned only from the
     * saved instance state.
     */
    volatile String lastBadHtml;

    // Saved instance state keys
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * showingTrackInfo is true from the moment the info dialog is filled until it is confirmed or
     * cancelled. startProgressWhenReady records a refresh animation requested before the refresh
     * menu item existed. needRefreshAction keeps the refresh item in the options menu.
     */
    boolean showingTrackInfo;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Track info dialog
    private static final int TRACK_INFO_DIALOG = 2;

    // Get track info progress dialog
    private static final int PROGRESS_DIALOG = 3;

    // Playback
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * The one file name used for loading, saving and expanding the playlist, and in the load
     * intent handed to the service for offline play.
     */
    protected static final String PLAYLIST_FILENAME = "Audio309957_playlist.json";

    // Shared preferences
    private static final String PREF_SCROLL_POSITION = "listIndex";
    /**
     * PREF_SCROLL_POSITION and the next two keys live in this activity's own preferences from
     * getPreferences, the last two in the shared file from getPrefs. The stored key strings, not
     * the constant names, decide what is read back, so changing a string loses the saved settings.
     */
    private static final String PREF_CURRENT_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Intent Extras
    private static final String EXTRA_PLAYLIST_ID = "com.pelverel.greendaylagu.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYER_TYPE = "com.pelverel.greendaylagu.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pelverel.greendaylagu.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TRACK_INDEX = "com.pelverel.greendaylagu.extra.TRACK_INDEX";

    private static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";

    /**
     * Track index passed with EXTRA_AUTO_PLAY in the launch intent; it is played once the playlist
     * and the service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1; // Auto play is disabled by default
    /**
     * True only for a fresh launch that did not come from the notification; it makes the first
     * available playlist start at track 0 and is cleared once that decision has been made.
     */
    private boolean initialLoad;
    private int lastRotation = -1;

	/**
	 * Bound in onStart and playTrackAt. On connect it adopts the service, reconciles the two
	 * playlists and applies any pending auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service over through serviceRef; the checks below allow the
            // result to be null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

			// A paused session on this playlist shows the blinking time straight away.
			if (audioService != null && isPlaylistActive() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			// If the service has no playlist it is given this one without auto start; if it
			// already holds an equal playlist, the service's instance replaces ours so both share
			// one current index and state, and the adapter is pointed at it. A different playlist
			// in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
                    audioService.setAutoStart(false);

				} else {
					if (playlist.matches(serviceList)) {
						// The service already has this playlist, so use its instance
						playlist = serviceList;
						audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
				}

				// EXTRA_AUTO_PLAY takes precedence over the first-launch auto-play of track 0.
				// Both are cleared here, so a later rebind from onStart does not start playback
				// again. As in updateAdapter, playback starts only if the service is stopped, or is
				// paused on some other playlist.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					initialLoad = false;
				} else if (initialLoad) {
					if (canStart) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
            }

            // Redraws both mode indicators now that the service is connected.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Fills audioCacheService, which the context menu actions and PlaylistCacheTask use directly
     * when it is non-null and replace with service intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // selectCache with the shared cache name runs before mergeCache with the file named
            // for this activity, in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio309957_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;

            cacheSettingsTask = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers and before any broadcast can arrive.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
        setToolbarTitle(R.string.Audio309957_activity_title);

        // Inflate the music control stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the music_controls layout gives its own root instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // The stub is hidden if inflation produced nothing.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by setPlayPauseVisible, so they are looked up only
        // when missing; each listener routes to onClick, which dispatches on the view id.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// The layout must contain this RecyclerView; later code uses it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppUtils.getStationIndex(this);
        }

        // restored turns true when the saved state shows an open info dialog or an unfinished
        // lookup; it later picks the maximum age of the saved playlist.
        boolean restored = false;
        if (savedInstanceState != null) {
            // Restore saved instance state. Note the playlist is actually stored on disk and loaded
            // asynchronously.
            restored = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restored;

            // Track info dialog
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restored = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// The last title text is restored and shown at once, before the service reconnects.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags bring the refresh animation and the refresh menu item back after
            // rotation.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

		boolean fromNotification = false;
		Intent i = getIntent();
		if (i != null) {
            // -1 when the launch intent carries no auto play track.
            autoPlayTrack = i.getIntExtra(EXTRA_AUTO_PLAY, -1);

            // Check if the activity was launched from the notification
            fromNotification = i.getBooleanExtra("fromNotification", false);
		}

        initialLoad = ((savedInstanceState == null) && !fromNotification); // Don't autoplay during rotate AND if we came here from the notification
        // A restored or notification launch must not auto play, so any requested track is dropped
        // too.
        if (!initialLoad) {
            autoPlayTrack = -1;
        }

		// When the manager is neither loading nor expanding, the playlist source is decided now;
		// otherwise the manager's later broadcast delivers the playlist.
		if (!Audio309957_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio309957_track_types, R.array.Audio309957_track_files);

			// An expandable playlist is read from the saved file. maxAge is DAY_IN_MILLIS on a
			// normal start but 0 when an info dialog or lookup is being restored; for example a
			// rotation with the dialog open requests age 0.
			if (playlistExpandable) {
				needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (!showingTrackInfo && !restored) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }
                loadPlaylistFromDisk(maxAge);
			} else {
                // A non-expandable playlist is built at once from the resource arrays with the
                // stored modes. audioService is still null in onCreate, so updateAdapter only
                // fills the list here and auto play waits for onServiceConnected.
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.path = "Audio309957/playlist_793270_495624_309957";

                plBuilder = plBuilder.fromResources(this, R.array.Audio309957_track_files, R.array.Audio309957_track_titles,
				    R.array.Audio309957_track_descriptions, R.array.Audio309957_track_types);
                plBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                plBuilder.playMode = getShuffleMode();
                plBuilder.repeatMode = getRepeatMode();
				plBuilder.className = getClass().getName();
                playlist = plBuilder.build();

                updateAdapter();
            }
		} else {
			// On a fresh create the expandable flag is computed here; on a restore the value from
			// the bundle stands. Both fields take the same value.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio309957_track_types, R.array.Audio309957_track_files);
            }

            // Before the menu exists this only sets startProgressWhenReady, so onCreateOptionsMenu
            // starts the animation later.
            if (Audio309957_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
		}

        // Volume controls music stream by default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept in lastRotation.
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 asks applyToolbarColors to take the primary color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * primary == -1 means derive it from the toolbar theme; if the theme attribute is missing,
     * primaryColor keeps its previous value. secondaryColor starts equal to primaryColor and
     * becomes a blend of the theme color and primaryColor when the attribute exists. Transport
     * icons and the title and time texts take primaryColor, the shuffle and repeat indicators
     * secondaryColor, the same off look that updateShuffleIcon and updateRepeatIcon use.
     */
    private void applyToolbarColors(int primary) {
        if (primary == -1) {
            int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeColor(this, styleId));
            }
        } else {
            this.primaryColor = primary;
        }
        secondaryColor = primaryColor;

        int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.secondaryColor = ThemeUtils.blendColor(ThemeUtils.themeColor(this, styleId), primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView curView = (TextView) this.findViewById(R.id.time_current);
        if (curView != null) {
            curView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    private int swatchColor;

    /**
     * A swatch of -1 means none was found, so the control bar keeps its background; the title
     * color goes on to applyToolbarColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTitleColor) {
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) Audio309957.this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarTitleColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds and registers here and releases in onStop, so the pair stays balanced across trips to
     * the background.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 binds and, with BIND_AUTO_CREATE, creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerIntent = new Intent("com.pelverel.greendaylagu.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver field is null exactly when its receiver is unregistered; onStop nulls it
        // after unregistering, so each receiver is registered at most once per start.
        if (audioServiceReceiver == null) {
            // Receiver that listens for updates from the AudioService class
            IntentFilter audioIntentFilter = new IntentFilter("com.pelverel.greendaylagu.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.pelverel.greendaylagu.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.pelverel.greendaylagu.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Shows the idle state until the service connects, when onServiceConnected calls it again.
        updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed on return: EXPANDED status runs the expansion again,
     * SAVED reloads the saved file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio309957_PlaylistManager.getStatus(Audio309957.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromDisk(DateUtils.DAY_IN_MILLIS);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Saving on each pause keeps the scroll position and current track in preferences for
     * updateAdapter on the next start.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(Audio309957.this, (LinearLayout) Audio309957.this.findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onStop() {
        super.onStop();

		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio309957_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Interrupts the background cache check so its result does not arrive after the activity
        // has stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true); // true = interrupt if running
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending, since the connection is registered from the
        // bindService call on.
        if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Invalidate view pointers
        titleView = null;
		seekBar = null;
		// Collapses the refresh item and clears the deferred animation flag.
		stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
		// Cancels any track info lookup still running, interrupting its thread.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true); // true = interrupt if running
			trackInfoTask = null;
		}

        // Invalidate pointers
        trackInfoItem = null;

        // Invalidate service pointers
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only for a configuration change, so configChanging marks one until the next
        // onPause.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Present only while a lookup is running; onCreate reads it back and the progress dialog
        // restarts the lookup.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing, so a closed dialog keeps
        // the last stored value.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Builds a template playlist with path, modes and class name, passes it to the manager through
	 * its static setter, then starts the EXPAND action with the resource array ids;
	 * SAVE_AFTER_EXPANDING asks the manager to write the result to PLAYLIST_FILENAME.
	 * PLAYLIST_EXPANDED or an expansion ERROR stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.pelverel.greendaylagu.Audio309957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio309957_PlaylistManager.class);
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(Audio309957.this);
        plBuilder.path = "Audio309957/playlist_793270_495624_309957";
		plBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		plBuilder.playMode = getShuffleMode();
		plBuilder.repeatMode = getRepeatMode();
		plBuilder.className = Audio309957.this.getClass().getName();
		Playlist plTemplate = plBuilder.build();
		Audio309957_PlaylistManager.setCurrentPlaylist(plTemplate);

		i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309957_track_files);
		i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309957_track_titles);
		i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309957_track_descriptions);
		i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309957_track_types);
		i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshAnimation();
	}

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
     * position saved by savePlaybackState, or 0 if none. Auto play follows the rule in
     * onServiceConnected: the requested track, or track 0 on a first launch, starts only when the
     * service is stopped or paused on another playlist. For example, with the service paused on a
     * different list and autoPlayTrack 2, track 2 starts; paused on this list, nothing starts.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio309957);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt(PREF_SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Without a connected service nothing here changes, so autoPlayTrack and initialLoad stay
        // set for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            // Only auto play during initial launch and not when restoring existing activity
            } else if (initialLoad) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No auto play triggered
                return;
            }

            // Reached after either auto play branch, so the first-launch start happens once.
            initialLoad = false;
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) return;
        playTrackAt(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, then, if the adapter has an item there and the service
     * exists, hands the playlist over and sends the play intent with the index through
     * startService, so playback outlives the binding. titleView is dropped so updatePlayerUi takes
     * the title from the service. When not bound, it binds again with the same intent and the
     * connection callback refreshes the UI.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(playIntent);

                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * A named file shared by every activity that opens it, unlike getPreferences, which is private
     * to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelverel.greendaylagu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, and stores the name
     * synchronously with commit. A null or empty message shows no toast, which is how the options
     * menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders the local playlist. The service's playlist gets the mode too and is
     * reshuffled only when hasSameOrder says its order differs from the local one, or when there
     * is no local playlist.
     */
    private void setShuffleMode(Playlist.PlayMode shuffle, String message) {
        if (playlist != null) {
            playlist.playMode = shuffle;
            if (shuffle == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service's playlist as well
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playMode = shuffle;
            if (servicePlaylist.playMode == Playlist.PlayMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffle.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws if the stored string is not a
     * RepeatMode constant. The playlist, service and OFF fallbacks apply only when no preferences
     * object is returned. Example: nothing stored gives "OFF", hence OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlayMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.PlayMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Save the list position, player state and current track
    private void savePlaybackState() {
        if (layoutManager != null) {

			// NO_POSITION, as with an empty list or no row fully visible, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_SCROLL_POSITION, position);
                    // Player state and current index are written only when a playlist exists; the
                    // scroll position is written either way.
                    if (playlist != null) {
                        // Save player state
                        editor.putString(PREF_CURRENT_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // An enabled share item sits in the toolbar at all times with the share icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// The refresh item is kept only when needRefreshAction is set; a refresh requested before
		// the menu existed starts its animation now.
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

    /**
     * Runs each time the menu opens and checks the submenu entry for the current modes: ONE_TRACK
     * checks single, ALL_TRACKS checks all, any other repeat value checks off, and any shuffle
     * mode but SEQUENTIAL checks on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update check mark next to shuffle
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu =  shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlayMode shuffle = getShuffleMode();
                int resId = (shuffle == Playlist.PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(resId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Update check mark next to repeat
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu =  repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int resId;
                switch (repeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // handled starts true; shuffle entries, and repeat entries when there is no playlist, set
        // it false, and the final return then also passes them to the superclass.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                } break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                } break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                } break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The text prefers the service's now-playing text plus the current item's uri, so "X"
            // and uri "u" give listening_to("X") followed by " u"; otherwise it comes from the
            // local playlist's current item through buildShareText, and if still empty from the
            // station name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}

                if (shareText.length() == 0) {
                    String s = AppUtils.getStationName(this, stationIndex);
                    shareText = getString(R.string.listening_to, s);
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(share);

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Saves the scroll position and current track first, then rebuilds the playlist
            // through the manager.
            case R.id.refresh: {
                savePlaybackState();
				expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist matches
     * this one; receiver and transport paths check it before acting on the service.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null)) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Adds items only for a valid position, and each item id carries that position so
     * onContextItemSelected can find the track. The track info entry needs a non-null item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && (hasTelephony())) {
                    menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean isHandled = true;

        // The item id is the playlist position given in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    // Setting a sound first needs WRITE_SETTINGS and then storage permission; both
                    // steps keep the group's code and the position in the pending fields.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_TO_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else  {
                        // Request WRITE_SETTINGS permission--it takes two steps!
                        requestWriteSettingsPermission(PERMISSION_TO_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case NOTIFICATION_SOUND_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_TO_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }  else {
                        // Request WRITE_SETTINGS permission--it takes two steps!
                        requestWriteSettingsPermission(PERMISSION_TO_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case ALARM_SOUND_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_TO_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        // Request WRITE_SETTINGS permission--it takes two steps!
                        requestWriteSettingsPermission(PERMISSION_TO_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            case TRACK_INFO_GROUP: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();

                        // The lookup itself starts in onPrepareDialog for PROGRESS_DIALOG, which
                        // reads trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case SHARE_GROUP:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // buildShareText returns "" for an item with neither title nor uri,
                            // and the station name is used then.
                            if (shareText.length() == 0) {
                                String s = AppUtils.getStationName(this, stationIndex);
                                shareText = getString(R.string.listening_to, s);
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Launch the Share chooser
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Works only for downloadable, non-live items. The play intent names the track,
            // playlist id and manager prefix and carries a PendingIntent that lets the service
            // reload the playlist from PLAYLIST_FILENAME; the play intent is then wrapped in a
            // PendingIntent handed to the download as its autoplay intent. Fresh request ids from
            // RequestIdGenerator keep these PendingIntents distinct from earlier ones that the
            // system would otherwise reuse.
            case OFFLINE_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if ((audioItem.isDownloadable()) && (audioItem.source.isLiveStream() == false)) {
                            Intent playIntent;
                            int requestId = RequestIdGenerator.next();
                            Playlist p = playlist;
                            String titleText = audioItem.title;

                            playIntent = new Intent("com.pelverel.greendaylagu.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (p != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio309957_PlaylistManager.getActionPrefix());
                            if (titleText != null && !titleText.isEmpty()) {
                                playIntent.putExtra("com.pelverel.greendaylagu.extra.TITLE", titleText);
                            }

                            // Lets the service reload the playlist
                            Intent loadPlaylistIntent = Audio309957_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (playPendingIntent != null) {
								// A bound cache service takes the download directly; otherwise the
								// DOWNLOAD action starts the service with the same autoplay
								// intent.
								if (audioCacheService != null)  {
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
            case OFFLINE_SAVE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same checks as offline play, but the download carries no autoplay
                        // intent.
                        if (audioItem.isDownloadable() && audioItem.source.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case OFFLINE_REMOVE_GROUP:
                // Works only through a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_TRACK_GROUP: {
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case INSERT_PLAY_TRACK_GROUP: {
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case INSERT_PLAY_NEXT_GROUP:
                if (audioService != null && playlist != null) {
                    // Acts only on the current track of the active playlist, sending the service's
                    // pause action.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case APPEND_TO_QUEUE_GROUP:
                if (audioService != null && playlist != null) {
                    // Same condition as above, sending the stop action.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case RESET_FROM_START_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of the active playlist the service seeks to 0 and the
                    // cached progress is reset; for any other track only the cached progress is
                    // reset, which needs the cache service. Rows are redrawn only if something
                    // changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        // Update the view when done
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_CACHED_FILE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent that starts it.
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteAudioIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteAudioIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
                            startService(deleteAudioIntent);
                        }
                    }
                }
                break;
            }
            default:
                isHandled = false;
                break;
        }

        return isHandled || super.onContextItemSelected(item);
    }

	/**
	 * result is one of the three storage codes and position the playlist row. With the permission
	 * granted the sound is set at once; otherwise the request goes out with result as its code and
	 * onRequestPermissionsResult finishes it from pendingRingtoneType. Example: notification on
	 * row 4 stores 2 and 4, requests with code 2, and on grant calls setRingtone(4,
	 * TYPE_NOTIFICATION).
	 */
	private void checkStoragePermissionAndSet(int result, int position) {
		pendingPermissionRequest = result;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog explains first and only OK sends the request;
			// Cancel or dismissing clears the pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio309957.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio309957.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, result);
            }
		} else {
			switch (result) {
				case PERMISSION_TO_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_TO_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_TO_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared here because the direct path needs no callback.
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

    /**
     * A grant calls setRingtone with the stored position; denial or cancellation does nothing
     * more. The pending fields are cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TO_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TO_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TO_WRITE_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Shows an explanation; OK opens the system screen where the user lets this package change
     * settings, with PERMISSION_TO_WRITE_SETTINGS_CODE, and onActivityResult then continues with
     * the storage step.
     */
    private void requestWriteSettingsPermission(int result, int position) {
		pendingPermissionRequest = result;
		pendingRingtoneType = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelverel.greendaylagu"));
						startActivityForResult(intent, PERMISSION_TO_WRITE_SETTINGS_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionRationale(message, listener, cancelListener);
	}

	/**
	 * Settings.System.canWrite exists from M on; earlier releases are treated as writable.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

    /**
     * Forgets the track info request, as its result arrives.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track info dialog is built anew from the fields when it is next shown.
     */
    void bindTrackInfoViews() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Only the saved scroll offset is reset; onPrepareDialog scrolls the description to
     * trackInfoScrollY.
     */
    void resetTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * The dialog work is posted to handler so it runs on the handler's thread whichever thread
     * delivers the result. With no metadata the title is the item's title and the stream section
     * is empty, which hides it; otherwise the song title follows a blank line, so "Radio" and
     * "Song" give "Radio", two line separators, "Song", and status, listener counts and bitrate
     * fill the stream section.
     */
    @SuppressWarnings("deprecation")
    void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(PROGRESS_DIALOG);

                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are cleared so those sections hide; the description
                    // comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrack(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the id is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null uri counts as new.
     */
    private boolean isNewTrack(String id) {
        return ((id != null) && (!id.equals(lastBadHtml)));
    }

    /**
     * Reconciles the cache service's record for each playlist track with the files on disk and the
     * player state, off the main thread. Every read goes through activity, which must be assigned
     * before execute. The result says whether any record changed, so onPostExecute redraws the
     * rows.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio309957 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean rosterChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadAll = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isEnabled means the service plays this playlist; otherwise currentItem is
                    // the empty item and no track counts as current.
                    boolean isEnabled = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isEnabled ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved record loses its saved mark when caching is off or its
                                // file is gone; a downloaded but unsaved record becomes saved if
                                // the file exists and is reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.markSaved(url, false);
                                        rosterChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.markSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    rosterChanged = true;
                                }

                                // Taken from cacheItem as it was read above.
                                CacheItem.CacheState newStatus = cacheItem.state;

                                // With auto download on, a queued track that can be downloaded and
                                // is not live starts downloading; a track still marked playing or
                                // streaming that is not the current track of this playlist is
                                // marked stopped.
                                if (autoDownloadAll && newStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((newStatus == CacheItem.CacheState.PLAYING || newStatus == CacheItem.CacheState.STREAMING)
                                        && (!isEnabled || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    rosterChanged = true;
                                }
                            }
                            // The current track's record follows the service: streaming, playing
                            // or paused.
                            if (isEnabled && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    rosterChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    rosterChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only saved and downloaded records are reconciled; continue
                    // skips records that need no change, so they leave rosterChanged untouched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.markSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                rosterChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return rosterChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The redraw is skipped after cancellation or when nothing changed.
            boolean rosterChanged = (Boolean) result;
            if (!isCancelled() && rosterChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

	/**
	 * Managed dialogs: this runs once per id until removeDialog discards the dialog, while
	 * onPrepareDialog runs on every show.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
                    })
                    .create();
                break;
            }
            case PROGRESS_DIALOG: {
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next request builds a
                // new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Nothing is filled unless onTrackInfoLoaded has marked the dialog as showing.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Each section below is shown only when its text is non-empty, and its
                    // heading, divider and text are hidden together otherwise; an empty title
                    // shows the no-title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after the dialog has been laid out; before that
							// the content has no height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case PROGRESS_DIALOG: {
                final AudioItem audioItem = trackInfoItem;

                // No item means nothing to look up, as after a cancel; the removal is posted
                // rather than done inside onPrepareDialog.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                    return;
                }

                // A live stream is queried for stream metadata when isNewTrack says so, and an
                // error still opens the dialog with empty metadata; otherwise the dialog opens
                // straight away with empty metadata.
                if (audioItem.source.isLiveStream()) { // Live Stream
                    if (isNewTrack(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamMetadataTask.LoadListener metadataListener = new StreamMetadataTask.LoadListener() {
                            @Override
                            public void onLoaded(ShoutcastInfo shoutcastInfo) {
                                Audio309957.this.onTrackInfoLoaded(audioItem, shoutcastInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                Audio309957.this.onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
                    }
                } else { // Not a live stream
                    // Non-live items use a TrackInfoCallback whose result is posted to handler and
                    // passed to Audio309957_TrackInfoLoadCallback with this activity and the item.
                    trackInfoItem = audioItem;
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new Audio309957_TrackInfoLoadCallback(Audio309957.this, audioItem).onTrackInfo(trackInfo);
                                }
                            });
                        }
                    };
                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3". Before the playlist has loaded (a lookup restored with the
                    // activity), the folder is the one that the playlist's path names. If the file
                    // cannot be opened, the dialog is still shown, with empty info.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio309957";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is read from its uri by StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returning from the settings screen continues with the storage step only if writing is now
     * allowed and both pending fields are set; otherwise the request is dropped. The superclass
     * sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PERMISSION_TO_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
				// You can now write to system settings.
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					checkStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Some devices don't have telephony.
	private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * selectedMenuItem is a playlist position. The sound is set only with mounted external
     * storage, a valid position and a non-live track, and a ringtone also needs telephony while
     * notification and alarm sounds do not. The item, playlist folder and RingtoneManager type go
     * to SetRingtoneService; each refusal shows a toast naming the sound type.
     */
    private void setRingtone(int selectedMenuItem, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(selectedMenuItem) ? playlist.getItem(selectedMenuItem) : null;
                if (audioItem != null) {
                    if ((audioItem.source.isLiveStream() == false)) {
                        // Now start the IntentService
                        if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
                    } else {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        ringtoneTypeName = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, ringtoneTypeName, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Otherwise display a toast message saying external storage isn't available
            String ringtoneTypeName = getRingtoneTypeName(type);
            ringtoneTypeName = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, ringtoneTypeName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other throws; the callers in this
     * class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    /**
     * Builds the title, then whichever of artist, album and year exist in parentheses separated by
     * commas, then the uri, all wrapped in the listening_to string. Example: title "T", artist
     * "A", no album, year "Y", uri "u" gives "T (A, Y) u". With no title only the uri is used;
     * with neither, "" is returned unwrapped so callers can fall back to the station name.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            shareText = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            if (hasArtist || hasAlbum || hasYear) {
                shareText += " (";

                if (hasArtist) {
                    shareText += artist;
                    if (hasAlbum) {
                        shareText += ", " + album;
                    }
                    if (hasYear) {
                        shareText += ", " + year;
                    }
                } else if (hasAlbum) {
                    shareText += album;
                    if (hasYear) {
                        shareText += ", " + year;
                    }
                } else if (hasYear) {
                    shareText += year;
                }

                shareText += ")";
            }

            if (audioItem.hasUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audioItem.uri;
            }
        } else if ((audioItem != null) &&
                (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            shareText = audioItem.uri;
        }

        String s = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
        return s;
    }

	@Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and asks it to play the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local playlist's cursor moves and the rows are redrawn to
                // show it.
                if (isPlaylistActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.PlayMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
	}

	/**
	 * Set by onCreateOptionsMenu; null before the menu exists or when the refresh item has been
	 * removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Without a menu item the request is kept in startProgressWhenReady, which onCreateOptionsMenu
	 * honours and the instance state keeps across rotation.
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
     * The seek bar is looked up on each call because onStop drops it. With the service on this
     * playlist and a current track, the bar's range is the track duration and the labels follow
     * the service; the title comes from the service when no title view is cached, no text is
     * stored or the stored text is the no-track string.
     */
    private void updatePlayerUi() {

		seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && (isPlaylistActive())) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The service is responsible for the text since it also writes to a
						// notification bar.
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String text = TimeFormatter.format(currentPosition);
						setCurrentTime(text);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						String text = TimeFormatter.format(total);
						setTotalTime(text);
					} else {
						setTotalTime("0:00");
					}
                    // Starts the once-a-second refresh while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this playlist;
				// programmatic setProgress calls arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if ((isPlaylistActive())) {
											audioService.seekTo(progress);
										}

										setCurrentTime(TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {}
						}
				);

				boolean isPlaying = audioService.isPlaying();
                setPlayPauseVisible(isPlaying);
            } else {
				// With no active playlist the bar is disabled and the controls show an idle,
				// no-track state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME no older than maxAge; the answer arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistFromDisk(long maxAge) {
		Intent urlIntent = new Intent("com.pelverel.greendaylagu.Audio309957.PlaylistManager.action.LOAD", null, this, Audio309957_PlaylistManager.class);
		urlIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		urlIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(urlIntent);
	}

    /**
     * The playlist reaches the manager through its static setter before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pelverel.greendaylagu.Audio309957.PlaylistManager.action.SAVE", null, this, Audio309957_PlaylistManager.class);
        saveIntent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio309957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service. If the service holds a different playlist
        // (matches is false), it keeps that list and this returns without replacing it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepareMerge runs before any comparison.
                Playlist.prepareMerge();

                // If the service already holds this exact playlist object, the index search is
                // skipped and only the state is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when its item equals the service's current
                    // item; otherwise the current item is looked up in the new list by item, then
                    // by uri. Example: the service plays the item stored at 3 and the new list has
                    // it at 5, so the new list's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);

                            // Fall back to matching by uri
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // playlist or the previous local one.
                boolean isCurrentPlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// The stored modes override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatSetting = getRepeatMode();
				Playlist.PlayMode playerShuffleSetting = getShuffleMode();

				Playlist plNew = Audio309957_PlaylistManager.getCurrentPlaylist();
				if (plNew != null) {
					playlist = plNew;
					playlist.repeatMode = repeatSetting;
					playlist.playMode = playerShuffleSetting;
					syncServicePlaylist(playlist);

					updateAdapter();

					updateModeIcons();

					// The loaded playlist is written back, then given to the service again if the
					// service was on the old local list; the UI and the paused blink then follow
					// the new state.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

                    updatePlayerUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt through an expansion.
                expandPlaylist();
            } else if ("com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrentPlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlayMode shuffle = getShuffleMode();

                Playlist plNew = Audio309957_PlaylistManager.getCurrentPlaylist();
                if (plNew != null) {
                    playlist = plNew;
                    playlist.repeatMode = repeat;
                    playlist.playMode = shuffle;
                    syncServicePlaylist(playlist);

                    updateAdapter();

					updateModeIcons();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                }

				// Runs whether or not the manager supplied a playlist.
				stopRefreshAnimation();
			} else if (!"com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelverel.greendaylagu.Audio309957.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR broadcast reaches this branch. The status string must name a
				// PlaylistStatus constant, since valueOf throws otherwise; only an expansion error
				// changes the UI, by stopping the refresh animation.
				String statusText = intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS");
				if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
		public void onReceive(Context paramContext, Intent paramIntent) {

		}
	}

    /**
     * Broadcasts are ignored unless the service is playing this playlist, so a session on another
     * playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context paramContext, Intent intent) {

            String action = intent.getAction();

            if (isPlaylistActive() == false) {
                return;
            }

            if ("com.pelverel.greendaylagu.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.pelverel.greendaylagu.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name a PlayerState constant; valueOf throws on any other
                // string and on a missing extra.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                // Preparing shows the pause button and resets progress; Stopped resets progress,
                // shows play and blanks the title unless it already shows the no-track string;
                // Playing refreshes the whole player; Paused shows play and blinks the time. Every
                // state ends by redrawing the rows.
                switch (playerState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTime("0:00");

						break;
					}
                    case Stopped: {
						// onStop may have dropped the seek bar, so it is looked up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						setPlayPauseVisible(false);
						stopTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
                    case Playing: {
                        updatePlayerUi();

                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        setPlayPauseVisible(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.pelverel.greendaylagu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelverel.greendaylagu.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while the service is stopped, other text
                // becomes an empty title unless the no-track string is already shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					// If the service is stopped clear the status text
					text = "";
				}
				setTrackTitle(text);
            } else if (!"com.pelverel.greendaylagu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelverel.greendaylagu.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch, so TRACK_CHANGED is received but not acted on;
				// the error message replaces the title.
				String message = intent.getStringExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
        }
    }

	/**
	 * Exactly one of the two buttons is visible: pause only when playing and the service is on
	 * this playlist, play otherwise.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		boolean playing = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode resets
     * the shuffle icon with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.PlayMode shuffle) {
        ImageButton buttonView = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (buttonView != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    buttonView.setImageDrawable(d);
                    buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    buttonView.setImageDrawable(d);
                    buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView buttonView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (buttonView != null) {
            // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use primaryColor,
            // OFF and others the secondary color; for ALL_TRACKS the later SRC_IN filter is the
            // one left in effect.
            switch (repeat) {
                case ONE_TRACK:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(ThemeUtils.themeColorAttr(this, R.attr.colorPrimary));
                    buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; if it is missing the call does nothing, and
     * setCurrentTime below works the same way.
     */
    private void setTotalTime(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
	        totalTimeView.setText(text);
		}
    }

	private void setCurrentTime(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
	        currentTimeView.setText(text);
		}
	}

    /**
     * statusText is stored even when the title view is missing, so onSaveInstanceState and the
     * checks in updatePlayerUi see the latest text.
     */
    private void setTrackTitle(String text) {

		statusText = text;

        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until the current time view has been found; otherwise it stops blinking and
     * leaves the time visible.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }
}
