/*
 * Shows an audio playlist with player controls and hands playback to a bound AudioService, keeping
 * the screen and the service's playlist in step. onCreate either builds the playlist from resource
 * arrays or asks Audio309956_PlaylistManager to load or expand a saved one, and that result comes
 * back as a local broadcast. onStart binds the service and registers three receivers; onStop saves
 * the playlist and undoes the binding and registrations, so the two must stay paired. Shared
 * fields such as playlist, audioService, the autoplay flags and the pending ringtone request are
 * read by callbacks whose order is not fixed, so each path checks them for null or -1 before use.
 * Track-info lookups run background tasks whose results are posted to the main thread through
 * handler before the dialogs are rebuilt.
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
 * The activity itself is the click listener for every transport button, and it receives row clicks
 * and context-menu requests from PlaylistAdapter, so those three paths all meet in this class's
 * state.
 */
public class Audio309956 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Obtained first thing in onCreate; onStart registers all three receivers through it and
	 * onStop unregisters them through it, so it must exist before either runs.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved with
	 * the instance state because an expandable playlist is only detected on a fresh check.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is known, and startRefreshAnimation clears it when it can
	 * run at once.
	 */
	private boolean progressStarted;
	/**
	 * True when the resource arrays name a playlist that the manager must expand; it switches
	 * onCreate, onRestart and onStop to the load, expand and save path.
	 */
	private boolean playlistExpandable;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True only on a fresh launch that did not come from the notification; whichever of
	 * refreshPlaylistView and onServiceConnected first sees both a playlist and a service consumes
	 * it, so autoplay happens at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Together with pendingTrackIndex, carries a ringtone request across the permission dialog,
	 * the system permission prompt and the settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound is set by onServiceConnected; serviceBinding marks a bindService call whose
	 * connection has not arrived yet, and onStart checks both to avoid binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	private int appNameResId = -1;
	private int toolbarColor = -536870913;
	private String statusText;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * These fields hold the track-info dialog's content so onSaveInstanceState can store it and
	 * onCreate can restore it, letting dialog 2 be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static boolean defaultEnabled = true;
	/**
	 * The item whose info is being fetched; while it is non-null, preparing dialog 3 starts a
	 * lookup for it, and every result path sets it back to null.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask dialogTask;
	/**
	 * Saved and restored with the instance state; hasNewHtml treats a uri equal to it as already
	 * seen, which makes a live-stream lookup skip the metadata task and show empty stream info.
	 */
	volatile String lastHtml;
	private CacheSyncTask cacheSyncTask;
	private CacheHelper pendingPlaylistTask;
	/**
	 * Phase of the blink: each blinker run shows the time view when this is true, hides it when
	 * false, then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posting to it moves results from
	 * worker-thread callbacks back to the main thread where dialogs and toasts can be touched.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * A blend of the theme colour and toolbarColor, used for the shuffle and repeat indicators in
	 * their off state so they look different from the on state, which uses toolbarColor.
	 */
	private int accentColor = -536870913;
	/**
	 * Scroll offset of the track-info text; saved only while the dialog is showing, reset to 0 for
	 * each new lookup, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private int toolbarBackgroundColor;
	/**
	 * Track to start on a fresh launch, taken from the "AutoPlayTrack" extra; -1 means none, in
	 * which case a pending autoplay starts at track 0.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Drives the paused-state blink of the current-time text: starting from blinkVisible false,
	 * the first run hides the view and sets the flag true, the second shows it again, and so on.
	 */
	private BlinkHelper blinker = new BlinkHelper( new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null  ) {
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );

				blinkVisible = !blinkVisible;
			}
		}
	} );


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed key "material".
		return sParentChecker.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource rather than code.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio309956_activity_title );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		// Needed before onStart registers the receivers through it.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance( this );
		
		setToolbarTitle( R.string.Audio309956_activity_title );

		// The controls layout is set on the stub at run time; with NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout instead of taking the stub's.
		ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
		if ( controlsStub != null ) {
			controlsStub.setLayoutResource( R.layout.music_controls );
			controlsStub.setInflatedId( View.NO_ID );
			View view = controlsStub.inflate();

			if ( view == null )
				controlsStub.setVisibility( View.GONE );
		}

		// Buttons are looked up once and cached; updatePlayPauseButtons repeats the lookup only if
		// a field is still null.
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );

		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );

		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );	
		if ( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setOnClickListener( this );

		// The layout must contain this RecyclerView; later code calls recyclerView.getAdapter() on
		// it without a null check.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Resolved once; the share paths use it to name the station when no track text can be
		// built.
		if ( appNameResId == -1 )
			appNameResId = AppUtils.getStationIndex( this );

		boolean restoringTrackInfo = false;
		if ( savedInstanceState != null ) {
			// The restore keys here must match those written in onSaveInstanceState; a missing key
			// gives false, null or the stated default.
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A lookup that was running when the activity was destroyed counts as track info being
			// restored, which makes the playlist load below use an age limit of 0.
			if ( pendingItem != null )
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			// Puts the last status line back on screen and into statusText, which
			// updatePlayerControls later compares against the no_track string.
			if ( statusText != null )
				setTrackTitle( statusText );

			progressStarted = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		boolean notificationState = false;
		if ( intent != null ) {
			autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
			notificationState = intent.getBooleanExtra( "fromNotification", false );
		}

		// Autoplay is wanted only on a first creation not opened from the notification; for
		// example, a launch with AutoPlayTrack 3 keeps index 3, while a rotation (saved state
		// present) sets the flag false and the index back to -1.
		autoPlayPending = savedInstanceState == null && !notificationState;
		if ( !autoPlayPending )
			autoPlayTrackIndex = -1;
		
		// When the manager is busy, this activity waits for its broadcast instead of starting a
		// second load or build.
		if ( !Audio309956_PlaylistManager.isLoadingOrExpanding( this ) ) {
			// Playlist manager not currently loading or expanding a playlist

			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio309956_track_types,	
					R.array.Audio309956_track_files );

			if ( playlistExpandable ) {
				needRefreshAction = true;

				long maxAgeMillis;
				// The limit is 0 when the track-info dialog is showing or being restored, and
				// otherwise 86,400,000 ms, which is 24 × 60 × 60 × 1000.
				if ( showingTrackInfo || restoringTrackInfo )
					maxAgeMillis = 0;
				else
					maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
				
				loadPlaylist( maxAgeMillis );
			}
			else {
				// Build a playlist from the track arrays in resources

				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
				// The same path is used by expandPlaylist, so both routes describe the same
				// playlist; shuffle and repeat come from the stored preferences.
				playlistBuilder.path = "Audio309956/playlist_793270_495624_309956";
				playlistBuilder = playlistBuilder.fromResources( this,
						R.array.Audio309956_track_files,
						R.array.Audio309956_track_titles,
						R.array.Audio309956_track_descriptions,
						R.array.Audio309956_track_types );
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.playMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.className = this.getClass().getName();
				playlist = playlistBuilder.build();

				// audioService is still null here because binding starts in onStart, so this call
				// sets up the list and scroll position but skips autoplay; onServiceConnected
				// performs it later.
				refreshPlaylistView();
			}
		}
		else {
			// Playlist manager is currently loading or expanding a playlist

			if ( savedInstanceState == null ) {
				// Recomputed only on a fresh creation; after recreation both flags keep the values
				// restored from the saved state.
				playlistExpandable =
						needRefreshAction =
							Playlist.isExpandable( this,
								R.array.Audio309956_track_types,
								R.array.Audio309956_track_files );
			}
			// Shows refresh progress only while the manager expands, not while it merely loads.
			if ( Audio309956_PlaylistManager.isExpanding( this ) ) {
				// Expanding a playlist, show refresh progress
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
			initialRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the colour from the toolbar theme attribute.
		applyToolbarColors( -1 );
	}

	/**
	 * -1 selects the theme's primary colour, any other value is used as is; the toolbar colour
	 * then tints the play, pause, previous and next icons and the title and time texts, while the
	 * blended accent tints shuffle and repeat. If the theme attribute is missing, toolbarColor
	 * keeps its previous value.
	 */
	private void applyToolbarColors( int color ) {
		if ( color == -1 ) {
			int attr = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
			if ( attr != 0 )
				toolbarColor = ThemeUtils.getPrimaryColor( ThemeUtils.themeColor( this, attr ) );
		}
		else {
			toolbarColor = color;
		}

		accentColor = toolbarColor;
		int attr = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
		if ( attr != 0 )
			accentColor = ThemeUtils.blendColor( ThemeUtils.themeColor( this, attr ), toolbarColor );

		ImageView playIcon = (ImageView) findViewById( R.id.play );
		if ( playIcon != null )
			playIcon.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
		if ( pauseIcon != null )
			pauseIcon.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );

		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null )
			trackTitle.setTextColor( toolbarColor );

		TextView currentTime = (TextView) findViewById( R.id.time_current );
		if ( currentTime != null )
			currentTime.setTextColor( toolbarColor );

		ImageView prevIcon = (ImageView) findViewById( R.id.prev );
		if ( prevIcon != null )
			prevIcon.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );

		ImageView nextIcon = (ImageView) findViewById( R.id.next );
		if ( nextIcon != null )
			nextIcon.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );

		ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

		TextView totalTime = (TextView) findViewById( R.id.time_total );
		if ( totalTime != null )
			totalTime.setTextColor( toolbarColor );
	}

	@Override
	protected void onToolbarSwatchReady( int color, int textColor ) {
		// A colour of -1 leaves the controls background alone; textColor is passed on, so a
		// textColor of -1 falls back to the theme colour.
		if ( color != -1 ) {
			toolbarBackgroundColor = color;
			LinearLayout fragment = (LinearLayout) findViewById( R.id.music_controls );
			if ( fragment != null )
				fragment.setBackgroundColor( toolbarBackgroundColor );
		}

		applyToolbarColors( textColor );
	}
	
	private static String getEventTag() {
		// Returns "audio_event".
		return ( "Audio" ).toLowerCase() + "_event";
	}

	@Override
	protected void onStart(){
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// Both flags are checked so a second onStart before the connection arrives does not bind
		// again; onStop clears both after unbinding.
		if ( !serviceBound && !serviceBinding ) {
			// Bind to an audio player service

			serviceBinding = true;
			// The bind intent carries the START action and player type 0, so a service created by
			// this bind sees the same action as one started directly.
			Intent intent = new Intent( "com.pelverel.greendaylagu.audio.action.START", null, this, AudioService.class )
					.putExtra( "com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is created only if onStop has dropped the previous one, keeping
		// registration and unregistration one to one.
		if ( audioServiceReceiver == null ) {
			// Receive broadcasts from the audio player service

			IntentFilter filter = new IntentFilter( "com.pelverel.greendaylagu.broadcast.STATE_CHANGED" );
			filter.addAction( "com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.pelverel.greendaylagu.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.pelverel.greendaylagu.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.pelverel.greendaylagu.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				mLocalBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( setRingtoneReceiver == null ) {
			// Receive broadcasts from the Set Ringtone service

			IntentFilter filter = new IntentFilter( "com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.pelverel.greendaylagu.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				mLocalBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( playlistManagerReceiver == null ) {
			// Receive broadcasts from the playlist manager service

			IntentFilter filter = new IntentFilter( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				mLocalBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		// Runs before the service connects, so the controls first show the no-track state;
		// onServiceConnected calls it again once audioService is set.
		updatePlayerControls();		
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only the expandable path depends on the manager: a status of EXPANDED triggers another
		// expansion, SAVED a load with the 24-hour limit, and other statuses do nothing.
		if ( playlistExpandable ) {
			AdHelper.refresh();

			PlaylistStatus playerStatus = Audio309956_PlaylistManager.getStatus( this );
			if ( playerStatus == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( playerStatus == PlaylistStatus.SAVED )
				loadPlaylist( 24 * 60 * 60 * 1000 ); // 24 hours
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

	@Override
	protected void onPause(){
		super.onPause();

		// Runs on every pause, so the list position and playback state in the activity preferences
		// are current whenever the activity leaves the foreground.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onStop(){
		super.onStop();

		// Skipped while the manager is already saving or expanding, since an expansion started by
		// expandPlaylist is set to save when it finishes.
		if ( playlistExpandable ) {
			if ( !Audio309956_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Also unbinds when only a bind is in flight, which cancels the pending connection; both
		// flags are then reset so onStart binds afresh.
		if ( serviceBound || serviceBinding ) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioServiceReceiver != null ) {
			mLocalBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null ) {
			mLocalBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			mLocalBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Dropping the cached title view makes setTrackTitle look it up again, and makes
		// updatePlayerControls refresh the title from the service; with seekBar null,
		// progressRunnable stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a lookup still in progress and forgets its item before the activity goes away.
		if ( dialogTask != null ) {
			dialogTask.cancel( true );
			dialogTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		// Written only when a lookup is running; onCreate reads its absence as no lookup.
		if ( pendingItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingItem );

		outState.putString( "LastBad7Html", lastHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The scroll offset is captured only while the dialog is showing and its view exists;
		// otherwise no key is written and onCreate falls back to 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", progressStarted );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	@Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays, whose ids travel
	 * as extras, and to save it to Audio309956_playlist.json afterwards. The builder here sets
	 * only path and modes; the manager reads the rest. The PLAYLIST_EXPANDED or ERROR broadcast
	 * later stops the animation started here.
	 */
	private void expandPlaylist() {
		// Start the playlist manager service to expand the playlist

		Intent intent = new Intent( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio309956_PlaylistManager.class );

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
		playlistBuilder.path = "Audio309956/playlist_793270_495624_309956";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.playMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = this.getClass().getName();
		// Set before startService so the manager already holds the target playlist when the
		// request is handled.
		Audio309956_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );

		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309956_track_files );
		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309956_track_titles );
		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309956_track_descriptions );
		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309956_track_types );
		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309956_playlist.json" );
		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps in the current playlist on later ones, then
	 * scrolls to the saved "listIndex" (0 when none). With both a playlist and a service, it also
	 * consumes any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio309956 ) );
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}
		
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null ) {
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}

		if ( playlist != null && audioService != null ) {
			// An explicit track index is consumed even when the service is busy, so a later
			// connection does not start it unexpectedly.
			if ( autoPlayTrackIndex >= 0 ) {
				boolean matched = playlist.matches( audioService.getPlaylist() );
				// && binds tighter than ||. Playback starts when the service is stopped, or when
				// it is paused on a playlist that does not match this one. A service busy with
				// something else is left alone.
				if ( audioService.isStopped() ||
						audioService.isPaused() && !matched )
					playTrack( autoPlayTrackIndex );

				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending ) {
				boolean matched = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() ||
						audioService.isPaused() && !matched )
					playTrack( 0 );

				autoPlayPending = false;
			}
		}
	}
	
	@Override
	public final void onItemClick( int position ) {
		// A negative position, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, is
		// ignored.
		if ( position < 0)
			return;

		playTrack( position );

		getEventTag();
		getActivityTitleForAnalytics();
	}

	// Called when a playlist item is selected, possibly starting playback of that item

	private void playTrack( int position ) {
		if ( playlist != null )
			// Keep the playlist's current track index in sync with the service
			playlist.setCurrentIndex( position );
		
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
			item = adapter.getItem( position );

		if ( item != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;
				audioService.setAutoStart( false );

				String action = audioService.getPlayAction();
				Intent intent = new Intent( action, null, this, audioService.getClass() )
						.putExtra( "com.pelverel.greendaylagu.extra.TRACK_INDEX", position );
				startService( intent );

				// Clearing the cached view makes updatePlayerControls treat the title as unset and
				// show the new track's text.
				trackTitleView = null;

				// Make sure we're connected to the audio player service

				if ( !serviceBound ) {
					serviceBinding = true;
					bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
					return;
				}

				updatePlayerControls();
			}			
		}
	}

	/**
	 * A named preferences file shared by the audio screens, which holds shuffle and repeat;
	 * getPreferences, used for the list position, is private to this activity.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences( "com.pelverel.greendaylagu.AudioActivity", MODE_PRIVATE  );
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, and stores the enum
	 * name under "REPEAT_MODE"; commit writes synchronously so getRepeatMode reads the new value
	 * at once.
	 */
	private void setRepeatMode( final Playlist.RepeatMode mode, final String message ) {
		if ( audioService != null )
			audioService.setRepeatMode( mode );

		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator( mode );

		SharedPreferences prefs = getAudioPreferences();

		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Shuffles this activity's playlist first, then the service's; the local variable playlist
	 * shadows the field, so this.playlist refers to the activity's own list. The mode's name is
	 * stored under "PLAYLIST_MODE" for getShuffleMode.
	 */
	private void setShuffleMode( final Playlist.PlayMode mode, final String message ) {
		if ( playlist != null ) {
			playlist.playMode = mode;
			if ( mode == Playlist.PlayMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist playlist = null;
		if ( audioService != null )
			playlist = audioService.getPlaylist();

		if ( playlist != null ) {
			playlist.playMode = mode;

			if ( mode == Playlist.PlayMode.SHUFFLE ) {
				// The service's list is shuffled only when hasSameOrder reports it differs from
				// this.playlist, which was already shuffled above.
				boolean shuffle = true;
				if ( this.playlist != null )
					shuffle = !playlist.hasSameOrder( this.playlist );

				if ( shuffle )
					playlist.shuffle();
			}
		}
		
		updateShuffleIndicator( mode );
		
		SharedPreferences prefs = getAudioPreferences();

		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit(); 
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default; Enum.valueOf never returns null, so the
	 * fallbacks below apply only when no preferences object is returned, and an unknown stored
	 * name throws IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
			mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );

		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.repeatMode;
			else if ( audioService != null )
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode with "PLAYLIST_MODE" and SEQUENTIAL as the default; this stored
	 * value, not the playlist's field, drives the menu checks and the shuffle toggle.
	 */
	private Playlist.PlayMode getShuffleMode() {
		Playlist.PlayMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null )
			mode = Playlist.PlayMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name() ) );

		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.playMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.PlayMode.SEQUENTIAL;
		}

		return mode;
	}

	private void savePlaybackPosition() {
		// Remember the list position and the playlist's playback state

		if ( layoutManager != null ) {
			// NO_POSITION (-1) comes back when no row is fully visible, for example during a
			// partial scroll or with an empty list, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == RecyclerView.NO_POSITION )
				position = 0;

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", position );

					if ( playlist != null ) {
						// Stored only when a playlist exists; listIndex is always written.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
				
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present

		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( showShareAction ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else {
			menu.removeItem( R.id.share );
		}

		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			// An animation requested before the menu existed is started now that refreshMenuItem
			// is known.
			if ( progressStarted )
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem menuItem;
		SubMenu submenu;

		menuItem = menu.findItem( R.id.shuffle_mode );
		if ( menuItem != null ) {
			submenu = menuItem.getSubMenu();
			if ( submenu != null ) {
				menuItem = submenu.findItem( getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				
				if ( menuItem != null )
					menuItem.setChecked( true );
			}
		}

		menuItem = menu.findItem( R.id.repeat_mode );
		if ( menuItem != null ) {
			submenu = menuItem.getSubMenu();
			if ( submenu != null ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int checkId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case OFF: checkId = R.id.repeat_mode_off; break;
					case ONE_TRACK: checkId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: checkId = R.id.repeat_mode_all; break;
				}
				MenuItem item = submenu.findItem( checkId );
				if ( item != null )
					item.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = true;

		switch ( item.getItemId() ) {
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.PlayMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.PlayMode.SHUFFLE, null );
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				else
					handled = false;
				break;
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getEventTag();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// The share text comes from the service's now-playing text plus the current uri,
				// else from the playlist's current item, else the station name; for example, text
				// "Song" and uri "u" give the listening_to string for "Song" followed by " u".
				String title = "";

				if ( audioService != null && audioService.hasCurrentTrack() ) {
					String currentTitle = audioService.getNowPlayingText();
					if ( currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals( getString( R.string.no_track ) ) )
						title = getString( R.string.listening_to, currentTitle );

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null ) {
						if ( currentItem.hasUri() ) {
							if ( title.length() > 0 )
								title += " ";
							title += currentItem.uri;
						}
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = buildNowPlayingText( currentItem );
				}

				if ( title.length() == 0 )
					title = getString( R.string.listening_to, AppUtils.getStationName( this, appNameResId ) );
				
				Intent shareIntent;

				shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, title );
				startActivity( shareIntent );

				break;
			case R.id.stop:
				if ( audioService != null ) {
					String action = audioService.getStopAction();
					Intent intent = new Intent( action, null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			default: handled = false; break;
		}
		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped; the broadcast receiver and the transport buttons use it as their gate.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			final AudioItem item = playlist.getItem( position );

			if ( item != null ) {
				menu.setHeaderTitle( item.title );

				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone entry is offered only on a device with phone capability.
			if ( ringtoneMenuEnabled && hasPhoneService() )
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			
			if ( notificationMenuEnabled )
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );

			if ( alarmMenuEnabled )
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

			if ( shareMenuEnabled )
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem selectedItem ) {
		final int itemId = selectedItem.getItemId();

		if ( itemId != -1 ) {
			Intent intent = null;
			int groupId = selectedItem.getGroupId();

			switch ( groupId ) {
				// Only records the item and shows progress dialog 3; onPrepareDialog starts the
				// actual lookup for pendingItem.
				case 6: // Track Info
					if ( playlist != null ) {
						final AudioItem item = playlist.getItem( itemId );
						if ( item != null ) {
							item.source.isLiveStream();

							pendingItem = item;

							showDialog( 3 );
						}
					}
					break;
				case 1: // Ringtone
					// System settings must be writable first; without that, the settings screen is
					// opened and onActivityResult resumes the request, while with it the storage
					// permission is checked next.
					if ( ringtoneMenuEnabled ) {
						if ( canWriteSettings() )
							requestRingtonePermission( 1, itemId );
						else
							requestWriteSettingsPermission( 1, itemId );
					}
					break;
				case 2: // Notification
					if ( notificationMenuEnabled ) {
						if ( canWriteSettings() )
							requestRingtonePermission( 2, itemId );
						else
							requestWriteSettingsPermission( 2, itemId );
					}
					break;
				case 3: // Alarm
					if ( alarmMenuEnabled ) {
						if ( canWriteSettings() )
							requestRingtonePermission( 3, itemId );
						else
							requestWriteSettingsPermission( 3, itemId );
					}
					break;
				case 4: // Share
					if ( shareMenuEnabled ) {
						if ( playlist != null ) {
							final AudioItem item = playlist.getItem( itemId );
							if ( item != null ) {
								String title = buildNowPlayingText( item );

								if ( title.length() == 0 )
									title = getString( R.string.listening_to, AppUtils.getStationName( this, appNameResId ) );

								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, title );
							}
							else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if ( intent != null )
							startActivity( intent );
					}
					break;
				// Builds the play intent for the track, wraps it in a PendingIntent and gives it
				// to the cache service with the download, so playback can start once the file is
				// cached. Live streams and non-downloadable items are skipped.
				case 11: // Download and Play
					if ( playlist != null ) {
						final AudioItem item = playlist.getItem( itemId );
						if ( item != null && item.isDownloadable() ) {
							if ( !item.source.isLiveStream() ) {
								// The autoplay and load PendingIntents use separate request ids,
								// so the system keeps them as two PendingIntents instead of
								// treating one as an update of the other.
								int requestId = RequestIdGenerator.next();
								
								Playlist playlist = this.playlist;
								String itemTitle = item.title;

								intent = new Intent( "com.pelverel.greendaylagu.audio.action.PLAY", null,
										this, AudioService.class );
								intent.putExtra( "com.pelverel.greendaylagu.extra.TRACK_INDEX", itemId );
								intent.putExtra( "com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0 );
								if ( playlist != null )
									intent.putExtra( "com.pelverel.greendaylagu.extra.PLAYLIST_ID", playlist.id );
								intent.putExtra( "com.pelverel.greendaylagu.extra.PLAYLIST_MANAGER_PREFIX",
										Audio309956_PlaylistManager.getActionPrefix() );
								if ( itemTitle != null && !itemTitle.isEmpty() )
									intent.putExtra( "com.pelverel.greendaylagu.extra.TITLE", itemTitle );

								Intent loadIntent = Audio309956_PlaylistManager.createLoadIntent( this,
										"Audio309956_playlist.json" );
								PendingIntent pendingLoadIntent = PendingIntent.getService( this,
										RequestIdGenerator.next(), loadIntent, 0 );
								intent.putExtra( "com.pelverel.greendaylagu.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent );

								PendingIntent autoPlayIntent = PendingIntent.getService( this, requestId, intent, 0 );
								if ( autoPlayIntent != null ) {
									// Uses the bound cache service directly when available,
									// otherwise sends the same request as a DOWNLOAD intent with
									// autoplay set.
									if ( audioCacheService != null ) {
										audioCacheService.startDownload( item.uri, false, true, autoPlayIntent );
									}
									else {
										Intent cacheIntent = new Intent( "com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class );
										cacheIntent.putExtra( "com.pelverel.greendaylagu.extra.FROM_URI", item.uri );
										cacheIntent.putExtra( "com.pelverel.greendaylagu.extra.AUTOPLAY", true );
										cacheIntent.putExtra( "com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT", autoPlayIntent );
										startService( cacheIntent );
									}

									getEventTag();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG )
											.show();
								}
							}
						}
					}
					break;
				case 12: // Download
					if ( playlist != null ) {
						final AudioItem item = playlist.getItem( itemId );
						if ( item != null && item.isDownloadable() ) {
							if ( !item.source.isLiveStream() ) {
								// Download without autoplay; the same bound-or-intent choice as
								// the previous case.
								if ( audioCacheService != null ) {
									audioCacheService.download( item.uri );
								}
								else {
									intent = new Intent( "com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.pelverel.greendaylagu.extra.FROM_URI", item.uri );
									intent.putExtra( "com.pelverel.greendaylagu.extra.AUTOPLAY", false );
									startService( intent );
								}
							}
						}
					}
					break;
				case 13: // Cancel Download
					if ( playlist != null && audioCacheService != null ) {
						final AudioItem item = playlist.getItem( itemId );
						if ( item != null ) {
							audioCacheService.cancelDownload( item.uri );
						}
					}
					break;
				case 14: // Play
					playTrack( itemId );
					getEventTag();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack( itemId );
					getEventTag();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					// Pause and stop act only when the selected row is the current track of the
					// playlist the service holds; other rows are ignored.
					if ( audioService != null && playlist != null ) {
						if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
							audioService.startIndex = 0;
							audioService.setAutoStart( false );
							intent = new Intent( audioService.getPauseAction(), null,
									this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				case 17: // Stop
					if ( audioService != null && playlist != null ) {
						if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
							audioService.startIndex = 0;
							audioService.setAutoStart( false );
							intent = new Intent( audioService.getStopAction(), null,
									this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				// Restarting the current track seeks the service to 0 and clears its cached
				// progress; for any other row only the cached progress is reset. The list is
				// redrawn only when something changed.
				case 18: // Restart
					boolean refresh = false;
					if ( audioService != null && playlist != null ) {
						if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
							audioService.startIndex = 0;
							audioService.setAutoStart( false );
							audioService.seekTo( 0 );
							if ( audioCacheService != null )
								audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
							refresh = true;
						}
						else if ( audioCacheService != null ) {
							audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
							refresh = true;
						}

						if ( refresh ) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy through the bound service or, when none is bound,
				// through a DELETE intent.
				case 19: // Clear Downloaded
					if ( playlist != null ) {
						final AudioItem item = playlist.getItem( itemId );
						if ( item != null ) {
							if ( audioCacheService != null ) {
								audioCacheService.deleteCache( item.uri );
							}
							else {
								intent = new Intent( "com.pelverel.greendaylagu.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.pelverel.greendaylagu.extra.FROM_URI", item.uri );
								startService( intent );
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected( selectedItem );
			}

			return true;
		}

		return super.onContextItemSelected( selectedItem );
	}

	/**
	 * Records the request, then checks the storage permission: without it, either a rationale
	 * dialog or the system prompt follows, using the menu group (1, 2 or 3) as the request code;
	 * with it, the tone is set at once, with group 3 mapped to type 4, and the pending fields are
	 * cleared.
	 */
	private void requestRingtonePermission( final int type, final int trackIndex ) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
						!= PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showPermissionRationale( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( DialogInterface dialog, int which ) {
							switch ( which ) {
								case DialogInterface.BUTTON_POSITIVE: {
									// pendingRingtoneType still holds type here, so the request
									// code matches what onRequestPermissionsResult switches on.
									ActivityCompat.requestPermissions( Audio309956.this, new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRingtoneType );
									break;
								}
								// Declining or any other button drops the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( DialogInterface dialog ) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions( this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type );
			}
		}
		else {
			switch ( type ) {
				case 1:
					setTrackAsRingtone( trackIndex, 1 ); break;
				case 2:
					setTrackAsRingtone( trackIndex, 2 ); break;
				case 3:
					setTrackAsRingtone( trackIndex, 4 ); break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showPermissionRationale( String rationaleString,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this )
				.setMessage( rationaleString )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// Codes 1 to 3 are the ones requestRingtonePermission sends; a granted result sets the
		// tone for pendingTrackIndex, and code 3 becomes type 4. The pending fields are cleared
		// after every result, granted or not.
		switch ( requestCode ) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsRingtone( pendingTrackIndex, 1 );
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsRingtone( pendingTrackIndex, 2 );
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsRingtone( pendingTrackIndex, 4 );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Keeps the request pending and offers the system screen for modifying settings for this
	 * package; request code 50 brings the user back to onActivityResult, which retries if the
	 * permission was granted.
	 */
	private void requestWriteSettingsPermission( final int type, final int trackIndex ) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		showPermissionRationale( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE: {

								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData(Uri.parse(
										"package:com.pelverel.greendaylagu"));
								startActivityForResult( intent, 50 );
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		return true;
	}

	/**
	 * Forgets the track-info request, as the task's result arrives.
	 */
	void resetTrackInfo() {
		dialogTask = null;
		pendingItem = null;
	}

	/**
	 * The track-info dialog is built anew from the fields when it is next shown.
	 */
	void refreshTrackInfoViews() {
		removeDialog( 2 );
	}

	/**
	 * A new dialog opens at the top of its text.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track-info fields for a live stream and shows dialog 2; the metadata task may call
	 * it from another thread, so the work runs through handler. ShoutcastInfo.empty() is compared
	 * by reference, and for it only the item title and description are shown.
	 */
	void showTrackInfoDialog( final AudioItem item,
			final ShoutcastInfo info ) {
		dialogTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				public void run() {
					removeDialog( 3 );

					if ( info != null && info != ShoutcastInfo.empty() ) {
						String lineSep = System.getProperty( "line.separator" );

						// With song "Song" and item title "Radio", the title becomes "Radio", two
						// line separators, then "Song".
						if ( info.getSongTitle().length() > 0 )
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Five lines joined by the platform line separator: online or offline
						// status, current and unique listeners, peak listeners, maximum listeners,
						// and bitrate.
						trackInfoShoutcast =
								( info.online != 0 ? getString( R.string.metadata_status_online ) :
										getString( R.string.metadata_status_offline ) ) + lineSep +
								getString( R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners ) + lineSep +
								getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineSep +
								getString( R.string.metadata_max_listeners, info.maxListeners ) + lineSep +
								getString( R.string.metadata_bitrate, info.bitrate );							
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;	

					showDialog( 2 );

					hasNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * True for a non-null uri that differs from lastHtml; null is never new.
	 */
	private boolean hasNewHtml( String html ) {
		return html != null && !html.equals( lastHtml );
	}

	@Override
    protected Dialog onCreateDialog( int id ) {		
        Dialog dialog;
        switch ( id ) {
			case 2:
			    LayoutInflater inflater = LayoutInflater.from( this );
			    // The inflated view is kept in trackInfoView so onPrepareDialog and
			    // onSaveInstanceState can reach its text views and scroll view.
			    trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

			    dialog = new AlertDialog.Builder( this )
				    .setTitle( R.string.audio_context_menu_track_info )
				    .setView( trackInfoView )
				    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick( DialogInterface dialog, int which ) {
						    // Both closing paths clear showingTrackInfo, so a later recreation
						    // does not save the dialog as open.
						    showingTrackInfo = false;
					    }
				    } )
				    .setOnCancelListener( new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel( DialogInterface dialog ) {
						    showingTrackInfo = false;
					    }
				    } )
				    .create();
			    break;
		    case 3:
			    final ProgressDialog progressDialog = new ProgressDialog( this );
			    dialog = progressDialog;

			    progressDialog.setMessage( getString( R.string.getting_track_info ) );
			    progressDialog.setIndeterminate( true );
			    // Cancelling the progress dialog stops the lookup and forgets its item, so a late
			    // result is not tied to a dialog the user dismissed.
			    progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel( DialogInterface dialog ) {
					    if ( dialogTask != null ) {
						    dialogTask.cancel( true );
						    dialogTask = null;
						    pendingItem = null;
						    removeDialog( 3 );
					    }	
				    }
			    } );
			    break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		// Each section (artist, album, year, stream info, description) is shown with its heading
		// and divider only when its text is non-empty; otherwise all three are hidden.
		if ( id == 2 ) {
			if ( !showingTrackInfo || trackInfoView == null ) {
				return;
			}

			TextView textView;
			View headingView;
			TextView headingTextView;
			View lineView;

			// Title

			textView = (TextView) trackInfoView.findViewById( R.id.title_text );
			if ( textView != null ) {
				// An empty or missing title shows the track_has_no_title text instead.
				if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
					textView.setText( trackInfoTitle );
				else
					textView.setText( getString( R.string.track_has_no_title ) );
			}

			// Artist

			headingView = trackInfoView.findViewById( R.id.artist_heading );
			lineView = trackInfoView.findViewById( R.id.artist_line );
			textView = (TextView) trackInfoView.findViewById( R.id.artist_text );

			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if ( headingView != null )
					headingView.setVisibility( View.VISIBLE );

				if ( lineView != null )
					lineView.setVisibility( View.VISIBLE );

				if ( textView != null ) {
					textView.setText( trackInfoArtist );
					textView.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( headingView != null )
					headingView.setVisibility( View.GONE );

				if ( lineView != null )
					lineView.setVisibility( View.GONE );

				if ( textView != null )
					textView.setVisibility( View.GONE );
			}

			// Album

			headingView = trackInfoView.findViewById( R.id.album_heading );
			lineView = trackInfoView.findViewById( R.id.album_line );
			textView = (TextView) trackInfoView.findViewById( R.id.album_text );

			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if ( headingView != null )
					headingView.setVisibility( View.VISIBLE );

				if ( lineView != null )
					lineView.setVisibility( View.VISIBLE );

				if ( textView != null ) {
					textView.setText( trackInfoAlbum );
					textView.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( headingView != null )
					headingView.setVisibility( View.GONE );

				if ( lineView != null )
					lineView.setVisibility( View.GONE );

				if ( textView != null )
					textView.setVisibility( View.GONE );
			}

			// Year

			headingView = trackInfoView.findViewById( R.id.year_heading );
			lineView = trackInfoView.findViewById( R.id.year_line );
			textView = (TextView) trackInfoView.findViewById( R.id.year_text );

			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if ( headingView != null )
					headingView.setVisibility( View.VISIBLE );

				if ( lineView != null )
					lineView.setVisibility( View.VISIBLE );

				if ( textView != null ) {
					textView.setText( trackInfoYear );
					textView.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( headingView != null )
					headingView.setVisibility( View.GONE );

				if ( lineView != null )
					lineView.setVisibility( View.GONE );

				if ( textView != null )
					textView.setVisibility( View.GONE );
			}

			// Shoutcast

			headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
			lineView = trackInfoView.findViewById( R.id.shoutcast_line );
			textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if ( headingView != null )
					headingView.setVisibility( View.VISIBLE );

				if ( lineView != null )
					lineView.setVisibility( View.VISIBLE );

				if ( textView != null ) {
					textView.setText( trackInfoShoutcast );
					textView.setVisibility( View.VISIBLE );
				}
			}
			else {
				if ( headingView != null )
					headingView.setVisibility( View.GONE );

				if ( lineView != null )
					lineView.setVisibility( View.GONE );

				if ( textView != null )
					textView.setVisibility( View.GONE );
			}

			// Description

			headingView = trackInfoView.findViewById( R.id.description_heading );
			lineView = trackInfoView.findViewById( R.id.description_line );
			textView = (TextView) trackInfoView.findViewById( R.id.description_text );

			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if ( headingView != null )
					headingView.setVisibility( View.VISIBLE );

				if ( lineView != null )
					lineView.setVisibility( View.VISIBLE );

				if ( textView != null ) {
					textView.setText( trackInfoDescription );
					textView.setVisibility( View.VISIBLE );

					// Restore the saved scroll position once the view is laid out
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
					if ( scrollView != null ) {
						// Posting defers the scroll until the content has been laid out; before
						// layout the scroll view has no content height and the offset would not
						// hold.
						scrollView.post( new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			}
			else {
				if ( headingView != null )
					headingView.setVisibility( View.GONE );

				if ( lineView != null )
					lineView.setVisibility( View.GONE );

				if ( textView != null )
					textView.setVisibility( View.GONE );
			}
		}
		else if ( id == 3 ) {
			// Live streams go to StreamMetadataTask unless their uri equals lastHtml; other items
			// go to AssetInfoTask or StreamInfoTask through one callback. A missing pendingItem
			// closes the dialog with an error toast.
			if ( pendingItem != null ) {
				final AudioItem item = pendingItem;

				if ( item.source.isLiveStream() ) {
					if ( hasNewHtml( item.uri ) ) {
						pendingItem = item;

						StreamMetadataTask.LoadListener metadataListener =
								new StreamMetadataTask.LoadListener() {

							@Override
							public final void onLoaded(
									ShoutcastInfo shoutcastInfo ) {

								showTrackInfoDialog( item, shoutcastInfo );
							}

							@Override
							public final void onError( String html, int code ) {
								showTrackInfoDialog( item, ShoutcastInfo.empty() );
							}
						};

						StreamMetadataTask metadataTask = new StreamMetadataTask( metadataListener );
						dialogTask = metadataTask;
						metadataTask.execute( item.uri );
					}
					else {
						showTrackInfoDialog( item, ShoutcastInfo.empty() );
					}
				}
				else {
					pendingItem = item;

					TrackInfoCallback taskListener =
							new TrackInfoCallback() {

						// The tasks report from their worker thread, so the dialog is shown through
						// handler. A null info means the track has no tags or they could not be read.
						@Override
						public final void onTrackInfo( final TrackInfo info ) {
							if ( info == null )
								onNotFound();
							else if ( handler != null ) {
								handler.post( new Runnable() {
									public void run() {
										onGotInfo( info );
									}
								} );
							}
						}

						// Runs on the main thread through handler; it closes the progress dialog,
						// fills the fields from the tags (falling back to the item title when the
						// tag title is empty), and opens dialog 2.
						public final void onGotInfo( TrackInfo info ) {
							dialogTask = null;
							pendingItem = null;
							removeDialog( 3 );

							trackInfoScrollY = 0;
							trackInfoShoutcast = "";

							TrackInfo metadata = info;
							if ( metadata != null ) {
								String title = metadata.title;
								if ( title == null || title.isEmpty() )
									title = item.title;
								trackInfoTitle = title;
								trackInfoArtist = metadata.artist;
								trackInfoAlbum = metadata.album;
								trackInfoYear = metadata.year;
							}
							else {
								trackInfoTitle = item.title;
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}

							String description;
							// The item's own description comes first: description "D" and tag text
							// "T" give "D", a blank line ("\r\n\r\n") and then "T"; with no tag
							// text the item description alone is used, and both missing leaves
							// null.
							String existingDescription = item.description;
							if ( info.description != null && info.description.length() > 0 ) {
								description = info.description;
								if ( existingDescription != null && !existingDescription.isEmpty() )
									description = existingDescription + "\r\n\r\n" + description;
							}
							else if ( existingDescription != null ) {
								description = existingDescription;
							}
							else {
								description = null;
							}
							trackInfoDescription = description;

							showingTrackInfo = true;

							showDialog( 2 );

							hasNewHtml( item.uri );
						}

						// Clears the request where it is called, then closes the progress dialog
						// and shows the no-info toast on the main thread.
						public final void onNotFound() {
							dialogTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									public void run() {
										removeDialog( 3 );

										Toast.makeText( Audio309956.this,
												R.string.track_has_no_info, Toast.LENGTH_LONG )
												.show();
									}
								} );
							}
						}

						public final void onNotCompatible() {
							dialogTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									public void run() {
										removeDialog( 3 );

										Toast.makeText( Audio309956.this,
												R.string.audio_track_not_compatible_with_metadata_extractor,
												Toast.LENGTH_LONG ).show();
									}
								} );
							}
						}
					};

					// Bundled assets are read through a file descriptor; anything else is read
					// from its uri.
					if ( item.isAsset() ) {
						AssetInfoTask assetTask = new AssetInfoTask( taskListener );
						dialogTask = assetTask;
						try {
							String itemFilename = item.uri;
							// Assets live under the playlist folder when one is set. For example,
							// folder "music" and uri "a.mp3" open "music/a.mp3". Before the playlist
							// has loaded (a lookup restored with the activity), the folder is the
							// one that the playlist's path names.
							String playlistFolder = playlist != null ? playlist.folder : "Audio309956";
							if ( playlistFolder != null && !"".equals( playlistFolder ) )
								itemFilename = playlistFolder + "/" + itemFilename;

							// openFd throws IOException when the asset is missing or cannot be
							// opened by descriptor; the catch below then shows the dialog with
							// only the item's own title and description.
							AssetFileDescriptor afd = getAssets().openFd( itemFilename );
							assetTask.execute( afd );
						}
						catch ( IOException e ) {
							e.printStackTrace();
							dialogTask = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									public void run() {
										removeDialog( 3 );
										showTrackInfoDialog( item, ShoutcastInfo.empty() );
									}
								} );
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask( taskListener );
						dialogTask = streamTask;
						streamTask.execute( item.uri );
					}
				}
			}
			else if ( handler != null ) {
				handler.post( new Runnable() {
					public void run() {
						removeDialog( 3 );

						Toast.makeText( Audio309956.this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
				} );
			}
		}
	}

	@Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only the write-settings screen uses code 50; if permission was granted and a request is
		// still pending, the flow continues with the storage check, otherwise the pending request
		// is dropped.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() ) {
				if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
					requestRingtonePermission( pendingRingtoneType, pendingTrackIndex );
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

        super.onActivityResult( requestCode, resultCode, data );
    }

	/**
	 * Returns false only when a telephony manager exists and reports no phone type; a missing
	 * manager counts as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		if ( telephonyManager != null ) {
			if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
				return false;
		}
		return true;
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream; each failure shows its own toast. A ringtone (type 1) is refused on devices without
	 * phone service, while notification and alarm types are still allowed.
	 */
	private void setTrackAsRingtone( final int trackIndex, final int type ) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {	
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex( trackIndex ) )
					item = playlist.getItem( trackIndex );

				if ( item != null ) {
					if ( !item.source.isLiveStream() ) {
						if ( !hasPhoneService() ) {
							if ( type == 1 ) {
								Toast.makeText( this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG ).show();
								return;
							}
						}

						// The service receives the item, the playlist folder and the type;
						// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
						// broadcasts.
						Intent intent = new Intent( this, SetRingtoneService.class )
								.putExtra( "com.pelverel.greendaylagu.SetRingtoneService.AUDIO_ITEM", item )
								.putExtra( "com.pelverel.greendaylagu.SetRingtoneService.AUDIO_FOLDER", playlist.folder )
								.putExtra( "com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_TYPE", type );
						startService( intent );
					}
					else {
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel( type ) ),
								Toast.LENGTH_LONG ).show();
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else {
			Toast.makeText( this,
					getString( R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel( type ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Types 1, 2 and 4 are the values setTrackAsRingtone is called with; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel( int type ) {
		String label;
		switch ( type ) {
			case 1:
				label = getString( R.string.ringtone );
				break;
			case 2:
				label = getString( R.string.notification_sound );
				break;
			case 4:
				label = getString( R.string.alarm_sound );
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return label;
	}

	/**
	 * For title "T", artist "A", album "B" and uri "u" the text is "T (A, B) u", wrapped in the
	 * listening_to string. Without a title only the uri is used; with neither, the text is empty.
	 */
	private String buildNowPlayingText( AudioItem item ) {
		String text = "";
		if ( item != null ) {
			String itemTitle = item.title;
			if ( itemTitle != null && itemTitle.length() > 0 ) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				// With title "T" and only year "Y" the result is "T (Y)"; with artist "A" and year
				// "Y" it is "T (A, Y)". No parentheses are added when all three are empty.
				if ( hasArtist || hasAlbum || hasYear ) {
					itemTitle += " (";
					if ( hasArtist ) {
						itemTitle += itemArtist;
						if ( hasAlbum ) {
							itemTitle += ", " + itemAlbum;
						}
						if ( hasYear ) {
							itemTitle += ", " + itemYear;
						}
					}
					else if ( hasAlbum ) {
						itemTitle += itemAlbum;
						if ( hasYear ) {
							itemTitle += ", " + itemYear;
						}
					}
					else if ( hasYear ) {
						itemTitle += itemYear;
					}
					itemTitle += ")";
				}

				text = itemTitle;

				if ( item.hasUri() ) {
					if ( text.length() > 0 )
						text += " ";
					text += item.uri;
				}
			}
			else {
				String itemUri = item.uri;
				if ( itemUri != null && itemUri.length() > 0 )
					text = item.uri;
			}
		}

		return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
	}

	@Override
	public void onClick( View view ) {
		if ( view != null ) {
			int id = view.getId();

			// Play hands this playlist to the service and starts at its current index, or 0 when
			// there is no playlist.
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null,
							this, audioService.getClass() )
							.putExtra( "com.pelverel.greendaylagu.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0 )
							.putExtra( "com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0 );
					startService( intent );

					getEventTag();
					getActivityTitleForAnalytics();
				}
				return;
			}
			else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getPauseAction(), null,
							this, audioService.getClass() );
					startService( intent );
				}
				return;
			}
			else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() );
					startService( intent );
				}
				return;
			}
			else if ( id == R.id.prev ) {
				if ( isPlaylistPlaying() ) {
					Intent intent = new Intent( audioService.getPreviousAction(), null,
							this, audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null ) {
					// Only the highlighted row changes here; the list is redrawn so the new
					// current index shows.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}

				return;
			}
			else if ( id == R.id.next ) {
				if ( isPlaylistPlaying() ) {
					Intent intent = new Intent( audioService.getNextAction(), null,
							this, audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null ) {
					playlist.next( Playlist.AdvanceMode.MANUAL );

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}

				return;
			}
			else if ( id == R.id.indicator_shuffle ) {
				if ( getShuffleMode() == Playlist.PlayMode.SEQUENTIAL )
					setShuffleMode( Playlist.PlayMode.SHUFFLE,
							getString( R.string.audio_shuffle_is_on ) );
				else
					setShuffleMode( Playlist.PlayMode.SEQUENTIAL,
							getString( R.string.audio_shuffle_is_off ) );
				return;
			}
			else if ( id == R.id.indicator_repeat ) {
				// Each tap moves one step in the cycle OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode ) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off ) );
						break;
				}
				return;
			}
		}
	}

	/**
	 * Gets the service object through the binder, refreshes the controls, and starts the blink if
	 * this playlist is paused. It then reconciles playlists: an empty service list receives ours,
	 * and a matching one is adopted as this activity's instance so both share it. Finally it runs
	 * any pending autoplay and redraws the shuffle and repeat indicators from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ){
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			if ( audioService != null && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlayerState.Paused ) {
				if ( blinker != null )
					blinker.start();
			}
			
			if ( playlist != null && audioService != null ) {
				Playlist playlist = audioService.getPlaylist();
				if ( playlist == null || playlist.size() == 0 ) {
					audioService.setPlaylist( Audio309956.this.playlist );
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
				}
				else if ( Audio309956.this.playlist.matches( playlist ) ) {
					Audio309956.this.playlist = playlist;
					audioService.startIndex = 0;
					audioService.setAutoStart( false );

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist( playlist );
				}

				// Autoplay, as in refreshPlaylistView: only when the service is stopped, or paused
				// on a playlist that does not match this one.
				boolean canStart = audioService.isStopped() ||
						audioService.isPaused() && !Audio309956.this.playlist.matches( audioService.getPlaylist() );
				if ( autoPlayTrackIndex >= 0 ) {
					if ( canStart )
						playTrack( autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending ) {
					if ( canStart )
						playTrack( 0);
					
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
	  	}

		// Only serviceBound is cleared; audioService keeps its last object, which playTrack relies
		// on to decide to rebind.
		@Override
		public void onServiceDisconnected( ComponentName name ){
			serviceBound = false;
	  	}
  	};

	/**
	 * Sets audioCacheService, which the download, delete and cache-sync paths use when present,
	 * and selects the shared cache file before merging this screen's file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ){
			audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache( "Audio309956_cache.dat" );
	  	}

		@Override
		public void onServiceDisconnected( ComponentName name ){
			// pendingPlaylistTask is cleared along with the bound flag.
			cacheServiceBound = false;
			pendingPlaylistTask = null;
	  	}
  	};

	/**
	 * Runs on a worker thread and walks the playlist, reconciling each tracked cache entry with
	 * its file and with the player: saved entries whose file is gone are unmarked, downloaded ones
	 * are marked saved or reset, queued ones start downloading when auto-download is on, and the
	 * current item's status follows the service. It checks isCancelled before each item, and
	 * onPostExecute redraws the list on the main thread if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground( Object[] params ) {
			boolean updated = false;

			if ( playlist != null && audioCacheService != null ) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				if ( audioService != null ) {
					boolean playlistIsPlaying = playlist.matches( audioService.getPlaylist() );
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so no row of this playlist counts as current.
					AudioItem currentItem = playlistIsPlaying ?
							audioService.getCurrentItem() : AudioItem.empty();
					
					int size = playlist.size();
					for ( int i = 0; i < size; ++i ) {
						if ( isCancelled() )
							break;

						AudioItem item = playlist.getItem( i );
						if ( item == null )
							continue;

						String uri = item.uri;

						boolean current = item.isSameAs( currentItem );

						// An entry counts as saved only while caching is enabled and its file name
						// is non-empty and exists on disk.
						if ( audioCacheService.isTracked( uri ) ) {
							CacheItem cacheInfo = audioCacheService.getCacheItem( uri );
							boolean cacheSaved = cacheInfo.saved;

							if ( cacheSaved ) {
								// Cached file is marked as saved

								if ( !( cachingEnabled && audioCacheService != null && cacheInfo.filename != null
										&& cacheInfo.filename.length() > 0
										&& new File( audioCacheService.getFilePath(
												cacheInfo.filename ) ).exists() ) ) {
                                    audioCacheService.markSaved(uri, false);
									updated = true;
								}
							}
							else {
								// Cached file is not marked as saved

								if ( cacheInfo.state == CacheItem.CacheState.DOWNLOADED ) {

									if ( cachingEnabled && audioCacheService != null && cacheInfo.filename != null
											&& cacheInfo.filename.length() > 0
											&& new File( audioCacheService.getFilePath(
											cacheInfo.filename ) ).exists() )
										 audioCacheService.markSaved(uri, true);
									else
										audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );

									updated = true;
								}
							}

							CacheItem.CacheState cacheState = cacheInfo.state;

							if ( autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
								if ( item.isDownloadable() && !item.source.isLiveStream() ) {
									audioCacheService.download( item.uri );	
								}
							}
							else if ( cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING ) {

								// A row still marked playing or streaming is reset to STOPPED
								// unless it is the current item of this playlist.
								if ( !playlistIsPlaying || !current ) {
									audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
									updated = true;
								}
							}
						}

						if ( playlistIsPlaying && current ) {
							if ( audioService.isPlaying() ) {
								if ( audioService.isStreaming() )
									audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
								else
									audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
								updated = true;
							}
							else if ( audioService.isPaused() ) {
								audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
								updated = true;
							}
						}
					}
				}
				else {
					// Without a player only the saved-file checks run; playback states are left as
					// they are.
					int size = playlist.size();
					for ( int i = 0; i < size; ++i ) {
						if ( isCancelled() )
							break;

						AudioItem item = playlist.getItem( i );
						if ( item == null )
							continue;

						String uri = item.uri;
						if ( !audioCacheService.isTracked( uri ) )
							continue;

						CacheItem cacheInfo = audioCacheService.getCacheItem( uri );
						boolean cacheSaved = cacheInfo.saved;

						if ( cacheSaved ) {
							// Cached file is marked as saved

							if ( cachingEnabled && audioCacheService != null && cacheInfo.filename != null
									&& cacheInfo.filename.length() > 0
									&& new File( audioCacheService.getFilePath(
										cacheInfo.filename ) ).exists() )  {

							}
							else {
								audioCacheService.markSaved( uri, false );
								updated = true;
							}
						}
						else {
							// Cached file is not marked as saved

							if ( cacheInfo.state == CacheItem.CacheState.DOWNLOADED ) {
								if ( cachingEnabled && audioCacheService != null && cacheInfo.filename != null
										&& cacheInfo.filename.length() > 0
										&& new File( audioCacheService.getFilePath(
										cacheInfo.filename ) ).exists() )
									audioCacheService.markSaved( uri, true );
								else
									audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );

								updated = true;
							}
						}
					}
				}
			}
			else if ( playlist != null ) {
				AudioCacheService service = audioCacheService;
			}

			return new Boolean( updated );
		}

		@Override
		protected final void onPostExecute( Object result ) {
			boolean updated = ( (Boolean) result ).booleanValue();
			if ( !isCancelled() && updated ) {
				if ( recyclerView != null ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * If the menu has not been created yet, the request is remembered in progressStarted and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(
					refreshMenuItem );
			progressStarted = false;
		}
		else {
			progressStarted = true;
		}
	}

	/**
	 * progressStarted is cleared even without a menu item, so a pending replay is dropped.
	 */
	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null )
			MenuItemCompat.collapseActionView(
					refreshMenuItem );
		progressStarted = false;
	}

	/**
	 * Looks the seek bar up again on each call (onStop clears it) and returns if the layout has
	 * none. When this playlist is not the service's, the controls reset to 0:00 and the no_track
	 * title; otherwise the bar's range becomes the duration, the times are filled in, and a 1000
	 * ms progress update is scheduled while playing.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null )
			return;
		
		if ( audioService == null || !isPlaylistPlaying() ) {
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			
			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
				adapter.notifyDataSetChanged();
			
			return;
		}

		seekBar.setEnabled( true );

		if ( audioService.hasCurrentTrack() ) {
			seekBar.setMax( audioService.getDuration() );
			// The title is replaced only when no title view is cached or the status is unset or
			// no_track, so a newer broadcast text is not overwritten.
			if ( trackTitleView == null || statusText == null ||
					statusText.equals( getString( R.string.no_track ) ) )
				setTrackTitle( audioService.getNowPlayingText() );
			
			int position = audioService.getPosition();
			// A position or duration of -1 shows "0:00".
			if ( position != -1 ) {
				seekBar.setProgress( position );
				setCurrentTimeText( TimeFormatter.format( position ) );
			}
			else {
				seekBar.setProgress( 0 );
				setCurrentTimeText( "0:00" );
			}

			int duration = audioService.getDuration();
			if ( duration != -1 )
				setTotalTimeText( TimeFormatter.format( duration ) );
			else
				setTotalTimeText( "0:00" );
			
			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressRunnable, 1000 );
		}
		else {
			seekBar.setProgress( 0 );
		}

		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) {}

			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) {}

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				// Only user drags are acted on; a drag seeks the service only while it holds this
				// playlist, but the time text follows the thumb either way.
				if ( fromUser && audioService != null ) {
					if ( isPlaylistPlaying() )
						audioService.seekTo( progress );
					setCurrentTimeText( TimeFormatter.format( progress ) );
				}
			}
		} );

		updatePlayPauseButtons( audioService.isPlaying() );
	}

	/**
	 * Updates the bar and time from the service, then reschedules itself 1000 ms later while
	 * playback continues; it stops once playback stops or seekBar is cleared.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if ( audioService == null )
				return;
			
			if ( seekBar != null ) {
				int position = audioService.getPosition();
				if ( position != -1 ) {
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
				else {
					seekBar.setProgress( position );
					setCurrentTimeText( "0:00" );
				}

				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressRunnable, 1000 );
			}
		}
	};

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the
	 * latter into expandPlaylist, so a missing or rejected saved file leads to a rebuild.
	 */
	private void loadPlaylist( long maxAgeMillis ) {
		// Start the playlist manager service to load the saved playlist

		Intent intent = new Intent( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.action.LOAD", null,
				this, Audio309956_PlaylistManager.class );
		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309956_playlist.json" );
		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

		startService( intent );
	}
	
	/**
	 * Publishes this activity's playlist to the manager before the SAVE request, using the same
	 * file name that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.action.SAVE", null,
				this, Audio309956_PlaylistManager.class );
		intent.putExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME", "Audio309956_playlist.json" );

		Audio309956_PlaylistManager.setCurrentPlaylist( playlist );

		startService( intent );
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
	 * play in every other case.
	 */
	private void updatePlayPauseButtons( boolean isPlaying ) {
		boolean currentPlaylistPlaying = isPlaying && isPlaylistPlaying();
		
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );

		if ( playButton != null ) {
			if ( currentPlaylistPlaying )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		
		if ( pauseButton != null ) {
			if ( currentPlaylistPlaying )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Shuffle on is tinted with toolbarColor and off with accentColor; any other mode is shown as
	 * off.
	 */
	private void updateShuffleIndicator( Playlist.PlayMode mode ) {
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable( getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleButton.setImageDrawable( getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only by tint.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode ){
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( indicator != null ) {
			switch ( mode ) {
				case OFF:
					indicator.setImageDrawable( getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					indicator.setImageDrawable( getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp ) );
					indicator.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable( getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( ThemeUtils.themeColorAttr(
							this, R.attr.colorPrimary ) );
					indicator.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					indicator.setImageDrawable( getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

			}
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the existing toast instead of
	 * queuing another one; empty or null text shows nothing.
	 */
	private void showToast( String text ) {
		if ( text != null && text.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if ( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
   	}

	/**
	 * Each of these setters finds its view lazily and quietly does nothing when the layout lacks
	 * it.
	 */
	private void setTotalTimeText( String string ) {
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );

		if ( totalTimeView != null )
			totalTimeView.setText( string );
	}

	private void setCurrentTimeText( String string ) {
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );

		if ( currentTimeView != null )
			currentTimeView.setText( string );
	}

	/**
	 * statusText is updated even when no view is found, so the text is saved with the instance
	 * state and compared by later broadcasts.
	 */
	private void setTrackTitle( String string ) {
		statusText = string;

		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );

		if ( trackTitleView != null )
			trackTitleView.setText( string );
	}
	
	/**
	 * The blink may stop while the time is hidden, so the view is made visible again.
	 */
	private void stopTitleBlink() {
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	// Hands the given playlist to the audio service, keeping the current track when the service
	// already plays a matching playlist
	private void syncServicePlaylist( Playlist playlist ) {
		if ( audioService != null && playlist != null ) {
			Playlist serviceList = audioService.getPlaylist();

			if ( serviceList != null ) {
				Playlist.prepareMerge();

				if ( !serviceList.isSameAs( this.playlist ) ) {
					if ( !serviceList.matches( playlist ) )
						return;

					int currentIndex = serviceList.getCurrentIndex();
					if ( currentIndex == -1 || !AudioItem.areSame(
							serviceList.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
						AudioItem audioItem = audioService.getCurrentItem();
						if ( audioItem != null ) {
							currentIndex = playlist.indexOf( audioItem );
							if ( currentIndex == -1 )
								currentIndex = playlist.indexOfUri( audioItem.uri );
						}
						else {
							currentIndex = -1;
						}
					}

					if ( playlist.isValidIndex( currentIndex ) )
						playlist.setCurrentIndex( currentIndex );
				}

				// The new list takes the service's player state so the rows show the right status
				// once it is handed over.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, Intent intent ) {
			String action = intent.getAction();
			boolean successful = "com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET".equals( action );
			boolean error = "com.pelverel.greendaylagu.SetRingtoneService.ERROR".equals( action );
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so another screen's
	 * playback cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, Intent intent ) {
			String action = intent.getAction();

			if ( !isPlaylistPlaying() )
				return;

			if ( "com.pelverel.greendaylagu.broadcast.STATE_CHANGED".equals( action ) ) {
				String state = intent.getStringExtra( "com.pelverel.greendaylagu.extra.STATE" );
				int playerType = intent.getIntExtra( "com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0 );
				
				switch ( AudioService.PlayerState.valueOf( state ) ) {
					// Preparing shows the pause button early and resets the time to 0:00 before
					// playback begins.
					case Preparing: {
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopTitleBlink();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						break;
					}
					case Stopped: {	
						if ( seekBar == null )
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );

						updatePlayPauseButtons( false );
						stopTitleBlink();
						// On stop the title is blanked, unless it already shows no_track.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle("");
						break;
					}
					case Playing: {
						updatePlayerControls();
						updatePlayPauseButtons( true );
						stopTitleBlink();
						break;
					}
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinker != null )
							blinker.start();
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.pelverel.greendaylagu.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra( "com.pelverel.greendaylagu.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				// Empty text becomes no_track; while the service is stopped, a new text is blanked
				// unless the current status is no_track, matching the Stopped case above.
				String itemText = intent.getStringExtra( "com.pelverel.greendaylagu.extra.NOW_PLAYING_TEXT" );
				if ( itemText == null || itemText.length() == 0 )
					itemText = getString( R.string.no_track );
				else if ( audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped ) {
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							itemText = "";
				}
				setTrackTitle( itemText );
			}
			else if ( "com.pelverel.greendaylagu.broadcast.ERROR".equals( action ) ) {
				// An error message replaces the track title; a null message is ignored.
				String error = intent.getStringExtra( "com.pelverel.greendaylagu.extra.ERROR_MESSAGE" );
				if ( error != null ) {
					setTrackTitle( error );
				}
			}
		}
	}

	/**
	 * Handles the manager's results: loaded and expanded playlists replace this one while keeping
	 * the stored shuffle and repeat modes, a failed load starts an expansion, and an expansion
	 * error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, Intent intent ) {
			String action = intent.getAction();

			if ( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Computed before the field is replaced, so it reflects whether the service held
				// nothing or the previous playlist.
				boolean matched = audioService != null && ( audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio309956_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null ) {
					Audio309956.this.playlist = playlist;
					Audio309956.this.playlist.repeatMode = repeatMode;
					Audio309956.this.playlist.playMode = shuffleMode;

					syncServicePlaylist( Audio309956.this.playlist );

					refreshPlaylistView();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Only the load path saves here; the expansion was already requested with
					// save-after-expanding.
					savePlaylist();

					if ( matched ) {
						audioService.setPlaylist( Audio309956.this.playlist );
						audioService.startIndex = 0;
					}

					updatePlayerControls();
					
					if ( audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlayerState.Paused ) {
						if ( blinker != null )
							blinker.start();
					}
				}
			}
			else if ( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
			}
			else if ( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean matched = audioService != null && ( audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio309956_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null ) {
					Audio309956.this.playlist = playlist;
					Audio309956.this.playlist.repeatMode = repeatMode;
					Audio309956.this.playlist.playMode = shuffleMode;

					syncServicePlaylist( Audio309956.this.playlist );

					refreshPlaylistView();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					
					if ( matched ) {
						audioService.setPlaylist( Audio309956.this.playlist );
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager returned no playlist, so the refresh progress always
				// ends.
				stopRefreshAnimation();
			}
			else if ( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				
			}
			else if ( "com.pelverel.greendaylagu.Audio309956.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String status_string = intent.getStringExtra( "com.pelverel.greendaylagu.PlaylistManager.extra.STATUS" );
				if ( status_string == null )
					return;

				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus; only ERROR_EXPANDING changes the screen.
				PlaylistStatus status = PlaylistStatus.valueOf( status_string );
				switch ( status ) {
					case ERROR_LOADING: break;
					case ERROR_EXPANDING: stopRefreshAnimation(); break;
					case ERROR_SAVING: break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, Intent intent ) {
		}
	}
}
