/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, using a mini player of seek bar, times, title and transport buttons. The playlist
 * is either built at once from resource arrays or, when expandable, requested from
 * Audio309929_PlaylistManager, which loads, expands and saves a JSON file and answers with local
 * broadcasts. onStart binds the audio service and registers three local receivers, and onStop
 * saves, unbinds and unregisters them, so the UI follows the service only while the screen is
 * visible. Per-track context menus set ringtones through a write-settings step and then a
 * storage-permission step, keyed by pendingRequestCode and pendingRequestArg, or share a track, or
 * look up track info through progress dialog 3 and info dialog 2. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the activity's playlist and the service's
 * playlist.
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
 * Serves as the click listener for the transport buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, so most user input arrives through onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio309929 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getStationIndex, and the share paths
     * pass it to AppUtils.getStationName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Holds the last toolbar color other than -1 reported by onToolbarSwatchReady, which also
     * paints it as the controls' background.
     */
    private int toolbarColor;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText", and several paths compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;

    /**
     * Null until audioServiceConnection connects; onDestroy clears it. Most actions check it and
     * do nothing, or fall back to the local playlist, while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in flight is also undone.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Set only by cacheServiceConnection. While it is null, the download, delete and autoplay menu
     * actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means not registered, which keeps onStart from registering one twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Content view of info dialog 2, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog, restored after layout in onPrepareDialog and reset to 0
     * whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in info dialog 2. They are filled by loadTrackInfo or the info callbacks and
     * kept in the saved state, and an empty or null value hides that section with its heading and
     * divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True only for a fresh launch not opened from the notification. refreshAdapter or
     * onServiceConnected clears it once it has decided whether to start a track, whichever runs
     * with a service present first.
     */
    private boolean autoPlayPending;

    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so a recreated activity sees a lookup in progress and restores with a
     * fresh playlist load request of max age 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should be visible. The dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Saved and restored under "LastBad7Html"; isNewBad7Html compares uris against it.
     */
    volatile String lastBad7Html;

    /**
     * True when the tracks come through the playlist manager (load, expand, save to file) rather
     * than straight from the resource arrays. onRestart and onStop act on it, and it survives
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action of the options menu. It is null before the menu is built or when the
     * refresh action was removed, and showRefreshing and hideRefreshing expand or collapse its
     * action view through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner asked for before the menu existed; onCreateOptionsMenu shows it
     * then. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists only.
     */
    private boolean needRefreshAction;

    /**
     * The list shown in the rows. It may be replaced by the manager's loaded playlist or by the
     * service's matching instance in onServiceConnected.
     */
    private Playlist playlist;
    private CacheHelper pendingPlaylistLoader;

    /**
     * These views are looked up lazily on first use. onStop nulls seekBar and titleView so that
     * they are found again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ringtone type (1 ringtone, 2 notification sound, 3 alarm) and row position waiting on a
     * permission step; -1 in both means nothing waits. Both survive the trip to the settings
     * screen and the permission prompt, and every end of those flows resets them.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so quick repeated mode changes update the same toast instead
     * of queueing new ones.
     */
    private Toast toast;
    /**
     * Filled by applyToolbarColors: primaryColor tints the main controls and active mode
     * indicators, secondaryColor tints shuffle and repeat while they are off.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * Feature switches, all true from the constructor. The first four decide which context menu
     * entries appear and which selections act; showShareAction decides whether the options menu
     * keeps the share action.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * titleBlinker runs its Runnable to blink the elapsed time during a pause; titleBlinkOn is the
     * visibility the next run will set.
     */
    private BlinkHelper titleBlinker;
    private boolean titleBlinkOn;
    /**
     * Created in the constructor on the thread that builds the activity, and used to post task
     * callbacks and dialog changes back to that thread.
     */
    private final Handler handler;

    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Track index taken from the "AutoPlayTrack" extra, or -1 for none. It is dropped for restored
     * or notification launches and cleared once used.
     */
    private int autoPlayTrack;

    /**
     * Polls the service position once a second while playing; see the Runnable built in the
     * constructor.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults: -1 marks no pending request, no rotation and no autoplay track; the player
     * type starts as STREAM until onStart reads the preference.
     */
    public Audio309929() {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        titleBlinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;

        // Blinks the elapsed time while playback is paused
        titleBlinker = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                // Each run flips titleBlinkOn, so successive runs alternate the current time
                // between visible and invisible; nothing happens before the time view has been
                // looked up.
                if( currentTimeView != null ) {
                    if( titleBlinkOn ) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // Each run copies the service position into the seek bar and time text and posts itself
        // again one second later only while the service still plays. The loop therefore ends on
        // its own after pause or stop; updatePlaybackUi starts it.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // With no service or no seek bar (onStop nulls it), a queued run does nothing and
                // does not reschedule.
                if( audioService != null ) {
                    if( seekBar != null ) {
                        int currentPos = audioService.getPosition();

                        // -1 means the service has no position; the bar gets -1, which ProgressBar
                        // clamps to its minimum, and the text shows "0:00".
                        if( currentPos != -1 ) {
                            seekBar.setProgress(currentPos);
                            setCurrentTime(TimeFormatter.format(currentPos));
                        } else {
                            seekBar.setProgress(currentPos);
                            setCurrentTime("0:00");
                        }

                        // Posting on the seek bar runs the next update on the UI thread through
                        // the view's own queue.
                        if( audioService.isPlaying() ) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }

                }
            }
        }
        ;

    }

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
        return getString( R.string.Audio309929_activity_title );
    }
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }
    /**
     * Runs in this order: inflate and wire the controls, set up the list, restore saved state,
     * read the launch intent, decide on autoplay, then build or request the playlist and apply the
     * colors. State restored here is used by the playlist step below, so it must stay ahead of it.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        ViewStub viewStub;
        boolean restoredShowingTrackInfo;
        boolean isFromNotification;
        String s;
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio309929_activity_title );

        // The controls layout is placed into the stub at runtime. With inflated id NO_ID the
        // inflated root keeps its own id, and its buttons are then found by id below.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if( viewStub != null ) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            // Hides the stub's place when inflation gives no view, so no empty gap remains.
            if( viewStub.inflate() == null ) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a first create; the check keeps a view already found.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; unlike the buttons, it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( accentColor == -1 ) {
            accentColor = AppUtils.getStationIndex(this);
        }

        // Becomes true when dialog 2 was showing or a lookup was in progress at save time; it
        // selects max age 0 for the playlist load below.
        restoredShowingTrackInfo = false;

        if( savedInstanceState != null ) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if( pendingTrackItem != null ) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Putting the saved title back at once shows the last text before the service
            // reconnects and sends fresh state.
            s = savedInstanceState.getString("StatusText");

            statusText = s;
            if( s != null ) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        isFromNotification = false;

        // "AutoPlayTrack" selects a row to start; "fromNotification" marks a launch from the
        // player's notification.
        Intent i = getIntent();
        if( i != null ) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh create that is not from the notification may autoplay. Example: after a
        // rotation savedInstanceState is non-null, so autoPlayPending becomes false and
        // autoPlayTrack -1, and playback is not restarted.
        autoPlayPending = savedInstanceState == null && !isFromNotification;
        if( !autoPlayPending ) {
            autoPlayTrack = -1;
        }

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast result will fill the playlist.
        if (!Audio309929_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager. The refresh action is enabled for them,
            // and the saved JSON file is accepted if it is at most 24 hours old.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio309929_track_types, R.array.Audio309929_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000L; // 24 hours in milliseconds

                // With track info on screen before recreation, 0 is passed instead of the 24-hour
                // limit.
                if( !showingTrackInfo && !restoredShowingTrackInfo ) {
                    loadPlaylist(maxAgeMillisecs);
                } else {
                    loadPlaylist(0);
                }

            } else {
                // A plain playlist is built synchronously from the four resource arrays and shown
                // at once, with no manager round trip and no refresh action.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // Same path as expandPlaylist uses for its shell playlist.
                pb.path = "Audio309929/playlist_793270_495624_309929";
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Audio309929_track_files,
                        R.array.Audio309929_track_titles, R.array.Audio309929_track_descriptions,
                        R.array.Audio309929_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the preferences so shuffle and repeat survive restarts.
                resourceBuilder.playMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh create recomputes these flags; a restored one keeps the saved values.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio309929_track_types, R.array.Audio309929_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expansion still running; if the menu isn't built yet,
            // showRefreshing records the request instead.
            if (Audio309929_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Lets the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the primary color from the theme.
        applyToolbarColors(-1);
    }

    /**
     * A toolbarColor of -1 takes the primary color from the theme's toolbar_theme; any other value
     * is used as given. The secondary color is the theme color blended with the primary, or equals
     * the primary when no theme resolves. Primary tints the transport buttons, title and times;
     * secondary tints the shuffle and repeat indicators, which updateShuffleIndicator and
     * updateRepeatIndicator later retint by mode.
     */
    private void applyToolbarColors( int toolbarColor ) {
        int theme;
        ImageView playButton;
        ImageView pauseButton;
        TextView trackTitle;
        TextView timeCurrent;
        ImageView prevButton;
        ImageView nextButton;
        ImageView shuffleIndicator;
        ImageView repeatIndicator;
        TextView timeTotal;

        if( toolbarColor == -1 ) {
            theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            // 0 means the theme attribute did not resolve, and primaryColor keeps its previous
            // value.
            if( theme != 0 ) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeColor(this, theme));
            }

        } else {
            primaryColor = toolbarColor;
        }

        // Secondary starts equal to the primary and is replaced only when the theme resolves.
        secondaryColor = primaryColor;

        theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if( theme != 0 ) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.themeColor(this, theme), primaryColor);
        }

        playButton = (ImageView) findViewById(R.id.play);

        if( playButton != null ) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        pauseButton = (ImageView) findViewById(R.id.pause);

        if( pauseButton != null ) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        trackTitle = (TextView) findViewById(R.id.track_title);
        if( trackTitle != null ) {
            trackTitle.setTextColor(primaryColor);
        }

        timeCurrent = (TextView) findViewById(R.id.time_current);
        if( timeCurrent != null ) {
            timeCurrent.setTextColor(primaryColor);
        }

        prevButton = (ImageView) findViewById(R.id.prev);
        if( prevButton != null ) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        nextButton = (ImageView) findViewById(R.id.next);
        if( nextButton != null ) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if( shuffleIndicator != null ) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeatIndicator != null ) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeTotal = (TextView) findViewById(R.id.time_total);
        if( timeTotal != null ) {
            timeTotal.setTextColor(primaryColor);
        }

    }

    /**
     * The controls' background changes only for a real color, while the status bar color goes to
     * applyToolbarColors as the tint; -1 there falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        LinearLayout playerControls;

        if( toolbarColor != -1 ) {
            this.toolbarColor = toolbarColor;
            playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if( playerControls != null ) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(statusBarColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Binds the audio service and registers the receivers for the visible period; onStop reverses
     * each step.
     */
    @Override
    protected void onStart() {
        IntentFilter intentFilter;
        IntentFilter ringtoneFilter;
        IntentFilter playlistFilter;
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags must be false, so a bind that is still connecting is not requested again.
        if( !serviceBound && !serviceBinding ) {
            serviceBinding = true;

            // PLAYER_TYPE 0 is also passed by the play button and the download-autoplay path.
            Intent audioServiceIntent = new Intent("com.pelverel.greendaylagu.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }


        // The filter lists every action AudioServiceReceiver handles; an action missing here would
        // never reach it.
        if( audioReceiver == null ) {
            intentFilter = new IntentFilter("com.pelverel.greendaylagu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelverel.greendaylagu.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null ) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if( ringtoneReceiver == null ) {
            ringtoneFilter = new IntentFilter("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelverel.greendaylagu.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if( playlistReceiver == null ) {
            // The five manager results that PlaylistManagerReceiver checks for.
            playlistFilter = new IntentFilter("com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the service connects, this shows the idle state; onServiceConnected calls it
        // again with real data.
        updatePlaybackUi();
    }
    /**
     * When returning from the stopped state, an expandable playlist is brought up to date with the
     * manager: after an expansion it is expanded again, and after a save it is reloaded from the
     * file if not older than 24 hours. Other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus playlistStatus;
        super.onRestart();


        if( playlistExpandable ) {

            AdHelper.refresh();
            playlistStatus = Audio309929_PlaylistManager.getStatus(this);
            if( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( playlistStatus == PlaylistStatus.SAVED ) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000L; // 24 hours in milliseconds
                loadPlaylist(maxAgeMillisecs);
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
    /**
     * Saves the scroll position and player state each time the activity leaves the foreground, so
     * refreshAdapter can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();


        savePlaylistState();

        activityRetained = false;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Writes the playlist back to the file, unless the manager is already saving or expanding,
     * then cancels the cache task, unbinds the service and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();



        if( playlistExpandable && !Audio309929_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistToFile();
        }

        if( cacheStatusTask != null ) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if( serviceBound || serviceBinding ) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if( audioReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh lookups on restart; with seekBar null, a still-queued progressUpdater run
        // does nothing.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears a pending spinner request.
        hideRefreshing();
    }
    @Override
    protected void onDestroy() {


        // A lookup still running is cancelled, so its callback finds no live request.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }
    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll position is taken from
     * the live view only while the dialog shows; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);


        if( pendingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if( showingTrackInfo && trackInfoView != null )
        {
            View trackInfoScrollView;


            trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if( trackInfoScrollView != null ) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);


    }
    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty shell playlist
     * with the same path and modes is registered as the manager's current playlist first, then
     * EXPAND is sent with the resource ids and file name. The result arrives as PLAYLIST_EXPANDED
     * or ERROR in PlaylistManagerReceiver, and the spinner shows until then.
     */
    private void expandPlaylist() {


        Intent playlistManager = new Intent("com.pelverel.greendaylagu.Audio309929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio309929_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Audio309929/playlist_793270_495624_309929";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.playMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.className = getClass().getName();
        Playlist playlist = pb.build();

        // Set before startService, so it is already in place when the request is sent.
        Audio309929_PlaylistManager.setCurrentPlaylist(playlist);

        playlistManager.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio309929_track_files);
        playlistManager.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio309929_track_titles);
        playlistManager.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio309929_track_descriptions);
        playlistManager.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio309929_track_types);
        playlistManager.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309929_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file after expanding.
        playlistManager.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManager);

        showRefreshing();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaylistState. If the service is bound, it also settles pending
     * autoplay; without a service, onServiceConnected does that instead.
     */
    private void refreshAdapter() {

        Playlist newPlaylist;

        if( recyclerView == null ) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio309929);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( playlistAdapter != null ) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null ) {
            // "listIndex" lives in the activity's own preferences, not in the shared file from
            // getPrefs.
            int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if( playlist != null && audioService != null ) {
            // Example: autoPlayTrack 3 with the service stopped plays track 3; with the service
            // playing, nothing starts, but the index is still cleared so it cannot fire later.
            if( autoPlayTrack >= 0 ) {
                newPlaylist = audioService.getPlaylist();
                boolean isNewPlaylist = playlist.matches(newPlaylist);

                // Starts only when the service is stopped, or paused on a playlist that doesn't
                // match this one, so a track already playing is never interrupted by autoplay.
                if( audioService.isStopped() ||
                        (audioService.isPaused() && !isNewPlaylist) ) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if( autoPlayPending ) {
                boolean isNewPlaylist;

                newPlaylist = audioService.getPlaylist();
                isNewPlaylist = playlist.matches(newPlaylist);

                if( audioService.isStopped() ||
                        (audioService.isPaused() && !isNewPlaylist) ) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag is left as is.
                return;
            }

            autoPlayPending = false;
        }
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick( int position ) {
        if( position >= 0 ) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Marks the row as current, hands this playlist to the service and asks it to play that index.
     * Nothing is sent when the adapter has no item at the index or no service is bound. If the
     * service isn't bound, the activity binds with the same intent so its UI follows the new
     * playback.
     */
    private void playTrack( int audioPos ) {

        Intent intent;

        if( playlist != null ) {
            playlist.setCurrentIndex(audioPos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(audioPos) : null;

        if( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", audioPos);
            startService(intent);
            // Clearing titleView lets updatePlaybackUi replace the title with the new now-playing
            // text.
            titleView = null;
            if( !serviceBound ) {
                serviceBinding = true;

                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own preferences used for scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelverel.greendaylagu.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored
     * preference, in that order, then shows msg if it is non-empty.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String msg ) {


        if( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value at once.
                editor.commit();
            }
        }

        if( msg != null && msg.length() > 0 ) {
            showToast(msg);
        }

    }
    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
     * reshuffled only when hasSameOrder(playlist) is false, so a list whose order already agrees
     * with the local one is not shuffled a second time. The choice is stored as PLAYLIST_MODE.
     */
    private void setShuffleMode( Playlist.PlayMode shuffleMode, String msg ) {
        Playlist servicePlaylist = null;

        if( playlist != null ) {
            playlist.playMode = shuffleMode;

            if( shuffleMode == Playlist.PlayMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        if( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }

        if( servicePlaylist != null ) {
            servicePlaylist.playMode = shuffleMode;

            if( shuffleMode == Playlist.PlayMode.SHUFFLE ) {
                boolean recreateShuffleList = true;

                if( playlist != null && servicePlaylist.hasSameOrder(playlist) ) {
                    recreateShuffleList = false;
                }

                if( recreateShuffleList ) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if( msg != null && msg.length() > 0 ) {
            showToast(msg);
        }

    }
    /**
     * Reads REPEAT_MODE from the preferences with OFF as default; an unknown stored name makes
     * valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {


        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null);

        if( repeatMode == null ) {
            if( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;
    }
    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getShuffleMode() {


        SharedPreferences prefs = getPrefs();
        Playlist.PlayMode shuffleMode = (prefs != null ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlayMode.SEQUENTIAL.name())) : null);

        if( shuffleMode == null ) {
            if( playlist != null ) {
                shuffleMode = playlist.playMode;
            } else if( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as "listIndex", and the
     * playlist's player state and current index. Nothing is stored before the layout manager
     * exists.
     */
    private void savePlaylistState() {


        int topRow;
        if( layoutManager != null ) {

            topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( topRow == RecyclerView.NO_POSITION ) {
                topRow = 0;
            }

        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putInt("listIndex", topRow);

                if( playlist != null ) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
    /**
     * Share is either pinned to the bar or removed. Refresh is kept only when needRefreshAction is
     * set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem here lets showRefreshing expand it later; removing the item
        // nulls the field, so spinner requests are then only recorded.
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( startProgressWhenReady ) {
                showRefreshing();
            }

        }  else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    /**
     * Each time the menu opens, the radio items for shuffle and repeat are checked from the stored
     * preferences, so they reflect changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem shuffleModeParent = menu.findItem(R.id.shuffle_mode);
        if( shuffleModeParent != null ) {
            SubMenu shuffleModeMenu = shuffleModeParent.getSubMenu();
            if( shuffleModeMenu != null ) {
                int itemId = (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = shuffleModeMenu.findItem(itemId);
                if( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeParent = menu.findItem(R.id.repeat_mode);
        if( repeatModeParent != null ) {
            SubMenu repeatModeMenu = repeatModeParent.getSubMenu();
            if( repeatModeMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch( repeatMode ) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatModeMenu.findItem(itemId);
                if( repeatItem != null ) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle items and for the repeat items when there is no
     * playlist, so those also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        boolean handled = false;

        switch( menuItem.getItemId() ) {
            case R.id.stop:
                if( audioService != null ) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            // Scroll state is saved first so the rebuilt list can return to the same row.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;

            // Share text comes from the service's now-playing text and uri when the service has a
            // current track, otherwise from the local playlist's current item, and as a last
            // resort from the station name. Example: now-playing "Song" with uri "a.mp3" gives the
            // listening_to text for "Song", then a space and "a.mp3".
            case R.id.share:
                String shareText = "";

                if( audioService != null && audioService.hasCurrentTrack() ) {
                    String titleText = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so only the uri is used then.
                    if( titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)) ) {
                        shareText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if( item != null && item.hasUri() ) {
                        if( shareText.length() > 0 ) {
                            shareText += " ";
                        }

                        shareText += item.uri;
                    }

                } else if( playlist != null ) {
                    // -1 means no current item, and the text stays empty for the fallback below.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }

                }

                if( shareText.length() == 0 ) {
                    shareText = getString(R.string.listening_to, AppUtils.getStationName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * False before the service connects, when no playlist exists, or when the service plays a
     * playlist that doesn't match this one; the receiver and buttons use this to tell whether
     * playback belongs to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return ( audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) );
    }

    /**
     * The group id carries the action and the item id carries the row position, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only on devices with
     * telephony), 2 notification sound, 3 alarm and 4 share. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        if( playlist != null ) {
            if( playlist.isValidIndex(position) ) {
                AudioItem item = playlist.getItem(position);
                if( item != null ) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if( ringtoneEnabled && hasTelephony() ) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if( shareEnabled ) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }


            }
        }
    }

    /**
     * The row position comes from the item id and the action from the group id; -1 items go to
     * super. Group 6 shows track info, and every other group is dispatched in the switch.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        int position;
        boolean handled = true;
        int group;
        int adapterChanged;

        position = menuItem.getItemId();
        if( position != -1 ) {
            group = menuItem.getGroupId();

            if( group != 6 ) {
                switch (group) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Setting a sound needs two grants: write-settings first (a settings
                            // screen on API 23 and later), then external storage, which
                            // requestRingtonePermission checks before calling setRingtone.
                            if ( canWriteSettings() ) {
                                requestRingtonePermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if ( canWriteSettings() ) {
                                requestRingtonePermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if ( canWriteSettings() ) {
                                requestRingtonePermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null) {
                                    String shareText = buildShareText(selectedItem);

                                    // Items with no title and no uri give empty text, so the
                                    // station name is shared instead.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                AppUtils.getStationName(this, accentColor));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Group 11 downloads the track and plays it afterwards. A PLAY intent for
                    // AudioService carrying index, player type, playlist id, manager prefix and
                    // title is wrapped in a PendingIntent that the cache service fires after the
                    // download. A second PendingIntent lets the service reload the playlist JSON.
                    // Live streams and items not downloadable are skipped.
                    case 11:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null && selectedItem.isDownloadable()
                                    && !selectedItem.source.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestIdGenerator, so one created here does not match and reuse
                                // an earlier one with the same code.
                                int startRequestId = RequestIdGenerator.next();
                                Intent startIntent;
                                Intent playlistManagerAutoplayIntent;
                                PendingIntent autoplayIntent;

                                Playlist playlistToAutoplay = playlist;
                                String autoPlayTitle = selectedItem.title;
                                startIntent = new Intent("com.pelverel.greendaylagu.audio.action.PLAY", null,
                                        this, AudioService.class);
                                startIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", position);
                                startIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);

                                if( playlistToAutoplay != null ) {
                                    startIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_ID", playlistToAutoplay.id);
                                }

                                startIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio309929_PlaylistManager.getActionPrefix());

                                if( autoPlayTitle != null && !autoPlayTitle.isEmpty() ) {
                                    startIntent.putExtra("com.pelverel.greendaylagu.extra.TITLE", autoPlayTitle);
                                }

                                playlistManagerAutoplayIntent = Audio309929_PlaylistManager.createLoadIntent(this, "Audio309929_playlist.json");
                                startIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestIdGenerator.next(), playlistManagerAutoplayIntent, 0));

                                autoplayIntent = PendingIntent.getService(this, startRequestId, startIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same uri and autoplay intent starts
                                    // it.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selectedItem.uri, false,
                                                true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI",
                                                selectedItem.uri);
                                        downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Group 12 downloads without playing; same live-stream and downloadable checks
                    // as group 11.
                    case 12:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null && selectedItem.isDownloadable()
                                    && !selectedItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Group 13 cancels a download, and only through a bound cache service.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    case 14:
                        playTrack(position);

                        eventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrack(position);

                        eventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Group 16 pauses, but only when the row is the service's current track in
                    // this playlist.
                    case 16:
                        if (audioService != null && playlist != null &&
                                playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    // Group 17 stops under the same condition as pause.
                    case 17:
                        if (audioService != null && playlist != null &&
                                playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    // Group 18 restarts from the start: the current track is sought to 0 and its
                    // cached progress is reset, while for any other row only the cached progress
                    // is reset. Rows are redrawn only when something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            adapterChanged = 0;

                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }

                                adapterChanged = 1;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);

                                adapterChanged = 1;
                            }

                            if (adapterChanged != 0) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, directly or through a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(selectedItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI",
                                            selectedItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.source.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Records the request, then checks the storage permission. With it granted, the sound is set
     * at once and the pending request is cleared. Without it, the system prompt is shown, after an
     * explanation dialog when the platform asks for one, using requestType as request code so
     * onRequestPermissionsResult can map the answer back.
     */
    private void requestRingtonePermission( int requestType, int position ) {


        pendingRequestCode = requestType;
        pendingRequestArg = position;

        if( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                DialogInterface.OnClickListener buttonListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode when the button is pressed, so the
                                // request code matches the stored ringtone type.
                                ActivityCompat.requestPermissions(Audio309929.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            // Declining or any other button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            switch( requestType ) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; closing the dialog another
     * way goes to cancelListener.
     */
    private void showPermissionDialog( String permissionRequestMessage,
                                       DialogInterface.OnClickListener buttonListener,
                                       DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder(this).setMessage(permissionRequestMessage)
                .setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Request codes 1 to 3 equal the ringtone types used in requestRingtonePermission. An empty
     * grantResults, as when the prompt is interrupted, counts as denied. The pending request is
     * cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
                                            int[] grantResults ) {
        switch( requestCode ) {
            case 1:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * That screen returns with request code 50 to onActivityResult, which goes on to the storage
     * step.
     */
    private void requestWriteSettingsPermission( int requestCode, int position ) {


        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface dialog, int which ) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.pelverel.greendaylagu"));
                        startActivityForResult(i, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                }

            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * The write-settings grant exists only from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Forgets the track info lookup, as its result arrives.
     */
    void dismissLoadingState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info dialog is built anew from the fields when it is next shown.
     */
    void clearTrackInfoDisplay() {
        removeDialog(2);
    }

    /**
     * Resets the scroll so the next info dialog opens at the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with the result of a stream metadata lookup or after a failed asset lookup, possibly
     * from a worker thread. The task and pending item are cleared at once, and the dialog work is
     * posted to the UI thread: the progress dialog closes, the fields are rebuilt and dialog 2
     * opens.
     */
    void loadTrackInfo( AudioItem trackItem, ShoutcastInfo shoutcastInfo ) {


        trackInfoTask = null;

        pendingTrackItem = null;

        if( handler != null )
        {


            final AudioItem ti = trackItem;
            final ShoutcastInfo si = shoutcastInfo;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String newLine;
                    removeDialog(3);

                    newLine = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so the empty marker passed
                    // on errors skips the metadata branch. Example: item "Radio" with song "Tune"
                    // gives "Radio", two line separators, then "Tune".
                    if( si != null && si != ShoutcastInfo.empty() ) {
                        if( si.getSongTitle().length() > 0 ) {
                            trackInfoTitle = ti.title + newLine + newLine + si.getSongTitle();
                        } else {
                            trackInfoTitle = ti.title;
                        }

                        String online;
                        // Any non-zero online value counts as online.
                        if( si.online != 0 ) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = online + newLine + getString(R.string.metadata_current_listeners,
                                si.currentListeners, si.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, si.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, si.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, si.bitrate);
                    } else {
                        trackInfoTitle = ti.title;
                        trackInfoShoutcast = "";
                    }


                    // Stream lookups carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = ti.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBad7Html(ti.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html; a null uri gives false. Example:
     * lastBad7Html null and uri "a.mp3" gives true.
     */
    private boolean isNewBad7Html( String uri ) {
        boolean newFile = false;
        if( uri != null && !uri.equals(lastBad7Html) ) {
            newFile = true;

        }
        return newFile;
    }
    /**
     * Id 2 is the track info dialog and id 3 the lookup progress. The framework keeps each dialog
     * until removeDialog, which is why the lookup paths remove dialog 3 when done.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch( id ) {
            case 2:
                // Inflated without a parent and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialog, int which ) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a lookup stops the task and forgets the item; with no task
                // assigned, only the dialog closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * Runs before each showDialog. For id 2 it fills the info view from the fields; for id 3 it
     * starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        View artistSection;
        View artistDivider;
        TextView artistText;
        View albumSection;
        View albumDivider;
        TextView albumText;
        View yearSection;
        View yearDivider;
        TextView yearText;
        View shoutcastSection;
        View shoutcastDivider;
        TextView shoutcastText;
        View descriptionSection;
        View descriptionDivider;
        TextView descriptionText;
        ScrollView scrollView;
        super.onPrepareDialog(id, dialog);



        if( id == 2 ) {
            // Only when the dialog is meant to be visible; otherwise the view keeps its previous
            // contents.
            if( showingTrackInfo && trackInfoView != null ) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if( titleText != null ) {
                    // A null or empty title shows the track_has_no_title string.
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }

                }

                artistSection = trackInfoView.findViewById(R.id.artist_heading);
                artistDivider = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only for a non-empty value, and is set to GONE otherwise, so no
                // empty headings remain.
                if( trackInfoArtist != null &&
                        trackInfoArtist.length() > 0 ) {
                    if( artistSection != null ) {
                        artistSection.setVisibility(View.VISIBLE);
                    }

                    if( artistDivider != null ) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( artistSection != null ) {
                        artistSection.setVisibility(View.GONE);
                    }

                    if( artistDivider != null ) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if( artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                albumSection = trackInfoView.findViewById(R.id.album_heading);
                albumDivider = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if( trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0 ) {
                    if( albumSection != null ) {
                        albumSection.setVisibility(View.VISIBLE);
                    }

                    if( albumDivider != null ) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( albumSection != null ) {
                        albumSection.setVisibility(View.GONE);
                    }

                    if( albumDivider != null ) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if( albumText != null ) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                yearSection = trackInfoView.findViewById(R.id.year_heading);
                yearDivider = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if( trackInfoYear != null &&
                        trackInfoYear.length() > 0 ) {
                    if( yearSection != null ) {
                        yearSection.setVisibility(View.VISIBLE);
                    }

                    if( yearDivider != null ) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( yearSection != null ) {
                        yearSection.setVisibility(View.GONE);
                    }

                    if( yearDivider != null ) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if( yearText != null ) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                shoutcastSection = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if( trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0 ) {
                    if( shoutcastSection != null ) {
                        shoutcastSection.setVisibility(View.VISIBLE);
                    }

                    if( shoutcastDivider != null ) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( shoutcastSection != null ) {
                        shoutcastSection.setVisibility(View.GONE);
                    }

                    if( shoutcastDivider != null ) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if( shoutcastText != null ) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                descriptionSection = trackInfoView.findViewById(R.id.description_heading);
                descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if( trackInfoDescription != null &&
                        trackInfoDescription.length() > 0 ) {
                    if( descriptionSection != null ) {
                        descriptionSection.setVisibility(View.VISIBLE);
                    }

                    if( descriptionDivider != null ) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if( descriptionText != null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null ) {
                            final ScrollView sv = scrollView;
                            // Posted so the scroll happens after the view has laid out the new
                            // text; scrolling earlier could be clamped to the old, shorter
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if( descriptionSection != null ) {
                        descriptionSection.setVisibility(View.GONE);
                    }

                    if( descriptionDivider != null ) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if( descriptionText != null ) {
                        descriptionText.setVisibility(View.GONE);
                    }

                }
            }

        } else if( id == 3 ) {
            // Three routes: a live stream uses StreamMetadataTask when isNewBad7Html allows it and
            // otherwise shows empty stream info, an asset is read with AssetInfoTask, and any
            // other uri goes to StreamInfoTask. Each route ends in dialog 2.
            final AudioItem trackItem = pendingTrackItem;

            if( trackItem != null ) {
                if( trackItem.source.isLiveStream() ) {


                    if( isNewBad7Html(trackItem.uri) ) {
                        pendingTrackItem = trackItem;


                        StreamMetadataTask.LoadListener streamInfoCallback
                                = new StreamMetadataTask.LoadListener() {
                            @Override
                            public final void onLoaded( ShoutcastInfo shoutcastInfo ) {
                                loadTrackInfo(trackItem, shoutcastInfo);
                            }

                            // The error html and code are ignored; the dialog then shows the
                            // item's own title and description.
                            @Override
                            public final void onError( String html, int code ) {
                                loadTrackInfo(trackItem, ShoutcastInfo.empty());
                            }
                        };


                        StreamMetadataTask metadataTask = new StreamMetadataTask(streamInfoCallback);
                        trackInfoTask = metadataTask;

                        // The task gets the stream uri as its single argument, and its listener
                        // then calls loadTrackInfo.
                        metadataTask.execute(new String[] { trackItem.uri });
                        return;
                    }

                    loadTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = trackItem;


                TrackInfoCallback infoCallback = new TrackInfoCallback() {
                    // The tasks report from their worker thread. The dialogs are handled on the
                    // main thread, through handler. A null info is a failure. Tags carry no
                    // description, so the item's own is shown.
                    @Override
                    public final void onTrackInfo( final TrackInfo info ) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if( info != null ) {
                                    onReceiveInfo(info.title, info.artist, info.album, null, info.year, trackItem.description);
                                } else {
                                    onError();
                                }
                            }
                        });
                    }

                    // Title rule: item "My Song" with tag "Track 1" gives "My Song (Track 1)". A
                    // tag equal to the item title, or an item with no title, gives the tag alone,
                    // and an empty tag gives the item title. Null artist, album or year become ""
                    // so their sections hide.
                    public final void onReceiveInfo( String title, String artist,
                                                     String album, String version, String year, String description ) {
                        removeDialog(3);

                        if( !(title == null || title.isEmpty()) ) {
                            if( trackItem.title != null &&
                                    !title.equals(trackItem.title) ) {
                                trackInfoTitle = trackItem.title + " (" + title + ")";
                            } else {
                                trackInfoTitle = title;
                            }

                        } else {
                            trackInfoTitle = trackItem.title;
                        }


                        trackInfoArtist = artist;
                        if( trackInfoArtist == null ) {
                            trackInfoArtist = "";
                        }

                        trackInfoAlbum = album;
                        if( trackInfoAlbum == null ) {
                            trackInfoAlbum = "";
                        }

                        trackInfoYear = year;
                        if( trackInfoYear == null ) {
                            trackInfoYear = "";
                        }

                        trackInfoShoutcast = "";
                        trackInfoDescription = description;
                        trackInfoScrollY = 0;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    // A failed read falls back to the item's own title and description, with the
                    // other sections hidden.
                    public final void onError() {
                        removeDialog(3);
                        trackInfoScrollY = 0;
                        trackInfoTitle = trackItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Assets are read through a file descriptor on a worker task; the return skips the
                // remote lookup below.
                if( trackItem.isAsset() ) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetInfoTask;

                    try {
                        String assetFile = trackItem.uri;
                        // Asset uris are relative to the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3". A null or
                        // empty folder opens the uri as given. Before the playlist has loaded (a
                        // lookup restored with the activity), the folder is the one that the
                        // playlist's path names.
                        String folder = playlist != null ? playlist.folder : "Audio309929";
                        if( folder != null && !"".equals(folder) ) {
                            assetFile = folder + "/" + assetFile;
                        }

                        // openFd throws IOException when the asset can't be opened as a file
                        // descriptor, for example when it doesn't exist.
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
                        return;
                    } catch( IOException ioe ) {
                        // The failure is turned into the plain stream-info path on the UI thread,
                        // so the dialog still opens with the item's title.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if( handler != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    loadTrackInfo(trackItem, ShoutcastInfo.empty());
                                }
                            });
                        }

                        return;
                    }

                }

                // Any other uri is read by StreamInfoTask, which reports through the same
                // callback.
                StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { trackItem.uri });
                return;
            }

            // With no item, the progress dialog is removed in a posted Runnable rather than at
            // once, after this preparation has finished.
            if( handler != null ) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }

        }

    }
    /**
     * Request code 50 is the write-settings screen. The permission is checked again rather than
     * trusting resultCode; if it is now granted and a request is pending, the storage step
     * follows, and otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if( pendingRequestCode != -1 &&
                        pendingRequestArg != -1 ) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }

            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A device counts as having telephony when no TelephonyManager is returned or its phone type
     * is not PHONE_TYPE_NONE. Only the ringtone type needs it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and telephony for the ringtone type. Each failed check shows a toast. When all pass, the
     * item, playlist folder and type go to SetRingtoneService, whose result is broadcast as
     * RINGTONE_SET or ERROR.
     */
    private void setRingtone( int position, int ringtoneType ) {


        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if( playlist != null ) {
                AudioItem selectedItem = null;

                if( playlist.isValidIndex(position) ) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (!selectedItem.source.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType ) {
        String title = null;

        switch( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return title;
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. Examples: title "T" with
     * artist "A", album "B" and year "Y" gives "T (A, B, Y)". Only album and year gives "T (B,
     * Y)". No extras gives "T". Remote items then get a space and their uri. With no title, the
     * uri alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildShareText( AudioItem item ) {
        String title;
        String text = "";
        if( item != null ) {
            title = item.title;
            if( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if( hasArtist ) {
                        title += artist;

                        if( hasAlbum ) {
                            title += ", " + album;

                            if( hasYear ) {
                                title += ", " + year;
                            }

                        } else if( hasYear ) {
                            title += ", " + year;
                        }

                    } else if( hasAlbum ) {
                        title += album;

                        if( hasYear ) {
                            title += ", " + year;
                        }

                    } else if( hasYear ) {
                        title += year;
                    }

                    title += ")";
                }

                if( item.hasUri() ) {
                    if( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String audioUri = item.uri;
                if( audioUri != null && audioUri.length() > 0 ) {
                    text = item.uri;
                }

            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    /**
     * Play, pause and stop go to the bound service as intents and do nothing without it. Prev and
     * next go to the service only while it plays this playlist; otherwise they just move the local
     * current index and redraw the rows, without playing. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick( View view ) {
        if( view != null ) {
            int id = view.getId();

            if( id == R.id.play ) {
                if( audioService != null ) {
                    // Hands over this playlist first, so the service plays from this screen's list
                    // even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 without a playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
                    startService(i);

                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if( id == R.id.pause ) {
                if( audioService != null ) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

            } else if( id == R.id.stop ) {
                if( audioService != null ) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

            } else if( id == R.id.prev ) {
                if( isPlayingThisPlaylist() ) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                }

            } else if( id == R.id.next ) {
                if( isPlayingThisPlaylist() ) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if( playlist != null ) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                }

            } else if( id == R.id.indicator_shuffle ) {
                Playlist.PlayMode shuffleMode = getShuffleMode();
                if( shuffleMode == Playlist.PlayMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch( repeatMode ) {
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
     * If the menu is built, the refresh item's action view is expanded at once. Otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Also clears a remembered request, so a later menu build doesn't show a stale spinner.
     */
    private void hideRefreshing() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;

    }

    /**
     * The seek bar is looked up on each call because onStop drops it; without one nothing is
     * updated. When the service plays this playlist, bar, times, title, polling and play or pause
     * state follow the service; otherwise the controls return to the idle state and the rows are
     * redrawn.
     */
    private void updatePlaybackUi() {
        int duration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar == null ) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if( audioService.hasCurrentTrack() ) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the title view hasn't been found yet, nothing
                // was shown, or the no_track placeholder is shown, so error text or stream titles
                // from broadcasts stay.
                if( titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // The variable holds the position here and the duration below; -1 from the service
                // means unknown in both cases.
                duration = audioService.getPosition();
                if( duration != -1 ) {
                    seekBar.setProgress(duration);
                    setCurrentTime(TimeFormatter.format(duration));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                if( duration != -1 ) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the one-second polling; it stops by itself once the service no longer
                // plays.
                if( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each call. User drags seek the service only
            // while it plays this playlist, but the time text follows the thumb whenever a service
            // is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                    if( fromUser ) {

                        if( audioService != null ) {
                            if( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                }

                @Override
                public final void onStartTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public final void onStopTrackingTouch( SeekBar seekBar ) {
                }
            });

            // true shows the pause button, false the play button; see setPlayPauseVisible.
            setPlayPauseVisible(audioService.isPlaying());

        } else {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Asks the manager to read the saved JSON file if it isn't older than maxAgeMillisecs. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver turns into
     * an expansion.
     */
    private void loadPlaylist( long maxAgeMillisecs ) {
        Intent i = new Intent("com.pelverel.greendaylagu.Audio309929.PlaylistManager.action.LOAD", null, this,
                Audio309929_PlaylistManager.class);
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309929_playlist.json");
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(i);
    }

    /**
     * Registers the current playlist with the manager before sending SAVE for the JSON file; the
     * PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylistToFile() {
        Intent i = new Intent("com.pelverel.greendaylagu.Audio309929.PlaylistManager.action.SAVE", null, this,
                Audio309929_PlaylistManager.class);
        i.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309929_playlist.json");
        Audio309929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Hands the loaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist( Playlist loadedPlaylist ) {
        // When the service's playlist is the activity's own instance, only the player state is
        // copied. When it differs and doesn't match the loaded list, the method returns and the
        // service is left as is. Otherwise the loaded list's current index is set to the service's
        // track: the service playlist's index is kept if it still names the service's current
        // item, else the item is looked up in the loaded list, first as an item, then by uri.
        // Example: the service plays the item at its index 4, which sits at 2 in the loaded list,
        // so index 2 becomes current.
        if( audioService != null && loadedPlaylist != null ) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepareMerge();

                if (!playerPlaylist.isSameAs(playlist)) {
                    if (!playerPlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    int currentPlayingTrackIdx = playerPlaylist.getCurrentIndex();

                    if (currentPlayingTrackIdx == -1
                            || !AudioItem.areSame(playerPlaylist.getItem(currentPlayingTrackIdx), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            currentPlayingTrackIdx = loadedPlaylist.indexOf(serviceTrack);
                            if (currentPlayingTrackIdx == -1) {
                                currentPlayingTrackIdx = loadedPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            currentPlayingTrackIdx = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentPlayingTrackIdx)) {
                        loadedPlaylist.setCurrentIndex(currentPlayingTrackIdx);
                    }
                }

                // Copying the service's state lets the rows show the same playing or paused mark.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The pause button shows only when the argument is true and the service plays this playlist;
     * in every other case the play button shows. Exactly one of the two is visible.
     */
    private void setPlayPauseVisible( boolean paused ) {
        boolean show = false;


        if( paused && isPlayingThisPlaylist() ) {
            show = true;
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if( playButton != null ) {
            if( show ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if( pauseButton != null ) {
            if( show ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * SHUFFLE keeps the current icon, tinted with the primary color; any other mode resets the
     * shuffle icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator( Playlist.PlayMode shuffleMode ) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( shuffleIndicator != null ) {
            switch( shuffleMode ) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }


    }
    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the primary tint, while
     * OFF and any other value show the plain repeat icon in the secondary tint.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeatIndicator != null ) {
            switch( repeatMode ) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.themeColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }


    }
    /**
     * Empty or null text shows nothing. The Toast is made once with empty text and afterwards only
     * gets new text, so a new message replaces the old one on screen.
     */
    private void showToast( String msg ) {
        if( msg != null && msg.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if( toast != null ) {
                toast.setText(msg);
                toast.show();
            }

        }

    }

    private void setTotalTime( String totalTimeText ) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if( totalTimeView != null ) {
            totalTimeView.setText(totalTimeText);

        }
    }
    private void setCurrentTime( String currentTimeText ) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if( currentTimeView != null ) {
            currentTimeView.setText(currentTimeText);

        }
    }
    /**
     * statusText is updated even when no title view exists, so saved state and the placeholder
     * checks see the latest text.
     */
    private void setTrackTitle( String titleText ) {
        statusText = titleText;

        if( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if( titleView != null ) {
            titleView.setText(titleText);

        }
    }
    /**
     * Stops blinking and forces the time visible, so a stop during the hidden phase doesn't leave
     * it hidden; nothing happens before the time view has been found.
     */
    private void stopTitleBlink() {
        if( titleBlinker != null && currentTimeView != null ) {
            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String intentAction = intent.getAction();
            if( !"com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET".equals(intentAction) ) {
                "com.pelverel.greendaylagu.SetRingtoneService.ERROR".equals(intentAction);
            }

        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored modes, sync
     * it into the service and refresh the rows and indicators. LOADED also saves the file,
     * refreshes the player UI and resumes the blink for a paused track, while EXPANDED hides the
     * spinner. NOT_LOADED starts an expansion, and ERROR hides the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean syncPlayer = true;

                // Read as audioService == null || (getPlaylist() != null && !matches): the service
                // gets the new playlist only if bound and either holding none or one matching the
                // old local playlist. The check runs before the local playlist is replaced.
                if( audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist) ) {
                    syncPlayer = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio309929_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is written back to the
                    // file.
                    savePlaylistToFile();

                    // syncPlayer true implies audioService was non-null when checked.
                    if( syncPlayer ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if( titleBlinker != null ) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if( "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();

            } else if( "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean syncPlayer = true;

                if( audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist) ) {
                    syncPlayer = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio309929_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if( syncPlayer ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshing();

            } else if( !"com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelverel.greendaylagu.Audio309929.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;
                if( statusString != null ) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus doesn't
                    // define.
                    playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch( playlistStatus ) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshing();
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
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Everything is ignored unless the service plays this playlist. State changes drive the
     * buttons, blink and seek bar and then redraw the rows. Position changes move the bar,
     * now-playing text becomes the title, and errors replace the title with their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            AudioService.PlayerState playerState;
            String action = intent.getAction();
            if( !isPlayingThisPlaylist() ) {
                return;
            }

            if( "com.pelverel.greendaylagu.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.pelverel.greendaylagu.extra.STATE");
                intent.getIntExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                playerState = AudioService.PlayerState.valueOf(stateName);
                switch( playerState ) {
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // true shows the pause button while the track prepares.
                        setPlayPauseVisible(true);
                        stopTitleBlink();

                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;

                    // The play button returns and the elapsed time starts blinking to mark the
                    // pause.
                    case Paused:
                        setPlayPauseVisible(false);

                        if( titleBlinker != null ) {
                            titleBlinker.start();
                        }

                        break;

                    case Stopped:
                        // The bar may have been dropped by onStop, so it is looked up again.
                        if( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();

                        // A real title is cleared to "", while the no_track placeholder is left
                        // showing.
                        if( statusText != null &&
                                !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if( "com.pelverel.greendaylagu.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    int seekPos = intent.getIntExtra("com.pelverel.greendaylagu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTime(TimeFormatter.format(seekPos));

                }
            } else if( "com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String ds = intent.getStringExtra("com.pelverel.greendaylagu.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped and a real title
                // shows, new text clears the title instead of replacing it.
                if( ds == null || ds.length() == 0 ) {
                    ds = getString(R.string.no_track);
                } else if( audioService != null ) {
                    if( audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)) ) {
                        ds = "";
                    }
                }

                setTrackTitle(ds);

            } else if( !"com.pelverel.greendaylagu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelverel.greendaylagu.broadcast.ERROR".equals(action) ) {
                String currentMessage = intent.getStringExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE");

                if( currentMessage != null ) {
                    setTrackTitle(currentMessage);
                }

            }
        }
    }

    /**
     * In the background, reconciles each playlist row's cache record with the files on disk and
     * with the service's playback state. onPostExecute redraws the rows when anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio309929 activity;

        @Override
        protected final void onPostExecute( Object result ) {
            Boolean isChanged = (Boolean)result;
            // Redraws only when the task wasn't cancelled and something changed.
            if( !isCancelled() && isChanged ) {
                if( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final Object doInBackground( Object[] args ) {
            AudioItem audioItem;
            boolean isChanged = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if( activity.playlist != null && activity.audioCacheService != null ) {
                // autoClear (from isCacheEnabled) gates the file checks. When it is false, a saved
                // mark is always removed and a DOWNLOADED track goes back to NONE.
                boolean autoClear = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if( activity.audioService != null ) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentServiceTrack;
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty(), so no row counts as the current service track.
                    if( isPlayingThisPlaylist ) {
                        currentServiceTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentServiceTrack = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();

                    for( int i = 0; i < trackCount; ++i ) {
                        if( isCancelled() ) {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);
                        if( audioItem != null ) {
                            String trackUri = audioItem.uri;
                            boolean isCurrentServiceTrack = audioItem.isSameAs(currentServiceTrack);

                            // Only uris the cache service tracks are examined.
                            if( activity.audioCacheService.isTracked(trackUri) ) {
                                CacheItem trackCacheItem = activity.audioCacheService.getCacheItem(trackUri);

                                // A saved mark stays only if its file still exists.
                                if( trackCacheItem.saved ) {
                                    boolean keepTrack = false;

                                    if( autoClear && activity.audioCacheService != null &&
                                            trackCacheItem.filename != null &&
                                            trackCacheItem.filename.length() > 0 ) {
                                        File downloadFile = new File(activity.audioCacheService.getFilePath(trackCacheItem.filename));

                                        if( downloadFile.exists() ) {
                                            keepTrack = true;
                                        }
                                    }

                                    if( !keepTrack ) {
                                        activity.audioCacheService.markSaved(trackUri, false);
                                        isChanged = true;
                                    }
                                } else if( trackCacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean saveTrack = false;

                                    if( autoClear && activity.audioCacheService != null &&
                                            trackCacheItem.filename != null &&
                                            trackCacheItem.filename.length() > 0 ) {
                                        File downloadFile = new File(activity.audioCacheService.getFilePath(trackCacheItem.filename));

                                        if( downloadFile.exists() ) {
                                            saveTrack = true;
                                        }
                                    }

                                    if( saveTrack ) {
                                        activity.audioCacheService.markSaved(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    isChanged = true;
                                }

                                CacheItem.CacheState trackStatus = trackCacheItem.state;

                                // Queued tracks are downloaded when auto download is on, except
                                // live streams and items not downloadable. A track marked PLAYING
                                // or STREAMING that isn't the service's current track here is set
                                // to STOPPED.
                                if( autoDownload &&
                                        trackStatus == CacheItem.CacheState.QUEUED ) {
                                    if( audioItem.isDownloadable() && !audioItem.source.isLiveStream() ) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if((trackStatus == CacheItem.CacheState.PLAYING
                                        || trackStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentServiceTrack)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's live state.
                            if( isPlayingThisPlaylist ) {
                                // It is the current playlist, so check if it is the current track
                                if( isCurrentServiceTrack ) {
                                    if( activity.audioService.isPlaying() ) {
                                        if( activity.audioService.isStreaming() ) {
                                            activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        }

                                        isChanged = true;
                                    } else if( activity.audioService.isPaused() ) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. Rows that need no change
                    // continue without touching isChanged.
                    int trackCount;
                    String trackUri;
                    trackCount = activity.playlist.size();

                    for( int i = 0; i < trackCount; ++i ) {
                        if( isCancelled() ) {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);
                        if( audioItem != null ) {
                            trackUri = audioItem.uri;

                            if( activity.audioCacheService.isTracked(trackUri) ) {
                                CacheItem trackCacheItem = activity.audioCacheService.getCacheItem(trackUri);

                                if( !trackCacheItem.saved ) {
                                    if( trackCacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }

                                    boolean saveTrack = false;

                                    if( autoClear && activity.audioCacheService != null &&
                                            trackCacheItem.filename != null &&
                                            trackCacheItem.filename.length() > 0 ) {
                                        File downloadFile = new File(activity.audioCacheService.getFilePath(trackCacheItem.filename));

                                        if( downloadFile.exists() ) {
                                            saveTrack = true;
                                        }
                                    }

                                    if( saveTrack ) {
                                        activity.audioCacheService.markSaved(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    boolean keepTrack = false;

                                    if( autoClear && activity.audioCacheService != null &&
                                            trackCacheItem.filename != null &&
                                            trackCacheItem.filename.length() > 0 ) {
                                        File downloadFile = new File(activity.audioCacheService.getFilePath(trackCacheItem.filename));

                                        if( downloadFile.exists() ) {
                                            keepTrack = true;
                                        }
                                    }

                                    if( keepTrack ) {
                                        continue;
                                    }

                                    activity.audioCacheService.markSaved(trackUri, false);
                                }

                                isChanged = true;
                            }
                        }
                    }
                }
            } else if( activity.playlist != null ) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }

    }
    /**
     * On connect, the service is taken from the binder's reference and made to use
     * "audio_cache.dat", merged with "Audio309929_cache.dat". Disconnect clears the bound flag and
     * pendingPlaylistLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName name, IBinder serviceBinder ) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio309929_cache.dat");
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };

    /**
     * On connect, the service is stored, the UI refreshed and the blink resumed for a paused
     * track. If the service holds a non-empty playlist matching this one, the activity adopts that
     * instance for its field and adapter; if it holds none or an empty one, it gets this playlist.
     * Pending autoplay is settled next, then the mode indicators are refreshed.
     */
    private ServiceConnection audioServiceConnection
            = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName name, IBinder serviceBinder ) {
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if( titleBlinker != null ) {
                    titleBlinker.start();
                }
            }

            if( playlist != null && audioService != null ) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if( audioPlaylist != null && audioPlaylist.size() != 0 ) {
                    if( playlist.matches(audioPlaylist) ) {
                        // From here on the field refers to the same object the service returned,
                        // instead of the separately loaded copy.
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this one, so later
                    // play actions and position queries refer to these tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // As in refreshAdapter, pending autoplay starts a track only if the service is
                // stopped, or paused on another playlist.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if( autoPlayTrack >= 0 ) {
                    if( canStart ) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay markers are cleared whether or not a track started, so
                    // autoplay is tried at most once per launch.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {
                    if( canStart ) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }

    };
}
