/*
 * Holds one playlist in public mutable header fields plus a list of immutable Track values.
 * PlaylistLoader turns a JSON file into a Playlist and back. PlaylistExpander fills a track list
 * from parallel arrays and build() copies it out. Each keeps a volatile state that another thread
 * may set to CANCELLED, and moveTo never overwrites that state.
 */
package com.sellevel.lagufelix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's header and tracks. PlaylistLoader reads and writes one as JSON in the app's private
 * files folder; PlaylistExpander builds one from track arrays.
 */
public class Playlist
{

	/**
	 * Immutable; playlists built here share Track objects, but each has its own list.
	 */
	public static class Track
	{

		public final String file;

		public final String title;

		public final String description;

		public final String trackType;

		Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;

	public String name;

	public String title;

	public String description;

	public String author;

	public String artworkPath;

	/**
	 * The list reference is final, but its contents can change.
	 */
	public final List<Track> tracks = new ArrayList<Track>();

	/**
	 * Used only by the loader and the expander, which fill the fields themselves.
	 */
	private Playlist()
	{
	}

	/**
	 * Takes the playlist that the loader read.
	 */
	public Playlist(PlaylistLoader loader, Context context)
	{
		// loader.playlist must be set, either by a load that parsed fully or by the saving
		// constructor. The track list is copied and the Track objects are shared.
		Playlist read = loader.playlist;
		id = read.id;
		name = read.name;
		title = read.title;
		description = read.description;
		author = read.author;
		artworkPath = read.artworkPath;
		tracks.addAll(read.tracks);
	}

	/**
	 * Reads or writes a playlist file. A cancel, made by setting state to CANCELLED from another
	 * thread, is never overwritten.
	 */
	public static class PlaylistLoader
	{

		public enum LoaderState
		{
			PENDING, RUNNING, FINISHED, CANCELLED, FAILED
		}

		/**
		 * volatile because PlaylistManager writes CANCELLED here directly from another thread, not
		 * through moveTo.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		public long timestamp;

		/**
		 * Set only after a whole file parsed, or given to the saving constructor.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		/**
		 * CANCELLED is final: once set, a later RUNNING, FINISHED or FAILED is ignored.
		 */
		private synchronized void moveTo(LoaderState next)
		{
			if (state != LoaderState.CANCELLED)
			{
				state = next;
			}
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for an unreadable one;
		 * content that is not a playlist sets state FAILED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// An IOException from reading leaves the state RUNNING; only a parse failure sets
			// FAILED.
			moveTo(LoaderState.RUNNING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
				{
					bytes.write(buffer, 0, n);
				}
			}
			try
			{
				// id, tracks, each track's file and timestamp are required and throw JSONException
				// when missing; the other fields come back as empty strings when absent.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist read = new Playlist();
				read.id = json.getString("id");
				read.name = json.optString("name");
				read.title = json.optString("title");
				read.description = json.optString("description");
				read.author = json.optString("author");
				read.artworkPath = json.optString("artworkPath");
				JSONArray array = json.getJSONArray("tracks");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject track = array.getJSONObject(i);
					read.tracks.add(new Track(track.getString("file"), track.optString("title"), track.optString("description"), track.optString("trackType")));
				}
				timestamp = json.getLong("timestamp");
				// Nothing is published until every field has parsed, so a FAILED load keeps any
				// earlier playlist.
				playlist = read;
				// Cancellation is not checked while reading; a cancel only shows in the final
				// state.
				moveTo(LoaderState.FINISHED);
			}
			catch (JSONException e)
			{
				moveTo(LoaderState.FAILED);
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		public void save(Context context, String filename) throws IOException
		{
			// timestamp changes even if the write below fails.
			timestamp = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONArray array = new JSONArray();
				// Needs a playlist: the no-argument loader has none until a load succeeds.
				for (Track track : playlist.tracks)
				{
					// org.json's put drops a key whose value is null, so a null title reloads as
					// an empty string, while a null file or id makes the reloaded file fail to
					// parse.
					array.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("trackType", track.trackType));
				}
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name).put("title", playlist.title);
				json.put("description", playlist.description).put("author", playlist.author).put("artworkPath", playlist.artworkPath).put("tracks", array);
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist with the given header and one track per array entry.
	 */
	public static class PlaylistExpander
	{

		public enum ExpanderState
		{
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		/**
		 * volatile because cancel() may come from another thread while expand runs.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;

		public String title;

		public String description;

		public String author;

		public String artworkPath;

		private final String id;

		private final String name;

		/**
		 * Grows with every expand call, since nothing clears it.
		 */
		private final List<Track> tracks = new ArrayList<Track>();

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file, with the title, description and type at the same index,
		 * and stops between tracks when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// titles, descriptions and trackTypes must be at least as long as files, or an index
			// throws. After a cancel the tracks added so far stay, and the state stays CANCELLED.
			moveTo(ExpanderState.RUNNING);
			for (int i = 0; (i < files.length) && !isCancelled(); i++)
			{
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			moveTo(ExpanderState.FINISHED);
			return this;
		}

		/**
		 * Takes the header fields as they are at this moment, and a copy of the track list.
		 */
		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artworkPath = artworkPath;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		/**
		 * Shares moveTo's lock, so a cancel cannot fall between moveTo's check and its write and
		 * be overwritten.
		 */
		public synchronized void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}

		private synchronized void moveTo(ExpanderState next)
		{
			if (state != ExpanderState.CANCELLED)
			{
				state = next;
			}
		}
	}

}
