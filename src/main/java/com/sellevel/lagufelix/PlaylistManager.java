/*
 * Runs each request on the IntentService worker thread, one at a time. LOAD reads a file through a
 * PlaylistLoader and publishes the result. EXPAND rebuilds the published playlist's tracks from
 * four string-array resources through a PlaylistExpander and may then save it, and SAVE writes the
 * published playlist back. The published playlist lives in the static currentPlaylist, and
 * AudioService is told of it before receivers are. CANCEL acts in onStartCommand on the main
 * thread by flagging the service and the current tasks, which the worker checks after each step.
 */
package com.sellevel.lagufelix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread. It reports
 * each outcome as a local broadcast and writes its status to shared preferences, so other
 * components can query it through the static helpers.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Actions are the getActionPrefix string plus action. and a name; broadcasts are that string
	 * plus broadcast. and a name.
	 */
	public static final String ACTION_LOAD = "com.sellevel.lagufelix.Audioplayer_1609140322_99cac657cc.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.sellevel.lagufelix.Audioplayer_1609140322_99cac657cc.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.sellevel.lagufelix.Audioplayer_1609140322_99cac657cc.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.sellevel.lagufelix.Audioplayer_1609140322_99cac657cc.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PREFIX = "com.sellevel.lagufelix.Audioplayer_1609140322_99cac657cc.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Names the playlist file in the app's private files, in requests and broadcasts alike.
	 */
	public static final String EXTRA_FILENAME = "com.sellevel.lagufelix.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS = "com.sellevel.lagufelix.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.sellevel.lagufelix.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.sellevel.lagufelix.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.sellevel.lagufelix.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sellevel.lagufelix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sellevel.lagufelix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANSION = "com.sellevel.lagufelix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A long in milliseconds; 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sellevel.lagufelix.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Shared preferences file whose STATUS key holds the last status name.
	 */
	public static final String PREFERENCES_FILENAME = "com.sellevel.lagufelix.Audioplayer_1609140322_99cac657cc.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance. It is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by the worker and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Holds the last loader, whether it loaded or saved; onDestroy and onStartCommand cancel
	 * through it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;

	/**
	 * Replaced at each expansion and never cleared.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Set on the main thread by ACTION_CANCEL in onStartCommand and read by the worker thread
	 * between steps, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The common stem of the action and broadcast names.
	 */
	public static String getActionPrefix()
	{
		return "com.sellevel.lagufelix.Audioplayer_1609140322_99cac657cc.PlaylistManager.";
	}

	/**
	 * UNKNOWN lives only in memory; the preferences keep whatever an earlier instance wrote until
	 * the first setStatus.
	 */
	public PlaylistManager()
	{
		super(PlaylistManager.class.getSimpleName());
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of
		// any age. An intent without this extra gets the 24 hour default instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/**
	 * The only way to send the array resource ids, file name and save flag that ACTION_EXPAND
	 * reads, since their extras are private.
	 */
	static Intent createExpandIntent(Context context, int filesArrayResId, int titlesArrayResId, int descriptionsArrayResId, int trackTypesArrayResId, String filename, boolean saveAfterExpansion)
	{
		Intent expandIntent = new Intent(ACTION_EXPAND, null, context, PlaylistManager.class);
		expandIntent.putExtra(EXTRA_FILES_RES_ID, filesArrayResId);
		expandIntent.putExtra(EXTRA_TITLES_RES_ID, titlesArrayResId);
		expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsArrayResId);
		expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesArrayResId);
		expandIntent.putExtra(EXTRA_FILENAME, filename);
		expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANSION, saveAfterExpansion);
		return expandIntent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or failed. Status
	 * becomes NOT_FOUND, ERROR_LOADING or STALE for the first three; on cancel or loader failure
	 * it stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// A fresh loader per call, stored in loadTask so a cancel from onStartCommand reaches it.
		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null)
		{

			try
			{
				// Taken before loading, so age is measured from the time of the request.
				long timestamp = System.currentTimeMillis();

				loadTask.load(this, filename);

				if (!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistLoader.LoaderState.FAILED)
				{
					// For example, a file saved two hours ago has age 7,200,000, which is under
					// the 86,400,000 default and is accepted. A negative age means the stored
					// timestamp lies ahead of the clock, and it counts as stale.
					long age = timestamp - loadTask.timestamp;

					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = new Playlist(loadTask, this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears about the playlist before the caller publishes it as
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes through a new loader wrapping the playlist. It ends either in SAVED with a saved
	 * broadcast, or in ERROR_SAVING with an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING.
		if ((playlist != null) && ((filename != null) && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in loadTask, which onDestroy leaves alone while the status is SAVING; a
			// CANCEL still marks it, but save never reads the state.
			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask == null)
			{
				return;
			}

			try
			{

				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached both by a skipped save and by a write that threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every change is written through so the static helpers can read it without a service
		// instance. commit writes synchronously, so readStatus sees the value once this returns.
		persistStatus("STATUS", status);
	}

	/**
	 * Only STATUS is ever passed as tag.
	 */
	private void persistStatus(String tag, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{

				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * UNKNOWN when nothing was stored yet. It reads the committed value rather than a service
	 * field, so it works from any component and across service instances.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored string names no constant.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The last playlist published by a load or expansion, or null before any.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers go by the committed status, so they report the last value written, even one
	 * left by a job that has ended.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * broadcastManager must exist before any job broadcasts; onCreate runs before the first
	 * onHandleIntent.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * Also runs when the service stops after its queue empties; by then the tasks have finished
	 * and are left untouched.
	 */
	@Override
	public void onDestroy()
	{

		// A loader used for saving is not marked cancelled, so destroying the service leaves a
		// running save alone.
		if (status != PlaylistStatus.SAVING)
		{
			if (loadTask != null)
			{

				if ((loadTask.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (loadTask.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
				{
					// Written straight to the field; the loader's next moveTo then keeps
					// CANCELLED.
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expandTask != null)
		{
			if ((expandTask.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (expandTask.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
			{
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * An action other than the four falls through and does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{

				// Set first, so the helpers report loading while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic.
				long defaultMaxAgeMillis = 24 * 60 * 60 * 1000;
				// Example: without the extra, a file saved 25 hours ago has age 90,000,000, above
				// 86,400,000, and comes back STALE.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);

				// When the name is null, the error broadcast carries no filename extra.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Checked only after loading returns, so a cancel reports CANCELLED_LOADING even
				// if a playlist was read. expandTask is kept from earlier expansions, so a
				// cancelled earlier expansion also ends this load this way.
				if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Published before the broadcast, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = loadedPlaylist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set in loadPlaylist, or LOADING when the loader failed or
					// was cancelled.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Expands whatever the last load or expansion published. With none, it reports
				// ERROR_EXPANDING.
				Playlist toExpandPlaylist = currentPlaylist;
				String toExpandPlaylistId = null;
				if (toExpandPlaylist != null)
				{
					toExpandPlaylistId = toExpandPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toExpandPlaylistId);
					return;
				}

				// These ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an unknown id, so the sender must supply all four.
				int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// The filename is read only for the optional save.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean persist = false;
				// A null filename passes this test, so persist can be true. savePlaylist then ends
				// in ERROR_SAVING.
				if (!"".equals(filename))
				{
					persist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
				}

				// A cancel that arrived before this job started stops it here, before any resource
				// is read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpandPlaylistId);
					return;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Replaces any earlier expander, so a cancel from now on reaches this one.
						expandTask = new Playlist.PlaylistExpander(toExpandPlaylist.id, toExpandPlaylist.name);

						if (expandTask != null)
						{
							String[] files = resources.getStringArray(filesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

							Playlist.PlaylistExpander expander = expandTask;
							// Copied before expanding so the built playlist keeps the source
							// header fields.
							expander.title = toExpandPlaylist.title;
							expander.description = toExpandPlaylist.description;
							expander.author = toExpandPlaylist.author;
							expander.artworkPath = toExpandPlaylist.artworkPath;

							// A cancel during expand still builds a partial playlist; the check
							// below discards it.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if ((expandTask != null) && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpandPlaylistId);
					return;
				}

				// null here only when getResources returned null.
				if (expandedPlaylist != null)
				{
					// EXPANDED is committed before AudioService and receivers learn of the
					// playlist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the playlist that was expanded, so the next expansion starts
						// from this one.
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (persist)
					{

						// Runs after the expanded broadcast, so receivers see EXPANDED before
						// SAVED or the save error.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toExpandPlaylistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever a load or expansion last published; with none, the save ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist toSavePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSavePlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		if (intent != null)
		{
			String action = intent.getAction();

			// Cancel must act here on the main thread. The worker handles one intent at a time and
			// would only reach a queued cancel after the running job ends.
			if (PlaylistManager.ACTION_CANCEL.equals(action))
			{

				// Nothing in this class clears the flag, so every later job run by this instance
				// also ends cancelled.
				cancelled = true;

				if (loadTask != null)
				{
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandTask != null)
				{
					expandTask.cancel();
				}

				// stopSelf() does not wait for other queued requests; onDestroy then marks any
				// task still pending or running.
				stopSelf();
			}
		}

		// super still queues the intent, so CANCEL also reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
