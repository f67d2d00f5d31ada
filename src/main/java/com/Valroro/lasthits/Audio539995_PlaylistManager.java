/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. It also persists a PlaylistStatus in private shared
 * preferences, so other components can query it through the static helpers. The static factories
 * build load and expand intents, and onHandleIntent dispatches on the action. LOAD reads a file
 * through Playlist.PlaylistLoader, EXPAND rebuilds currentPlaylist from string-array resources
 * through Playlist.PlaylistExpander and may save it, and SAVE writes currentPlaylist. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags that the queued worker
 * checks after each step.
 */
package com.Valroro.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539995_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist is shared by every instance and stays
	 * readable through getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	private static final String PREFS_NAME =
			"com.Valroro.lasthits.Audio539995.PlaylistManager";

	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	/**
	 * Action strings
	 */
	private static final String ACTION_PREFIX =
			"com.Valroro.lasthits.Audio539995.PlaylistManager.";

	/**
	 *  Load a playlist.  The extra PlaylistManager.extra.FILENAME specifies
	 *  the file to load from internal storage
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Expand the playlist referenced by PlaylistManager.currentPlaylist.  Extras:
	 *   PlaylistManager.extra.FILES_RES_ID - resource ID of string-array containing the files to be expanded
	 *   PlaylistManager.extra.TITLES_RES_ID - resource ID of string-array containing the track titles to use
	 *   PlaylistManager.extra.DESCRIPTIONS_RES_ID - resource ID of string-array containing the track descriptions to use
	 *   PlaylistManager.extra.TRACK_TYPES_RES_ID - resource ID of string-array containing the track types to use
	 *   PlaylistManager.extra.SAVE_AFTER_EXPANDING - true to save (write) the playlist to the filesystem after it has been expanded
	 *   PlaylistManager.extra.FILENAME - the filename to use if saving the playlist after expanding
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Write the current playlist to internal storage.  Extras:
	 *   PlaylistManager.extra.FILENAME - the filename to use
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancel loading and/or expanding playlists
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra strings
	 */
	protected static final String EXTRA_PREFIX =
			"com.Valroro.lasthits.PlaylistManager.";

	/**
	 * A value of 0 disables the staleness check; when the extra is absent, onHandleIntent defaults
	 * it to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Broadcast action strings
	 */
	protected static final String BROADCAST_ACTION_PREFIX =
			ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_ACTION_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ACTION_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Instantiation
	 */
	public Audio539995_PlaylistManager() {
		super("Audio539995_PlaylistManager");
	}

	/**
	 * Convenience methods to create intents to be sent to this service
	 */
	static Intent createLoadIntent(
			final Context context,
			final String filename) {
		final Intent intent =
			new Intent(ACTION_LOAD, null, context, Audio539995_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 means intents built here never discard a playlist for its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Intent createExpandIntent(
			final Context context,
			final int filesResId,
			final int titlesResId,
			final int descriptionsResId,
			final int trackTypesResId,
			final String filename) {
		final Intent intent =
			new Intent(ACTION_EXPAND, null, context, Audio539995_PlaylistManager.class);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		// Always requested here, but onHandleIntent still skips the save when the filename is an
		// empty string.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	/**
	 * Load a playlist
	 *
	 * @param filename the name of the file, relative to internal storage
	 * @param maxAgeMillis the playlist will be discarded if it is older than this value in milliseconds.
	 * Set to 0 to ignore the age.
	 * @return the newly-loaded playlist if successful; null otherwise
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns null on cancellation, loader failure, staleness, a missing file or an I/O error.
		// Cancellation and failure leave the status as the caller set it; the other cases record
		// STALE, NOT_FOUND or ERROR_LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so the time spent reading doesn't count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()
						|| (playlistLoader.state ==
								Playlist.PlaylistLoader.LoaderState.FAILED)) {
					// the loader was cancelled or failed
				} else {
					final long timestamp = playlistLoader.timestamp;
					// A negative age means the stored timestamp is in the future, which is also
					// treated as stale. For example, with a one-day limit of 86,400,000 ms, a
					// timestamp two days old gives an age of 172,800,000, so the status becomes
					// STALE.
					long age = now - timestamp;
					if ((maxAgeMillis > 0)
							&& ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistLoader, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes currentPlaylist or
						// broadcasts, and it is called even if a cancel is detected afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the current status from shared preferences
	 *
	 * @param contextWrapper the current context
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
		// name would make valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a loader and writes it with a DataOutputStream to a private
	 * internal-storage file, replacing any existing file of that name. Invalid input records
	 * ERROR_SAVING and broadcasts an error without touching storage.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// invalid playlist or filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			// Marked WRITING so onDestroy and a cancel can see that a write is in progress.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.WRITING;
			DataOutputStream writer = null;
			try {
				writer = new DataOutputStream(
						new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistLoader.write(writer);
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
			} catch (IOException e) {
				// The loader is marked FAILED and the exception is rethrown, so the outer catch
				// records ERROR_SAVING and broadcasts the error.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
				throw e;
			} finally {
				// close runs even if flush throws, and an exception from either also reaches the
				// outer catch.
				if (writer != null) {
					try {
						writer.flush();
					} finally {
						writer.close();
					}
				}
			}

			// SAVED is recorded and broadcast only after the stream has been flushed and closed
			// without error.
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the preferences together. commit writes synchronously, so readStatus
	 * in another component sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this or the broadcast
	 * reports the previous state.
	 */
	private void broadcastError(
			final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static queries read the persisted status, not the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(
			final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(
			final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any broadcast; IntentService delivers intents to onHandleIntent only
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading/expanding if we are exiting
		if ((status != PlaylistStatus.SAVING)
				&& ((playlistLoader != null)
					&& ((playlistLoader.state == Playlist.PlaylistLoader.LoaderState.READING)
							|| (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.WRITING)))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
						|| (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist;

		// Gets data from the incoming Intent
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// loading a playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load and takes precedence over a successful
				// result: no LOADED broadcast is sent and currentPlaylist is left unchanged.
				if (cancelled
						|| ((playlistLoader != null)
								&& playlistLoader.isCancelled())
						|| ((playlistExpander != null)
								&& playlistExpander.isCancelled())) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// playlist loaded successfully
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so later EXPAND and SAVE
						// requests work on the newly loaded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// failure - playlist not loaded
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell the causes apart.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// expanding a playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared playlist; if none is loaded, the request ends
				// with ERROR_EXPANDING and an error carrying neither filename nor ID.
				final Playlist playlistOld = currentPlaylist;
				if (playlistOld != null) {
					final String playlistId = playlistOld.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					boolean saveAfterExpanding = false;
					String filenameToSave = null;

					filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filenameToSave =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes here, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding =
						!"".equals(filenameToSave)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					playlist = null;
					// A cancel already received stops the request before any resources are read.
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistOld.id);
						return;
					} else if (playlistOld != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
									new Playlist.PlaylistExpander(playlistOld.id, playlistOld.name);
							if (playlistExpander !=	null) {
								// Each resource ID selects a string array; the four arrays and the
								// old playlist's title, author, description and artwork go into a
								// new expander built from the old ID and name.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlistOld.title;
								playlistExpander.author = playlistOld.author;
								playlistExpander.description = playlistOld.description;
								playlistExpander.artwork = playlistOld.artwork;
								playlist = playlistExpander.expand(
										files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancel that arrives during expansion takes precedence over the result,
					// even if a playlist was produced.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// expansion was successful
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist before currentPlaylist is
						// replaced. The EXPANDED broadcast carries the new playlist's ID, and the
						// optional save then moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlistOld);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filenameToSave);
						}
					} else {
						// discard the data and abort
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// saving a playlist
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and handles a null currentPlaylist or filename by
				// recording ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel sets its flags at once while
	 * earlier work is still running on the worker thread. The super call still queues the cancel
	 * intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
