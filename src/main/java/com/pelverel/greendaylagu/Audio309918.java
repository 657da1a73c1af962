/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * intents for play, pause, stop, next and previous, keeping the seek bar, time labels, title and
 * mode indicators in step with the service's local broadcasts. The playlist is either built at
 * once from resource arrays or, when expandable, obtained from Audio309918_PlaylistManager, which
 * loads, expands and saves it as a JSON file and answers with broadcasts that replace the
 * activity's playlist and sync it to the service. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the activity's playlist and the service's. A long-press menu
 * offers track info, setting a track as a ringtone, notification or alarm sound after permission
 * checks, sharing and cache actions. onStart binds the service and registers receivers; onStop
 * saves the playlist, unbinds and unregisters, so each start pairs with one stop.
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
 * Serves as click listener for every player control, and as item-click and context-menu listener
 * for PlaylistAdapter, which receives this activity three times in its constructor in
 * updatePlaylistView.
 */
public class Audio309918 extends AndromoActivity	implements View.OnClickListener,PlaylistAdapter.ItemClickListener,
														  PlaylistAdapter.ContextMenuListener {
	private static boolean enabled=true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker activityHelper=new AndromoActivity.ParentChecker();
	private int toolbarSwatchColor;
	/**
	 * Last text given to setTrackTitle, recorded even when the title view is missing. It is saved
	 * in the bundle, and comparing it with the no_track string decides whether
	 * updatePlayerControls and the Stopped handler overwrite the title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
	 * unregisters it and sets it back to null, so the next start registers a fresh one.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection. When cacheService is null, most cache actions in the context menu
	 * fall back to intents sent to AudioCacheService instead.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation. onStop cancels it, and its loop checks isCancelled on each
	 * track, so the cancel ends the pass early.
	 */
	private CacheStateUpdater cacheStateTask;
	private View trackInfoView;
	/**
	 * Text of the track info dialog (id 2). fillTrackInfo and the lookup callbacks set these
	 * fields, onPrepareDialog copies them into the views, and all of them are saved and restored
	 * with the instance so the dialog can be built again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being looked up while the progress dialog (id 3) shows. It is
	 * cleared when a result arrives or the lookup is cancelled, saved as a parcelable, and its
	 * presence on restore counts as track info pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Read by isNewTrackInfo and stored under the "LastBad7Html" bundle key; being volatile, a
	 * write on one thread is seen by the others.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from a notification. Whichever of
	 * updatePlaylistView and onServiceConnected first sees both playlist and service consumes it,
	 * so autoplay runs at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Options menu refresh item; null when the menu is not built yet or has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it. Saved with the instance.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh action; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
	 * clear it, and onSaveInstanceState reads the scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. Manager broadcasts can replace it, and onServiceConnected can swap
	 * in the service's own instance when the two match.
	 */
	private Playlist playlist;
	private CacheHelper playlistLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means unset. onCreate fills it from AppUtils.getStationIndex, and share text passes it to
	 * AppUtils.getStationName when no track text exists.
	 */
	int defaultThemeColor=-1;
	/**
	 * -1 means no request. Between a sound menu choice and the permission outcome they hold the
	 * sound kind (1 ringtone, 2 notification, 3 alarm, also used as permission request code) and
	 * the chosen track position, across the rationale dialog and the system settings screen.
	 */
	private int pendingRequestCode=-1;
	private int pendingTarget=-1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint until applyThemeColors replaces both. activeColor tints the main controls and
	 * switched-on indicators, inactiveColor the switched-off shuffle and repeat indicators.
	 */
	private int activeColor=-536870913;
	private int inactiveColor=-536870913;
	/**
	 * serviceBound is set in onServiceConnected; bindingInProgress marks a bindService call that
	 * has not connected yet. onStart binds only when both are false and onStop unbinds when either
	 * is true, so each bind gets one unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Switch the context menu entries for ringtone, notification sound, alarm sound and share on
	 * or off; shareInMenu instead governs the share item of the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Visibility the blinker applies to the current time on its next tick; flipped on every tick.
	 */
	private boolean blinkVisible=false;
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation=-1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. It takes precedence over
	 * autoPlayPending and is reset to -1 once used or when autoplay is not allowed.
	 */
	private int autoPlayIndex=-1;
	/**
	 * Bound in onStart and playTrack. On connect it reconciles the activity's playlist with
	 * whatever the service already holds, then runs any pending autoplay.
	 */
	private ServiceConnection playerConnection=	new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,IBinder service) {
			// serviceRef.get() may give null, which is why each later step checks audioService
			// again.
			Audio309918.this.audioService=(AudioService)((ServiceBinder)service).serviceRef.get();
			Audio309918.this.serviceBound=true;
			Audio309918.this.updatePlayerControls();
			if ((Audio309918.this.audioService!=null) && Audio309918.this.hasActivePlaylist() &&
					(Audio309918.this.audioService.getState()== AudioService.PlayerState.Paused)){
				Audio309918.this.startBlinking();
			}
			// If the service holds a non-empty playlist matching ours, the activity adopts the
			// service's object, so both share one current index and order: after rotation with the
			// service on track 3, the rebuilt list shows track 3 as well. A null or empty service
			// playlist is replaced by ours; a non-empty one that does not match is left alone.
			if ((Audio309918.this.playlist!=null) && (Audio309918.this.audioService!=null)) {
				Playlist currentPlaylist=Audio309918.this.audioService.getPlaylist();
				if ((currentPlaylist!=null) && (currentPlaylist.size()!=0)) {
					if (Audio309918.this.playlist.matches(currentPlaylist)) {
						Audio309918.this.playlist=currentPlaylist;
						Audio309918.this.audioService.startIndex=0;
						Audio309918.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter=(PlaylistAdapter)Audio309918.this.recycler.getAdapter();
						if (adapter!=null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					Audio309918.this.audioService.setPlaylist(Audio309918.this.playlist);
					Audio309918.this.audioService.startIndex=0;
					Audio309918.this.audioService.setAutoStart(false);
				}
				// An explicit AutoPlayTrack index wins over the default start at track 0. Both
				// flags are cleared so autoplay happens once per launch. As in updatePlaylistView,
				// autoplay never interrupts playback: it starts only when the service is stopped,
				// or paused on a different playlist.
				boolean canStart=Audio309918.this.audioService.isStopped() ||
					(Audio309918.this.audioService.isPaused() && !Audio309918.this.playlist.matches(Audio309918.this.audioService.getPlaylist()));
				if (Audio309918.this.autoPlayIndex>=0) {
					if (canStart) {
						Audio309918.this.playTrack(Audio309918.this.autoPlayIndex);
					}
					Audio309918.this.autoPlayIndex=-1;
					Audio309918.this.autoPlayPending=false;
				}
				else if (Audio309918.this.autoPlayPending) {
					if (canStart) {
						Audio309918.this.playTrack(0);
					}
					Audio309918.this.autoPlayPending=false;
				}
			}
			Audio309918.this.updateModeIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio309918.this.serviceBound=false;
		}
	};
	/**
	 * On connect the cache service first selects the shared cache file and then merges this
	 * activity's own cache file into it; on disconnect the playlist load task is dropped.
	 */
	private ServiceConnection cacheConnection=	new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,IBinder service) {
			Audio309918.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio309918.this.cacheBound=true;
			Audio309918.this.cacheService.selectCache("audio_cache.dat");
			Audio309918.this.cacheService.mergeCache("Audio309918_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio309918.this.cacheBound=false;
			Audio309918.this.playlistLoadTask=null;
		}
	};
	// toggles the current time display while playback is paused
	private BlinkHelper blinker=new BlinkHelper(new Runnable(){
		@Override
		public final void run() {
			if (Audio309918.this.currentTimeView!=null) {
				// blinkVisible starts false, so the first tick hides the time and the next one
				// shows it again, one on-off cycle for every two ticks.
				if (Audio309918.this.blinkVisible) {
					Audio309918.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio309918.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio309918.this.blinkVisible=!Audio309918.this.blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and current time once a second and reschedules itself only while the
	 * service reports playing, so pause or stop ends the chain; updatePlayerControls starts it. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio309918.this.audioService!=null) {
				if (Audio309918.this.seekBar!=null) {
					int position=Audio309918.this.audioService.getPosition();
					if (position!=-1) {
						Audio309918.this.seekBar.setProgress(position);
						Audio309918.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio309918.this.seekBar.setProgress(position);
						Audio309918.this.setCurrentTime("0:00");
					}
					if (Audio309918.this.audioService.isPlaying()) {
						Audio309918.this.seekBar.postDelayed(Audio309918.this.progressRunnable,1000L);
					}
				}
			}
		}
	};
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this,"material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio309918_activity_title);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.localBroadcastManager=LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio309918_activity_title);
		// The controls stub is inflated in place; View.NO_ID leaves the inflated root with the id
		// from its own layout. If inflation yields nothing, the stub is hidden.
		ViewStub controls=(ViewStub)this.findViewById(R.id.music_controls);
		if (controls!=null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate()==null) {
				controls.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields for updatePlayPauseButtons, which
		// toggles them often; the null checks let a layout without them still run.
		if (this.playButton==null) {
			this.playButton=(ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton!=null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton==null) {
			this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton!=null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton buttonView=(ImageButton)this.findViewById(R.id.prev);
		if (buttonView!=null) {
			buttonView.setOnClickListener(this);
		}
		buttonView=(ImageButton)this.findViewById(R.id.next);
		if (buttonView!=null) {
			buttonView.setOnClickListener(this);
		}
		buttonView=(ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (buttonView!=null) {
			buttonView.setOnClickListener(this);
		}
		buttonView=(ImageButton)this.findViewById(R.id.indicator_repeat);
		if (buttonView!=null) {
			buttonView.setOnClickListener(this);
		}

		// audio_main must contain the recycler: it is used right away without a null check.
		this.recycler=(RecyclerView)this.findViewById(R.id.recycler);

		/**
		 * The size of each item in the {@link RecyclerView} does not alter the
		 * size of the {@link RecyclerView}, hence setting this property to true
		 * will increase performance.
		 */
		this.recycler.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);

		if (defaultThemeColor==-1) {
			defaultThemeColor=AppUtils.getStationIndex(this);
		}
		boolean trackInfoPending;
		// On recreation, track info state and menu flags come back from the bundle under the keys
		// onSaveInstanceState writes; without a bundle nothing is pending.
		if (savedInstanceState!=null) {
			trackInfoPending=savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo=trackInfoPending;
			this.lastBadHtml=savedInstanceState.getString("LastBad7Html");
			// A saved lookup item means a track info request was in flight when the activity went
			// away, so it counts as pending and keeps the playlist load below from using a maximum
			// age.
			this.pendingItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem!=null) {
				trackInfoPending=true;
			}
			this.trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			this.statusText=savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressPending=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending=false;
		}
		Intent intent=this.getIntent();
		boolean fromNotification;
		if (intent!=null) {
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification=intent.getBooleanExtra("fromNotification",false);
		}
		else {
			fromNotification=false;
		}
		// Autoplay only on a fresh start not opened from a notification. Example: a launch with
		// AutoPlayTrack=5 and no bundle gives autoPlayPending true and index 5; after rotation the
		// bundle exists, so the index drops to -1.
		this.autoPlayPending=(savedInstanceState==null) && !fromNotification;
		if (!this.autoPlayPending) {
			this.autoPlayIndex=-1;
		}
		// With the playlist manager idle, an expandable playlist is requested from it and arrives
		// later through PlaylistManagerReceiver; otherwise the fixed playlist is built here from
		// resource arrays and shown at once. 86400000 ms is a maximum age of 24 hours.
		if (!Audio309918_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable=Playlist.isExpandable(this,R.array.Audio309918_track_types,R.array.Audio309918_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction=true;
				// while track info is showing or pending the playlist is not reloaded even if it expired
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
				builder.path="Audio309918/playlist_793270_495624_309918";
				Playlist.PlaylistBuilder tracksBuilder=builder.fromResources(this,R.array.Audio309918_track_files,
						R.array.Audio309918_track_titles,R.array.Audio309918_track_descriptions,
						R.array.Audio309918_track_types);
				tracksBuilder.loadMode=Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.playMode=this.getShuffleMode();
				tracksBuilder.repeatMode=this.getRepeatMode();
				tracksBuilder.className=this.getClass().getName();
				this.playlist= tracksBuilder.build();
				this.updatePlaylistView();
			}
		}
		else {
			// The manager is already busy, so its broadcast will deliver the playlist. Only a
			// fresh start recomputes the expandable flag; after recreation it came from the
			// bundle. An expansion in progress keeps the refresh animation running.
			if (savedInstanceState==null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio309918_track_types, R.array.Audio309918_track_files);
				this.needRefreshAction=this.playlistExpandable;
			}
			if (Audio309918_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager	windowManager=(WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display=windowManager.getDefaultDisplay();
		if (display!=null) {
			this.displayRotation=display.getRotation();
		}
		// -1 makes applyThemeColors take the active tint from the toolbar theme.
		this.applyThemeColors(-1);
	}
	/**
	 * With -1 the active tint comes from the toolbar theme's primary color, keeping the previous
	 * value if the theme attribute resolves to 0; any other value is used as given. The inactive
	 * tint blends the theme color with the active one. Play, pause, prev, next, title and both
	 * time labels get the active tint; shuffle and repeat start with the inactive one.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor==-1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeColor(this, theme));
			}
		}
		else {
			this.activeColor=swatchColor;
		}
		this.inactiveColor=this.activeColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeColor(this, theme), this.activeColor);
		}
		ImageView view = (ImageView)this.findViewById(R.id.play);
		if (view!=null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); // icon color
		}
		view = (ImageView)this.findViewById(R.id.pause);
		if (view!=null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); // icon color
		}
		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView!=null) {
			textView.setTextColor(this.activeColor);
		}
		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView!=null) {
			textView.setTextColor(this.activeColor);
		}
		view = (ImageView)this.findViewById(R.id.prev);
		if (view!=null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); // icon color
		}
		view = (ImageView)this.findViewById(R.id.next);
		if (view!=null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN); // icon color
		}
		view = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (view!=null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN); // icon color
		}
		view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view!=null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN); // icon color
		}
		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView!=null) {
			textView.setTextColor(this.activeColor);
		}
	}
	/**
	 * The controls background changes only for a real swatch (not -1); the tints are reapplied
	 * either way from originalColor, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor,int originalColor) {
		if (swatchColor != -1) {
			this.toolbarSwatchColor=swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		this.applyThemeColors(originalColor);
	}
	/**
	 * Lowercases "Audio" and adds the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";
	}
	/**
	 * Binds AudioService with BIND_AUTO_CREATE, so binding alone creates it, then registers the
	 * three local receivers. updatePlayerControls runs at once and again when the service
	 * connects.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindingInProgress) {
			this.bindingInProgress=true;
			Intent intent = new Intent("com.pelverel.greendaylagu.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE",0);
			this.bindService(intent,this.playerConnection,Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver==null) {
			IntentFilter filter=new IntentFilter("com.pelverel.greendaylagu.broadcast.STATE_CHANGED");
			filter.addAction("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelverel.greendaylagu.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.greendaylagu.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver=new AudioServiceReceiver();
			if (this.audioReceiver!=null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver,filter);
			}
		}
		if (this.ringtoneReceiver==null) {
			IntentFilter filter=new IntentFilter("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelverel.greendaylagu.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver=new SetRingtoneReceiver();
			if (this.ringtoneReceiver!=null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver,filter);
			}
		}
		if (this.playlistReceiver==null) {
			IntentFilter filter=new IntentFilter("com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver=new PlaylistManagerReceiver();
			if (this.playlistReceiver!=null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver,filter);
			}
		}
		this.updatePlayerControls();
	}
	/**
	 * Back from the background with an expandable playlist: if the manager reports EXPANDED,
	 * expansion runs again; if SAVED, the saved file is reloaded with the 24-hour maximum age. Any
	 * other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status=Audio309918_PlaylistManager.getStatus(this);
			if (status==PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status==PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Each time the activity leaves the foreground, the list position, player state and current
	 * index are stored for the next start.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Teardown mirrors onStart. The playlist is saved only when the manager is not already saving
	 * or expanding, so no save is queued on top of one in progress. The cached title and seek bar
	 * references are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		if (this.playlistExpandable && !Audio309918_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheStateTask!=null) {
			this.cacheStateTask.cancel(true);
			this.cacheStateTask=null;
		}
		if (this.serviceBound || this.bindingInProgress) {
			this.unbindService(this.playerConnection);
			this.serviceBound=false;
			this.bindingInProgress=false;
		}
		if (this.audioReceiver!=null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver=null;
		}
		if (this.ringtoneReceiver!=null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver=null;
		}
		if (this.playlistReceiver!=null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver=null;
		}
		this.titleView=null;
		this.seekBar=null;
		this.stopRefreshAnimation();
	}
	/**
	 * Cancels any running track info lookup and drops the item and service references before the
	 * base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (this.currentTask!=null) {
			this.currentTask.cancel(true);
			this.currentTask=null;
		}
		this.pendingItem=null;
		this.audioService=null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the keys onCreate reads back. The scroll offset is captured only while the track info
	 * dialog shows; otherwise the key is left out and the restore gets 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingItem!=null) {
			savedInstanceState.putParcelable("GettingTrackInfo",this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html",this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView!=null) {
			View scrollView=this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null) {
				this.trackInfoScrollY=scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",this.trackInfoScrollY);
			}
		}
		// just save everything, whether or not the dialog is visible
		savedInstanceState.putString("TrackInfoTitle",this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",this.startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction",this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",this.playlistExpandable);
		savedInstanceState.putString("StatusText",this.statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Stores a descriptor with this playlist's path and modes as the manager's current playlist,
	 * then sends the resource array ids so the manager fills it and, with SAVE_AFTER_EXPANDING,
	 * saves it to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelverel.greendaylagu.Audio309918.PlaylistManager.action.EXPAND",null,
				this.getApplicationContext(),Audio309918_PlaylistManager.class);
		Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
		builder.path="Audio309918/playlist_793270_495624_309918";
		builder.loadMode=Playlist.LoadMode.AUTOMATIC;
		builder.playMode=this.getShuffleMode();
		builder.repeatMode=this.getRepeatMode();
		builder.className=this.getClass().getName();
		Audio309918_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILES_RES_ID",R.array.Audio309918_track_files);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio309918_track_titles);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio309918_track_descriptions);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio309918_track_types);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME","Audio309918_playlist.json");
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		this.startService(intent);
		this.startRefreshAnimation();
	}
	/**
	 * Creates the adapter on the first call and later swaps in the current playlist, then scrolls
	 * to the row savePlaybackState stored. Autoplay runs only once both playlist and service
	 * exist; while the service is unbound the flags stay set for onServiceConnected.
	 */
	private void updatePlaylistView() {
		if (this.recycler == null) {
			return;
		}
		if (this.recycler.getAdapter()==null) {
			this.recycler.setAdapter(new PlaylistAdapter(this,this,this,this.playlist,
				R.layout.audio_list_row_audio309918));
		}
		else {
			PlaylistAdapter adapter=(PlaylistAdapter)this.recycler.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs=this.getPreferences(MODE_PRIVATE);
		if (prefs!=null) {
			int listIndex=prefs.getInt("listIndex",0);
			if (this.layoutManager!=null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((this.playlist!=null) && (this.audioService!=null)) {
			// Example: with autoPlayIndex 2 and the service paused on another playlist, track 2
			// starts; paused on this same playlist, nothing starts. Either way the index is
			// cleared.
			if (this.autoPlayIndex>=0) {
				boolean sameLists = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameLists)) {
					this.playTrack(this.autoPlayIndex);
				}
				this.autoPlayIndex=-1;
			}
			else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean sameLists = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameLists)) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending=false;
		}
	}
	/**
	 * Adapter clicks with a negative index, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index<0) {
			return;
		}
		this.playTrack(index);
		getEventName();
		this.getActivityTitleForAnalytics();
	}
	/**
	 * Works only when the adapter has an item at the position and the service is bound. The
	 * playlist goes to the service and a play intent with TRACK_INDEX is started, so the service
	 * keeps running after unbinding. Clearing titleView makes updatePlayerControls take the title
	 * from the service. When unbound, the same intent is used to bind and the controls update on
	 * connect.
	 */
	private void playTrack(int position) {
		if (this.playlist!=null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter=(PlaylistAdapter)recycler.getAdapter();
		AudioItem item=adapter!=null ? adapter.getItem(position) : null;
		if (item!=null && this.audioService!=null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex=0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(),null,this,this.audioService.getClass());
			intent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX",position);
			this.startService(intent);
			this.titleView=null;
			if (!this.serviceBound) {
				this.bindingInProgress=true;
				this.bindService(intent,this.playerConnection,Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlayerControls();
		}
	}
	/**
	 * Named preferences file for shuffle and repeat modes, separate from getPreferences, which
	 * holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.pelverel.greendaylagu.AudioActivity",MODE_PRIVATE);
	}
	/**
	 * Applies the mode to the service, the activity's playlist and the indicator, then stores its
	 * name with commit, which writes synchronously. A null or empty description, as from the
	 * options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode,String shortDescription) {
		if (this.audioService!=null) {
			this.audioService.setRepeatMode(newMode);
		}
		if (this.playlist!=null) {
			this.playlist.repeatMode=newMode;
		}
		this.updateRepeatIndicator(newMode);
		SharedPreferences prefs=this.getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE",newMode.name());
				editor.commit();
			}
		}
		if ((shortDescription!=null) && (shortDescription.length()>0)) {
			this.showToast(shortDescription);
		}
	}
	/**
	 * Turning shuffle on shuffles the activity's playlist. The service's playlist is shuffled too
	 * unless it already has the same order, which holds when it is the very object adopted in
	 * onServiceConnected, so one list is not shuffled twice. Turning it off only changes the mode
	 * fields.
	 */
	private void setShuffleMode(Playlist.PlayMode newMode,String shortDescription) {
		if (this.playlist!=null) {
			this.playlist.playMode=newMode;
			if (newMode==Playlist.PlayMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist activePlaylist=this.audioService!=null ? this.audioService.getPlaylist() : null;
		if (activePlaylist!=null) {
			activePlaylist.playMode=newMode;
			if (newMode==Playlist.PlayMode.SHUFFLE
					&& (this.playlist!=null ? !activePlaylist.hasSameOrder(this.playlist) : true)) {
				activePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(newMode);
		SharedPreferences prefs=this.getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE",newMode.name());
				editor.commit();
			}
		}
		if ((shortDescription!=null) && (shortDescription.length()>0)) {
			this.showToast(shortDescription);
		}
	}
	/**
	 * Reads the stored name with OFF as default; the playlist and service fallbacks apply only
	 * when preferences are unavailable. Enum.valueOf throws IllegalArgumentException for a stored
	 * name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs=this.getPrefs();
		Playlist.RepeatMode repeatMode= prefs!=null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode==null) {
			if (this.playlist!=null) {
				repeatMode=this.playlist.repeatMode;
			}
			else {
				if (this.audioService!=null) {
					repeatMode=this.audioService.getRepeatMode();
				}
				else {
					repeatMode= Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}
	/**
	 * Same scheme for shuffle: stored PLAYLIST_MODE, default SEQUENTIAL.
	 */
	private Playlist.PlayMode getShuffleMode() {
		SharedPreferences prefs=this.getPrefs();
		Playlist.PlayMode shuffleMode= prefs!=null ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE",Playlist.PlayMode.SEQUENTIAL.name())) : null;
		if (shuffleMode==null) {
			if (this.playlist!=null) {
				shuffleMode=this.playlist.playMode;
			}
			else {
				if (this.audioService!=null) {
					shuffleMode=this.audioService.getShuffleMode();
				}
				else {
					shuffleMode= Playlist.PlayMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), with
	 * the playlist's player state and current index in activity-private preferences;
	 * updatePlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (this.layoutManager==null) {
			return;
		}
		int listIndex=this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putInt("listIndex",listIndex);
				if (this.playlist!=null) {
					editor.putString("playerState",this.playlist.playerState.name());
					editor.putInt("currentTrack",this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	/**
	 * The share item becomes an always-shown action when shareInMenu is set. The refresh item
	 * survives only when needRefreshAction is set; keeping its reference lets
	 * startRefreshAnimation expand it, and a request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu,menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	/**
	 * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens;
	 * any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleSubMenuItem=menu.findItem(R.id.shuffle_mode);
		if (shuffleSubMenuItem!=null) {
			SubMenu subMenu = shuffleSubMenuItem.getSubMenu();
			if (subMenu!=null) {
				MenuItem radioItem;
				radioItem = subMenu.findItem(this.getShuffleMode()==Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (radioItem!=null) {
					radioItem.setChecked(true);
				}
			}
		}
		MenuItem repeatSubMenuItem=menu.findItem(R.id.repeat_mode);
		if (repeatSubMenuItem!=null) {
			SubMenu subMenu = repeatSubMenuItem.getSubMenu();
			if (subMenu!=null) {
				MenuItem radioItem;
				Playlist.RepeatMode repeatModeNow=this.getRepeatMode();
				int itemId=R.id.repeat_mode_off;
				switch(repeatModeNow) {
					case ONE_TRACK:
						itemId=R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId=R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				radioItem = subMenu.findItem(itemId);
				if (radioItem!=null) {
					radioItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Repeat items act only when a playlist exists. The shuffle items return false after changing
	 * the mode, so super.onOptionsItemSelected also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				handled=true;
				break;
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled=true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist!=null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled=true;
					break;
				}
				handled=false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist!=null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled=true;
					break;
				}
				handled=false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist!=null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled=true;
					break;
				}
				handled=false;
				break;
			// Prefers the service's now-playing text, skipped when it equals the no_track
			// placeholder, followed by the current item's URI. Without a current service track the
			// playlist's current item is used; when both give nothing, the text names the station
			// from defaultThemeColor.
			case R.id.share: {
				String shareText="";
				if (this.audioService!=null && this.audioService.hasCurrentTrack()) {
					String nowPlaying=this.audioService.getNowPlayingText();
					if (nowPlaying!=null && nowPlaying.length()>0
							&& !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to,nowPlaying);
					}
					AudioItem audioItem=this.audioService.getCurrentItem();
					if (audioItem!=null && audioItem.hasUri()) {
						if (shareText.length()>0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if ((this.playlist!=null) && (this.playlist.getCurrentIndex()!=-1)) {
					shareText=this.getNowPlayingText(this.playlist.getCurrentItem());
				}
				String text = shareText.length()==0
						? this.getString(R.string.listening_to,AppUtils.getStationName(this,this.defaultThemeColor)) : shareText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,text);
				this.startActivity(intent);
				handled=true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.PlayMode.SHUFFLE,null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService!=null) {
					this.startService(new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass()));
				}
				handled=true;
				break;
			default:
				handled=false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * True only when the service is bound and holds a playlist that matches the activity's; most
	 * controls and the service receiver act only then.
	 */
	private boolean hasActivePlaylist() {
		return (this.audioService != null) && (this.playlist != null)
				&& this.playlist.matches(this.audioService.getPlaylist());
	}
	/**
	 * Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id is the track position, which onContextItemSelected reads back. The ringtone
	 * entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,int position) {
		if (this.playlist!=null && this.playlist.isValidIndex(position)) {
			AudioItem item=this.playlist.getItem(position);
			if (item!=null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,position,0,R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) {
				menu.add(1,position,0,R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4,position,0,R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * An item id of -1 goes straight to super. Otherwise the group picks the action and the item
	 * id is the track position; every known group returns true even when a guard skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		if (menuItemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				switch (groupId) {
					// Sound entries need the write-settings grant first. With it,
					// requestRingtonePermission goes on to the storage check; without it, the
					// settings screen is requested and onActivityResult resumes the flow.
					case 1:
						if (this.ringtoneMenuEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtonePermission(1,menuItemId);
								break;
							}
							this.requestWriteSettingsPermission(1,menuItemId);
						}
						break;
					case 2:
						if (this.notificationMenuEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtonePermission(2,menuItemId);
								break;
							}
							this.requestWriteSettingsPermission(2,menuItemId);
						}
						break;
					case 3:
						if (this.alarmMenuEnabled) {
							if (this.canWriteSettings()) {
								this.requestRingtonePermission(3,menuItemId);
								break;
							}
							this.requestWriteSettingsPermission(3,menuItemId);
						}
						break;
					// Shares one track's text through ACTION_SEND; empty text falls back to the
					// station name, as in the options menu.
					case 4:
						if (this.shareMenuEnabled) {
							if (this.playlist != null) {
								AudioItem audioItem=this.playlist.getItem(menuItemId);
								if (audioItem!=null) {
									String nowPlaying = this.getNowPlayingText(audioItem);
									String text = nowPlaying.length()==0
											? this.getString(R.string.listening_to,AppUtils.getStationName(this,this.defaultThemeColor)) : nowPlaying;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT,text);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent!=null) {
								this.startActivity(intent);
							}
						}
						break;
					case 11:
						// download the track and start playing it when it is ready
						if (this.playlist!=null) {
							AudioItem track=this.playlist.getItem(menuItemId);
							if (track!=null && track.isDownloadable() && !track.source.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestIdGenerator.next(). Intents that differ only in extras count as
								// equal, so with a shared code and flags of 0 the system would
								// hand back an earlier PendingIntent still carrying its old track
								// index.
								int requestCode = RequestIdGenerator.next();
								// Besides the track index, the play intent carries the playlist
								// id, the manager's action prefix, the title when non-empty, and a
								// PendingIntent for the manager's load action on the JSON file.
								Playlist currentPlaylist = this.playlist;
								String title = track.title;
								Intent playIntent = new Intent("com.pelverel.greendaylagu.audio.action.PLAY",null,this,AudioService.class);
								playIntent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX",menuItemId);
								playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE",0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_ID",currentPlaylist.id);
								}
								playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_MANAGER_PREFIX",
										Audio309918_PlaylistManager.getActionBase());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.pelverel.greendaylagu.extra.TITLE",title);
								}
								Intent loadIntent = Audio309918_PlaylistManager.createLoadIntent(this,"Audio309918_playlist.json");
								playIntent.putExtra("com.pelverel.greendaylagu.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,RequestIdGenerator.next(),loadIntent,0));
								// The wrapped play intent goes to the cache service directly when
								// it is connected, otherwise inside a DOWNLOAD intent with
								// AUTOPLAY set.
								PendingIntent service = PendingIntent.getService(this,requestCode,playIntent,0);
								if (service != null) {
									if (this.cacheService != null) {
										this.cacheService.startDownload(track.uri,false,true,service);
									}
									else {
										Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",null,
												this.getApplicationContext(),AudioCacheService.class);
										downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI",track.uri);
										downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY",true);
										downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY_INTENT",service);
										this.startService(downloadIntent);
									}
									getEventName();
									this.getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Same download path without autoplay; live streams and items that are not
					// downloadable are skipped.
					case 12:
						if (this.playlist!=null) {
							AudioItem track=this.playlist.getItem(menuItemId);
							if (track!=null && track.isDownloadable() && !track.source.isLiveStream()) {
								if (this.cacheService != null) {
									this.cacheService.download(track.uri);
								}
								else {
									Intent downloadIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DOWNLOAD",null,
											this.getApplicationContext(),AudioCacheService.class);
									downloadIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.pelverel.greendaylagu.extra.AUTOPLAY", false);
									this.startService(downloadIntent);
								}
							}
						}
						break;
					// Cancels a download only through a connected cache service; there is no
					// intent route here.
					case 13:
						if (this.playlist!=null && this.cacheService!=null) {
							AudioItem track = this.playlist.getItem(menuItemId);
							if (track != null) {
								this.cacheService.cancelDownload(track.uri);
							}
						}
						break;
					case 14:
						this.playTrack(menuItemId);
						getEventName();
						this.getActivityTitleForAnalytics();
						break;
					case 15:
						this.playTrack(menuItemId);
						getEventName();
						this.getActivityTitleForAnalytics();
						break;
					// Pause, and stop in the next case, act only when this row is the service's
					// current track in the matching playlist, so a menu opened on another row
					// cannot pause or stop what is playing.
					case 16:
						if (this.audioService != null && this.playlist!=null
								&& this.playlist.matches(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(menuItemId)) {
							this.audioService.startIndex=0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass()));
						}
						break;
					case 17:
						if (this.audioService != null && this.playlist!=null
								&& this.playlist.matches(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(menuItemId)) {
							this.audioService.startIndex=0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass()));
						}
						break;
					// Restart: for the service's current track it seeks to 0 and clears the stored
					// progress; for any other track it only clears the stored progress, which
					// needs the cache service. The list is redrawn when something changed.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							if (this.playlist.matches(this.audioService.getPlaylist())
									&& this.playlist.isCurrentIndex(menuItemId)) {
								this.audioService.startIndex=0;
								this.audioService.setAutoStart(false);
								this.audioService.seekTo(0);
								if (this.cacheService!=null) {
									this.cacheService.setProgress(this.playlist.getUri(menuItemId), 0);
								}
								changed=true;
							}
							else if (this.cacheService!=null) {
								this.cacheService.setProgress(this.playlist.getUri(menuItemId), 0);
								changed=true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = this.recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached copy directly, or through a DELETE intent when the cache
					// service is not connected.
					case 19:
						if (this.playlist!=null) {
							AudioItem track = this.playlist.getItem(menuItemId);
							if (track != null) {
								if (this.cacheService != null) {
									this.cacheService.deleteCache(track.uri);
								}
								else {
									Intent deleteIntent = new Intent("com.pelverel.greendaylagu.AudioCache.action.DELETE",null,
											this.getApplicationContext(),AudioCacheService.class);
									deleteIntent.putExtra("com.pelverel.greendaylagu.extra.FROM_URI", track.uri);
									this.startService(deleteIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (this.playlist != null) {
				// Track info: the item is stored and the progress dialog shown; onPrepareDialog
				// for id 3 then starts the lookup.
				AudioItem track = this.playlist.getItem(menuItemId);
				if (track != null) {
					track.source.isLiveStream();
					this.pendingItem=track;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Records the sound kind and track, then checks storage permission. If granted, the sound is
	 * set at once and the record cleared. If not, a rationale dialog comes first when the platform
	 * asks for one; the request itself uses the sound kind as request code so
	 * onRequestPermissionsResult knows which type to set.
	 */
	private void requestRingtonePermission(int requestCode, int target) {
		this.pendingRequestCode=requestCode;
		this.pendingTarget=target;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this,permission)!=PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
				String message=this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio309918.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},Audio309918.this.pendingRequestCode);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio309918.this.pendingRequestCode=-1;
								Audio309918.this.pendingTarget=-1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio309918.this.pendingRequestCode=-1;
						Audio309918.this.pendingTarget=-1;
					}
				};
				this.showPermissionDialog(message,listener,cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,new String[]{permission},requestCode);
			return;
		}
		switch (requestCode) {
			case 1:
				this.setAsSound(target, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsSound(target, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsSound(target, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRequestCode=-1;
		this.pendingTarget=-1;
	}
	/**
	 * Both buttons share one listener, which tells them apart by the button constant.
	 */
	private void showPermissionDialog(String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,listener).setNegativeButton(android.R.string.cancel,listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Request codes 1, 2 and 3 come from requestRingtonePermission; on a grant the remembered
	 * track becomes that sound. The pending request is cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTarget,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTarget,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTarget,RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		this.pendingRequestCode=-1;
		this.pendingTarget=-1;
	}
	/**
	 * Remembers the request and, after the user confirms, opens the system screen that lets this
	 * package write settings; request code 50 brings onActivityResult back here. Negative or
	 * cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode,int target) {
		this.pendingRequestCode=requestCode;
		this.pendingTarget=target;
		String message=this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog,int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelverel.greendaylagu"));
						Audio309918.this.startActivityForResult(intent,50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio309918.this.pendingRequestCode=-1;
						Audio309918.this.pendingTarget=-1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio309918.this.pendingRequestCode=-1;
				Audio309918.this.pendingTarget=-1;
			}
		};
		this.showPermissionDialog(message,listener,cancelListener);
	}
	/**
	 * Settings.System.canWrite exists from API 23; earlier versions count as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Lookup callbacks may call this off the UI thread, so the dialog switch is posted: close
	 * progress (3), fill the fields, reset the scroll, show the info dialog (2).
	 */
	void showTrackInfo(final AudioItem item,final ShoutcastInfo metadata) {
		this.currentTask=null;
		this.pendingItem=null;
		if (this.handler!=null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio309918.this.removeDialog(3);
					Audio309918.this.fillTrackInfo(item,metadata);
					Audio309918.this.trackInfoScrollY=0;
					Audio309918.this.showingTrackInfo=true;
					Audio309918.this.showDialog(2);
					Audio309918.this.isNewTrackInfo(item.uri);
				}
			});
		}
	}
	/**
	 * Forgets the track info request, as the task's result arrives.
	 */
	void resetTrackInfo() {
		this.currentTask=null;
		this.pendingItem=null;
	}
	/**
	 * The track info dialog is built anew from the fields when it is next shown.
	 */
	void refreshTrackInfoViews() {
		this.removeDialog(2);
	}
	/**
	 * The next display of the info dialog starts at the top.
	 */
	void prepareTrackInfoDialog() {
		this.trackInfoScrollY=0;
	}
	/**
	 * True for a non-null value that differs from lastBadHtml; with lastBadHtml null, any non-null
	 * URI counts as new.
	 */
	private boolean isNewTrackInfo(String badHtml) {
		return (badHtml!=null) && (!badHtml.equals(this.lastBadHtml));
	}
	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops and removes the lookup, but only while a task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
					setView(this.trackInfoView).
					setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,int btnClicked) {
							Audio309918.this.showingTrackInfo=false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio309918.this.showingTrackInfo=false;
						}
					}).
					create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio309918.this.currentTask!=null) {
							Audio309918.this.currentTask.cancel(true);
							Audio309918.this.currentTask=null;
							Audio309918.this.pendingItem=null;
							Audio309918.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * For id 2 the stored fields are copied into the layout; for id 3 the lookup for pendingItem
	 * starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id==2) {
			if (this.showingTrackInfo && (this.trackInfoView!=null)) {
				TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (tv!=null) {
					if ((this.trackInfoTitle!=null) && (this.trackInfoTitle.length()>0)) {
						tv.setText(this.trackInfoTitle);
					}
					else {
						tv.setText(this.getString(R.string.track_has_no_title));
					}
				}
				{
					// Each optional section hides its heading, divider and text together when the
					// field is null or empty, and shows all three otherwise; artist, album, year,
					// stream info and description follow the same rule.
					View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
					View lineView = this.trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist==null) || (this.trackInfoArtist.length()==0)) {
						if (headerView!=null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv!=null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView!=null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(this.trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
				}
				{
					View headerView = this.trackInfoView.findViewById(R.id.album_heading);
					View lineView = this.trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum==null) || (this.trackInfoAlbum.length()==0)) {
						if (headerView!=null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv!=null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView!=null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv!=null) {
							tv.setText(this.trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
				}
				{
					View headerView = this.trackInfoView.findViewById(R.id.year_heading);
					View lineView = this.trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear==null) || (this.trackInfoYear.length()==0)) {
						if (headerView!=null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv!=null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView!=null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv!=null) {
							tv.setText(this.trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
				}
				{
					View headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast==null) || (this.trackInfoShoutcast.length()==0)) {
						if (headerView!=null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv!=null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView!=null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv!=null) {
							tv.setText(this.trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
				}
				{
					View headerView = this.trackInfoView.findViewById(R.id.description_heading);
					View lineView = this.trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription==null) || (this.trackInfoDescription.length()==0)) {
						if (headerView!=null) {
							headerView.setVisibility(View.GONE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv!=null) {
							tv.setVisibility(View.GONE);
						}
					}
					else {
						if (headerView!=null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView!=null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv!=null) {
							tv.setText(this.trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// Only a non-empty description restores the scroll offset; the scroll
							// is posted so it runs after the new text has been laid out.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView!=null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0,Audio309918.this.trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		}
		else if (id==3) {
			final AudioItem item=this.pendingItem;
			if (item!=null) {
				// Live streams: metadata is fetched only when isNewTrackInfo accepts the URI;
				// otherwise the dialog shows the item's own fields.
				if (item.source.isLiveStream()) {
					if (this.isNewTrackInfo(item.uri)) {
						this.pendingItem=item;
						StreamMetadataTask.LoadListener callback=new StreamMetadataTask.LoadListener() {
							@Override
							public void onLoaded(ShoutcastInfo metadata) {
								Audio309918.this.showTrackInfo(item,metadata);
							}
							@Override
							public void onError(String html,int code) {
								Audio309918.this.showTrackInfo(item,ShoutcastInfo.empty());
							}
						};
						StreamMetadataTask task=new StreamMetadataTask(callback);
						this.currentTask=task;
						task.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingItem=item;
				TrackInfoCallback callback=new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// The task reports from its worker thread. The dialog shows the file's
						// artist, album and year, as TrackInfoResultCallback fills them.
						Audio309918.this.currentTask=null;
						Audio309918.this.pendingItem=null;
						Audio309918.this.handler.post(new Runnable() {
							@Override
							public final void run() {
								Audio309918.this.removeDialog(3);
								Audio309918.this.fillTrackInfo(item,null);
								if (info!=null) {
									Audio309918.this.trackInfoArtist=info.artist;
									Audio309918.this.trackInfoAlbum=info.album;
									Audio309918.this.trackInfoYear=info.year;
								}
								Audio309918.this.trackInfoScrollY=0;
								Audio309918.this.showingTrackInfo=true;
								Audio309918.this.showDialog(2);
							}
						});
					}
				};
				// Assets are read through a file descriptor from the app's assets; any other item
				// goes to StreamInfoTask with its URI.
				if (item.isAsset()) {
					AssetInfoTask task=new AssetInfoTask(callback);
					this.currentTask=task;
					try {
						String uri=item.uri;
						// Before the playlist has loaded (a lookup restored with the activity), the
						// folder is the one that the playlist's path names.
						String folder=this.playlist!=null ? this.playlist.folder : "Audio309918";
						// Example: folder "Audio309918" and URI "track.mp3" give
						// "Audio309918/track.mp3"; a null or empty folder leaves the URI as the
						// path.
						String path=folder!=null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					}
					catch (IOException ioe) {
						// When the asset cannot be opened, the info dialog still appears, filled
						// from the item alone.
						ioe.printStackTrace();
						this.currentTask=null;
						this.pendingItem=null;
						if (this.handler!=null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio309918.this.removeDialog(3);
									Audio309918.this.fillTrackInfo(item,null);
									Audio309918.this.trackInfoScrollY=0;
									Audio309918.this.showingTrackInfo=true;
									Audio309918.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task=new StreamInfoTask(callback);
				this.currentTask=task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no item there is nothing to look up, so the progress dialog is removed in a
			// posted call rather than during preparation.
			if (this.handler!=null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio309918.this.removeDialog(3);
					}
				});
			}
		}
	}
	/**
	 * Back from the write-settings screen (code 50): with the grant, the remembered sound request
	 * continues to the storage check; without it, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		if (requestCode==50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode!=-1 && this.pendingTarget!=-1) {
					this.requestRingtonePermission(this.pendingRequestCode, this.pendingTarget);
				}
			}
			else {
				this.pendingRequestCode=-1;
				this.pendingTarget=-1;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	/**
	 * Counts as available when there is no TelephonyManager; only PHONE_TYPE_NONE, a device
	 * without a phone radio, hides and blocks the ringtone option.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony==null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Checks in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and for ringtones a phone radio; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int menuItemId,int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist!=null) {
				AudioItem item = this.playlist.isValidIndex(menuItemId) ?
					this.playlist.getItem(menuItemId) : null;
				if (item!=null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,this.getString(R.string.unable_to_set_live_stream,this.getSoundTypeName(type)),
									Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && (type==RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,this.getString(R.string.unable_to_set_no_external_storage,this.getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}
	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch(type) {
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
	}
	/**
	 * Builds the share text: the title, then artist, album and year in parentheses when present,
	 * then the URI when the item has one. For title "Song", artist "Band" and album "Live", the
	 * title part is "Song (Band, Live)". Without a title the URI alone is used. The text is put
	 * inside listening_to; with neither, and for a null item, it stays empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String trackTitle="";
		if (audioItem!=null) {
			String streamTitle=audioItem.title;
			if (streamTitle!=null && streamTitle.length()>0) {
				String artist=audioItem.artist;
				String album=audioItem.album;
				String year=audioItem.year;
				boolean validTrackArtist=artist!=null && artist.length()>0;
				boolean validTrackAlbum=album!=null && album.length()>0;
				boolean validTrackYear=year!=null && year.length()>0;
				if (validTrackArtist || validTrackAlbum || validTrackYear) {
					String details=streamTitle+" (";
					if (validTrackArtist) {
						details+=artist;
						if (validTrackAlbum) {
							details+=", "+album;
						}
						if (validTrackYear) {
							details+=", "+year;
						}
					}
					else if (validTrackAlbum) {
						details+=album;
						if (validTrackYear) {
							details+=", "+year;
						}
					}
					else if (validTrackYear) {
						details+=year;
					}
					streamTitle=details+")";
				}
				trackTitle=audioItem.hasUri()
						? (streamTitle.length()>0 ? streamTitle+" " : streamTitle)+audioItem.uri : streamTitle;
			}
			else {
				String uri=audioItem.uri;
				if (uri!=null && uri.length()>0) {
					trackTitle=audioItem.uri;
				}
			}
		}
		return trackTitle.length()>0 ? this.getString(R.string.listening_to,trackTitle) : "";
	}
	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Prev and next go through the service when it holds this playlist; otherwise they only move
	 * the local index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again.
	 */
	@Override
	public void onClick(View v) {
		if (v==null) {
			return;
		}
		int id=v.getId();
		if (id==R.id.play) {
			if (this.audioService!=null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex=0;
				Intent intent = new Intent(this.audioService.getPlayAction(),null,this,this.audioService.getClass());
				intent.putExtra("com.pelverel.greendaylagu.extra.TRACK_INDEX", this.playlist!=null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE",0);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id==R.id.pause) {
			if (this.audioService!=null) {
				this.startService(new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass()));
			}
		}
		else if (id==R.id.stop) {
			if (this.audioService!=null) {
				this.startService(new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass()));
			}
		}
		else if (id==R.id.prev) {
			if (this.hasActivePlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(),null,this,this.audioService.getClass()));
			}
			else if (this.playlist!=null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter= this.recycler.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id==R.id.next) {
			if (this.hasActivePlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(),null,this,this.audioService.getClass()));
			}
			else if (this.playlist!=null) {
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter= this.recycler.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id==R.id.indicator_shuffle) {
			if (this.getShuffleMode()==Playlist.PlayMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL,this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id==R.id.indicator_repeat) {
			Playlist.RepeatMode repeatModeNow=this.getRepeatMode();
			switch(repeatModeNow) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	/**
	 * With the refresh item present its action view is expanded; otherwise startProgressPending is
	 * set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem!=null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressPending=false;
			return;
		}
		this.startProgressPending=true;
	}
	/**
	 * Collapses the action view if present and drops any pending start.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem!=null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressPending=false;
	}
	/**
	 * Looks the seek bar up again each call. With an active playlist it is enabled, its maximum
	 * set to the duration, the title refreshed when needed, position and total shown (-1 shows
	 * 0:00), the once-a-second refresh started while playing and a seek listener installed.
	 * Otherwise everything returns to the no_track state and the list is redrawn.
	 */
	private void updatePlayerControls() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar!=null) {
			if ((this.audioService!=null) && this.hasActivePlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasCurrentTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced when the view reference was dropped (playTrack and
					// onStop clear it), when no text is known, or when it still shows the no_track
					// placeholder; otherwise a title set by a broadcast stays.
					if ((this.titleView == null) || (this.statusText==null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int total = this.audioService.getDuration();
					if (total != -1) {
						this.setTotalTime(TimeFormatter.format(total));
					} else {
						this.setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable,1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only in the active playlist; the time label
						// follows the thumb either way.
						if (fromUser && Audio309918.this.audioService != null) {
							if (Audio309918.this.hasActivePlaylist()) {
								Audio309918.this.audioService.seekTo(progress);
							}
							Audio309918.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter=this.recycler.getAdapter();
			if (adapter!=null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Asks the manager to load the JSON file within maxAge; the answer comes as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, the latter starting an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.pelverel.greendaylagu.Audio309918.PlaylistManager.action.LOAD",null,this,
				Audio309918_PlaylistManager.class);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME","Audio309918_playlist.json");
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
		this.startService(intent);
	}
	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist, which must be set
	 * before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelverel.greendaylagu.Audio309918.PlaylistManager.action.SAVE",null,this,
				Audio309918_PlaylistManager.class);
		intent.putExtra("com.pelverel.greendaylagu.PlaylistManager.extra.FILENAME","Audio309918_playlist.json");
		Audio309918_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.hasActivePlaylist();
		if (this.playButton==null) {
			this.playButton=(ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton!=null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton==null) {
			this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton!=null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Shuffle on only tints the icon; off also resets the shuffle drawable.
	 */
	private void updateShuffleIndicator(Playlist.PlayMode mode) {
		ImageButton indicatorView=(ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (indicatorView!=null) {
			switch (mode) {
				case SHUFFLE:
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); // icon color
					break;
				case SEQUENTIAL:
				default:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); // icon color
					break;
			}
		}
	}
	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorView=(ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicatorView!=null) {
			switch (mode) {
				case OFF:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); // icon color
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); // icon color
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.themeColorAttr(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); // icon color
					break;
				default:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); // icon color
					break;
			}
		}
	}
	/**
	 * One Toast is reused, so quick toggles replace the message instead of queuing several; empty
	 * messages are skipped.
	 */
	private void showToast(String message)
	{
		if ((message==null) || (message.length()==0)) {
			return;
		}
		if (this.toast == null)
		{
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null)
		{
			this.toast.setText(message);
			this.toast.show();
		}
	}
	/**
	 * The time and title setters find their view once and cache it; a missing view is ignored.
	 */
	private void setTotalTime(String value) {
		if (this.totalTimeView==null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView!=null) {
			this.totalTimeView.setText(value);
		}
	}
	private void setCurrentTime(String value) {
		if (this.currentTimeView==null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView!=null) {
			this.currentTimeView.setText(value);
		}
	}
	/**
	 * statusText is recorded even when the view is missing, so the text still goes into the saved
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		this.statusText=title;
		if (this.titleView==null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView!=null) {
			this.titleView.setText(title);
		}
	}
	/**
	 * After the blinker stops, the time is forced visible, so a blink stopped in its hidden phase
	 * does not leave it hidden.
	 */
	private void stopBlinking() {
		if (this.blinker!=null && this.currentTimeView!=null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * True only with a connected cache service, a non-empty name and an existing file at the
	 * service's path for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return this.cacheService!=null && fileName!=null && fileName.length()>0
				&& new File(this.cacheService.getFilePath(fileName)).exists();
	}
	private void fillTrackInfo(AudioItem item,ShoutcastInfo metadata) {
		// ShoutcastInfo.empty() is compared by identity and treated like null. With metadata, the
		// song title follows the item title after a blank line. The listener block lists status,
		// current and unique listeners, peak, maximum and bitrate on separate lines.
		if (metadata!=null && metadata!=ShoutcastInfo.empty()) {
			String newLine=System.getProperty("line.separator");
			if (metadata.getSongTitle().length()>0) {
				this.trackInfoTitle = item.title+newLine+newLine+metadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(this.getString(metadata.online!=0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newLine)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),Integer.valueOf(metadata.uniqueListeners))).append(newLine)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(newLine)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(newLine)
					.append(this.getString(R.string.metadata_bitrate,Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared here; the file-info callback assigns them after
		// calling this, so that order matters there.
		this.trackInfoArtist="";
		this.trackInfoAlbum="";
		this.trackInfoYear="";
		this.trackInfoDescription = item.description;
	}
	/**
	 * Finds the seek bar if needed, then zeroes it and the current time.
	 */
	private void resetProgress() {
		if (this.seekBar==null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}
	private void startBlinking() {
		if (this.blinker!=null) {
			this.blinker.start();
		}
	}
	// keeps the service's active playlist in step with a newly loaded playlist
	private void syncActivePlaylist(Playlist newPlaylist) {
		// Runs only with a bound service and a new list. When the service holds a list other than
		// the activity's current object, the new list takes over its current track only if the two
		// match: the service list's index is kept if it still points at the service's current
		// item, otherwise the item is searched in the new list by identity, then by URI.
		if (this.audioService!=null && newPlaylist!=null) {
			Playlist currentList=this.audioService.getPlaylist();
			if (currentList!=null) {
				Playlist.prepareMerge();
				if (!currentList.isSameAs(this.playlist)) {
					if (!currentList.matches(newPlaylist)) {
						return;
					}
					int newIndex=currentList.getCurrentIndex();
					// Example: index 4 of the service list holds item X and X is current, so 4
					// carries over. If index 4 holds another item and X sits at 2 in the new list,
					// 2 becomes current; not found gives -1, which is invalid, so the new list
					// keeps its own index.
					if (newIndex==-1 || !AudioItem.areSame(currentList.getItem(newIndex),this.audioService.getCurrentItem())) {
						AudioItem currentItem=this.audioService.getCurrentItem();
						if (currentItem!=null) {
							newIndex=newPlaylist.indexOf(currentItem);
							if (newIndex==-1) {
								newIndex=newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							newIndex=-1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied even when the service holds the activity's own
				// object, before the new list is handed over.
				newPlaylist.playerState=this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex=0;
		}
	}
	/**
	 * Repaints both indicators from the stored modes.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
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
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (!"com.pelverel.greendaylagu.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelverel.greendaylagu.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Handles the manager's answers: a loaded or expanded playlist replaces the activity's,
	 * keeping the stored shuffle and repeat modes; not loaded starts an expansion; an expansion
	 * error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			boolean updateService=true;
			if ("com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||: the service is left alone when unbound, or when it
				// holds a playlist that does not match the activity's previous one; a bound
				// service with no playlist still gets the new one.
				if (Audio309918.this.audioService == null
						|| Audio309918.this.audioService.getPlaylist() != null
						&& !Audio309918.this.audioService.getPlaylist().matches(Audio309918.this.playlist)) {
					updateService=false;
				}
				Playlist.RepeatMode repeatMode=Audio309918.this.getRepeatMode();
				Playlist.PlayMode shuffleMode=Audio309918.this.getShuffleMode();
				Playlist newPlaylist=Audio309918_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist!=null) {
					Audio309918.this.playlist=newPlaylist;
					Audio309918.this.playlist.repeatMode=repeatMode;
					Audio309918.this.playlist.playMode=shuffleMode;
					Audio309918.this.syncActivePlaylist(Audio309918.this.playlist);
					Audio309918.this.updatePlaylistView();
					Audio309918.this.updateModeIndicators();
					// A loaded list is saved straight back; the expanded branch below does not
					// save, since expandPlaylist asked the manager to save after expanding.
					Audio309918.this.savePlaylist();
					if (updateService) {
						Audio309918.this.audioService.setPlaylist(Audio309918.this.playlist);
						Audio309918.this.audioService.startIndex=0;
					}
					Audio309918.this.updatePlayerControls();
					if ((Audio309918.this.audioService!=null) && Audio309918.this.hasActivePlaylist() &&
						(Audio309918.this.audioService.getState()== AudioService.PlayerState.Paused)){
						Audio309918.this.startBlinking();
					}
				}
				return;
			}
			if ("com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio309918.this.expandPlaylist();
				return;
			}
			if ("com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio309918.this.audioService == null
						|| Audio309918.this.audioService.getPlaylist() != null
						&& !Audio309918.this.audioService.getPlaylist().matches(Audio309918.this.playlist)) {
					updateService=false;
				}
				Playlist.RepeatMode repeatMode=Audio309918.this.getRepeatMode();
				Playlist.PlayMode shuffleMode=Audio309918.this.getShuffleMode();
				Playlist newPlaylist=Audio309918_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist!=null) {
					Audio309918.this.playlist=newPlaylist;
					Audio309918.this.playlist.repeatMode=repeatMode;
					Audio309918.this.playlist.playMode=shuffleMode;
					Audio309918.this.syncActivePlaylist(Audio309918.this.playlist);
					Audio309918.this.updatePlaylistView();
					Audio309918.this.updateModeIndicators();
					if (updateService) {
						Audio309918.this.audioService.setPlaylist(Audio309918.this.playlist);
						Audio309918.this.audioService.startIndex=0;
					}
				}
				// Stops the refresh animation even when the manager had no playlist to hand over.
				Audio309918.this.stopRefreshAnimation();
				return;
			}
			// Only the ERROR broadcast reaches the status switch, PLAYLIST_SAVED needs no action,
			// and only ERROR_EXPANDING has a visible effect.
			if (!"com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pelverel.greendaylagu.Audio309918.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName=intent.getStringExtra("com.pelverel.greendaylagu.PlaylistManager.extra.STATUS");
				if (statusName!=null) {
					// Enum.valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus.
					PlaylistStatus status=PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							Audio309918.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Follows the service's local broadcasts, ignoring all of them unless the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if (!Audio309918.this.hasActivePlaylist()) {
				// without an active playlist the controls have nothing to follow
				return;
			}
			if ("com.pelverel.greendaylagu.broadcast.STATE_CHANGED".equals(action)) {
				String value=intent.getStringExtra("com.pelverel.greendaylagu.extra.STATE");
				intent.getIntExtra("com.pelverel.greendaylagu.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState, as Enum.valueOf throws for null or
				// unknown names. Preparing shows the pause button and zero progress, Stopped
				// clears progress and title, Playing reruns updatePlayerControls, Paused starts
				// the blinking time.
				switch(AudioService.PlayerState.valueOf(value)) {
					case Preparing:
						if (Audio309918.this.audioService!=null) {
							Audio309918.this.setTrackTitle(Audio309918.this.audioService.getNowPlayingText());
						}
						Audio309918.this.updatePlayPauseButtons(true);
						Audio309918.this.stopBlinking();
						if (Audio309918.this.seekBar!=null) {
							Audio309918.this.seekBar.setProgress(0);
						}
						Audio309918.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio309918.this.resetProgress();
						Audio309918.this.updatePlayPauseButtons(false);
						Audio309918.this.stopBlinking();
						// The title is blanked only when it is not already the no_track
						// placeholder.
						if ((Audio309918.this.statusText!=null) &&
							(!Audio309918.this.statusText.equals(Audio309918.this.getString(R.string.no_track)))) {
							Audio309918.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio309918.this.updatePlayerControls();
						Audio309918.this.updatePlayPauseButtons(true);
						Audio309918.this.stopBlinking();
						break;
					case Paused:
						Audio309918.this.updatePlayPauseButtons(false);
						Audio309918.this.startBlinking();
						break;
					default:
						break;
				}
				// refresh what's visible in the recycler to update the colors of
				// each entry
				RecyclerView.Adapter adapter= Audio309918.this.recycler.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.pelverel.greendaylagu.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio309918.this.seekBar!=null) {
					int position=intent.getIntExtra("com.pelverel.greendaylagu.extra.SEEK_POSITION",0);
					Audio309918.this.seekBar.setProgress(position);
					Audio309918.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.pelverel.greendaylagu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText=intent.getStringExtra("com.pelverel.greendaylagu.extra.NOW_PLAYING_TEXT");
				// A non-empty text is dropped while the service is stopped and a real title is
				// showing, so a stopped player keeps its blank title; empty text shows no_track.
				if ((nowPlayingText!=null) && (nowPlayingText.length()!=0)) {
					if ((Audio309918.this.audioService!=null)
							&& (Audio309918.this.audioService.getState()== AudioService.PlayerState.Stopped)
							&& (Audio309918.this.statusText!=null)
							&& (!Audio309918.this.statusText.equals(Audio309918.this.getString(R.string.no_track)))) {
						nowPlayingText="";
					}
				}
				else {
					nowPlayingText=Audio309918.this.getString(R.string.no_track);
				}
				Audio309918.this.setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED needs no handling here; an ERROR broadcast shows its message as the
			// title.
			if (!"com.pelverel.greendaylagu.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pelverel.greendaylagu.broadcast.ERROR".equals(action)) {
				String errorMessage=intent.getStringExtra("com.pelverel.greendaylagu.extra.ERROR_MESSAGE");
				if (errorMessage!=null) {
					Audio309918.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	// brings the cache state of each playlist item in line with the files on disk and the player state
	final class CacheStateUpdater extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the worker thread.
		 */
		Audio309918 activity;
		/**
		 * Runs on the UI thread; redraws the list only when the pass changed something and was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged=(Boolean)result;
			if (!this.isCancelled() && dataChanged && (this.activity.recycler!=null)) {
				RecyclerView.Adapter adapter=this.activity.recycler.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		/**
		 * With the service bound, each tracked item's saved and downloaded flags are checked
		 * against the files on disk, queued items are downloaded when auto-download is on, stale
		 * PLAYING or STREAMING marks become STOPPED, and the service's current item gets PLAYING,
		 * STREAMING or PAUSED. Without the service only the saved and downloaded flags are
		 * reconciled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist=this.activity.playlist;
			boolean dataChanged=false;
			if ((currentPlaylist!=null) && (this.activity.cacheService!=null)) {
				boolean cacheEnabled=CacheSettings.isCacheEnabled();
				boolean queueEnabled=CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService!=null) {
					boolean hasActivePlaylist=this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem currentAudioItem=hasActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks=this.activity.playlist.size();
					dataChanged=false;
					for (int i=0; i<numTracks && !this.isCancelled(); i++) {
						AudioItem item=this.activity.playlist.getItem(i);
						if (item!=null) {
							String uri=item.uri;
							boolean currentItem=item.isSameAs(currentAudioItem);
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem=this.activity.cacheService.getCacheItem(uri);
								// A saved item whose file is gone, or with caching off, loses its
								// saved mark; a DOWNLOADED one is marked saved when its file
								// exists, else reset to NONE.
								if (cacheItem.saved) {
									if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.filename))) {
										this.activity.cacheService.markSaved(uri,false);
										dataChanged=true;
									}
								}
								else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.filename)) {
										this.activity.cacheService.markSaved(uri,true);
									}
									else {
										this.activity.cacheService.setStatus(uri,CacheItem.CacheState.NONE);
									}
									dataChanged=true;
								}
								CacheItem.CacheState cacheState=cacheItem.state;
								if (queueEnabled && cacheState==CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										this.activity.cacheService.download(item.uri);
									}
								}
								else if ((cacheState==CacheItem.CacheState.PLAYING || cacheState==CacheItem.CacheState.STREAMING)
										&& (!hasActivePlaylist || !currentItem)) {
									this.activity.cacheService.setStatus(uri,CacheItem.CacheState.STOPPED);
									dataChanged=true;
								}
							}
							if (hasActivePlaylist && currentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri,CacheItem.CacheState.STREAMING);
									}
									else {
										this.activity.cacheService.setStatus(uri,CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// A current item that is neither playing nor paused is skipped
									// and leaves dataChanged as it was.
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.cacheService.setStatus(uri,CacheItem.CacheState.PAUSED);
								}
								dataChanged=true;
							}
						}
					}
				}
				else {
					int numTracks=this.activity.playlist.size();
					dataChanged=false;
					for (int i=0; i<numTracks && !this.isCancelled(); i++) {
						AudioItem item=this.activity.playlist.getItem(i);
						if (item!=null) {
							String uri=item.uri;
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem=this.activity.cacheService.getCacheItem(uri);
								// Without a service: a saved item whose file exists is skipped,
								// otherwise it loses the mark; an unsaved item matters only when
								// DOWNLOADED.
								if (cacheItem.saved) {
									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.filename)) {
										continue;
									}
									this.activity.cacheService.markSaved(uri,false);
								}
								else {
									if (cacheItem.state!=CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.filename)) {
										this.activity.cacheService.markSaved(uri,true);
									}
									else {
										this.activity.cacheService.setStatus(uri,CacheItem.CacheState.NONE);
									}
								}
								dataChanged=true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist!=null) {
				AudioCacheService service=this.activity.cacheService;
			}
			// Boxed for the untyped AsyncTask result; onPostExecute unboxes it.
			return new Boolean(dataChanged);
		}
		@Override
		protected final void onCancelled() {
		}
	}
}
