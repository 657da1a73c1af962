/*
 * Drives a playlist screen for a fixed set of audio tracks. The rows sit in a RecyclerView,
 * playback runs in a bound AudioService that receives play, pause, stop, next and previous
 * intents, and the seek bar, times and title follow that service through local broadcasts. The
 * playlist is built straight from resource arrays or, when expandable, loaded, expanded and saved
 * by Audio309969_PlaylistManager, whose broadcasts swap the playlist field and resync it with the
 * service. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them. Row context menus open track info dialogs, set ringtones after permission
 * checks, share tracks and drive cache downloads.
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
import android.media.AudioManager;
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener. A row tap reaches onItemClick with the row position, and a long press
 * reaches onCreateItemContextMenu with that position.
 */
public class Audio309969 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Maximum age handed to the playlist manager when loading the saved playlist: 24 * 60 * 60 *
     * 1000 = 86,400,000 ms. onCreate passes 0 instead while a track info dialog is shown or being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog, and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean controlsEnabled = true;
    /**
     * Static, so one holder serves every instance of this activity; isParentReachable asks it with
     * this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker playerStatusHolder = new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Set when the service connects and cleared in onDestroy. It stays null until the first
     * connection, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection. While it is null, the cache actions in the context menu
     * start AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    private View trackInfoView;
    /**
     * Track info dialog state. fillTrackInfo fills the text fields and onPrepareDialog reads them,
     * and the fields are written to and read back from the saved instance state so the dialog
     * survives recreation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a track info lookup is pending. It is set before the progress dialog is
     * shown and cleared when the result arrives, when the lookup is cancelled or fails, or in
     * onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata request failed, so that stream is not queried
     * again. It is volatile so a write from a task callback is visible to the UI thread, and it is
     * kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand.
     * Loading, saving and refreshing then go through the manager instead of building the list in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay request for a fresh launch. Whichever of onServiceConnected and buildPlaylistView
     * first finds both the playlist and the service present consumes it and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean progressRefreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper serviceConnectionCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet. onCreate fills it from AppUtils.getStationIndex, and both share
     * actions pass it to AppUtils.getStationName for their fallback text.
     */
    int contextColorId = -1;
    /**
     * Holds a ringtone request that is waiting on a permission. The request field holds the
     * context menu group (1 ringtone, 2 notification, 3 alarm) and the type field holds the track
     * position. Both are -1 when nothing is pending, and they are reset once the request is
     * answered or dropped.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType playlistMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Control tints that updateControlColors recomputes. The initial value remains only when no
     * toolbar theme resolves and no explicit color is passed.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindingInProgress is set whenever bindService is called and is cleared only in onStop,
     * together with audioServiceBound. As a result, onStart binds at most once between a start and
     * the next stop.
     */
    private boolean audioServiceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Feature switches for the row context menu entries and for showing share as a toolbar action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the UI thread, so runnables
     * posted from task callbacks run there.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, where -1 means none. It takes precedence
     * over autoPlayPending and is cleared after the first autoplay attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, this adopts the service's playlist when the service holds the same list, or
     * hands this activity's list over, and then settles any pending autoplay. After adoption the
     * activity and service share one Playlist object, so index and mode changes made on one are
     * seen by the other.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service arrives through the binder's serviceRef. The null checks that follow
            // cover a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            // Runs before the playlist handover, so the controls reflect whatever the service is
            // already doing, even when this activity has no playlist yet.
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist means nothing is loaded there, so this
                // activity's list is handed over. A non-empty list is adopted only when it
                // matches, and a different list is left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy if it holds this activity's playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start index 0 and autostart off accompany each handover here, as they do
                        // in playTrack and in the pause, stop and seek handlers.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index wins over the plain autoplay flag. Both are
                // cleared so a later rebind does not start playback again. As in
                // buildPlaylistView, autoplay starts only when the service is stopped, or paused
                // on a different playlist.
                final boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && playlist.matches(audioService.getPlaylist()) != true);
                // Example: a launch with AutoPlayTrack 3 while the service is stopped plays track
                // 3. If the service is instead paused on this same playlist, nothing starts, but
                // both autoplay fields are still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are drawn from the saved preferences, not from the
            // service's own modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps the old reference until onDestroy,
            // and bindingInProgress stays set until onStop.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the shared cache file and then calls
     * mergeCache with this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio309969_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService itself is kept, so code that tests it for null still sees the old
            // service after a disconnect.
            cacheServiceBound = false;
            serviceConnectionCache = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, making it blink while
     * playback is paused. stopTitleBlink stops the ticks and leaves the view visible.
     */
    BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips only when the view exists, so each tick applies the opposite of
                // the previous visible change.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time while the track is playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position. The time then reads 0:00
                    // instead of a formatted -1.
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Reposts itself every 1000 ms only while the service is playing. Once
                    // playback pauses or stops the chain ends, and updateSeekBar starts a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio309969.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return playerStatusHolder.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities treated as this one's parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309969_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio309969_activity_title);

        // Inflate the player controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the id that the music_controls layout gives its root, instead of
            // replacing it with one set on the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener. A view missing from the layout is
        // skipped.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The LinearLayoutManager is kept in a field so saveListPosition can read the first fully
        // visible row and buildPlaylistView can scroll back to it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (contextColorId == -1) {
            contextColorId = AppUtils.getStationIndex(this);
        }

        // restoringTrackInfo is true when the dialog was showing or a lookup was pending at save
        // time. In that case the playlist load uses a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was interrupted by recreation. onPrepareDialog starts
            // it again when the progress dialog is prepared anew.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Pushes the saved status back into the title view, which is looked up here for
                // the first time.
                setStatusText(statusText);
            }

            progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification;
        // Example: a fresh launch with AutoPlayTrack 2 keeps index 2 and sets autoPlayPending. A
        // launch from the notification, or any recreation with saved state, clears both so
        // playback is not requested again.
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrackIndex = -1;
        }

        // When the manager is idle, an expandable playlist is requested from the manager and
        // arrives later by broadcast, while a plain one is built from the resource arrays and
        // shown at once. When the manager is busy, its pending result arrives through the receiver
        // that onStart registers.
        if (!Audio309969_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio309969_track_types,
                    R.array.Audio309969_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal launch loads with 86,400,000 ms as the maximum age; with the
                // track info dialog showing or being restored, the age is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio309969/playlist_793270_495624_309969";
                // The four resource arrays supply the files, titles, descriptions and types of the
                // tracks.
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio309969_track_files,
                        R.array.Audio309969_track_titles,
                        R.array.Audio309969_track_descriptions,
                        R.array.Audio309969_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the saved preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choices.
                resourceBuilder.playMode = getSavedPlayMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                buildPlaylistView();
            }
        } else {
            // On a fresh launch the flags are recomputed from the resources; after recreation the
            // saved values have already set them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio309969_track_types, R.array.Audio309969_track_files);
            }

            if (Audio309969_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null in a new instance, so this only records the
                // request, and onCreateOptionsMenu shows the progress later.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks for the toolbar theme color; onToolbarSwatchReady may later recolor the controls
        // with a palette color.
        updateControlColors(-1);
    }

    /**
     * Applies the control colors; -1 takes the color from the toolbar theme.
     */
    private void updateControlColors(final int color) {
        // With -1, the primary color comes from the toolbar theme when one resolves and otherwise
        // keeps its previous value. Any other value is used directly.
        if (color == -1) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeColor(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        // The secondary color starts equal to the primary and becomes a blend of the theme color
        // and the primary when a theme resolves. Shuffle and repeat use the secondary color, and
        // every other control uses the primary.
        secondaryColor = primaryColor;
        final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.themeColor(this, themeId),
                    primaryColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and fills it with the given color.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, final int vibrantLight) {
        // -1 means no vibrant swatch, so the control bar keeps its background. The light swatch is
        // passed on in every case, and -1 there falls back to the theme color.
        if (vibrant != -1) {
            toolbarSwatchColor = vibrant;
            final LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }
        updateControlColors(vibrantLight);

    }

    private static String getAnalyticsEventName() {
        // Gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start, so a change made elsewhere applies
        // when returning to this screen.
        playlistMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle. BIND_AUTO_CREATE creates the service if it is not running,
        // and the binding intent carries the START action with player type 0.
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;

            final Intent i = new Intent("com.pelverel.greendaylagu.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so there is one registration per visible period.
        if (audioServiceReceiver == null) {
            final IntentFilter f = new IntentFilter("com.pelverel.greendaylagu.broadcast.STATE_CHANGED");
            f.addAction("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED");
            f.addAction("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED");
            f.addAction("com.pelverel.greendaylagu.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter f = new IntentFilter("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.pelverel.greendaylagu.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts all
            // go to one receiver.
            final IntentFilter f = new IntentFilter(
                    "com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
            }
        }

        // Before the service connects, this puts the controls into their idle state;
        // onServiceConnected calls it again once the service is present.
        updateSeekBar();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An expanded one is expanded again, a
        // saved one is reloaded with the 24-hour limit, and any other status is left alone.
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio309969_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
        // The first fully visible row is saved on every pause, so buildPlaylistView can scroll
        // back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding.
            if (!Audio309969_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds when a connection exists or is still pending. Clearing bindingInProgress lets the
        // next onStart bind again.
        if (audioServiceBound || bindingInProgress) {
            // A bind that has not connected yet is unbound too, since bindingInProgress counts it.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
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

        // Dropping the cached title view makes the next updateSeekBar refresh the status text, and
        // updateSeekBar looks the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any pending progress request.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The pending track info lookup is cancelled and its item dropped before the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being replaced through a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, which tells onCreate to treat the
        // track info as restoring.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // offset is written, and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Every key written here is read back in onCreate under the same name.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Starts a full rebuild of the playlist. A playlist built with only the path and the saved
     * modes becomes the manager's current playlist, and the EXPAND request names the resource
     * arrays to fill it from. PlaylistManagerReceiver handles the expanded and error broadcasts.
     */
    private void expandPlaylist() {
        final Intent i = new Intent("com.pelverel.greendaylagu.Audio309969.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio309969_PlaylistManager.class);

        final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.path = "Audio309969/playlist_793270_495624_309969";
        b.loadMode = Playlist.LoadMode.AUTOMATIC;
        b.playMode = getSavedPlayMode();
        b.repeatMode = getSavedRepeatMode();
        b.className = getClass().getName();

        // Set before startService, because the request itself carries only resource ids, a file
        // name and a flag.
        Audio309969_PlaylistManager.setCurrentPlaylist(b.build());

        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio309969_track_files);
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio309969_track_titles);
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio309969_track_descriptions);
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio309969_track_types);
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309969_playlist.json");
        // The manager is asked to save after expanding, which is why the expanded broadcast
        // handler does not call savePlaylist.
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Shows refresh progress until the expanded broadcast or an expanding error stops it.
        startRefreshProgress();
    }

    /**
     * Builds the playlist view.
     */
    private void buildPlaylistView() {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
        // saved by saveListPosition and runs any pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio309969));
        } else {
            final PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list index
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences opens this activity's private file, the same one saveListPosition writes.
        // Row 0 is used when nothing was saved.
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service. When the service has not connected
        // yet, onServiceConnected performs it instead with the same stopped-or-paused-elsewhere
        // check.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            final boolean playlistMismatch = playlist.matches(audioService.getPlaylist()) != true;

            if (audioService.isStopped() || (audioService.isPaused() && playlistMismatch)) {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            final boolean playlistMismatch = playlist.matches(audioService.getPlaylist()) != true;

            if (audioService.isStopped() || (audioService.isPaused() && playlistMismatch)) {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    // ItemClickListener implementation

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String action = getAnalyticsEventName();
        final String label = getActivityTitleForAnalytics();
    }

    /**
     * Starts AudioService for this playlist and track index.
     *
     * @param position 0-based index.
     */
    private void playTrack(final int position) {

        // The current index is set first, so the adapter and the service both see the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is played when the adapter has no item at the position or the service is not
        // connected.
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The play action and service class are taken from the service instance, and the track
            // index travels as an extra.
            final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Forces updateSeekBar to refresh the status text for the new track.
            trackTitleView = null;

            // When the connection is gone, binding again lets onServiceConnected refresh the
            // controls; otherwise they are refreshed right away.
            if (!audioServiceBound) {
                bindingInProgress = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, shared by any component that opens the same name, holding the
        // REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("com.pelverel.greendaylagu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the player's repeat mode and updates the UI.
     *
     * @param mode The new mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {

        // The mode is applied to the service, the local playlist, the indicator and the
        // preferences, in that order. commit writes synchronously, so getSavedRepeatMode reads the
        // new value straight after.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Show a toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the player's shuffle mode and updates the UI.
     *
     * @param mode The new mode.
     */
    private void setPlayMode(final Playlist.PlayMode mode, final String toast) {

        if (playlist != null) {
            playlist.playMode = mode;

            // Need to regenerate the shuffle list if turning on shuffle
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        if (pl != null) {
            pl.playMode = mode;

            // Need to regenerate the shuffle list if turning on shuffle
            if (mode == Playlist.PlayMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or when
                // hasSameOrder reports that its order differs from the local one.
                if (playlist != null ? !pl.hasSameOrder(playlist) : true) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Show a toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * @return The saved repeat mode, or OFF if no repeat mode was saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        // Once preferences open, a stored name is always returned because OFF is the default, so
        // the fallback chain below runs only when no preferences object comes back. Enum.valueOf
        // throws on a stored name that is not a RepeatMode.
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * @return The saved play mode, or SEQUENTIAL if no play mode was saved.
     */
    private Playlist.PlayMode getSavedPlayMode() {
        // Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default name and the service's
        // shuffle mode as the last fallback before SEQUENTIAL.
        Playlist.PlayMode mode = null;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.PlayMode
                    .valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the scroll position in the list and the playlist state.
     */
    private void saveListPosition() {
        // Example: if rows 4 to 9 are on screen with row 4 partly hidden, 5 is saved. An empty
        // list or a screen with no fully visible row gives NO_POSITION, which is saved as 0.
        if (layoutManager != null) {
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int li = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", li);

                    // The player state and current index are saved next to the row, but in this
                    // class only listIndex is read back.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = null;

        // Share is forced into the toolbar with its own icon; when share is disabled the item is
        // removed from the menu.
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept for startRefreshProgress and stopRefreshProgress, and a progress
        // request made before the menu existed is replayed now. Without a refresh action the item
        // is removed and the field cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRefreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                final Playlist.PlayMode playMode = getSavedPlayMode();
                int chosenMode = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (playMode != Playlist.PlayMode.SEQUENTIAL) {
                    chosenMode = R.id.shuffle_mode_on;
                }
                final MenuItem item = sub.findItem(chosenMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int chosenMode = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS check their own items; OFF, or any other value, checks
                // repeat off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        chosenMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        chosenMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = sub.findItem(chosenMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved first because buildPlaylistView scrolls the rebuilt
                // list back to it.
                saveListPosition();
                expandPlaylist();

                final String action = getAnalyticsEventName();
                final String label = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            // Repeat choices need a playlist; without one they are passed on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // Put together the message to share
                String url = "";

                // Example: with the service showing now-playing text X and a current item whose
                // URI is u, the shared text is the listening_to string filled with X, then a space
                // and u. Now-playing text equal to the no_track string is not used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String np = audioService.getNowPlayingText();
                    if (np != null && np.length() > 0
                            && !np.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, np);
                    }

                    final AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.hasUri()) {
                        if (url.length() > 0) {
                            url += " ";
                        }

                        url += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = buildListeningText(playlist.getCurrentItem());
                }

                if (url.length() == 0) {
                    url = getString(R.string.listening_to,
                            AppUtils.getStationName(this, contextColorId));
                }

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, url);

                startActivity(share);

                handled = true;
                break;
            }

            case R.id.stop:
                // Stop reaches the service only when it is connected.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * @return Whether the AudioService is bound and it is currently using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // ContextMenuListener implementation

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry uses its group id as the action and its item id as the row position, and
        // onContextItemSelected reads both back. The track info entry needs an item, and the
        // ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The group id selects the action and the item id is the playlist position; an item id of
        // -1 goes straight to the superclass.
        if (id != -1) {
            final int groupId = item.getGroupId();

            switch (groupId) {
                case 6: // Track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            final boolean isLiveStream = audioItem.source.isLiveStream();
                            // Only the item is stored here. Preparing the progress dialog in
                            // onPrepareDialog starts the lookup for it.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm each need WRITE_SETTINGS first. Without
                        // it the user is sent to the settings screen, and onActivityResult resumes
                        // with the stored group and position.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String url = buildListeningText(audioItem);

                                // An item that yields no text falls back to the station name.
                                if (url.length() == 0) {
                                    url = getString(R.string.listening_to,
                                            AppUtils.getStationName(this, contextColorId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, url);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case 11: // Download and play
                    // Download and play: a play intent for this track is wrapped in a
                    // PendingIntent and given to the cache download as its autoplay intent. A
                    // second PendingIntent, for reloading the saved playlist, rides inside the
                    // play intent.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            final int requestId = RequestIdGenerator.next();

                            final Playlist pl = playlist;
                            final String title = audioItem.title;

                            final Intent audioIntent = new Intent("com.pelverel.greendaylagu.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", id);
                            audioIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);

                            if (pl != null) {
                                audioIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_ID", pl.id);
                            }

                            audioIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio309969_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.pelverel.greendaylagu.extra.TITLE", title);
                            }

                            // Lets the service reload the playlist before playing
                            final Intent loadIntent = Audio309969_PlaylistManager
                                    .createLoadIntent(this, "Audio309969_playlist.json");
                            audioIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));

                            final PendingIntent autoplayIntent = PendingIntent
                                    .getService(this, requestId, audioIntent, 0);
                            // When no PendingIntent comes back, only an error toast is shown and
                            // no download starts.
                            if (autoplayIntent != null) {
                                // A connected cache service takes the download directly; otherwise
                                // a DOWNLOAD intent carries the same URI, the autoplay flag and
                                // the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                            "com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(cacheIntent);
                                }

                                final String action = getAnalyticsEventName();
                                final String label = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        // Download only: the same routing as above, with autoplay off and no play
                        // intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.pelverel.greendaylagu.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs a connected cache service; without one this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // Play
                case 15: {
                    playTrack(id);

                    final String action = getAnalyticsEventName();
                    final String label = getActivityTitleForAnalytics();
                    break;
                }

                case 16: // Pause, if this is the current track
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the row is its current track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            startService(
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // Stop, if this is the current track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            startService(
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18: { // Seek to the start
                    boolean refreshList = false;
                    if (audioService != null && playlist != null) {
                        // For the current track, the player seeks to 0 and the cached progress is
                        // reset. For another track only the cached progress is reset, which needs
                        // the cache service. The list is redrawn when anything changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }

                            refreshList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: // Delete the cached file
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deleting goes through the connected service or, failing that, a
                                // DELETE intent with the track URI.
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.pelverel.greendaylagu.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void requestRingtonePermission(final int requestId, final int type) {
        // Save request id and type
        pendingPermissionRequest = requestId;
        pendingPermissionType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog comes first. Its OK asks for the
            // permission with the stored group as request code, which onRequestPermissionsResult
            // maps back, while any other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If permission previously denied, show a message before asking again
                final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio309969.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        closeListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId);
            }
        } else {
            // Permission already granted
            switch (requestId) {
                case 1:
                    setRingtone(type, 1);
                    break;
                case 2:
                    setRingtone(type, 2);
                    break;
                case 3:
                    setRingtone(type, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener closeListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument. Closing
        // the dialog by back or by an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, closeListener).setNegativeButton(android.R.string.cancel, closeListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example: request code 3, when granted, calls setRingtone with the stored position and
        // type 4. A denial, or an empty result array as after an interrupted request, sets
        // nothing, and the pending fields are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private void requestWriteSettingsPermission(final int requestId, final int type) {
        // Save request id and type
        pendingPermissionRequest = requestId;
        pendingPermissionType = type;

        // OK opens the system write-settings screen for this package, keeping the pending fields
        // so onActivityResult can continue. Any other button or a cancel drops the request.
        final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelverel.greendaylagu"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), closeListener,
                cancelListener);
    }

    /**
     * Checks if the app has permission to write to device settings.
     *
     * @return true if the user has already granted permission or the OS doesn't require permission
     *         to write
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // Always true pre-M
        return true;
    }

    /**
     * Forgets the track info request, as its result arrives.
     */
    void clearTrackInfo() {
        // Forgetting the item also keeps a later save from marking a finished lookup for
        // restoration.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track info dialog is built anew from the fields when it is next shown.
     */
    void bindTrackInfoViews() {
        // Removing the managed dialog discards it, so the next showDialog calls onCreateDialog and
        // onPrepareDialog again with the current fields.
        removeDialog(DIALOG_TRACK_INFO);
    }

    void resetTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * Called from the task listeners, this clears the task fields at once and posts the dialog
     * work to the UI thread: the progress dialog goes, the fields are filled, the scroll resets
     * and the info dialog opens.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo sInfo) {
        // Clear the task
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, sInfo);

                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo sInfo) {
        // Example: item title T and song title S give T, two line separators, then S, while an
        // empty song title leaves just T. The stream text has five lines: status, current and
        // unique listeners, peak listeners, maximum listeners and bitrate.
        if (sInfo != null && sInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");

            if (sInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + sInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // online is tested against zero, so any nonzero value shows the online status.
            final String shoutcastServerStatus = getString(sInfo.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);

            trackInfoShoutcast = shoutcastServerStatus
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            sInfo.currentListeners, sInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, sInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, sInfo.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, sInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // This method leaves artist, album and year empty, so onPrepareDialog hides those sections
        // unless something else sets the fields.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * @param url The URL to get info for.
     * @return Whether the URL is different than the last bad HTML response received
     */
    private boolean isNewTrackInfo(final String url) {
        // Example: with lastBadHtml null, any non-null URL counts as new, and a null URL never
        // does.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);

                d = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and forgets its
                        // item; with no task running, the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        TextView tv = null;
        View v = null;

        // Initialize any controls in the dialog
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only while the dialog is meant to be shown and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider line and text only when the text is
                    // non-empty, and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    v = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    v = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    v = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // trackInfoScrollY holds the saved offset, or 0 for freshly loaded
                                // info.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // The lookup starts when this dialog is prepared, so a dialog shown again after
                // recreation restarts the lookup for the restored item.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams query the stream's metadata unless that URI failed before, in
                    // which case the info dialog opens at once with ShoutcastInfo.empty().
                    if (item.source.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            trackInfoItem = item;

                            final StreamMetadataTask.LoadListener listener = new StreamMetadataTask.LoadListener() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    loadTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Remember the URL so it is not queried again
                                    lastBadHtml = item.uri;
                                    loadTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                            final StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            // A prior request for this URL returned bad data
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Normal streaming or downloaded file
                        trackInfoItem = item;

                        // Tag results are posted to the UI thread and handed to
                        // Audio309969_TrackInfoLoadCallback together with the item.
                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audio309969_TrackInfoLoadCallback(Audio309969.this, item).onTrackInfo(trackInfo);
                                    }
                                });
                            }
                        };

                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                final String uri = item.uri;
                                // Before the playlist has loaded (a lookup restored with the
                                // activity), the folder is the one that the playlist's path names.
                                final String folder = playlist != null ? playlist.folder : "Audio309969";
                                // Example: folder Audio309969 and URI track.mp3 open
                                // Audio309969/track.mp3; a null or empty folder opens the URI as
                                // it is.
                                final String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + uri : uri;

                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // info dialog opens with ShoutcastInfo.empty().
                                e.printStackTrace();

                                // Clear the task
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            loadTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read through
                            // StreamInfoTask with the item URI.
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[] { item.uri });
                        }
                    }
                } else if (uiHandler != null) {
                    // With no item to look up, the progress dialog is removed in a posted
                    // runnable, after prepare returns.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    // Activity overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission moves the stored request
        // on to the storage permission check; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission granted for WRITE_SETTINGS, continue with the pending request
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Ringtone methods

    private boolean hasTelephony() {
        final TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (t != null) {
            final int phoneType = t.getPhoneType();

            // A device without a phone radio cannot use a ringtone
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // Assume phone can set the ringtone
            return true;
        }
    }

    /**
     * id is the track position and type is one of 1, 2 or 4. External storage must be mounted,
     * live streams are refused and a plain ringtone needs a phone radio; if all checks pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int id, final int type) {
        // Check states
        String state = Environment.getExternalStorageState();
        // Example: with storage unmounted and type 4, the toast names the alarm sound.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage missing
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

                if (audioItem != null) {
                    final boolean isLiveStream = audioItem.source.isLiveStream();

                    if (isLiveStream) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Check for Wi-Fi only
                        boolean okToProceed = true;

                        if (!hasTelephony()) {
                            if (type == 1) {
                                okToProceed = false;

                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        if (okToProceed) {
                            // Start SetRingtoneService to set ringtone
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Maps ringtone type codes 1, 2 and 4 to names. Callers in this class pass only these values,
     * and any other value throws.
     */
    private String getRingtoneTypeName(int source) {
        switch (source) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + source);
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "Y" gives "Song (A, Y)", then the URI if
     * the item allows sharing it. An item without a title uses its URI alone. A non-empty result is
     * wrapped in the listening_to string; an empty one, as for a null item, is returned as is.
     */
    private String buildListeningText(final AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append artist, album and/or year, if any are not null and not empty
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasUri()) {
                    // Add the URL
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                text = "";

                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Wrapping happens once at the end, so both branches above build raw text.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return text;
    }

    // BEGIN View.OnClickListener Implementation

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands the playlist to the service and sends its current index, or 0 without a
        // playlist; the index can be -1 when no row is current.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", index);
                intent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
                startService(intent);

                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();

                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return;
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service when it plays this list. Otherwise only the local
            // index moves and the list is redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Toggle the current shuffle mode
            final Playlist.PlayMode mode = getSavedPlayMode();
            if (mode == Playlist.PlayMode.SEQUENTIAL) {
                setPlayMode(Playlist.PlayMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayMode(Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Step to the next repeat mode
            final Playlist.RepeatMode mode = getSavedRepeatMode();

            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, each step
            // with its own toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // END View.OnClickListener Implementation

    private void startRefreshProgress() {
        // Without the menu item the request is only recorded, and onCreateOptionsMenu shows the
        // progress once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshPending = false;
        } else {
            progressRefreshPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRefreshPending = false;
    }

    /**
     * Sets the seek bar range to the current track and shows the correct status message.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on each call, since onStop drops the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; in any other case
            // times, buttons and status are reset and the list is redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The maximum is the track duration and the progress is the position, both
                    // from the service, so they share one unit.
                    seekBar.setMax(audioService.getDuration());

                    // Example: after onStop or playTrack cleared the title view, or while the
                    // status reads no_track, the now-playing text is shown; otherwise the existing
                    // status is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. User drags seek only when this playlist is
                // playing, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar incomingSeekBar, final int progress,
                            final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Show the updated time
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar incomingSeekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar incomingSeekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));

                stopTitleBlink();

                // Update the list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(final long maxAge) {
        // LOAD names the saved file and the maximum age. PlaylistManagerReceiver takes the loaded
        // result, and a not-loaded broadcast leads to expandPlaylist.
        final Intent i = new Intent("com.pelverel.greendaylagu.Audio309969.PlaylistManager.action.LOAD", null,
                this, Audio309969_PlaylistManager.class);
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309969_playlist.json");
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void savePlaylist() {
        final Intent i = new Intent("com.pelverel.greendaylagu.Audio309969.PlaylistManager.action.SAVE", null, this,
                Audio309969_PlaylistManager.class);
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309969_playlist.json");

        // The SAVE request carries only the file name; the list itself reaches the manager through
        // setCurrentPlaylist, called just before.
        Audio309969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Shows the correct buttons to match the player state.
     *
     * @param isPlaying Whether the player is playing or not
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showStopButton = false;

        // Pause replaces play only when the passed flag is true and the service holds this
        // playlist; otherwise play is shown.
        if (isPlaying && isPlayingThisPlaylist()) {
            showStopButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showStopButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showStopButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle indicator to match the play mode.
     */
    private void updateShuffleIndicator(final Playlist.PlayMode mode) {
        final ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            // SHUFFLE keeps the current icon and tints it with the primary color. SEQUENTIAL and
            // any other mode reset the icon and use the secondary color.
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator based on the current repeat mode.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView i = (ImageView) findViewById(R.id.indicator_repeat);
        if (i != null) {
            // OFF and any other mode use the secondary color. ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the primary color.
            switch (mode) {
                case OFF:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    i.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i.setColorFilter(ThemeUtils.themeColorAttr(this, R.attr.colorPrimary));
                    i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the specified message in a toast.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            // One toast is created lazily and reused, so each message updates it instead of
            // creating another; null or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the text to use for the total time.
     *
     * @param time The total time.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the text to use for the current time.
     *
     * @param time The current time.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the text to show in the status view.
     *
     * @param title The title to show.
     */
    private void setStatusText(final String title) {
        // The text is stored even when the view is missing, because updateSeekBar and the Stopped
        // handler test statusText.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Cancels blinking the current time view.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time view.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * @return Whether the cached file exists on storage.
     */
    private boolean isCachedFilePresent(final String file) {
        // Needs the cache service to turn the cache file name into a path; without it, or with a
        // null or empty name, the file counts as absent.
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    private static String formatTime(final int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Keeps the current track of the service when the playlist is replaced.
     */
    private void syncPlaylistToService(final Playlist newPlaylist) {
        // At both call sites the playlist field already refers to newPlaylist, so the identity
        // check compares the service's list with the new one. A service list that is another
        // object and does not match the new list makes the method return without handing the new
        // list to the service.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // When the service list is a different object that matches the new list, the new
                // list takes over the service's current track.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service list reports index 2, but its item there is not the
                    // service's current item with URI u. The new list is then searched for that
                    // item by identity and then by URI, and if u sits at 5 the new list's current
                    // index becomes 5. An index that is not valid in the new list leaves its
                    // current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state, then replaces the service's list
                // with start index 0.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the shuffle and repeat indicators to match the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedPlayMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receiver for the SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelverel.greendaylagu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for the Audio309969_PlaylistManager. Handles custom broadcast intents sent by the
     * playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares the service's list
                // with the old list; a service with no list counts as matching.
                final boolean serviceHasSameList = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                // Get the options of the playlist before it was loaded/updated
                final Playlist.RepeatMode mode = getSavedRepeatMode();
                final Playlist.PlayMode playMode = getSavedPlayMode();

                // Update the playlist
                final Playlist currentPlaylist = Audio309969_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // Set the previous options on the new or updated playlist
                    playlist.repeatMode = mode;
                    playlist.playMode = playMode;
                    // The new list is reconciled with the service first. Then the view is rebuilt,
                    // which may run a pending autoplay, and the new list is saved through the
                    // manager.
                    syncPlaylistToService(playlist);

                    buildPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    // A service that held the old list, or no list, now gets the new one, even
                    // when syncPlaylistToService returned early.
                    if (serviceHasSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list is loaded, the list is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean serviceHasSameList = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                // Get the options of the playlist before it was loaded/updated
                final Playlist.RepeatMode mode = getSavedRepeatMode();
                final Playlist.PlayMode playMode = getSavedPlayMode();

                // Update the playlist
                final Playlist currentPlaylist = Audio309969_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // Set the previous options on the new or updated playlist
                    playlist.repeatMode = mode;
                    playlist.playMode = playMode;
                    syncPlaylistToService(playlist);

                    // No save here, because the expand request already asked the manager to save.
                    buildPlaylistView();
                    updateModeIndicators();

                    if (serviceHasSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.pelverel.greendaylagu.Audio309969.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // PlaylistStatus.valueOf throws on a status name it does not know. Only an
                    // expanding error changes the UI, by stopping the refresh progress.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so the controls follow the service
            // only while it plays this list.
            if (!isPlayingThisPlaylist()) {
                // Don't change the state of player controls if the playlist is not
                // currently playing
                return;
            }

            if ("com.pelverel.greendaylagu.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pelverel.greendaylagu.extra.STATE");
                final int playerType = intent.getIntExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                final AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        // Immediately show the pause button
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Clear state and show the play button
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The status is cleared unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar restarts the once-a-second updater for the new playing
                        // state.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Make the time blink while playback is paused
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    final int seekPosition = intent.getIntExtra("com.pelverel.greendaylagu.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stationText = intent
                        .getStringExtra("com.pelverel.greendaylagu.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track. A non-empty text that arrives while the
                // service is stopped, with a status other than no_track on screen, blanks the
                // status.
                if (stationText == null || stationText.length() == 0) {
                    // Don't show a null or empty string; show that no track is loaded
                    stationText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    stationText = "";
                }

                setStatusText(stationText);
            } else if ("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.pelverel.greendaylagu.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE");

                if (message != null) {
                    // Only a non-null error message replaces the status.
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache's record of each playlist track with the files on storage and with what
     * the service is playing, off the UI thread. The activity field must be set before execute,
     * since doInBackground reads it without a check. A true result means records changed, and the
     * list is then redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio309969 activity;

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean activityNeedsUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoDeleteCaches comes from CacheSettings.isCacheEnabled and decides whether
                // saved marks are kept for files that are present; autoDownloadCaches allows
                // queued downloads to start.
                final boolean autoDeleteCaches = CacheSettings.isCacheEnabled();
                final boolean autoDownloadCaches = CacheSettings.isAutoDownloadEnabled();

                // Check if a playlist is loaded into the service
                if (activity.audioService != null) {
                    final boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the active track
                    final AudioItem currentTrack = isCurrentList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Go through tracks in list and clean up each one
                    final int trackCount = activity.playlist.size();
                    // isCancelled is tested on every row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            // Check if this item is the current track
                            final boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Check if item is from the cache
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    // Remove the saved status if the file is gone
                                    if (!(autoDeleteCaches && activity.isCachedFilePresent(cacheItem.filename))) {
                                        activity.audioCacheService.markSaved(uri, false);
                                        activityNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item whose file is present, with
                                    // autoDeleteCaches on, becomes saved; otherwise its state
                                    // resets to NONE.
                                    if (autoDeleteCaches && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.audioCacheService.markSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    activityNeedsUpdate = true;
                                }

                                // Get the item's current cache state
                                final CacheItem.CacheState cacheState = cacheItem.state;

                                if (autoDownloadCaches && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download the queued item
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    // Stop playing/streaming
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    activityNeedsUpdate = true;
                                }
                            }

                            // Check if item is currently being played
                            if (isCurrentList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    activityNeedsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    activityNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Go through tracks in list and clean up each one
                    final int trackCount = activity.playlist.size();
                    // Without the service, only the saved and downloaded cleanup runs. Rows still
                    // counted as saved, and rows that are not downloaded, are skipped.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            // Check if item is from the cache
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    if (autoDeleteCaches && activity.isCachedFilePresent(cacheItem.filename)) {
                                        continue;
                                    }

                                    // Remove save status
                                    activity.audioCacheService.markSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (autoDeleteCaches && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.audioCacheService.markSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                activityNeedsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }

            // Boxed to match the AsyncTask result type.
            return new Boolean(activityNeedsUpdate);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The list is redrawn only when the task ran to the end and changed something, and the
            // RecyclerView still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
