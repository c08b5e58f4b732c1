/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, times, a
 * status line and download or cache menus. In onStart the activity binds AudioService for playback
 * and AudioCacheService for downloads and saved positions, and registers three local broadcast
 * receivers; onStop saves the cache and undoes all of it. showTrack draws the item at trackIndex
 * and then matches the controls to the player's state, while syncSeekBar and progressUpdater keep
 * the seek bar in step. Playback goes through playWithMode, which sends a PLAY intent or starts a
 * download, depending on whether the item is local, cached or remote. The playlist, trackIndex and
 * both service references are shared by every callback and can be null whenever a connection has
 * not arrived yet.
 */
package com.mivorio.dev453956.app910069;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast35519_Episode extends MivorioActivity {

	/**
	 * Position of this class's name in activity_000_classes, found in onCreate; stays -1 if no
	 * entry matches, and feeds the activity name in showTrack.
	 */
	int activityIndex = -1;
	/**
	 * Playlist index of the episode on screen; -1 means none. It is saved as "Track" in
	 * onSaveInstanceState and read back in onCreate, so onStart can show the same episode again.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	private boolean showShareItem = true;
	private SeekBar seekBar;
	/**
	 * Set from PodcastPreferences in onStart; the play button and the plain "play" context item
	 * both pass it to playWithMode.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private ProgressBar downloadProgress;

	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private TextView statusText;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Flipped by the blinker task on each run, so successive runs alternate the current time
	 * between shown and invisible.
	 */
	private boolean textVisible;
	private Blinker blinker;

	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set as soon as bindService is requested, so onStart does not bind a second time before
	 * onServiceConnected arrives; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindPending;
	private boolean serviceBound;
	private AudioService audioService;

	private boolean cacheBindPending;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Gates the download entries of the context menu and the cache items built in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadsAllowed = true;

	/**
	 * Runs the delayed status restore that follows a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Colour applied to the buttons and texts by applyThemeColor; replaced there whenever a colour
	 * is given or can be read from the toolbar theme.
	 */
	private int themeColor = -536870913;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The cache service's status wins over the fallback unless it is NONE or the service is
	 * unbound. For example, playing an episode the cache marks DOWNLOADED shows DOWNLOADED, not
	 * the PLAYING fallback.
	 */
	private CacheItem.CacheItemStatus resolveCacheState(String filename, CacheItem.CacheItemStatus fallback) {
		CacheItem.CacheItemStatus state = (audioCacheService != null) ? audioCacheService.getStatus(filename) : CacheItem.CacheItemStatus.NONE;
		if (state != CacheItem.CacheItemStatus.NONE) {
			return state;
		}

		return fallback;
	}
	
	/**
	 * Looks the view up once and keeps it in the field. Callers test getSeekBar() and then use the
	 * seekBar field directly, which works only because this call has just filled it. onStop clears
	 * the field, so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}

	/**
	 * A colour of -1 means derive the text colour from the toolbar theme attribute; if that
	 * attribute does not resolve (0), the previous themeColor is kept. onCreate passes -1, and
	 * onToolbarSwatchReady passes the swatch's text colour.
	 */
	private void applyThemeColor(int color) {

		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColor(this, toolbarThemeId));
			}
		} else {
			this.themeColor = color;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) { play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) { pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN); }

		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) { current.setTextColor(this.themeColor); }

		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) { status.setTextColor(this.themeColor); }

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) { total.setTextColor(this.themeColor); }

		TextView track_text = (TextView) findViewById(R.id.track_text);
		if (track_text != null) { track_text.setTextColor(this.themeColor); }

		TextView date_text = (TextView) findViewById(R.id.date_text);
		if (date_text != null) { date_text.setTextColor(this.themeColor); }
	}

	/**
	 * Starting the service lets playback outlive this activity's binding. If the service is
	 * already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * Adds the entry only when no item with that id is present, so one id never appears twice in
	 * the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the line. Every other state shows its display text.
	 */
	private void setStatusState(CacheItem.CacheItemStatus state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (state == CacheItem.CacheItemStatus.STOPPED || state == CacheItem.CacheItemStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDisplayText(this));
			}
		}
	}

	/**
	 * When playing, only the pause button is visible and a tap on the whole buttons area pauses;
	 * otherwise only the play button is visible and a tap plays. Each view is looked up once and
	 * then reused.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Uses the play mode from the preferences, so a remote file that is not cached either
			// streams or downloads, as playWithMode decides.
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference whose get() may yield null; in
			// that case nothing is marked bound.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			if (audioService == null) { return; }

			serviceBound = true;
			syncSeekBar();

			// With a playlist of its own, the activity reconciles it with the service's. If the
			// service has none, it receives ours. If the service holds the same playlist, we adopt
			// the service's copy so indexes and state agree. A different playlist is replaced only
			// if it is not preparing, playing or paused, so another show's active playback is left
			// alone.
			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// No playlist loaded in the service - load the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(audioPlaylist)) {
					// The service already has this playlist - use its copy
					playlist = audioPlaylist;

				} else if (audioPlaylist.playerState != AudioService.PlayerState.Preparing
						&& audioPlaylist.playerState != AudioService.PlayerState.Playing
						&& audioPlaylist.playerState != AudioService.PlayerState.Paused) {
					// A different playlist is loaded in but not playing - load the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// If the service is paused on the episode shown here, the current time starts
					// blinking, as it would after a Paused broadcast.
					if (playlist.getCurrentIndex() == trackIndex && audioService.playerState == AudioService.PlayerState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.sameAs(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {
				// Without a playlist of its own, the activity adopts the service's playlist only
				// if it is non-empty, belongs to player type 2, and names this class as its detail
				// class or has an owner name contained in this class name. It then shows that
				// playlist's current track.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null) {
					if (audioPlaylist.size() > 0) {
						int serviceType = audioService.getPlayerType();
						if (serviceType == 2) {
							String ourClassName = Podcast35519_Episode.this.getClass().getName();
							if (ourClassName.equals(audioPlaylist.detailClassName) || ourClassName.contains(audioPlaylist.ownerName)) {
								playlist = audioPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound state and reference are cleared; serviceBindPending stays as it was
			// until onStop.
			serviceBound = false;
			audioService = null;
		}
	};

	// Check whether the service's current track is the one we're viewing
	private boolean isCurrentTrackActive() {
		// This uses the service's playingIndex, not the playlist's current index, so it answers
		// whether the player itself is on the shown episode.
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			if (audioService.playingIndex == trackIndex) {
				return true;
			}
		}
		return false;
	}

	// Check whether the service's current playlist is the one we're viewing
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	// Check whether the given file belongs to the track we're viewing
	private boolean isCurrentFile(String filename) {
		// Null or empty names never match, so broadcasts without a file name are ignored. The
		// comparison is with the URI of the item at trackIndex.
		if (filename == null || filename.length() == 0) { return false; }

		String currentFileName = getCurrentFileName();
		if (filename.equals(currentFileName)) { return true; }

		return false;
	}

	/**
	 * Does nothing unless trackIndex is valid in the playlist. Local files and assets play at
	 * once; remote non-live items need the cache service and then play from the cache, stream, or
	 * download, depending on the cache entry and playMode.
	 */
	private void playWithMode(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Make sure the service has the playlist
				audioService.setPlaylist(playlist);
				// Pushing the playlist before the PLAY intent makes its TRACK_INDEX refer to this
				// playlist. Player type 2 is the value that onServiceConnected and the
				// STATE_CHANGED handler check for.
				audioService.playerType = 2;

				audioService.setPlayRequested(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					// Service intent
					Intent playIntent = new Intent("com.mivorio.dev453956.app910069.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev453956.app910069.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 2);

					// Start playing where we left off
					int seekTo = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev453956.app910069.extra.SEEK_TO", seekTo);

					// Save the new seek position
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}

					setStatusState(CacheItem.CacheItemStatus.PLAYING);

					startAndBind(playIntent);
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					if (audioCacheService == null) {
						Toast.makeText(Podcast35519_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}

					if (audioCacheService.hasEntry(item.uri)) {
						// Service intent
						Intent playIntent = new Intent("com.mivorio.dev453956.app910069.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev453956.app910069.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 2);

						// Start playing where we left off
						int seekTo = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev453956.app910069.extra.SEEK_TO", seekTo);

						// Save the new seek position
						audioCacheService.setProgress(item.uri, seekTo);

						// STREAMING is shown only when the service is already on this file and
						// streaming it; otherwise the status reads PLAYING.
						setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);

						startAndBind(playIntent);
					} else {
						// With no cached copy, STREAM mode plays straight from the URI. Any other
						// mode downloads the file instead of playing it, and only when canDownload
						// allows it and storage is available.
						if (playMode == PlayMode.STREAM) {
							// Service intent
							Intent playIntent = new Intent("com.mivorio.dev453956.app910069.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev453956.app910069.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 2);

							// Start playing where we left off
							int seekTo = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev453956.app910069.extra.SEEK_TO", seekTo);

							// Save the new seek position
							audioCacheService.setProgress(item.uri, seekTo);

							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.CacheItemStatus.PLAYING : CacheItem.CacheItemStatus.STREAMING);

							startAndBind(playIntent);

						} else {
							if (canDownload(item.uri)) {
								// Download the file
								String filename = item.uri;
								if (filename != null && filename.length() > 0) {
									if (NetworkChecker.isStorageAvailable()) {
										// Save the new seek position
										audioCacheService.setProgress(item.uri, getSeekPosition());

										// Passes true as download's second argument; the download
										// context item and menu action pass false. A false return
										// shows the "unable to start download" toast.
										if (!audioCacheService.download(filename, true)) {
											Toast.makeText(Podcast35519_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(Podcast35519_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found; otherwise its progress in milliseconds.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns false while the service is unbound, or while the file is queued, downloading,
	 * downloaded or playing. Any other status, including NONE, allows a download.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null) { return false; }

		final CacheItem.CacheItemStatus status = audioCacheService.getStatus(filename);
		return status != CacheItem.CacheItemStatus.QUEUED
				&& status != CacheItem.CacheItemStatus.DOWNLOADING
				&& status != CacheItem.CacheItemStatus.DOWNLOADED
				&& status != CacheItem.CacheItemStatus.PLAYING;
	}

	/**
	 * Used for the "cancel download" entries. It is false while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) { return false; }

		final CacheItem.CacheItemStatus status = audioCacheService.getStatus(filename);
		return status == CacheItem.CacheItemStatus.QUEUED
				|| status == CacheItem.CacheItemStatus.DOWNLOADING;
	}

	/**
	 * Acts only when the player is on the shown episode. The cache entry is marked PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && isCurrentTrackActive()) {
			Intent intent = new Intent("com.mivorio.dev453956.app910069.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheItemStatus.PAUSED);
			}
			startService(intent);
		}
	}

	/**
	 * Sets the seek bar and the current-time label to zero, as happens after a Stopped broadcast
	 * or a broadcast about another track.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears the cached field. With the
	 * service prepared on this track, max and progress come from the live player and a one-second
	 * progress update starts if it is playing. Otherwise the progress saved in the cache is shown;
	 * the max stays as showTrack set it.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) { return; }

		final boolean playlistSelected = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		final boolean trackSelected = playlistSelected && audioService.playingIndex == trackIndex;

		if (audioService.isPrepared() && trackSelected) {
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatMillis(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// The listener reacts only to user drags. It seeks the player only when the player is on
		// this episode, but it always saves the new position in the cache, so a later play resumes
		// from the dragged point through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar audioBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar audioBar) {
			}

			@Override
			public void onProgressChanged(SeekBar audioBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.playingIndex == trackIndex) {
						// Force seek
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFileName(), progress);
					}
				}
			}
		});

		// Shows the pause button only when the player is playing this very episode; playback of
		// anything else leaves the play button visible.
		updateControls(audioService.isPlaying() && trackSelected);
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound becomes true even when get() yields null; the work below runs only with a
			// live service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Switches to the shared cache file and then loads this podcast's file if it
				// exists; onStart repeats the same pair when the service is already bound.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Podcast35519_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheState(item.uri);
						// Saved progress is restored only when the player is not on this episode,
						// so it does not overwrite the live position that syncSeekBar shows.
						if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.playingIndex != trackIndex) {
							// only restore the progress if we're not already playing this track
							restoreProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private void updateCacheState(String filename) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getStatus(filename));
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or item. It
	 * is the key for every cache lookup and broadcast match here.
	 */
	private String getCurrentFileName() {
		String filename = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				filename = item.uri;
			}
		}
		return filename;
	}

	/**
	 * Only a positive saved position is applied; zero or less leaves the seek bar as it is.
	 */
	private void restoreProgress(String filename) {
		// Restore the saved progress for the file
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(filename);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Looks the progress view up once, then hides it on cancel, error, completed download or a
	 * track switch.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Reacts only to broadcasts whose FROM_URI equals the shown file, so downloads of other
	 * episodes leave this screen unchanged.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev453956.app910069.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						long progress = intent.getLongExtra("com.mivorio.dev453956.app910069.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev453956.app910069.extra.TOTAL_BYTES", 0);

						// With a known size, the status shows bytes received out of the total and
						// the bar becomes determinate. Both numbers pass through the same
						// toProgressValue, so max and progress share units.
						if (total > 0) {
							// File size is known - show the bytes received out of the total
							setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							int intProgress = TimeFormatter.toProgressValue(progress);
							int intTotal = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(intTotal);
								downloadProgress.setProgress(intProgress);
								// The bar stays visible while progress is below total and hides
								// when the two meet, for example hidden at 10 of 10 scaled units.
								downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
							}
						} else {
							// File size isn't known - show the number of bytes received
							setStatusMessage(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app910069.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						setStatusState(CacheItem.CacheItemStatus.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app910069.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						String message = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusState(CacheItem.CacheItemStatus.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Each action carries its file under a different extra: FROM_URI for DOWNLOADING, DOWNLOADED,
	 * ALREADY_IN_CACHE and DELETED, FILENAME for CANCELLED and LOADED, FILE for ERROR and
	 * STATUS_CHANGE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
				if (filename != null) {
					// A load of either of the two cache files opened in onStart or
					// onServiceConnected can change which cache items apply, so the menu is
					// refreshed.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast35519_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app910069.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusState(CacheItem.CacheItemStatus.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// -1 marks an unbound player. In that case only the status is set;
							// otherwise the player's current position is stored together with
							// DOWNLOADED.
							int seekPosition = audioService != null ? audioService.getCurrentPosition() : -1;

							if (seekPosition != -1) {
								audioCacheService.setProgressWithStatus(fromUri, seekPosition, CacheItem.CacheItemStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						// The "deleted" message stays for 4500 ms before the line goes back to the
						// player's state, or to the cache status when the player is neither
						// playing nor paused.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheItemStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheItemStatus.PAUSED);
										} else if (audioCacheService != null) {
											setStatusState(audioCacheService.getStatus(getCurrentFileName()));
										}
									} else {
										if (audioCacheService != null) {
											setStatusState(audioCacheService.getStatus(getCurrentFileName()));
										}
									}

									updateCacheMenuItems();
								}
							},
							4500);

						}
						Toast.makeText(Podcast35519_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						setStatusState(CacheItem.CacheItemStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						String message = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusState(CacheItem.CacheItemStatus.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						String s = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.STATUS");
						if (s != null) {
							// The extra must hold the exact name of a CacheItemStatus constant,
							// because Enum.valueOf throws IllegalArgumentException for any other
							// string.
							CacheItem.CacheItemStatus newStatus = CacheItem.CacheItemStatus.valueOf(s);
							setStatusState(newStatus);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Works out each cache item's visibility and invalidates the menu only if one of them changed,
	 * which makes onPrepareOptionsMenu run again. Without a bound cache service or a playlist, all
	 * three items are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String filename = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);

			// Download and cancel apply only to remote items with no cache entry; delete depends
			// only on whether an entry exists.
			boolean canCache = item != null && item.isRemote() && !audioCacheService.hasEntry(filename);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldShow = canCache && canDownload(filename);
				if (isVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Only a DOWNLOADING status shows cancel here, while onPrepareOptionsMenu also
				// shows it for QUEUED.
				boolean shouldShow = canCache && audioCacheService != null && audioCacheService.getStatus(filename) == CacheItem.CacheItemStatus.DOWNLOADING;
				if (isVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldShow = audioCacheService.hasEntry(filename);
				if (isVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app910069.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app910069.extra.CURRENT_ITEM");

				// State changes apply only when they come from player type 2 and the playlist's
				// current item is the shown episode. Any other broadcast puts the controls back to
				// the stopped look at zero.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.sameAs(playlist.getCurrentItem())) {
					// The STATE extra must be a PlayerState constant name; valueOf throws on
					// anything else.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					updateControls(playerState == AudioService.PlayerState.Playing);
					if (playerState == AudioService.PlayerState.Playing) {
						syncSeekBar();
						stopBlink();
						setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheItemStatus.PLAYING));
					} else if (playerState == AudioService.PlayerState.Paused) {
						startBlink();
						setStatusState(CacheItem.CacheItemStatus.PAUSED);
					} else if (playerState == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheItemStatus.STOPPED));
					} else if (playerState == AudioService.PlayerState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote()) {
									// "Buffering" appears only for remote items without a cache
									// entry, because a cached copy plays without network
									// buffering.
									if (audioCacheService == null || !audioCacheService.hasEntry(item.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// Once playback starts, the "go to current track" item is recomputed, since
					// the playing track may now differ from the shown one.
					if (playerState == AudioService.PlayerState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					updateControls(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev453956.app910069.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILE");
				// Position updates for the shown file move the seek bar and are also saved in the
				// cache, so the saved position follows the player.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app910069.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			} else if ("com.mivorio.dev453956.app910069.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. showTrack ignores any index for which the playlist
				// returns no item.
				int track_index = intent.getIntExtra("com.mivorio.dev453956.app910069.extra.TRACK_INDEX", -1);
				if (track_index != trackIndex) {
					showTrack(track_index);
				}
			} else if ("com.mivorio.dev453956.app910069.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheItem.CacheItemStatus.ERROR);
				}	
			}
		}
	}

	/**
	 * The item is visible only when the player is bound, an episode is shown, the player holds
	 * this playlist, and the playlist's current index differs from the shown track. The menu is
	 * invalidated only on a change.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldShow = false;
			if (audioService != null && trackIndex != -1) {
				boolean playlistActive = isPlaylistActive();
				if (playlistActive) {
					if (playlist != null) {
						int playlistTrack = playlist.getCurrentIndex();
						shouldShow = playlistTrack != trackIndex;
					}
				}
			}

			if (isVisible != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Stops at once if onStop has cleared the seek bar or the service. It moves the bar only when
	 * the player is on this episode, and posts itself again every 1000 ms only while playing, so a
	 * pause gives one last update and then stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if (seekBar == null || audioService == null) { return; }

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean playlistSelected = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean trackSelected = playlistSelected && audioService.playingIndex == trackIndex;
				if (trackSelected) {
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Start blinking the current time, unless it's already blinking
	private void startBlink() {
		// The running flag blocks a second post while the task is already scheduled, so repeated
		// Paused states do not stack blink tasks.
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.delay);
				blinker.running = true;
			}
		}
	}

	/**
	 * Makes the time visible again so it is not left hidden when blinking stops midway; nothing
	 * happens until the time view has been found.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An index with no item leaves the screen and trackIndex unchanged. Otherwise it fills in the
	 * texts, restores the cache status and position, and then brings the controls in line with the
	 * player.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String date = "";
				// A date that parses is shown as an abbreviated span relative to now, at minute
				// resolution; a date that does not parse is shown as written.
				if (item.date != null && item.date.length() > 0) {
					Date publishDate = DateParser.parse(item.date);
					Date now = new Date();
					if (publishDate != null) {
						date = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}
				TextView view;

				view = (TextView) findViewById(R.id.title_text);
				if (view != null) { view.setText(title); }

				view = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The label is one-based, so index 0 in a playlist of 12 reads as item 1 of
					// 12.
					String track_text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(track_text);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				view = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (view != null) {
						view.setText(date);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";

				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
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

				updateCacheState(item.uri);
				// The download progress bar stays only while this file is downloading; for any
				// other status it is hidden.
				CacheItem.CacheItemStatus status = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheItem.CacheItemStatus.NONE;
				if (status != CacheItem.CacheItemStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreProgress(item.uri);

				// item.duration is in seconds, while the seek bar counts milliseconds, so 1800
				// seconds gives a max of 1800000. With no positive duration, the total time and
				// max keep their earlier values.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateCacheMenuItems();

				if (audioService != null) {
					// The player's state is this track's only while the player is on it; any other
					// track shows as stopped, at its saved position.
					AudioService.PlayerState state = isCurrentTrackActive() ? audioService.getPlayerState() : AudioService.PlayerState.Stopped;
					updateControls(state == AudioService.PlayerState.Playing);
					if (state == AudioService.PlayerState.Playing) {
						syncSeekBar();
						stopBlink();
						setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheItemStatus.PLAYING));
					} else if (state == AudioService.PlayerState.Paused) {
						startBlink();
						setStatusState(CacheItem.CacheItemStatus.PAUSED);
					} else if (state == AudioService.PlayerState.Stopped) {
						// For a stopped or different track, syncSeekBar shows the progress saved
						// in the cache, not the player's position.
						syncSeekBar();
						stopBlink();
						setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheItemStatus.STOPPED));
					} else if (state == AudioService.PlayerState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								if (trackItem.isRemote()) {
									if (audioCacheService == null || !audioCacheService.hasEntry(trackItem.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}

							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(NameHelper.getActivityName(this, activityIndex)).append(")");
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35519_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast35519_activity_title);

		// Toggles the current time on and off while paused
		blinker = new Blinker(new Runnable()
		{
			public void run() {
				if (currentTimeText != null) {
					currentTimeText.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
					textVisible = !textVisible;
				}
			}
		});

		// The controls layout is inflated into the stub here; with setInflatedId(NO_ID) the
		// inflated view keeps the id of episode_controls' root, music_controls, which
		// onToolbarSwatchReady looks up.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Scans the class-name array for the name that, prefixed with the package, equals this
		// podcast's class, and keeps its position; found ends both loops.
		if (activityIndex == -1) {
			int[] classArrays = { R.array.activity_000_classes };
			boolean found = false;
			for (int index = 0; !found && index <= 0; index++) {
				int classNamesResId = classArrays[index];

				String[] classNames = getResources().getStringArray(classNamesResId);
				String prefix = getPackageName() + ".";

				for (int i = 0, size = classNames.length; i < size; i++) {
					String className = classNames[i];
					if ("com.mivorio.dev453956.app910069.Podcast35519".equals(prefix + className)) {
						activityIndex = i;  // Found the index - break out of both loops
						found = true;
						break;
					}
				}
			}
		}

		if (savedInstanceState != null) {
			// Keeps the restored index so onStart shows the same episode again.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track_index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast35519_PlaylistManager.getCurrentPlaylist();
				showTrack(track_index);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyThemeColor to derive the text colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) { return; }
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Only the title is set until both the cache service and a playlist are present; the later
		// steps rely on both.
		if (audioCacheService == null || playlist == null) { return; }

		AudioItem item = playlist.getItem(trackIndex);

		// Remote episodes without a cache entry get download, cancel, stream, pause and stop
		// entries. The other branches offer play, pause and stop for cached or local items.
		if (item != null && item.isRemote() && !audioCacheService.hasEntry(getCurrentFileName())) {
			if (downloadsAllowed && canDownload(getCurrentFileName())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileName())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String filename = getCurrentFileName();
			CacheItem.CacheItemStatus entryStatus = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheItem.CacheItemStatus.NONE;
			// Streaming is offered only while the file is not already streaming, downloading,
			// downloaded, playing or paused.
			boolean canStream = audioCacheService != null
					&& entryStatus != CacheItem.CacheItemStatus.STREAMING
					&& entryStatus != CacheItem.CacheItemStatus.DOWNLOADING
					&& entryStatus != CacheItem.CacheItemStatus.DOWNLOADED
					&& entryStatus != CacheItem.CacheItemStatus.PLAYING
					&& entryStatus != CacheItem.CacheItemStatus.PAUSED;

			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}

			if (isCurrentTrackActive()) {
				if (audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
			}

			if (isCurrentTrackActive()) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind appears only after playback or a drag has moved the seek bar past zero.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.hasEntry(getCurrentFileName())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;

		// The ids 11 to 19 are the ones onCreateContextMenu adds. Items that end with break reach
		// the analytics title call at the end; the others return at once.
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Download the file, then play it
						int requestCode = RequestCodes.next();
						// The pending intent lets the cache service start playback of this track
						// once the download ends. When the service is unbound, the same request
						// goes out as a DOWNLOAD intent with AUTOPLAY set.
						PendingIntent playIntent = Podcast35519.createPlayIntent(
								this,
								playlist,
								trackIndex,
								audioItem.title,
								requestCode);

						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileName(), false, true, playIntent);
						} else {
							intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY_INTENT", playIntent);

							startService(intent);
						}
						break;
					}
				}
				return true;

			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;

			case 14:
				playWithMode(PlayMode.STREAM);
				break;

			case 15:
				playWithMode(playerMode);
				break;

			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;

			case 17:

				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev453956.app910069.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:

				// Rewinds the player and clears the saved progress of the playlist's current item;
				// the seek bar is reset only when the player is on the shown episode.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Use the playlist manager's current playlist if there is one
			Playlist updatedPlaylist = Podcast35519_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null) {
				playlist = updatedPlaylist;
			}

			int track_index = intent.getIntExtra("TRACK_INDEX", -1);
			if (track_index != -1) {
				showTrack(track_index);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isTheme(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			this.toolbarColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast35519_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track_index = intent.getIntExtra("TRACK_INDEX", -1);
					if (track_index != -1) {
						showTrack(track_index);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			// The audio service is only bound here, with BIND_AUTO_CREATE; it is started as well
			// only in startAndBind, when playback is requested.
			Intent intent = new Intent("com.mivorio.dev453956.app910069.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. When it is already bound, only its files
		// are switched and reloaded, as onServiceConnected does on first connection.
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Podcast35519_cache.dat");
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app910069.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev453956.app910069.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev453956.app910069.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev453956.app910069.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev453956.app910069.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app910069.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app910069.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		syncSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save request runs before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// A bind still waiting for its connection is undone too, and unbinding clears the pending
		// flags, so the next onStart binds again.
		if (serviceBound || serviceBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}

		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped so the next lookups find the current views again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the index
		savedInstanceState.putInt("Track", this.trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
	 * controls and header.
	 */
	private int toolbarColor;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());

				int currentTrack = playlist.getCurrentIndex();

				gotoTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
			}
		}

		if (downloadsAllowed && audioCacheService != null && playlist != null) {
			String filename = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canCache = item != null && item.isRemote() && !audioCacheService.hasEntry(filename);

			if (downloadItem != null) {
				downloadItem.setVisible(canCache && canDownload(filename));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(filename));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasEntry(filename));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				return true;

			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev453956.app910069.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", getCurrentFileName());
							startService(intent);
				}
				return true;

			// Jumps to the playlist's current track; if there is none, or no playlist, a toast
			// explains why.
			case R.id.goto_current_track:
				int toastResId = 0;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						return true;
					} else {
						toastResId = R.string.no_current_track;
					}
				} else {
					toastResId = R.string.error_no_playlist;
				}
				Toast.makeText(Podcast35519_Episode.this, toastResId, Toast.LENGTH_LONG).show();
				return true;

			case R.id.share:
				// The window title is shared only when there is no playlist. Otherwise the text
				// becomes "title (album, artist, date) uri", with each part present only if known,
				// for example "T (A, date) uri" when there is no artist.
				String title = getTitle().toString();

				if (playlist != null) {
					String shareText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String itemTitle = audioItem.title;

						String album = audioItem.album;
						String artist = audioItem.artist;
						String date = audioItem.date;

						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasAlbum || hasArtist || hasDate) {
							itemTitle += " (";
							if (hasAlbum) {
								itemTitle += album;
								if (hasArtist) {
									itemTitle += ", " + artist;
								}
								if (hasDate) {
									Date publishDate = DateParser.parse(date);
									if (publishDate != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

							} else {
								if (hasArtist) {
									itemTitle += artist;
									if (hasDate) {
										Date publishDate = DateParser.parse(date);
										if (publishDate != null) {
											itemTitle += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
							}
							if (hasDate && !hasAlbum && !hasArtist) {
								Date publishDate = DateParser.parse(date);
								if (publishDate != null) {
									itemTitle += DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle += ")";
						}
						itemTitle += " ";
						itemTitle += audioItem.uri;

						shareText = itemTitle;
					}

					title = shareText;
				}

				// Share the text
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The shared text is put into the listening_to string and sent as plain text to
				// any app that handles ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);

				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
