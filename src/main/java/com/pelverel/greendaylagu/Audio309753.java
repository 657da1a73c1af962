/*
 * Drives an audio player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback and mirrors the service's state in the seek bar, time labels, title and the play/pause,
 * shuffle and repeat controls. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio309753_PlaylistManager, whose
 * results arrive as local broadcasts. onStart binds the service and registers the receivers.
 * playerConnection and the PLAYLIST_LOADED/EXPANDED handlers reconcile the activity's playlist
 * with the service's, and onStop saves, unbinds and unregisters. Shared fields such as playlist,
 * audioService, pendingTrackIndex and the pending permission pair carry requests across these
 * asynchronous callbacks.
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
 * The activity is its own View.OnClickListener for the music control buttons and its own
 * item-click and context-menu listener for the playlist rows, so refreshPlaylistAdapter passes it
 * as the first three PlaylistAdapter constructor arguments.
 */
public class Audio309753 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// This is the interval in which to refresh the list view's content.
	private static final long LIST_REFRESH_INTERVAL = 86400000;

	// This string is appended to create the prefix for events sent to
	// Analytics.
	private static final String ANALYTICS_EVENT_SUFFIX = "_event";

	// This class checks if the parent is reachable.
	private static ParentChecker parentChecker = new ParentChecker();

	static private boolean defaultFlag = true;

	/**
	 * Main swatch colour from onToolbarSwatchReady, painted behind the music controls; it stays 0
	 * until a main colour other than -1 arrives.
	 */
	private int toolbarColor;

	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// A Toast is used to briefly display a short notification message to the user.
	private Toast toast = null;

	// The active color is used for the play controls and for indicators that are on.
	private int activeColor = 0xDFFFFFFF;
	// The inactive color is used for indicators that are off.
	private int inactiveColor = 0xDFFFFFFF;

	// Indicates whether the audio service is bound.
	private boolean serviceBound = false;

	// Indicates whether there is a pending asynchronous operation to bind the activity
	// to the AudioService.
	private boolean bindingInProgress = false;

	// These values are used to display or hide various menu options.
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled above, these gate menu entries: ringtoneEnabled,
	 * notificationEnabled, alarmEnabled and shareEnabled gate context menu groups 1 to 4, and
	 * showShareAction decides whether the toolbar share item is pinned with its icon or removed.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Indicates whether the Current Time label is in its visible state.
	// The label is 'blinked' to indicate a paused state.
	private boolean blinkState = false;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from the
	 * metadata callbacks run where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * refreshPlaybackUi looks this up again on each call. onStop sets it to null, which ends the
	 * progressUpdater chain and makes POSITION_CHANGED updates a no-op until the next refresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached lazily by setTrackTitle. playTrack and onStop set it to null so the next title update
	 * looks it up again, and refreshPlaybackUi treats a null view as a reason to overwrite the
	 * title.
	 */
	private TextView titleView;
	/**
	 * updatePlayPauseButtons keeps just one of the play and pause buttons visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info view and information
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. It is captured in
	 * onSaveInstanceState, restored in onCreate, applied by a posted scrollTo in onPrepareDialog,
	 * and reset to 0 whenever new track info is filled in.
	 */
	int scrollY;
	/**
	 * These are the sections of the track info dialog, filled by showTrackInfo or onTrackInfoReady
	 * and read by onPrepareDialog; a null or empty value hides that section's heading, underline
	 * and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	// The audio item whose track information is being retrieved.
	AudioItem pendingItem;

	// The task that retrieves the track information for pendingItem.
	TrackInfoTask metadataTask;

	/**
	 * Saved and restored with the instance state. isNewTrackInfo treats a live stream URI equal to
	 * this value as already known, and then empty station info is shown without a request.
	 */
	volatile String lastHtml;

	/**
	 * True when Playlist.isExpandable reports that the track resource arrays need expanding. In
	 * that case the playlist comes from Audio309753_PlaylistManager (load, expand, save) instead
	 * of being built in onCreate, and onRestart and onStop also talk to the manager.
	 */
	private boolean playlistExpandable;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Held only while needRefreshAction keeps the refresh item in the menu. It is null before the
	 * menu exists, and then startRefreshAnimation records refreshPending instead of animating.
	 */
	private MenuItem refreshMenuItem;

	// Set when the refresh animation was requested before the refresh menu item existed.
	private boolean refreshPending;

	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu removes the refresh item while it
	 * is false. It is saved and restored so a recreated activity keeps the item.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be on screen; the dialog's OK button and cancel
	 * clear it. When it is restored as true, onCreate loads the playlist with a max age of 0
	 * instead of LIST_REFRESH_INTERVAL.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. It may be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's loaded playlist in PlaylistManagerReceiver, so code
	 * should read the field again rather than keep an older reference.
	 */
	private Playlist playlist;

	/**
	 * -1 means not yet chosen. onCreate fills it from AppUtils.getStationIndex, and the share
	 * actions pass it to AppUtils.getStationName when there is no track text.
	 */
	int playlistColor = -1;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames =
			getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheHelper pendingCacheTask;

	private boolean cacheBound;

	/**
	 * Set from the binder in playerConnection. It is cleared only in onDestroy, not on disconnect,
	 * and is unset until the asynchronous bind completes, so callers check it for null.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. When it is null, the download and delete actions fall back to
	 * starting AudioCacheService with an intent, while cancel and progress reset need it.
	 */
	private AudioCacheService cacheService;
	/**
	 * The three receivers are non-null only between their registration in onStart and their
	 * unregistration in onStop. The null checks in onStart keep a receiver from being registered
	 * twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained first in onCreate because onStart registers all three receivers through it.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio309753_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected void onUserLeaveHint() {

	}

	/**
	 * Wires the controls, then either starts a playlist load or builds the playlist from
	 * resources, and decides whether autoplay is pending. The service itself is bound later, in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio309753_activity_title);

		// Find the 'music controls' ViewStub and inflate it
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the music_controls layout on the inflated root
			// instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			// A null result hides the stub; the lookups below then find no buttons and their null
			// checks skip them.
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Find the play button
		if (playButton == null) {
			// Cached for updatePlayPauseButtons, which looks the button up again itself if this
			// lookup found nothing.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Find the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Find the previous button
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Find the next button
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Find the 'shuffle' button/indicator
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Find the 'repeat' button/indicator
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: the result is used without a null check here and
		// in the methods that call getAdapter() on it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A new instance always holds -1 here, so the station index is fetched once per instance.
		if (playlistColor == -1) {
			playlistColor = AppUtils.getStationIndex(this);
		}

		// Restore the track info and status text when the system
		// recreates this activity after a configuration change.
		boolean showingTrackInfoSave = false;

		// The keys mirror those written in onSaveInstanceState; a missing boolean reads as false
		// and a missing string as null.
		if (savedInstanceState != null) {
			showingTrackInfoSave = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoSave;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			// A track info lookup still running at save time comes back as pendingItem. It counts
			// as showing track info, so the playlist load below uses a max age of 0, and the
			// lookup can run again when the progress dialog is prepared.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfoSave = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitle also writes statusText, so the assignment just before it matters only
			// when the saved text is null.
			String text = savedInstanceState.getString("StatusText");
			statusText = text;
			if (text != null) {
				setTrackTitle(text);
			}

			// refreshPending is restored so that onCreateOptionsMenu starts the refresh animation
			// that was running before recreation.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		// AutoPlayTrack names a track index to start with, -1 meaning none; fromNotification
		// suppresses autoplay.
		Intent intent = getIntent();
		if (intent != null) {
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay applies only to a fresh launch that did not come from a notification. Example:
		// AutoPlayTrack=3 on a first launch leaves pendingTrackIndex 3 and autoPlayPending true,
		// so track 3 plays once both the service and the playlist exist. After a rotation
		// savedInstanceState is non-null, so both are cleared and nothing restarts.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		if (!autoPlayPending) {
			pendingTrackIndex = -1;
		}

		// While the manager is busy no second load is started; its result arrives later through
		// PlaylistManagerReceiver.
		if (!Audio309753_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio309753_track_types, R.array.Audio309753_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age passed to the manager is LIST_REFRESH_INTERVAL, 86400000 ms or one
				// day. It becomes 0 when track info was showing or being fetched.
				long timeInterval = LIST_REFRESH_INTERVAL;
				if (showingTrackInfo || showingTrackInfoSave) {
					timeInterval = 0;
				}
				loadPlaylist(timeInterval);
			} else {
				// Build the playlist from the local resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Built synchronously from the file, title, description and type arrays; this path
				// does not involve the playlist manager.
				builder.path = "Audio309753/playlist_793270_495624_309753";
				builder = builder.fromResources(this, R.array.Audio309753_track_files,
						R.array.Audio309753_track_titles, R.array.Audio309753_track_descriptions, R.array.Audio309753_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the stored preferences so the new playlist agrees
				// with the indicators.
				builder.playMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				// Attaches the adapter. audioService is still null during onCreate, so any pending
				// autoplay waits here and is consumed in onServiceConnected.
				refreshPlaylistAdapter();
			}

		} else {

			// A recreated activity keeps its restored playlistExpandable and needRefreshAction. A
			// fresh one recomputes them here without starting a second load.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio309753_track_types, R.array.Audio309753_track_files);
			}

			// An expansion already in progress shows the refresh animation; PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING broadcast stops it.
			if (Audio309753_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow the hardware volume controls to control the volume of the audio
		// stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAd);

		// save the display orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is kept in displayRotation, which stays -1 if no display is returned.
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to derive the colours from the toolbar theme;
		// onToolbarSwatchReady later repeats the call with a swatch colour.
		applyToolbarTheme(-1);
	}

	/**
	 * Sets activeColor and inactiveColor and tints the controls. Play, pause, prev, next and the
	 * title and time texts get activeColor. The shuffle and repeat indicators start with
	 * inactiveColor until updateShuffleIndicator and updateRepeatIndicator recolour them. A
	 * swatchColor of -1, which is also the int value of 0xFFFFFFFF, means no swatch.
	 */
	private void applyToolbarTheme(int swatchColor) {
		// If no swatchColor was specified, derive the active color from the toolbar theme.
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// Without a toolbar_theme attribute, the active colour keeps its previous value, which
			// is initially the field default.
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeColor(this, themeResId));
			}
		} else {
			activeColor = swatchColor;
		}

		// inactiveColor equals activeColor unless a toolbar theme exists to blend with.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeColor(this, themeResId), activeColor);
		}

		// Set the active color onto the play button
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the active color onto the pause button
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the active color onto the 'track title' TextView widget
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		// Set the active color onto the 'currentTime' TextView widget
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		// Set the active color for the 'prev' button
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the active color for the 'next' button
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the 'off' color onto the 'shuffle' widget
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the 'off' color onto the 'repeat' widget
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the active color for the 'total time' widget
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int swatchColor) {
		// -1 means no main colour, so the controls' background is left alone; the swatch colour is
		// applied either way.
		if (mainColor != -1) {
			toolbarColor = mainColor;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(swatchColor);
	}

	private static String getEventPrefix() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + ANALYTICS_EVENT_SUFFIX;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is requested only when neither bound nor already binding, so repeated starts do
		// not stack bind calls. The result arrives in playerConnection, and refreshPlaybackUi at
		// the end draws the stopped state until then.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent bindIntent = new Intent("com.pelverel.greendaylagu.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. bindingInProgress stays
			// true until onStop, because onServiceConnected sets only serviceBound.
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receivers
		if (audioReceiver == null) {
			// AudioServiceReceiver handles all five of these service actions.
			IntentFilter intentFilter = new IntentFilter("com.pelverel.greendaylagu.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelverel.greendaylagu.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Results of SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelverel.greendaylagu.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			IntentFilter filter = new IntentFilter("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();

	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are re-synced when the activity comes back from the stopped
		// state. An EXPANDED status from the manager triggers a fresh expansion, a SAVED status a
		// load with a one-day max age, and any other status nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio309753_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long timeInterval = LIST_REFRESH_INTERVAL;
				loadPlaylist(timeInterval);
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

		// remember which playlist item was on top
		savePlaybackPosition();

		// Cleared on each pause; set again only when the system retains the instance for
		// recreation.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Same banner load as in onCreate, run when the superclass signals a delayed ad load.
		final LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAd);
	}

	@Override
	protected void onStop() {
		// Tears down what onStart set up: it saves the playlist, cancels any cache sync, unbinds,
		// unregisters the receivers, forgets cached views and stops the refresh animation.
		super.onStop();

		// A save already in progress is not duplicated; savePlaylist puts the current playlist in
		// the manager's slot first.
		if (playlistExpandable && !Audio309753_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// bindingInProgress counts too, because bindService was already called and has to be
		// paired with unbindService even if the connection has not arrived yet.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		// Unregister the broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes the next refreshPlaybackUi and setTrackTitle look the views up
		// again, and ends the progressUpdater chain, which stops once seekBar is null.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();

	}

	@Override
	protected void onDestroy() {

		// A running track info task is cancelled and the pending item dropped before the
		// superclass destroys the activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		Object obj = super.onRetainCustomNonConfigurationInstance();
		return obj;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys that onCreate reads back. pendingItem is stored as a Parcelable only
		// while a lookup is in progress.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written, and onCreate falls back to its default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View s = trackInfoView.findViewById(R.id.scrollview);
			if (s != null) {
				scrollY = s.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Ringtone type and track index waiting for a permission to be granted.
	private int pendingPermissionRequest = -1;
	/**
	 * The type is 1, 2 or 3 (ringtone, notification, alarm), the same values used as context menu
	 * group ids and as permission request codes. -1 in either field means nothing is waiting.
	 */
	private int pendingPermissionValue = -1;
	/**
	 * Rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// If true, the first track is played once the service and the playlist are ready.
	private boolean autoPlayPending;

	// Index of a track to play once the service and the playlist are ready, or -1.
	private int pendingTrackIndex = -1;

	// Handles the connection between AudioService and the UI.
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs on the main thread once the bind completes. It refreshes the controls, then settles
		// which playlist object both sides use: a matching, non-empty service playlist replaces
		// the activity's, and an empty or missing one receives the activity's. Finally a pending
		// track or autoplay request is consumed once.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A player paused on this playlist blinks the current time, as the Paused broadcast
			// does.
			if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				blinkController.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// After this assignment both sides hold one object, so index and order changes
					// made by either are seen by both.
					if (playlist.matches(servicePlaylist)) {
						// Use the service's instance of the same playlist.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is given this activity's playlist, with
					// autostart off so nothing plays yet.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A requested track wins over plain autoplay. Both are cleared so playback starts
				// only once. As in refreshPlaylistAdapter, playback starts only if the service is
				// stopped, or paused on another playlist.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (pendingTrackIndex >= 0) {
					if (canStart) {
						playTrack(pendingTrackIndex);
					}
					pendingTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	// Handles the connection between AudioCacheService and the UI.
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Selects audio_cache.dat as the cache and merges this screen's Audio309753_cache.dat
			// into it.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Audio309753_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	// Toggles the visibility of the current time view.
	private BlinkHelper blinkController =
			new BlinkHelper(new Runnable() {
				@Override
				public void run() {
					// Each run flips the time label. blinkState starts false, so the first run
					// hides the label, the next shows it, and so on.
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

	// Updates the progress bar when playback of a track is in progress.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// Reposts itself every 1000 ms while the service reports playing. The chain ends when
			// playback stops, audioService is null or onStop has cleared seekBar. A position of -1
			// sets progress -1 and shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Asks the playlist manager to expand the playlist and save it afterwards.
	private void expandPlaylist() {
		// Asks the manager to expand the resource arrays into Audio309753_playlist.json and save
		// it. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
		// either one stops the refresh animation started at the end.
		Intent service = new Intent("com.pelverel.greendaylagu.Audio309753.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio309753_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio309753/playlist_793270_495624_309753";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist expandedPlaylist = builder.build();

		// The manager takes this playlist, built from the path, modes and class name without the
		// resource arrays, from a static slot; it is set before the service starts.
		Audio309753_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309753_track_files);
		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309753_track_titles);
		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309753_track_descriptions);
		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309753_track_types);
		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309753_playlist.json");
		// SAVE_AFTER_EXPANDING asks for the result to be written to the same file name that
		// loadPlaylist and savePlaylist use.
		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		startRefreshAnimation();
	}

	// --------------------------------------------------------------------
	// RecyclerView support
	// --------------------------------------------------------------------

	private void refreshPlaylistAdapter() {
		// Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls
		// to the saved row and consumes a pending track or autoplay request under the same start
		// rules as onServiceConnected.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio309753);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The row index comes from the activity's own preferences (getPreferences), written by
		// savePlaybackPosition, and a missing value means 0, the top. The shuffle and repeat modes
		// live in the separate named file returned by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending request is consumed only when both the playlist and the service exist;
		// otherwise it waits for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (pendingTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Playback starts only if the service reports isStopped(), or is paused on another
				// playlist. Either way the pending request is consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

	}

	@Override
	public final void onItemClick(int position) {
		// RecyclerView.NO_POSITION (-1) and any other negative position are ignored.
		if (position >= 0 ) {
			playTrack(position);

			getEventPrefix();
			getActivityTitleForAnalytics();

		}
	}

	// Starts playback of the track at the given position.
	private void playTrack(int position) {
		// Moves the playlist's current index first. Playback is requested only if the adapter has
		// an item at the position and the service is known; then the playlist is handed over and
		// the play action is sent with TRACK_INDEX. Without a service only the index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// A null adapter or a null item means nothing is sent to the service.
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			// Start the player on the current item
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", position);
			startService(playIntent);

			// The title view is looked up again on the next update.
			titleView = null;

			// When the service is not bound, binding again with the play intent reconnects, and
			// the connection callback refreshes the controls.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	// --------------------------------------------------------------------
	// Repeat and shuffle mode support
	// --------------------------------------------------------------------

	private SharedPreferences getPrefs() {

		// Shuffle and repeat modes persist in this named preferences file, which getShuffleMode
		// and getRepeatMode read.
		return getSharedPreferences("com.pelverel.greendaylagu.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

		// Applies the mode to the service, to this playlist and to the indicator, then stores its
		// enum name under REPEAT_MODE with a synchronous commit, so getRepeatMode sees it at once.
		// A null or empty msg shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// save the mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setShuffleMode(Playlist.PlayMode playMode, String msg) {

		// SHUFFLE reshuffles this playlist. The service's playlist gets the same mode and is
		// shuffled only if its order differs from this playlist's, or if there is no local
		// playlist. The mode name is then stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playMode);

		// save the mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playMode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {

		// The stored name wins. A missing key defaults to OFF, so the playlist or service fallback
		// below applies only if getPrefs returns null. valueOf throws IllegalArgumentException for
		// a stored name that is not a RepeatMode constant.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			repeatMode = playlist != null ? playlist.repeatMode :
					(audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}

		return repeatMode;
	}

	private Playlist.PlayMode getShuffleMode() {

		// Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
		Playlist.PlayMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.playMode :
					(audioService != null ? audioService.getShuffleMode() : Playlist.PlayMode.SEQUENTIAL);
		}

		return shuffleMode;
	}

	private void savePlaybackPosition() {

		// Stores the first fully visible row under listIndex for refreshPlaylistAdapter;
		// NO_POSITION, as with an empty list, is stored as 0. With a playlist it also stores the
		// player state name and the current track index; playerState has to be non-null, since
		// name() is called on it.
		final LinearLayoutManager lm = layoutManager;
		if (lm != null) {
			int position = lm.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	// ---------------------------------------------------------------------
	// Options menu methods
	// ---------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates the menu, then pins or removes share and keeps or removes refresh. A refresh
		// animation requested before the menu existed starts here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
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

		// Runs before the menu is shown, so the checked radio entries follow the stored modes even
		// after the indicator buttons changed them.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {

				Playlist.PlayMode playMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int idToCheck = playMode == Playlist.PlayMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(idToCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// OFF and any mode not listed below leave the "off" entry checked.
				int idToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						idToCheck = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						idToCheck = R.id.repeat_mode_all;
						break;
					}

					default: {
						break;
					}
				}
				item = subMenu.findItem(idToCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// result stays false for the shuffle entries and for unknown ids, so those also reach the
		// superclass.
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_all: {
				// Repeat changes need a playlist; without one the item falls through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.refresh: {

				// The list position is saved before expanding, so the rebuilt list can reopen at
				// the same row.
				savePlaybackPosition();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}

			case R.id.share: {
				// With a current service track, the text is listening_to with the now playing text
				// (skipped when empty or the no_track placeholder), then a space and the item's
				// URI. Example: now playing "Song" with URI "u" gives the listening_to text for
				// "Song" followed by " u". Otherwise the local current item goes through
				// buildNowPlayingText, and an empty result falls back to the station name.
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					String colorName = AppUtils.getStationName(this, playlistColor);
					text = getString(R.string.listening_to, colorName);
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);

				result = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				result = true;
				break;
			}

			default: {
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------------------------
	// Context menu methods
	// ---------------------------------------------------------------------

	private boolean isServiceOnCurrentPlaylist() {
		// True only when both exist and Playlist.matches accepts the service's playlist; the
		// prev/next routing, the seek bar state and every AudioServiceReceiver broadcast depend on
		// it.
		boolean result = audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
		return result;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Each entry carries the track position as its item id and the action as its group id: 6
		// track info (only when the item exists), 1 ringtone, 2 notification sound, 3 alarm, 4
		// share. onContextItemSelected reads both back. An invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only when hasTelephony finds a phone type.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 is left to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		// For the three sound entries, write-settings access comes first, then storage permission,
		// then setAsSound. Each step stores the type and position so the next one can continue
		// from a callback.
		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, position);
					} else {
						requestWriteSettingsThenSet(1, position);
					}
				}
				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, position);
					} else {
						requestWriteSettingsThenSet(2, position);
					}
				}
				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, position);
					} else {
						requestWriteSettingsThenSet(3, position);
					}
				}
				break;
			}

			case 4: {
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// An empty text falls back to the station name, as the toolbar share
							// does.
							if (text.length() == 0) {
								String colorName = AppUtils.getStationName(this, playlistColor);
								text = getString(R.string.listening_to, colorName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case 6: {
				// 'track info' selected
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// Showing progress dialog 3 makes onPrepareDialog start the lookup for
						// pendingItem.
						pendingItem = audioItem;
						showDialog(3); // tells onCreateDialog to create the progress dialog
					}
				}
				break;
			}

			case 11: {
				// Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// Builds a play intent for this track and playlist and wraps it in a
						// PendingIntent that is handed to the cache service along with the
						// download (as AUTOPLAY_INTENT when the service is started by intent). A
						// second PendingIntent that loads the saved playlist travels inside the
						// play intent.
						int downloadIntentId = RequestIdGenerator.next();
						final Playlist dlPlaylist = playlist;
						final String trackTitle = audioItem.title;
						intent = new Intent("com.pelverel.greendaylagu.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", position);
						intent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
						if (dlPlaylist != null) {
							intent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_ID", dlPlaylist.id);
						}
						intent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_MANAGER_PREFIX", Audio309753_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.pelverel.greendaylagu.extra.TITLE", trackTitle);
						}
						// The service loads the playlist through this pending intent.
						Intent playlistLoadIntent = Audio309753_PlaylistManager.createLoadIntent(this, "Audio309753_playlist.json");
						// Each PendingIntent gets a fresh request code from RequestIdGenerator.
						PendingIntent pIntent = PendingIntent.getService(this,
								RequestIdGenerator.next(),
								playlistLoadIntent,
								0);
						intent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_LOAD_INTENT", pIntent);

						PendingIntent downloadIntent = PendingIntent.getService(this, downloadIntentId, intent, 0);
						if (downloadIntent != null) {

							// A bound cache service starts the download directly; otherwise
							// AudioCacheService is started with DOWNLOAD and AUTOPLAY set to true.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, downloadIntent);
							} else {
								Intent cacheServiceIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", true);

								cacheServiceIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT", downloadIntent);

								startService(cacheServiceIntent);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}

					}
				}
				break;
			}

			case 12: {
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live streams and items that are not downloadable are skipped without a
					// message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
							cacheServiceIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			}

			case 13: {
				// Cancel download
				if (playlist != null && cacheService != null) {
					// Cancelling needs a bound cache service; there is no intent fallback.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14: {
				playTrack(position);

				getEventPrefix();
				getActivityTitleForAnalytics();

				break;
			}

			case 15: {
				playTrack(position);

				getEventPrefix();
				getActivityTitleForAnalytics();

				break;
			}

			case 16: {
				// Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is on; other rows are ignored.
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(position);
					if (isPlayable) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: {
				// Stop
				if (audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(position);
					if (isPlayable) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 18: {
				// Reset the playback position
				if (audioService != null && playlist != null) {
					// For the current track, the service seeks to 0 and the stored progress is
					// reset. For another row, only the stored progress is reset, which needs the
					// cache service. The list is redrawn when anything changed.
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					boolean isPlayable = isSamePlaylist && playlist.isCurrentIndex(position);
					boolean playListChanged = false;
					if (isPlayable) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						playListChanged = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							playListChanged = true;
						}
					}

					if (playListChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							// Without a bound cache service, AudioCacheService is started with a
							// DELETE intent for the item's URI.
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports the item as consumed.
		return true;
	}

	private void requestStoragePermissionThenSet(int ringtoneType, int trackSelected) {
		// Stores the type and position, then asks for WRITE_EXTERNAL_STORAGE, showing a rationale
		// dialog first when the system advises one. The request code is the type itself, so
		// onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm. If
		// permission is already granted, setAsSound runs at once and the pending pair is cleared.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionValue = trackSelected;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			String permissionMessage;

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code here is pendingPermissionRequest, which still
								// holds ringtoneType unless something cleared it.
								ActivityCompat.requestPermissions(Audio309753.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Declining clears the pending pair so no later callback can apply
								// it.
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
								break;
							}
						}
					}
				};
				permissionMessage = getString(R.string.file_save_permission_request);
				showPermissionRationale(permissionMessage, listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);

			}
		} else {
			// Permission was already granted.
			switch (ringtoneType) {
				// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
				// values do nothing.
				case 1: {
					setAsSound(trackSelected, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(trackSelected, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(trackSelected, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingPermissionValue = -1;
		}

	}

	private void showPermissionRationale(String permissionMessage,
	                                     DialogInterface.OnClickListener listener,
	                                     DialogInterface.OnCancelListener
			                  cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		// Dismissing the dialog without a button goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(permissionMessage)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Callback with the request from calling requestPermissions(...)
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {

		// Codes 1 to 3 come from requestStoragePermissionThenSet. An empty grantResults array, as
		// for a cancelled request, or a denial does nothing. The pending pair is cleared after
		// every result, including codes passed to the superclass.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;

	}

	private void requestWriteSettingsThenSet(int requestType, int trackSelected) {
		// Explains the need, and on OK opens the system screen for modifying settings for this
		// package with request code 50; onActivityResult picks up the stored type and position.
		pendingPermissionRequest = requestType;
		pendingPermissionValue = trackSelected;

		String explanation;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelverel.greendaylagu"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
						break;
					}
				}
			}
		};
		explanation = getString(R.string.write_settings_permission_request);
		showPermissionRationale(explanation, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionValue = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// Before VERSION_CODES.M there is no runtime check for writing system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	// ---------------------------------------------------------------------
	// Dialog support methods
	// ---------------------------------------------------------------------

	// Forgets the track info request, as the task's result arrives.
	void resetTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	// The track info dialog is built anew from the fields when it is next shown.
	void refreshTrackInfoViews() {
		// Removing managed dialog 2 makes the next showDialog(2) go through onCreateDialog again,
		// which inflates a new trackInfoView.
		removeDialog(2);
	}

	void prepareTrackInfoDialog() {
		scrollY = 0;
	}

	// Fills in the track info for the item and shows the track info dialog.
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the request state at once and does all view work in a Runnable on handler,
		// because the listeners that call it may run on another thread. The Runnable removes the
		// progress dialog, fills the fields from the item and the station info, blanks artist,
		// album and year, and shows dialog 2.
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // get rid of 'Getting track info...'

					// Without station info only the item title is shown, and the station section
					// stays hidden.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						// With station info, the title gains two line separators and the song
						// title when there is one. The station section has five parts: status,
						// current and unique listeners, peak, maximum and bitrate, and the last
						// has no trailing separator.
						String crLf = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + crLf + crLf + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						// Any online value other than 0 counts as online.
						String status = getString(info.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + crLf;
						String curList = getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + crLf;
						String peakList = getString(R.string.metadata_peak_listeners,
								info.peakListeners) + crLf;
						String maxList = getString(R.string.metadata_max_listeners,
								info.maxListeners) + crLf;
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						trackShoutcast = status + curList + peakList + maxList + bitrate;
					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					scrollY = 0;

					// Set a flag indicating if we are displaying track info.
					showingTrackInfo = true;

					showDialog(2);

					isNewTrackInfo(item.uri);

				}
			});
		}
	}

	// Returns true if the URL differs from the last one that produced track information.
	private boolean isNewTrackInfo(String url) {
		// A null URL returns false, so the caller shows empty info instead of starting a request.
		return url != null && !url.equals(lastHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
		// other ids go to the superclass. These managed dialogs are created once and reused until
		// removeDialog.
		Dialog d = null;

		switch (id) {

			// The track info dialog.
			case 2: {
				// Kept in a field because onPrepareDialog and onSaveInstanceState read views from
				// it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);

				d = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// brought back after recreation.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();

				break;
			}

			// Progress dialog shown while the track information is retrieved.
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				d = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog stops the lookup only if one is
								// running; otherwise the dialog simply closes.
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(3);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show. For id 2 it copies the track fields into the views, hiding each
		// section whose value is null or empty. For id 3 it starts the lookup that later replaces
		// the progress dialog with dialog 2.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// The track info dialog...
			case 2: {

				if (showingTrackInfo && trackInfoView != null) {

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title shows track_has_no_title.
						if (trackTitle != null && trackTitle.length() > 0) {
							titleText.setText(trackTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
							artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading),
							albumUnderline = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading),
							yearUnderline = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View stationHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
							stationUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView stationText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (stationHeading != null) {
							stationHeading.setVisibility(View.VISIBLE);
						}
						if (stationUnderline != null) {
							stationUnderline.setVisibility(View.VISIBLE);
						}
						if (stationText != null) {
							stationText.setText(trackShoutcast);
							stationText.setVisibility(View.VISIBLE);
						}
					} else {
						if (stationHeading != null) {
							stationHeading.setVisibility(View.GONE);
						}
						if (stationUnderline != null) {
							stationUnderline.setVisibility(View.GONE);
						}
						if (stationText != null) {
							stationText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
							descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position when the dialog is shown
							final ScrollView s = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll happens after the dialog has laid out; the
							// offset is restored only when a description is present.
							if (s != null) {
								s.post(new Runnable() {
									@Override
									public void run() {
										s.scrollTo(0, scrollY);
									}
								});
							}

						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			// Gathers track information for display in the track info dialog
			case 3: {
				// Reads pendingItem and picks one of three routes: a live stream asks
				// StreamMetadataTask for station data, an asset file is read by AssetInfoTask, and
				// any other item goes to StreamInfoTask with its URI. Each route ends in
				// showTrackInfo or onTrackInfoReady, which remove this dialog and show dialog 2.
				final AudioItem item = pendingItem;

				if (item != null) {

					// For a live stream, do a metadata request
					if (item.source.isLiveStream()) {
						if (isNewTrackInfo(item.uri)) {
							pendingItem = item;
							StreamMetadataTask.LoadListener streamListener = new StreamMetadataTask.LoadListener() {
								@Override
								public void onLoaded(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String html, int code) {
									// A failed station request still shows the dialog, with the
									// item's title only.
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							};

							StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
							// Kept so that cancelling the progress dialog or onDestroy can stop
							// the task.
							metadataTask = streamTask;
							streamTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}

					} else {
						// Otherwise read the track information from the file itself
						pendingItem = item;
						TrackInfoCallback fileListener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// The task reports from its worker thread; the dialogs are shown
								// on the main thread.
								final TrackInfo t = info != null ? info : new TrackInfo();
								handler.post(new Runnable() {
									@Override
									public void run() {
										onTrackInfoReady(t.title, t.album, t.artist, t.year);
									}
								});
							}

							public void onTrackInfoReady(String title, String album, String artist, String year) {
								metadataTask = null;
								pendingItem = null;
								removeDialog(3);

								// An empty or missing tag title falls back to the playlist item's
								// title, and for files the station section is blank.
								trackTitle = title != null && title.length() > 0 ? title : item.title;
								trackAlbum = album;
								trackArtist = artist;
								trackYear = year;
								trackShoutcast = "";
								trackDescription = item.description;
								scrollY = 0;

								showingTrackInfo = true;
								showDialog(2);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(fileListener);
							metadataTask = assetTask;
							try {
								String fileName = item.uri;
								// Asset paths are relative to the playlist folder, when one is
								// set. Before the playlist has loaded (a lookup restored with the
								// activity), the folder is the one that the playlist's path names.
								String filePath = playlist != null ? playlist.folder : "Audio309753";
								if (filePath != null && !"".equals(filePath)) {
									fileName = filePath + "/" + fileName;
								}

								// openFd throws IOException when the asset cannot be opened as a
								// descriptor, for instance when it is stored compressed. The catch
								// then shows the dialog with only the item title.
								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask urlTask = new StreamInfoTask(fileListener);
							metadataTask = urlTask;
							urlTask.execute(new String[] {item.uri});
						}
					}
				} else {
					// With nothing pending, the progress dialog is removed in a posted Runnable,
					// after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}

				break;
			}

			default: {
				break;
			}
		}
	}

	// Handles the return from the 'modify system settings' screen.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the settings screen opened by requestWriteSettingsThenSet. The result
		// code is ignored; what counts is whether the permission is now held. If it is and a
		// request is still pending, the storage step follows.
		if (requestCode == 50) {
			// Check if the permission is granted or not.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
					requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionValue);
				}

			} else {
				pendingPermissionRequest = -1;
				pendingPermissionValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// ---------------------------------------------------------------------
	// Selected item operations
	// ---------------------------------------------------------------------

	private boolean hasTelephony() {
		boolean result;

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (t != null) {
			int phoneType = t.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}

		return result;
	}

	private void setAsSound(int position, int mode) {
		// Requires mounted external storage, a playlist and a valid index. Live streams, and
		// ringtones on devices without telephony, are refused with a toast. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
		boolean canUse = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (canUse) {
			if (playlist != null) {
				// An out-of-range index gives a null item and the could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)),
								Toast.LENGTH_LONG).show();

					} else {
						if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE) {
							// A ringtone cannot be set on a device without telephony.
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();

						} else {

							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_TYPE", mode);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(mode)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		String result;

		// Accepts only the three RingtoneManager types that setAsSound receives; any other value
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return result;
	}

	// Builds "now playing" text suitable for use in a share intent.
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "X", year "1994" and no album gives "Song (X, 1994)". If
		// the item has a link, a space and its URL follow. Without a title, only the URL is used,
		// or an empty name. A non-empty result is wrapped in the listening_to string.
		String audioName = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album,
						artist = item.artist,
						year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The extras go in parentheses in the order album, artist, year. Example: title
				// "Song", album "LP" and artist "X" gives "Song (LP, X)".
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}

				if (item.hasUri()) {
					// title is non-empty in this branch, so a space always separates it from the
					// URI.
					audioName = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					audioName = title;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					audioName = item.uri;
				}
			}
		}

		// An empty name returns "" rather than a listening_to text, so callers can substitute the
		// station name.
		return audioName.length() > 0 ? getString(R.string.listening_to, audioName) : "";
	}


	// ---------------------------------------------------------------------
	// Implementation methods
	// ---------------------------------------------------------------------

	@Override
	public void onClick(View v) {

		if (v != null) {
			// Play sends the playlist's current index (0 without a playlist) to the service; pause
			// and stop send their actions. Prev and next go to the service only when it is on this
			// playlist; otherwise they move this playlist's current index and redraw the list.
			// Shuffle toggles and repeat cycles, each with a toast.
			final int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over first, so the service switches to it even if it
					// was playing another playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventPrefix();
					getActivityTitleForAnalytics();

				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isServiceOnCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isServiceOnCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.PlayMode playMode = getShuffleMode();
				// SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL.
				if (playMode == Playlist.PlayMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
			}

		}

	}

	// --------------------------------------------------------------------
	// Refresh animation support
	// --------------------------------------------------------------------

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view shows the animation. Without the item, the
			// request is kept in refreshPending for onCreateOptionsMenu and for saved state.
			MenuItemCompat.expandActionView(refreshMenuItem);

			refreshPending = false;
		} else {
			// The menu item does not exist yet; start when the menu is created.
			refreshPending = true;

		}
	}

	private void stopRefreshAnimation() {
		// refreshPending is cleared either way, so a deferred start cannot fire after a stop.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	// --------------------------------------------------------------------
	// Playback support
	// --------------------------------------------------------------------

	private void refreshPlaybackUi() {

		// Looks up the seek bar again and draws one of two states: live controls when the service
		// is on this playlist, or otherwise the stopped look (disabled bar, 0:00 times, no_track
		// title, no blinking, list redrawn). Nothing changes when the layout has no seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null && isServiceOnCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {

					seekBar.setMax(audioService.getDuration());

					// Display the track or station name
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when no title view is cached, there is no
						// status text, or the status is the no_track placeholder; a text already
						// set by a broadcast, such as an error, is kept.
						setTrackTitle(audioService.getNowPlayingText());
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
						// Starts the once-a-second progressUpdater chain while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on each refresh. Only moves by the user seek,
				// and only while the service is still on this playlist, but the time label follows
				// the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServiceOnCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Reflect the playing state of the player on the play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				// Show the initial values when playback is stopped.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}

	}

	// ---------------------------------------------------------------------
	// Playlist manager service intent creators.
	// ---------------------------------------------------------------------

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load Audio309753_playlist.json with the given maximum age in
		// milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent service = new Intent("com.pelverel.greendaylagu.Audio309753.PlaylistManager.action.LOAD", null, this, Audio309753_PlaylistManager.class);
		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309753_playlist.json");
		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(service);
	}

	// Starts a task running to save the current playlist
	private void savePlaylist() {
		Intent service = new Intent("com.pelverel.greendaylagu.Audio309753.PlaylistManager.action.SAVE", null, this, Audio309753_PlaylistManager.class);
		service.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309753_playlist.json");
		// The manager takes the playlist to save from this static slot, so it is set before the
		// service starts.
		Audio309753_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track.
	private void reconcilePlaylist(Playlist localPlaylist) {
		// Hands the new playlist to the service. If the service has a playlist that isSameAs
		// this.playlist (the receivers have already set this.playlist to localPlaylist), only the
		// player state is copied. Otherwise, unless that playlist matches the new one, the method
		// returns without handing anything over; if it matches, the service's current track is
		// located in the new playlist first.
		if (audioService != null && localPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.prepareMerge();

				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(localPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist.
					int newCurrentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item the service
					// is playing. Otherwise the item is searched by indexOf, then by URI; a result
					// of -1 leaves the new playlist's index unchanged.
					if (newCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newCurrentIndex = localPlaylist.indexOf(currentItem);
							if (newCurrentIndex == -1) {
								newCurrentIndex = localPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newCurrentIndex = -1;
						}
					}
					if (localPlaylist.isValidIndex(newCurrentIndex)) {
						localPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}

				localPlaylist.playerState = audioService.getState();

			}

			audioService.setPlaylist(localPlaylist);
			audioService.startIndex = 0;
		}
	}

	// -----------------------------------------------------------------------------------
	// UI buttons
	// -----------------------------------------------------------------------------------

	// Updates the play/pause button states based on the playing flag.
	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause shows only while playing on this playlist, so exactly one of the two buttons is
		// visible when both exist.
		boolean showPauseButton = isPlaying && isServiceOnCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!showPauseButton) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Updates the shuffle indicator
	private void updateShuffleIndicator(Playlist.PlayMode playMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and anything else
			// restore the shuffle icon in the inactive colour.
			switch (playMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	// Updates the repeat indicator
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK switches to the repeat-one icon in the active colour; ALL_TRACKS shows the
			// repeat icon active, and OFF or any other value shows it inactive.
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					int colorTint = ThemeUtils.themeColorAttr(this, R.attr.colorPrimary);
					imageView.setColorFilter(colorTint);

					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------
	// Methods: user interface
	// -----------------------------------------------------------------------------------

	// Shows a short message, reusing a single Toast.
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is created lazily, and later calls replace its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// Updates the 'total time' view.
	private void setTotalTimeText(String time) {

		// Looked up once and kept; unlike titleView, onStop does not reset it.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Updates the 'current time' view.
	private void setCurrentTimeText(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Updates the status text.
	private void setTrackTitle(String title) {
		// statusText is set even when no view is found, so saved state and the no_track
		// comparisons still see the text.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Resets the blink behavior.
	private void resetBlink() {

		// Does nothing until the current time view has been looked up; otherwise it stops the
		// blinking and leaves the label visible.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Last text given to setTrackTitle. It is compared with the no_track string to tell the
	 * placeholder from a real title, and saved under StatusText.
	 */
	private String statusText;

	/**
	 * Receives SetRingtoneService results; both actions are accepted without changing the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.pelverel.greendaylagu.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}

		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both install the manager's current
	 * playlist with the stored modes, reconcile it with the service and redraw. LOADED also saves
	 * it back and refreshes the playback controls, and EXPANDED stops the refresh animation.
	 * NOT_LOADED falls back to an expansion, and an ERROR_EXPANDING status stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it is not playing another playlist.
				boolean isServiceSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getShuffleMode();

				Playlist localPlaylist = Audio309753_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;

					// The modes are overwritten from the preferences, so a loaded file cannot
					// change what the indicators show.
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					reconcilePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded playlist straight back through the manager, with the
					// current modes.
					savePlaylist();

					if (isServiceSamePlaylist) {
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}


					refreshPlaybackUi();
					if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						blinkController.start();
					}
				}

			} else if ("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy is usable, so the playlist is expanded from the resource arrays.
				expandPlaylist();

			} else if ("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the previous local one; a service with no playlist also counts as the same.
				boolean isServiceSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getShuffleMode();

				Playlist localPlaylist = Audio309753_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					reconcilePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isServiceSamePlaylist) {
						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;
					}
				}

				// The animation stops even when no playlist was available.
				stopRefreshAnimation();

			} else if ("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.pelverel.greendaylagu.Audio309753.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							// Stop the animation on the 'refresh' menu item.
							stopRefreshAnimation();
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						default: {
							break;
						}
					}
				}

			}

		}

	}

	/**
	 * Mirrors service broadcasts onto the controls and ignores every broadcast while the service
	 * is on another playlist. STATE_CHANGED maps each player state to the buttons, seek bar, time
	 * and blinking and then redraws the list. POSITION_CHANGED moves the bar, and
	 * NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServiceOnCurrentPlaylist()) {
				return;
			}

			if ("com.pelverel.greendaylagu.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.pelverel.greendaylagu.extra.STATE");
				intent.getIntExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();

						// Stopping blanks a real title but keeps the no_track placeholder.
						if (statusText != null && !statusText.equals(Audio309753.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing shows the pause button and resets the bar and the current time
						// to 0:00.
						updatePlayPauseButtons(true);
						resetBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					case Playing: {
						// Playing redraws everything through refreshPlaybackUi, which also starts
						// the progress updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						// Paused keeps the position and blinks the current time.
						blinkController.start();
						break;
					}

					default:
						break;

				}

				// The list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED".equals(action)) {
				// Needs the seek bar found by an earlier refresh; while it is null the update is
				// dropped.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pelverel.greendaylagu.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pelverel.greendaylagu.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A non-empty text arriving while
				// the service is stopped and a real title is shown blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(Audio309753.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.

			} else if ("com.pelverel.greendaylagu.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	// Synchronizes the cache states of the playlist items in the background.
	private CacheSyncTask syncTask;

	/**
	 * Walks the playlist in doInBackground and reconciles each tracked cache record. A saved flag
	 * is dropped when the file is gone, and a DOWNLOADED record becomes saved or NONE depending on
	 * its file. With a service, other tracks marked playing or streaming become STOPPED and the
	 * current track takes its state from the service. It returns whether anything changed, for
	 * onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio309753 activity;

		@Override
		protected Object doInBackground(Object[] objects) {

			Playlist localPlaylist = activity.playlist;
			boolean listChanged = false;

			if (localPlaylist != null && activity.cacheService != null) {
				// isExternal takes CacheSettings.isCacheEnabled() and autoDelete takes
				// isAutoDownloadEnabled(). With isExternal false no saved file is recognised, so
				// saved records are unmarked and downloaded ones reset to NONE.
				boolean isExternal = CacheSettings.isCacheEnabled();
				boolean autoDelete = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, items are compared with
					// AudioItem.empty() rather than with the service's current item.
					AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int max = activity.playlist.size();
					for (int i = 0; i < max; i++) {
						// Checked once per item, so a cancel from onStop ends the walk early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Example: a saved record whose file no longer exists is unmarked
								// with markSaved(url, false) and counts as a change; one whose
								// file exists is left as it is.
								if (cacheItem.saved) {
									boolean hasSavedFile = isExternal && activity.cacheService != null &&
											cacheItem.filename != null &&
											cacheItem.filename.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();

									if (!hasSavedFile) {
										activity.cacheService.markSaved(url, false);
										listChanged = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasSavedFile = isExternal && activity.cacheService != null &&
											cacheItem.filename != null &&
											cacheItem.filename.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();

									if (hasSavedFile) {
										activity.cacheService.markSaved(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}


								CacheItem.CacheState playStatus = cacheItem.state;
								// A QUEUED item with the auto flag on is downloaded, unless it is
								// a live stream or not downloadable.
								if (autoDelete && playStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}

								} else {
									if (playStatus == CacheItem.CacheState.PLAYING ||
											playStatus == CacheItem.CacheState.STREAMING) {
										// Only the track the service is playing keeps a playing state.
										if (!isSamePlaylist || !isCurrentTrack) {
											activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											listChanged = true;
										}
									}
								}
							}

							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service; a service that is neither playing nor paused leaves the
							// record alone.
							if (isSamePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									listChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}

				} else {
					// service isn't running
					int max = activity.playlist.size();
					// Without a service only the file checks run; playing states are left
					// untouched.
					for (int i = 0; i < max; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.saved) {
									boolean hasSavedFile = isExternal && activity.cacheService != null &&
											cacheItem.filename != null &&
											cacheItem.filename.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();

									if (!hasSavedFile) {
										activity.cacheService.markSaved(url, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasSavedFile = isExternal && activity.cacheService != null &&
											cacheItem.filename != null &&
											cacheItem.filename.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.filename)).exists();

									if (hasSavedFile) {
										activity.cacheService.markSaved(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}


			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return new Boolean(listChanged);
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

}
