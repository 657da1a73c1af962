/*
 * Drives an audio playlist screen whose list, controls and menus talk to a separate AudioService
 * through intents and a bound reference. The list is built from resource arrays or, when
 * expandable, loaded, expanded and saved by a playlist manager service that answers with local
 * broadcasts; each new list is merged into the service so both share one object. Service
 * broadcasts and a one-second poller keep the seek bar, times, title and play or pause button
 * current. Row menus set sounds behind permission gates, share, manage downloads or open a
 * track-info dialog filled by background tasks. onStart binds and registers receivers; onStop
 * undoes both.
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
 * The activity is the click listener for the control buttons and the playlist adapter's item-click
 * and context-menu listener. The adapter therefore reports row clicks to onItemClick and asks
 * onCreateItemContextMenu for row menus. Most state lives in fields shared by the lifecycle
 * callbacks, the two service connections, the receivers and the posted runnables.
 */
public class Audio309933 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * primaryColor tints the play, pause, prev and next icons, the title and both time texts, and
     * also the shuffle or repeat icon while its mode is on. secondaryColor tints shuffle and
     * repeat while they are off. applyColors recomputes both.
     */
    private int primaryColor;
    private int secondaryColor;
    private int swatchColor;
    /**
     * The text last passed to setTrackTitle, kept even when no title view exists and saved across
     * recreation. updatePlayerUi and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it
     * with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Cached title view. onStop and playTrack set it back to null, and updatePlayerUi treats null
     * here as leave to overwrite whatever title is shown with the service's now-playing text.
     */
    private TextView titleView;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. playTrack
     * binds again while it is false.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean serviceBinding;
    private boolean autoStartPending;
    private boolean configChanging;
    private PlayerType playerType;
    private CacheRefreshTask cacheTask;
    private SeekBar seekBar;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * (track-info results and the fallback runnables) runs on the main thread, where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation;
    /**
     * Row index from the AutoPlayTrack extra, or -1 for none. It is consumed and reset to -1 by
     * whichever of onServiceConnected and refreshList first has both a playlist and a service.
     */
    private int autoPlayIndex = -1;
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;
    /**
     * The four context-menu flags and shareActionEnabled are all set true in onCreate. The context
     * flags gate both the entries added in onCreateItemContextMenu and the actions run in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    @Override public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override protected boolean isDetailActivity() {
        return false;
    }
    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309933_activity_title);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }


    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Overridden with an empty body and no call to super, so the superclass's handling of the
     * user-leave hint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Field defaults, both service connections, the blink animator and the position poller are
     * created before super.onCreate. After it come the wiring of the controls, the restore of
     * saved state, the auto-start flags from the intent, loading or building the playlist, and
     * finally the colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This value stays only if applyColors(-1) at the end of onCreate finds no toolbar_theme
        // attribute. secondaryColor below is always replaced there, either by the primary color or
        // by a blend.
        this.primaryColor = -536870913;

        // onStart replaces this with the player type read through PodcastPreferences.
        this.playerType = PlayerType.STREAM;
        this.secondaryColor = -536870913;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;

        this.titleVisible = false;

        this.lastRotation = -1;
        // Used for both binds. onStart binds with the START intent, and playTrack binds with its
        // play intent when no connection exists yet.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast result can still be null. Every later use in this callback checks
                // audioService first, and the icon updates at the end run either way.
                audioService = (AudioService)(((ServiceBinder)binder).serviceRef.get());
                serviceBound = true;
                // Redraws the controls against the playlist as it stands before the sync below.
                updatePlayerUi();
                if (audioService != null && isPlayingThisPlaylist()) {
                    AudioService.PlayerState state = audioService.getState();
                    // A paused track of this playlist restarts the blinking time display after
                    // reconnecting.
                    if (state == AudioService.PlayerState.Paused && progressAnimator != null) {
                        progressAnimator.start();
                    }
                }

                // Settles which playlist object is shared. If the service already holds the same
                // playlist, the activity adopts the service's instance so both see one current
                // index. If the service holds nothing or an empty list, ours is handed over. A
                // different non-empty playlist in the service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Each hand-over of a playlist to the service in this class is
                            // followed by startIndex 0, and here auto-start is also switched off.
                            // Playback in this class is begun by the explicit play intents from
                            // playTrack and onClick.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // The adapter is rebound to the service's instance, so the rows and
                            // the service use one object.
                            PlaylistAdapter adapter = (PlaylistAdapter)(recycler.getAdapter());
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }

                    // An explicit AutoPlayTrack index wins over the plain auto-start at track 0.
                    // Both flags are cleared here so the track starts only once, even if the
                    // service reconnects. As in refreshList, a track starts only if the service is
                    // stopped, or paused on another playlist.
                    boolean canStart = audioService.isStopped() ||
                            audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                    if (autoPlayIndex >= 0) {
                        if (canStart) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        if (canStart) {
                            playTrack(0);
                        }
                        autoStartPending = false;
                    }
                }

                // The icons are refreshed from the stored preferences on every connection, whether
                // or not the playlist sync above ran.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag drops. audioService keeps its last reference until onDestroy, so
                // code that checks it for null still sees the old object.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The stored reference lets the context actions and CacheRefreshTask call the
                // cache service directly. Without it, download and delete fall back to sending
                // intents.
                cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceRef.get());
                cacheServiceBound = true;
                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeCache("Audio309933_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                playlistLoader = null;
            }
        };
        // While paused, each animator tick toggles the current-time text. It starts hidden because
        // titleVisible begins false. stopProgressAnimation makes it visible again.
        this.progressAnimator = new BlinkHelper(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
            }
        });
        // Reschedules itself every 1000 ms only while the service is playing, so the loop ends on
        // pause or stop. updatePlayerUi and the state receiver restart it.
        this.progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    // A tick that was already queued when onStop cleared seekBar lands here and
                    // ends the loop, because nothing reposts it.
                    if (seekBar == null) {
                        return;
                    }

                    // The position uses the same unit as the seek bar maximum, which
                    // updatePlayerUi takes from getDuration.
                    int time = audioService.getPosition();
                    // A position of -1 is shown as 0:00. SeekBar clamps the -1 progress to its
                    // minimum.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };

        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart uses this manager, so only broadcasts sent within
        // this app's process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio309933_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // When the stub is missing, the controls are still looked up by id below. Each lookup
        // tolerates a missing view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout rather
            // than taking one from the stub; onToolbarSwatchReady later finds them by
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                // Hide the stub so that it does not take up space
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached in fields because setPlayingUi flips their
        // visibility, and it repeats this same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are not stored. onClick tells all buttons apart by view
        // id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view. playTrack, updatePlayerUi, onClick and the receivers
        // call recycler.getAdapter() without checking recycler for null.
        recycler = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the adapter's contents do not change its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once. The share actions use it to pick the station name when there is no other
        // text.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getStationIndex(this);
        }

        // The track info dialog needs restoring if it was open or if a fetch for pendingItem was
        // still running when state was saved.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Restored so that a live stream already known to give no status line is not queried
            // again after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Falls back to 0 because onSaveInstanceState writes this key only while the info
            // dialog is open.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once. updatePlayerUi may replace it later if it is
            // the no_track text or if titleView has been cleared.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // When the manager is idle, the block below recomputes playlistExpandable anyway. The
            // saved values of these flags matter mainly while a manager run is active.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoStartPlayback = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing, so an ordinary launch has no explicit row.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        if (intent != null) {
            autoStartPlayback = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start applies only to a fresh launch that did not come from the notification. The
        // flag is consumed on the first service connection or list refresh that has both a
        // playlist and a service.
        autoStartPending = savedInstanceState == null && !autoStartPlayback;
        // Example: after a rotation savedInstanceState is non-null, so autoStartPending is false
        // and an AutoPlayTrack of 3 in the original intent becomes -1. Nothing restarts playback.
        // A launch from the notification gives the same result.
        if (!autoStartPending) {
            autoPlayIndex = -1;
        }

        // Only one playlist manager run at a time. When none is active, an expandable playlist is
        // loaded through the manager and a fixed one is built straight from the resource arrays.
        // When one is active, only the flags are set and its broadcast supplies the playlist
        // later.
        if (!Audio309933_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decides between the manager route and building the list right here from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio309933_track_types, R.array.Audio309933_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu and is saved with the
                // state.
                needRefresh = true;
                long delay = 0L;
                // The playlist file may be reused for up to one day (24 × 60 × 60 × 1000 =
                // 86,400,000 ms). A max age of 0 is passed instead when the track info dialog is
                // showing or being restored.
                if (!showingTrackInfo && !trackInfoPending) {
                    delay = 86400000L;
                }
                // The manager answers by broadcast. PLAYLIST_LOADED installs the list and
                // PLAYLIST_NOT_LOADED leads to expandPlaylist; PlaylistManagerReceiver handles
                // both.
                loadPlaylist(delay);
            } else {
                // Built with the same path, load mode, modes and class name that expandPlaylist
                // gives the manager, but filled here from the resource arrays in one step.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio309933/playlist_793270_495624_309933";
                // fromResources returns the builder to continue with, so its result replaces the
                // local variable before the remaining settings are made.
                builder = builder.fromResources(this, R.array.Audio309933_track_files, R.array.Audio309933_track_titles, R.array.Audio309933_track_descriptions, R.array.Audio309933_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, not from the resources.
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                // refreshList runs at once because no manager broadcast follows for a list built
                // here. It also handles a pending auto-start if the service is already connected.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On recreation the saved flags are kept. They are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio309933_track_types, R.array.Audio309933_track_files);
                needRefresh = playlistExpandable;
            }

            // While the menu is not yet created, this only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio309933_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady calls applyColors again
        // later with the swatch text color.
        applyColors(-1);
    }

    /**
     * -1 selects the toolbar theme's text color. Any other value is used as the color directly, so
     * opaque white (also -1 as an int) cannot be passed explicitly.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int t = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (t != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeColor(this, t));
            }
        } else {
            this.primaryColor = color;
        }

        // The secondary color falls back to the primary when the theme has no toolbar_theme
        // attribute. Shuffle and repeat use it when their mode is off.
        this.secondaryColor = this.primaryColor;
        int t = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (t != 0) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.themeColor(this, t), this.primaryColor);
        }

        // Each tint is skipped when its view is missing, so a layout without some of the controls
        // still works.
        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView)this.findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * A swatch of -1 means none is available, and the control background is left unchanged.
     */
    @Override protected void onToolbarSwatchReady(int pot, int tc) {
        if (pot != -1) {
            this.swatchColor = pot;

            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        // Runs with or without a swatch. A tc of -1 falls back to the theme colors.
        applyColors(tc);
    }
    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding and the three local receivers start here and end in onStop. The screen therefore
     * reacts to service and manager broadcasts only between those two calls.
     */
    @Override protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService while the first connection is still pending.
        // Both flags are cleared only when onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0. playTrack binds with its
            // own play intent instead.
            Intent intent = new Intent("com.pelverel.greendaylagu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings
            // it up.
            this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        }
        // Receivers are registered in onStart and removed in onStop. The null checks keep a
        // repeated onStart from registering twice.
        if (serviceReceiver == null) {
            // These five actions are exactly the ones AudioServiceReceiver tests.
            IntentFilter filter = new IntentFilter("com.pelverel.greendaylagu.broadcast.STATE_CHANGED");
            filter.addAction("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelverel.greendaylagu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.greendaylagu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // These actions carry the Audio309933 prefix, the same one this screen uses for the
            // manager's LOAD, SAVE and EXPAND intents.
            IntentFilter filter = new IntentFilter("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs after registration so the controls match the service before any broadcast arrives.
        // With no service reference yet, it shows the idle state: seek bar off, both times "0:00"
        // and the no_track title.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After coming back, a playlist the manager finished expanding meanwhile is expanded
        // again. A saved one is reloaded with the one-day max age.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Any status other than EXPANDED or SAVED leaves the current list alone.
            PlaylistStatus status = Audio309933_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and, when there is a playlist, its player state and
        // current index. refreshList reads listIndex back to restore the scroll position.
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saves only when the manager is not busy, so a save or expand still running is not
            // overlapped by another save.
            if (!Audio309933_PlaylistManager.isSavingOrExpanding(this)) {
                // Runs on every stop of an expandable list, so the saved file follows the list as
                // it was when the screen stopped.
                savePlaylist();
            }
        }

        // cancel(true) makes the task's loops stop at their next isCancelled check. AsyncTask then
        // calls onCancelled instead of onPostExecute, so the rows are not redrawn.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for onServiceConnected is undone too: bindService has
        // registered the connection already.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after restart. Track title, seek bar and player UI
        // refresh against the new view state.
        titleView = null;

        seekBar = null;
        // Also clears startProgressWhenReady, so a request made while the menu was missing does
        // not start the spinner when the screen comes back.
        hideRefreshIcon();
    }

    @Override protected void onDestroy() {
        // The track-info task is cancelled only here, not in onStop, so a fetch keeps running
        // while the activity is stopped but still alive.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // Drops the service reference that onServiceDisconnected leaves in place.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. onPause clears it again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same name, including "LastBad7Html"
     * and "GettingTrackInfo".
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Written only while a fetch is pending. onCreate treats its presence as a reason to
        // restore the info dialog and to load the playlist with a max age of 0.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the info dialog is open. Otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View tiv = trackInfoView.findViewById(R.id.scrollview);
            if (tiv != null) {
                trackInfoScrollY = tiv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager gets an empty playlist with the same path, modes and owner through its static
     * slot. It fills it from the resource arrays named in the extras and saves it when done.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelverel.greendaylagu.Audio309933.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio309933_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio309933/playlist_793270_495624_309933";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The slot is filled before the intent is sent, so it is in place when the manager handles
        // EXPAND.
        Audio309933_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309933_track_files);
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309933_track_titles);
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309933_track_descriptions);
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309933_track_types);
        // This is the same file name that loadPlaylist and savePlaylist use, so an expanded list
        // is saved where the next load looks.
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309933_playlist.json");
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop hides
        // it.
        showRefreshIcon();
    }

    /**
     * Binds or rebinds the adapter, restores the saved scroll row, then consumes a pending
     * auto-start once both a playlist and the service exist. It shares that job with
     * onServiceConnected, so whichever sees both first starts playback and clears the flags.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio309933));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list scroll position lives in this activity's own preferences (getPreferences),
        // apart from the repeat and shuffle settings in getPrefs.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a service, the auto-start flags stay set for onServiceConnected to
        // handle.
        if (playlist == null || audioService == null) {
            return;
        }


        // Auto-play acts only if the service is stopped, or paused on another playlist. Playback
        // already running is left alone, but the flags are cleared either way.
        if (autoPlayIndex >= 0) {
            boolean playlistMatch = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistMatch) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoStartPending = false;
        } else if (autoStartPending) {
            boolean playlistMatch = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistMatch) {
                playTrack(0);
            }
            autoStartPending = false;
        }
    }

    /**
     * A click goes through playTrack, which sends a play intent for the row even when that row is
     * already playing.
     */
    @Override public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        Audio309933.this.getEventPrefix();
        Audio309933.this.getActivityTitleForAnalytics();
    }

    /**
     * The playlist index moves even when the row has no item or the service is not connected.
     * Playback is sent only when both exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter while the index is set on the playlist, so the adapter
        // must hold this same playlist for the two to agree.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist on every play, replacing whatever list it held
            // before.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Example: tapping row 2 sets the playlist's current index to 2 and sends the play
            // action with TRACK_INDEX 2.
            startIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing titleView lets the next updatePlayerUi replace the shown title with the new
            // now-playing text.
            titleView = null;
            // If the service is not bound yet, the start intent is also used to bind, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named file, apart from the activity's own preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelverel.greendaylagu.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies one repeat mode everywhere it is kept: the service, the activity's playlist, the
     * icon and the stored preference. commit writes before returning, so the next getRepeatMode,
     * from onPrepareOptionsMenu or the indicator button, reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Saved under REPEAT_MODE as the enum name. getRepeatMode reads it back with valueOf.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both the activity's playlist and the service's copy get the new mode. This keeps shuffle and
     * sequential order in step whichever one is played next.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String toastText) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                // Turning shuffle on reshuffles the activity's list every time, even if it was
                // already shuffled.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                Playlist activityPlaylist = this.playlist;
                if (activityPlaylist != null) {
                    // The service's copy is reshuffled only when hasSameOrder reports that it
                    // differs from the activity's list.
                    if (!servicePlaylist.hasSameOrder(activityPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // With no activity playlist there is nothing to compare with, so the service's
                    // copy is shuffled.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A stored name that no longer matches a RepeatMode constant makes valueOf throw, so renaming
     * constants breaks saved settings. With no stored value the default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // valueOf either returns a constant or throws, so mode is null here only when getPrefs
        // returned null. In that case the playlist and then the service supply the mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist !=  null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Example: with row 4 partly scrolled off the top and row 5 fully shown, 5 is stored,
            // and refreshList later scrolls back to row 5.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareActionEnabled is set, share is always shown as a toolbar action with its own
        // icon; otherwise the item is removed from the inflated menu.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (this.needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat items follow the
     * stored preferences, including changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu subMenu = shuffleParent.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem shuffleItem = subMenu.findItem(shuffleMode == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu subMenu = repeatParent.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    // A repeat mode not listed above checks the "off" item.
                    default:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // false hands the item to the superclass. The shuffle items and the repeat items with no
        // playlist go that way after acting.
        boolean newItemSelectedFlag = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is stored before the list is rebuilt through the manager.
                this.saveListState();
                this.expandPlaylist();
                Audio309933.this.getEventPrefix();
                Audio309933.this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast. It neither scrolls nor selects a row.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String desc = "";
                // The shared text prefers the service's now-playing title and URI. It falls back
                // to the selected playlist item, then to the app name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(this.getString(R.string.no_track))) {
                        desc = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (desc.length() > 0) {
                            // Example: now-playing text "Song" and URI "u" give the listening_to
                            // text for "Song", then a space, then "u".
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = this.playlist.getCurrentItem();
                    desc = this.describeItem(selectedItem);
                }
                if (desc.length() == 0) {
                    String title = AppUtils.getStationName(this, themeIndex);
                    desc = this.getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                // Started without a chooser. The system resolves ACTION_SEND to an app or asks the
                // user.
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                newItemSelectedFlag = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                newItemSelectedFlag = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // With a playlist the repeat item is consumed here. Without one nothing changes
                // and the superclass gets the item.
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                newItemSelectedFlag = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                newItemSelectedFlag = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                newItemSelectedFlag = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop is sent to the service as an intent carrying its stop action, not as a
                    // direct call.
                    Intent nowPlayingIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(nowPlayingIntent);
                }
                break;
            }
            default: {
                newItemSelectedFlag = false;
            }
        }
        if (newItemSelectedFlag) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Most controls, the seek bar and every service broadcast depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No menu is built for an index outside the playlist.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // A null item still gets a generic header and the other entries, but no track-info entry.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids are action codes read back in onContextItemSelected: 1 ringtone, 2
            // notification, 3 alarm, 4 share, 6 track info.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone option appears only on devices with telephony.
        if (ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        // Notification and alarm entries do not depend on telephony.
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem aItem) {
        // Each row menu item carries the row index as its item id and the action as its group id
        // (see onCreateItemContextMenu).
        int index = aItem.getItemId();
        // Items with id -1 carry no row index and go to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(aItem);
        }

        switch (aItem.getGroupId()) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Two gates run in order. Write-settings access comes first (via
                    // requestWriteSettings and onActivityResult), then the storage permission in
                    // checkPermissionThenSet.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    // When describeItem returns empty, the share text falls back to the station
                    // name. A missing item or playlist only shows a toast.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String selectedItemDesc = describeItem(selectedItem);
                            if (selectedItemDesc.length() == 0) {
                                String title = AppUtils.getStationName(this, this.themeIndex);
                                selectedItemDesc = this.getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedItemDesc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(index);
                    if (aitem != null) {
                        aitem.source.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        pendingItem = aitem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Downloads a downloadable, non-live row and hands the cache a PendingIntent that
            // starts that row in AudioService when it is sent.
            case 11: {
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(index);
                    if (aitem != null &&
                            aitem.isDownloadable() &&
                            !aitem.source.isLiveStream()) {
                        // Use a request ID to make sure each is unique
                        int requestID = RequestIdGenerator.next();
                        // This local copy shadows the field and holds the same playlist.
                        // PLAYLIST_ID is added only when it exists.
                        Playlist playlist = this.playlist;
                        String desc = aitem.title;
                        Intent playIntent = new Intent("com.pelverel.greendaylagu.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix and, below, the load PendingIntent travel with the
                        // play intent, alongside the track index and title.
                        playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_MANAGER_PREFIX", Audio309933_PlaylistManager.getActionPrefix());
                        if (desc != null && !desc.isEmpty()) {
                            playIntent.putExtra("com.pelverel.greendaylagu.extra.TITLE", desc);
                        }
                        // Specify a playlist load intent to use if the playlist must be created
                        Intent loadIntent = Audio309933_PlaylistManager.createLoadIntent(this, "Audio309933_playlist.json");
                        // A second request code keeps the playlist-load PendingIntent apart from
                        // the play one. PendingIntent.getService returns an existing matching
                        // intent when the request code and intent are equal.
                        int playPlaylistRequestId = RequestIdGenerator.next();
                        PendingIntent playlistIntent = PendingIntent.getService(this, playPlaylistRequestId, loadIntent, 0);
                        playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestID, playIntent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the same download is requested by
                            // starting the service with an intent.
                            if (cacheService != null) {
                                cacheService.startDownload(aitem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", aitem.uri);
                                downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio309933.this.getEventPrefix();
                            Audio309933.this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads a downloadable, non-live row without playing it. The intent fallback sets
            // AUTOPLAY false and carries no play intent.
            case 12: {
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(index);
                    if (aitem != null &&
                            aitem.isDownloadable() &&
                            !aitem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(aitem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", aitem.uri);
                            downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Unlike download and delete, it has no
            // intent fallback.
            case 13: {
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem aitem = playlist.getItem(index);
                    if (aitem != null) {
                        cacheService.cancelDownload(aitem.uri);
                    }
                }
                break;
            }
            // Both groups start the row through playTrack, like a plain click.
            case 14: {
                playTrack(index);
                Audio309933.this.getEventPrefix();
                Audio309933.this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(index);
                Audio309933.this.getEventPrefix();
                Audio309933.this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                boolean doPauseResume = false;
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    doPauseResume = true;
                }
                if (doPauseResume) {
                    // startIndex and auto-start are reset before the pause intent, just as before
                    // the play intents.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            // Same rule as group 16, sending the stop action instead.
            case 17: {
                boolean doPauseResume = false;
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    doPauseResume = true;
                }
                if (doPauseResume) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Restarting from the beginning always clears the saved position of the row. The
                // service also seeks to 0 only when that row is what it is playing.
                boolean doReset = false;
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        doReset = true;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // The saved position is keyed by the row's URI, and 0 means the row
                            // restarts from the beginning.
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        doReset = true;
                    }

                    if (doReset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            // Rows are redrawn to pick up the reset.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound service, or with a DELETE intent
            // when there is none.
            case 19: {
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(index);
                    if (aitem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(aitem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", aitem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(aItem);
            }
        }
        // Every handled group reports the item as consumed, even one whose action was skipped.
        return true;
    }

    private void checkPermissionThenSet(int mode, int selectedItemIndex) {
        // permissionRequestCode doubles as the request code passed to requestPermissions, so
        // onRequestPermissionsResult cases 1–3 match the menu groups. permissionTrackType holds
        // the row index. -1 in either means nothing is pending.
        this.permissionRequestCode = mode;
        this.permissionTrackType = selectedItemIndex;
        // If storage is already granted, the sound is set at once and the pending values are
        // cleared. Otherwise the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale shows only when the system reports that it should. Its OK button makes
            // the same request with permissionRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageText = getString(R.string.file_save_permission_request);
                showPermissionRationale(messageText, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int btnIndex) {
                        switch (btnIndex) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio309933.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                });
            } else {
                // The mode itself is the request code, equal to permissionRequestCode set above.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        } else {
            // Menu mode 3 (alarm) maps to sound type 4. getSoundTypeName accepts only 1, 2 and 4.
            switch (mode) {
                case 1:
                    setAsSound(selectedItemIndex, 1);
                    break;
                case 2:
                    setAsSound(selectedItemIndex, 2);
                    break;
                case 3:
                    setAsSound(selectedItemIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button index. Closing the
     * dialog without a button goes to the cancel listener.
     */
    private void showPermissionRationale(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: {
                // Only one permission is requested, so only the first result is checked. An empty
                // array means the request was interrupted and nothing is set.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackType, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every request code, whether granted or not, so a later unrelated result
        // cannot act on a stale row.
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    /**
     * Stores the pending action, then explains why write-settings access is needed. OK opens the
     * system page, Cancel or back forgets the action, and onActivityResult resumes it once access
     * is granted.
     */
    private void requestWriteSettings(int mode, int selectedItemIndex) {
        permissionRequestCode = mode;
        permissionTrackType = selectedItemIndex;

        String messageText = getString(R.string.write_settings_permission_request);
        showPermissionRationale(messageText, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int btnIndex) {
                switch (btnIndex) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens this package's own write-settings page. The result comes back
                        // through onActivityResult with code 50.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.pelverel.greendaylagu"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no per-app write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Scroll offset of the info dialog, saved and restored. Each new result resets it to 0 so the
     * dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. onPrepareDialog hides the heading, line and text of each one that
     * is null or empty, except the title, which falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending, and it is saved across
     * recreation so the dialog can be restored.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    boolean showingTrackInfo;
    /**
     * volatile makes a write from any thread visible to the main-thread reads in hasNewHtml.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    /**
     * Null when the menu has no refresh item or has not been created yet. showRefreshIcon and
     * hideRefreshIcon both check it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private ServiceConnection cacheConnection;
    private CacheHelper playlistLoader;
    private BlinkHelper progressAnimator;
    private Runnable progressUpdater;
    /**
     * Content of the latest dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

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
     * Makes the next info dialog open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns a live-stream lookup result into the info fields and shows dialog 2. The request
     * fields are cleared on the calling thread before the post, so a cancel that arrives in
     * between finds no task to cancel.
     */
    void loadTrackInfo(final AudioItem trackInfo, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the main handler because this runs from task callbacks, while dialogs and
            // the info fields are touched on the UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Without station data the info shows the item title only and the station
                    // section stays hidden. Otherwise the song title is added below it after a
                    // blank line (title + separator + separator + song).
                    if (shoutcastInfo == null ||
                            shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = trackInfo.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");

                        String info;
                        String status;
                        String listeners;
                        String detail = shoutcastInfo.getSongTitle();
                        if (detail.length() > 0) {
                            info = trackInfo.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            info = trackInfo.title;
                        }
                        trackInfoTitle = info;
                        // A status of 0 reads as offline. Any other value reads as online.
                        status = getString(shoutcastInfo.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        // The listeners line holds the current and unique counts in one formatted
                        // string.
                        listeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String  maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                        // Five lines in fixed order (status, listeners, peak, max, bitrate),
                        // joined with the platform line separator.
                        trackInfoShoutcast = status + separator + listeners + separator + peakListeners +
                                separator + maxListeners + separator + bitrate;
                    }
                    // Station lookups carry no tags, so artist, album and year are always emptied
                    // here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(trackInfo.uri);
                }
            });
        }
    }

    /**
     * True for any non-null value other than lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress shown while it is fetched. Both
     * ids are used by showDialog and removeDialog throughout this class.
     */
    @Override protected Dialog onCreateDialog(int id) {
        final Dialog result;
        ProgressDialog progressDialog;
        switch (id) {
            case 2: {
                // Inflated each time dialog 2 is created, which happens on the first showDialog(2)
                // after removeDialog(2). Later shows reuse it and are refreshed in
                // onPrepareDialog.
                trackInfoView = LayoutInflater.from(Audio309933.this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(Audio309933.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                result = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog drops the running task and the pending item, so a
                // late result is not shown.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancel only closes the dialog, and pendingItem
                        // stays as it was.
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
            default: {
                return super.onCreateDialog(id);
            }
        }
        return result;
    }

    /**
     * Runs on every showDialog, also for a dialog that already exists. Dialog 2 is therefore
     * refilled from the fields each time, and dialog 3 starts a new fetch each time.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When showingTrackInfo is false, the views keep their previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    // An empty title shows track_has_no_title instead of hiding the row.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    } else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider line and text of a section are shown or hidden together.
                // Album, year, station and description below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The saved offset is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out. An earlier
                            // scrollTo would be clamped to the unmeasured height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch starts here because showDialog calls onPrepareDialog on every show. Each
            // showDialog(3) therefore starts a new query for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream is queried unless lastBadHtml, the last page that was no
                    // status line, equals its URI; then its basic info is shown at once.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        final StreamMetadataTask task = new StreamMetadataTask(new Audio309933_ShoutcastLoadListener(this, item));
                        // currentTask is set before execute, so a cancel from the progress dialog
                        // can reach the task.
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Shown at once with empty station data. loadTrackInfo still posts the
                        // update through the handler.
                        loadTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // A non-live item is always queried, with no lastBadHtml check.
                    pendingItem = item;
                    final Audio309933_TrackInfoLoadCallback callback = new Audio309933_TrackInfoLoadCallback(this, item);
                    // The tasks report from their background thread, so the callback is run on
                    // the main thread.
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        callback.onTrackInfo(info);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read through a file descriptor, and other tracks by URI.
                    // Both report to the same listener, which fills the info fields on the main
                    // thread.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String assetFileName = item.uri;
                            // Before the playlist has loaded (a lookup restored with the activity),
                            // the folder is the one that the playlist's path names.
                            String folder = playlist != null ? playlist.folder : "Audio309933";
                            String assetPath;
                            // The asset path is prefixed with the playlist folder when there is
                            // one. For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetFileName;
                            } else {
                                assetPath = assetFileName;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // On failure the request is cleared, and a runnable for the item is
                            // posted in place of a task result.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio309933_UntaggedTrackInfoRunnable(this, item));
                            }
                        }

                    } else {
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Reached when dialog 3 is prepared with no pendingItem, such as when it is shown
                // again after the request was cleared.
                this.handler.post(new Audio309933_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. The pending action resumes
        // only if access is now granted and both saved values are still set. Otherwise they are
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        permissionTrackType != -1) {
                    checkPermissionThenSet(permissionRequestCode, permissionTrackType);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        }
        // super runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // hides the ringtone option.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks storage, playlist, row, live stream and telephony in that order and shows a toast for
     * the first failure. Otherwise it hands the item, the playlist folder and the sound type to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int sound) {
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state, including
        // read-only, blocks all three sound types.
        if ("mounted".equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the could-not-get toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream cannot be set, and the toast names the sound type, so sound
                    // must be 1, 2 or 4 here.
                    if (item.source.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(sound);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Sound type 1 is the ringtone, which is refused on devices without telephony
                    // even if the menu item was reached.
                    if (!hasTelephony() &&
                            (sound == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Hand the selected item to the service that sets it as the chosen sound
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_TYPE", sound);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(sound);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than 1, 2 or 4, so callers must map menu modes first.
     */
    private String getSoundTypeName(int sound) {
        switch (sound) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + sound);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, then appends the URI
     * when it is shareable. For example, "Song", "Art", "Alb" gives "Song (Art, Alb)". With no
     * title, only the URI is used.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                // A title-less item uses its raw URI, without asking hasUri.
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            } else {
                boolean hasAuthor = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String author = item.artist;
                if (author != null && author.length() > 0) {
                    hasAuthor = true;
                }
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Example: title "Song" with only year "1999" gives "Song (1999)". Adding artist
                // "Art" gives "Song (Art, 1999)".
                if (hasAuthor || hasAlbum || hasYear) {
                    desc += title;
                    desc += " (";
                    if (hasAuthor) {
                        desc += author;
                        if (hasAlbum) {
                            desc += ", ";
                            desc += album;
                        }
                        if (hasYear) {
                            desc += ", ";
                            desc += year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", ";
                            desc += year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += (")");
                } else {
                    desc += title;
                }
                // Example: "Song (Art)" with a shareable URI "u" becomes "Song (Art) u".
                if (item.hasUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
        }
        // A non-empty result is passed through listening_to. An empty one is returned as is, so the
        // caller falls back to the station name.
        desc = desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
        return desc;
    }

    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, so it can switch the service away
                // from another list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or 0 when there is no playlist.
                int trackIndex = 0;
                if (playlist != null) {
                    // The playlist's current index, as moved by playTrack, prev and next, picks
                    // the track to play.
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio309933.this.getEventPrefix();
                Audio309933.this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service as intents only while it plays this playlist.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // When the service is on another playlist, prev and next only move this playlist's
                // selection and redraw the rows.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String messageText;
            // Toggles between the two modes and shows a toast with the new state.
            if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                messageText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.PlayMode.SHUFFLE, messageText);
            } else {
                messageText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, messageText);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    private void showRefreshIcon() {
        // Before the menu is created there is no item to animate. The request is remembered in
        // startProgressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not start the spinner.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection serviceConnection;
    private Toast toast;
    /**
     * -1 until onCreate resolves it through getStationIndex.
     */
    int themeIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached time views, looked up on first use by setCurrentTime and setTotalTime.
     * stopProgressAnimation does nothing until the current-time view has been found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Brings the seek bar, times, title and play or pause button in line with the service. While
     * it plays this playlist, the seek bar range is the track duration and the poller restarts;
     * otherwise everything drops back to the idle state.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again here because onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a current track, the seek bar stays enabled but sits at 0.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if nothing meaningful is shown, so an error
                    // message or other status text set earlier stays.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String desc = audioService.getNowPlayingText();
                        setTrackTitle(desc);
                    }
                    int position = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00". Any other value is shown as
                    // TimeFormatter formats it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {

                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeking reaches the service only while it plays this playlist. Otherwise the
                // drag just updates the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // fromUser skips the setProgress calls made by the poller, the
                            // receivers and this method.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayingUi(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingUi(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopProgressAnimation();

                // Rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * maxAge is sent as the MAX_AGE_MILLISECS extra. It is 86,400,000 on normal starts and
     * restarts, and 0 when the info dialog is open or being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelverel.greendaylagu.Audio309933.PlaylistManager.action.LOAD", null, this, Audio309933_PlaylistManager.class);
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309933_playlist.json");
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.greendaylagu.Audio309933.PlaylistManager.action.SAVE", null, this, Audio309933_PlaylistManager.class);
        intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309933_playlist.json");
        // The playlist goes through the manager's static slot, which is set before the intent is
        // sent.
        Audio309933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keeps the service playing the same track when a freshly loaded copy of its playlist replaces
     * the old one. The loaded playlist is always handed to the service at the end, even when the
     * service had none.
     */
    private void mergeLoadedPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareMerge();
                // When the service still holds this.playlist, nothing is remapped. When it holds a
                // different playlist, the merge stops and the service is not touched.
                if (!currentPlaylist.isSameAs(this.playlist)) {
                    if (!currentPlaylist.matches(playlist)) {
                        return;
                    }
                    // Carry the track that is playing over to the loaded playlist
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // Recovers the playing track's position in the new list if the service's index
                    // no longer points at its current item. It tries the item first, then its URI.
                    // -1 leaves the current index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = playlist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Example: the service plays item X at index 3 of its old list. If the loaded
                    // list holds X at index 5, the loaded list's current index becomes 5; if X is
                    // missing from it, the index is left alone.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the service's play state over, so the list shows the right row state for
                // the merged copy.
                playlist.playerState = audioService.getState();
            }
            // startIndex is reset, but the auto-start setting is left as it was.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private boolean titleVisible;
    /**
     * The pause button shows only while the service is playing this playlist. Any other playback
     * shows play.
     */
    private void setPlayingUi(boolean playing) {
        // Example: the service is playing a list that does not match this one, so the argument is
        // true but the check fails and play stays visible.
        playing = playing &&
                isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Shuffle on uses primaryColor and off uses secondaryColor. Only the off branch resets the
     * drawable.
     */
    private void updateShuffleIcon(Playlist.PlayMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.themeColorAttr(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String aText) {
        if (aText == null || aText.length() <= 0) {
            return;
        }
        // One Toast is reused, so quick repeated taps replace the text instead of queuing several
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(aText);
            toast.show();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even if the view is missing, so the no_track comparisons and the saved
     * state see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);

        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Leaves the time text visible, whichever phase the blink was in.
     */
    private void stopProgressAnimation() {
        if (progressAnimator == null || currentTimeView == null) {
            return;
        }
        progressAnimator.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Reconciles cache records for every playlist item with the files on disk, off the main
     * thread. The activity field must be set before execute. A true result makes onPostExecute
     * redraw the rows unless the task was cancelled (onStop cancels it).
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio309933 activity;

        @Override
        final protected void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            if (!isCancelled() &&
                    modified &&
                    activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected Object doInBackground(Object[] params) {
            // With a connected service, the current item is taken from it only when it plays this
            // playlist. AudioItem.empty() stands in otherwise.
            AudioItem current = null;
            boolean modified = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // The two settings are read once per run, not once per item.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean checkCurrentItem = false;
                if (activity.audioService != null) {
                    checkCurrentItem = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (checkCurrentItem) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    // Example: in a three-row list where row 1 is recorded as saved but its file
                    // is gone, markSaved(uri, false) runs for row 1 and the run returns true.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        // Check cache status
                        String cacheUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(current);
                        if (activity.cacheService.isTracked(cacheUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                            if (cacheItem.saved) {
                                // Cached item
                                boolean found = false;
                                // found stays false when caching is disabled, so every cached
                                // record is reset to uncached and every DOWNLOADED one to NONE.
                                if (cachingEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0) {
                                    found = new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();
                                }
                                if (!found) {
                                    // No cache file; reset cache item
                                    activity.cacheService.markSaved(cacheUri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (cachingEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0) {
                                    found = new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();
                                }
                                if (found) {
                                    activity.cacheService.markSaved(cacheUri, true);
                                } else {
                                    activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded only when auto-download is on and the
                            // item is a downloadable, non-live track.
                            if (autoDownloadEnabled &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                // Queued item, ready for auto-downloading: go ahead
                                if (item.isDownloadable() &&
                                        !item.source.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // PLAYING or STREAMING left on any item other than the service's
                                // current one is reset to STOPPED.
                                if (!checkCurrentItem || !isCurrentItem) {
                                    activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (checkCurrentItem && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {

                    // Without a service, only the file checks run. Play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String cacheUri = item.uri;
                        if (activity.cacheService.isTracked(cacheUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                            if (cacheItem.saved) {

                                boolean found = false;
                                if (cachingEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0) {
                                    found = new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();
                                }
                                if (!found) {
                                    // No cache file; reset cache item
                                    activity.cacheService.markSaved(cacheUri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if (cachingEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0) {
                                    found = new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();
                                }
                                if (found) {
                                    activity.cacheService.markSaved(cacheUri, true);
                                } else {
                                    activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(modified);
        }
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelverel.greendaylagu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Handles the playlist manager's results. A loaded or expanded list becomes this activity's
     * playlist and is merged into the service, a missing saved list triggers expansion, and an
     * expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so "playing" compares the service against
                // the old playlist. A service with no playlist also counts.
                boolean playing = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle come from the saved preferences and override whatever the
                // loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();

                // The manager hands the list over through its static slot, which is read here
                // after the broadcast.
                Playlist loadedPlaylist = Audio309933_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;


                    // The field already holds the loaded list, so inside the merge this.playlist
                    // and the argument are the same object.
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again right away. An expanded one is not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the controls and, for paused playback of this list, restarts the
                    // blinking time as onServiceConnected does.
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused && progressAnimator != null) {
                            progressAnimator.start();
                        }
                    }
                }
            } else if ("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save, the control redraw and the
                // blink restart. The spinner is hidden at the end.
                boolean playing = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();

                Playlist loadedPlaylist = Audio309933_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshIcon();
            } else if ("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pelverel.greendaylagu.Audio309933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name. Only an
                    // expansion error needs the spinner turned off.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        // Load and save errors change nothing on screen.
                        case ERROR_LOADING:
                            return;

                        case ERROR_SAVING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            return;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's local broadcasts into control updates, but only while the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All service broadcasts are ignored while the service is playing some other playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pelverel.greendaylagu.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.pelverel.greendaylagu.extra.STATE");

                intent.getIntExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlayerState. valueOf throws on null
                // or unknown text.
                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingUi(false);
                        stopProgressAnimation();
                        // On stop, a real track title is cleared to "", but the "no track" text is
                        // left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button at once, with the
                            // time at "0:00" until playing begins.
                            String desc = audioService.getNowPlayingText();
                            setTrackTitle(desc);
                        }
                        setPlayingUi(true);
                        stopProgressAnimation();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    case Playing: {
                        // updatePlayerUi reads the new duration and restarts the poller.
                        updatePlayerUi();
                        setPlayingUi(true);
                        stopProgressAnimation();
                        break;
                    }
                    case Paused: {
                        setPlayingUi(false);
                        if (progressAnimator != null) {
                            // Paused starts the blink. Playing, Preparing and Stopped stop it.
                            progressAnimator.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while seekBar is null, unlike the Stopped case, which looks the seek bar
                // up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelverel.greendaylagu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String desc = intent.getStringExtra("com.pelverel.greendaylagu.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Text that arrives after a stop is blanked if a
                // real title is already shown, so a stale title does not come back.
                if (desc != null && desc.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        desc = "";
                    }
                } else {
                    desc = getString(R.string.no_track);
                }
                setTrackTitle(desc);

            } else if ("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pelverel.greendaylagu.broadcast.ERROR".equals(action)) {
                // The message stays shown, because updatePlayerUi keeps a title that is neither
                // null nor no_track while titleView is set.
                String errorMessage = intent.getStringExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
